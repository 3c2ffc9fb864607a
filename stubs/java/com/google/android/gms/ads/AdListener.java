/*
 * Stand-in for AdMob's AdListener (play-services-ads is not served here): the callbacks that the
 * stand-in InterstitialAd and AdView call, each doing nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
