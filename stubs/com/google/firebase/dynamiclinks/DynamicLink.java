// Stand-in for Firebase Dynamic Links' DynamicLink and its builder (com.google.firebase:firebase-dynamic-links).
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DynamicLink {
    private DynamicLink() {
    }

    public static final class AndroidParameters {
        private AndroidParameters() {
        }

        public static final class Builder {
            public AndroidParameters build() {
                return new AndroidParameters();
            }
        }
    }

    public static final class Builder {
        private final FirebaseDynamicLinks links;
        private Uri link;
        private String domainUriPrefix;

        Builder(FirebaseDynamicLinks links) {
            this.links = links;
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        /**
         * The parameters are dropped here, unlike Firebase, which keeps them for the built link.
         */
        public Builder setAndroidParameters(AndroidParameters parameters) {
            return this;
        }

        /** A short link under the domain prefix; it fails when the link or the prefix is missing. */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            if (link == null || domainUriPrefix == null)
                return Tasks.forException(new IllegalArgumentException("Link and domain URI prefix are required"));
            // The suffix argument is ignored: every short link gets the six random characters that
            // shorten picks.
            Uri shortLink = links.shorten(domainUriPrefix, link);
            return Tasks.<ShortDynamicLink>forResult(() -> shortLink);
        }
    }
}
