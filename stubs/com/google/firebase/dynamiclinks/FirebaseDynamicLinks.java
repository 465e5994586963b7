// Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links; the served client needs
// Google Play services and the shut-down link service). Short links are kept in a table in this process:
// each maps a short link under the domain prefix to its deep link. getDynamicLink gives back the deep link
// of such a short link, or of a long dynamic link (its "link" query parameter).
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseDynamicLinks {
    private static final String SUFFIX_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    private final Map<String, Uri> deepLinks = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private FirebaseDynamicLinks() {
    }

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder(this);
    }

    /** The deep link of the link in the intent's data; a null result when it holds none. */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        Uri deepLink = null;
        if (data != null) {
            synchronized (this) {
                deepLink = deepLinks.get(data.toString());
            }
            if (deepLink == null && data.isHierarchical() && data.getQueryParameter("link") != null)
                deepLink = Uri.parse(data.getQueryParameter("link"));
        }
        return Tasks.forResult(deepLink == null ? null : new PendingDynamicLinkData(deepLink));
    }

    synchronized Uri shorten(String domainUriPrefix, Uri link) {
        String prefix = domainUriPrefix.endsWith("/") ? domainUriPrefix : domainUriPrefix + "/";
        String shortLink;
        do {
            StringBuilder suffix = new StringBuilder();
            for (int i = 0; i < 6; i++)
                suffix.append(SUFFIX_CHARS.charAt(random.nextInt(SUFFIX_CHARS.length())));
            shortLink = prefix + suffix;
        } while (deepLinks.containsKey(shortLink));
        deepLinks.put(shortLink, link);
        return Uri.parse(shortLink);
    }
}
