// Stand-in for AppMetrica's (old com.yandex.android:mobmetricalib) YandexMetricaConfig, not served by
// Maven Central.
package com.yandex.metrica;

public final class YandexMetricaConfig {
    private YandexMetricaConfig() {
    }

    public static Builder newConfigBuilder(String apiKey) {
        // Here the key and every builder setting are dropped, while AppMetrica's config keeps
        // them.
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder handleFirstActivationAsUpdate(boolean value) {
            return this;
        }

        public Builder withLocationTracking(boolean value) {
            return this;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig();
        }
    }
}
