// Stand-in for Firebase Dynamic Links' ShortDynamicLink (com.google.firebase:firebase-dynamic-links,
// whose short-link service works only through Google Play services).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();

    /** Kinds of path suffix of a short link. */
    @interface Suffix {
        int SHORT = 2;
    }
}
