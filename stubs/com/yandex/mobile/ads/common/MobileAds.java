// Stand-in for Yandex Mobile Ads 5.x common.MobileAds (com.yandex.android:mobileads, not served by Maven
// Central). There is no SDK to set up: initialize reports completion on the main looper.
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitializationCompleted);
    }

    public static void setLocationConsent(boolean consent) {
    }
}
