// Stand-in for Yandex Mobile Ads 5.x common.AdRequestError (com.yandex.android:mobileads); the stand-in
// banner never fails, so none is made.
package com.yandex.mobile.ads.common;

public final class AdRequestError {
    private AdRequestError() {
    }
}
