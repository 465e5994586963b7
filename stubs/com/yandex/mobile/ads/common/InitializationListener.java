// Stand-in for Yandex Mobile Ads 5.x common.InitializationListener (com.yandex.android:mobileads).
package com.yandex.mobile.ads.common;

public interface InitializationListener {
    void onInitializationCompleted();
}
