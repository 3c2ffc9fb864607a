/*
 * Stand-in for AdMob's AdRequest (play-services-ads is not served here, and ads are not
 * rebuilt): a request that carries nothing, since the stand-in ads fetch nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
