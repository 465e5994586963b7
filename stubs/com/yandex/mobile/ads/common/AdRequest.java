// Stand-in for Yandex Mobile Ads 5.x common.AdRequest (com.yandex.android:mobileads).
package com.yandex.mobile.ads.common;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
