/*
 * Stand-in for the Mobile Ads SDK, which is not served here. It has only the member that
 * MainActivity calls and reaches no ad service.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
