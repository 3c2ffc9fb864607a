package com.elrelin.coloradaptinglivewallpaper.Others;

import android.content.Context;

import b.a.a.a.e_2;
import b.a.a.a.e.f;
import b.a.a.a.s;

import com.b.a.a.c_2;
import com.b.a.a.p;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

import java.net.ConnectException;

/**
 * Failures are logged. A toast is shown only for connection errors, and progress and lifecycle
 * events only log. url is set by the caller and used only in log text.
 */
public abstract class ResponseHandler extends c_2
{
    private Context context;
    private String logTag = "CallbackHandler";
    public String url;

    public ResponseHandler(Context context)
    {
        this.context = context;
    }

    @Override
    public void a(int statusCode, e_2[] headers, byte[] responseBody, Throwable error)
    {
        new StringBuilder().append("Error Url : ").append(url);
        DebugLog.info();
        // error must be non-null, because it is dereferenced here. Errors of any other type are
        // only logged.
        if (error.getCause() instanceof f)
        {
            DebugLog.info();
            AppUtils.showToast(context, R.string.LN_LOGIN_NETWORK_BAD);
        }
        else if (error instanceof ConnectException)
        {
            AppUtils.showToast(context, R.string.LN_LOGIN_NETWORK_BAD);
        }
        // A null body is logged as the text "null". Otherwise it is decoded with the platform
        // default charset.
        String body = responseBody != null ? new String(responseBody) : "null";
        new StringBuilder().append("onFailure : ").append(statusCode).append("\n responseBody : ").append(body)
                .append("\nerror : ").append(error.toString());
        DebugLog.info();
    }

    @Override
    public final void b(p handler, s response)
    {
        super.b(handler, response);
        DebugLog.debug();
    }

    @Override
    public final void a(long current, long total)
    {
        super.a(current, total);
        // Long arithmetic avoids overflow on large sizes; e.g. 512 of 2048 gives 25. total must be
        // nonzero, since zero throws ArithmeticException.
        long l = current * 100L / total;
        new StringBuilder().append(url).append(" onProgress : ").append(l).append(" , ").append(current).append(" / ")
                .append(total);
        DebugLog.debug();
    }

    @Override
    public final void a(p handler, s response)
    {
        super.a(handler, response);
        DebugLog.debug();
    }
}
