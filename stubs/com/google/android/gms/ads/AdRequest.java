/*
 * Stand-in for the Mobile Ads SDK, which is not served here. An ad request that asks for nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
