// Stand-in for Yandex Mobile Ads 5.x common.ImpressionData (com.yandex.android:mobileads).
package com.yandex.mobile.ads.common;

public interface ImpressionData {
}
