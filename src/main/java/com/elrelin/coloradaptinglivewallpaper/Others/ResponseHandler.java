/*
 * Base handler for asynchronous HTTP calls made through the loopj AsyncHttpResponseHandler;
 * subclasses supply success handling and may set url for logging. On failure it shows a
 * bad-network toast when the cause is a connect timeout or the error is a ConnectException, then
 * builds a description of the status, body and error. The progress and pre/post processing hooks
 * are final, pass straight to the base class, and add debug logging.
 */
package com.elrelin.coloradaptinglivewallpaper.Others;

import android.content.Context;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import java.net.ConnectException;

public abstract class ResponseHandler extends AsyncHttpResponseHandler
{
    private Context context;
    private String logTag = "CallbackHandler";
    public String url;

    public ResponseHandler(Context context)
    {
        this.context = context;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
    {
        new StringBuilder().append("Error Url : ").append(url);
        DebugLog.info();
        // A timeout is checked on the cause and a ConnectException on the error itself; any other
        // failure shows no toast.
        if (error.getCause() instanceof ConnectTimeoutException)
        {
            DebugLog.info();
            AppUtils.showToastFromResource(context, R.string.LN_LOGIN_NETWORK_BAD);
        }
        else if (error instanceof ConnectException)
        {
            AppUtils.showToastFromResource(context, R.string.LN_LOGIN_NETWORK_BAD);
        }
        // A null body is shown as the text "null" so the message can still be built.
        String body = responseBody != null ? new String(responseBody) : "null";
        new StringBuilder().append("onFailure : ").append(statusCode).append("\n responseBody : ").append(body)
                .append("\nerror : ").append(error.toString());
        DebugLog.info();
    }

    @Override
    public final void onPostProcessResponse(ResponseHandlerInterface handler, HttpResponse response)
    {
        super.onPostProcessResponse(handler, response);
        DebugLog.debug();
    }

    @Override
    public final void onProgress(long current, long total)
    {
        super.onProgress(current, total);
        // Percent uses integer math: current 512 of total 2048 gives 512*100/2048 = 25.
        long percent = current * 100L / total;
        new StringBuilder().append(url).append(" onProgress : ").append(percent).append(" , ").append(current).append(" / ")
                .append(total);
        DebugLog.debug();
    }

    @Override
    public final void onPreProcessResponse(ResponseHandlerInterface handler, HttpResponse response)
    {
        super.onPreProcessResponse(handler, response);
        DebugLog.debug();
    }
}
