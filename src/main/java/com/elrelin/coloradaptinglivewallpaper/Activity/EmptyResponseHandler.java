/*
 * LoginActivity uses this ResponseHandler for requests whose reply it does not act on: a
 * successful reply's status and body are dropped, and a failure gets the base class behaviour with
 * nothing added.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.content.Context;

import cz.msebera.android.httpclient.Header;

import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;

/**
 * Reply handler whose success path does nothing; failures get only what the base ResponseHandler
 * does.
 */
final class EmptyResponseHandler extends ResponseHandler {
    final LoginActivity activity;

    /**
     * The context is passed on to the base ResponseHandler.
     */
    EmptyResponseHandler(LoginActivity loginActivity, Context context) {
        super(context);
        this.activity = loginActivity;
    }

    @Override
    public final void onSuccess(int i, Header[] headers, byte[] responseBody) {
    }

    @Override
    public final void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
        super.onFailure(i, headers, responseBody, error);
    }
}
