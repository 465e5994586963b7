// Stand-in for AppMetrica's (old com.yandex.android:mobmetricalib) YandexMetrica, not served by Maven
// Central. The analytics service is not rebuilt: activation does nothing.
package com.yandex.metrica;

import android.content.Context;

public final class YandexMetrica {
    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
    }
}
