// Stand-in for Yandex Mobile Ads 5.x banner.AdSize (com.yandex.android:mobileads, not served by Maven Central).
package com.yandex.mobile.ads.banner;

public final class AdSize {
    public static final AdSize BANNER_300x300 = new AdSize(300, 300);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A banner size in dp. */
    public static AdSize flexibleSize(int width, int height) {
        return new AdSize(width, height);
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
