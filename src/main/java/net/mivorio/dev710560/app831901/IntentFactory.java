package net.mivorio.dev710560.app831901;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Makes the uris that the web screen hands to other apps.
 */
public final class IntentFactory {
    public static Uri createIntent(String phoneNumber, int requestCode) {
        // Gives "tel:" followed by the number; Uri.fromParts encodes characters of the number as
        // needed.
        return Uri.fromParts("tel", phoneNumber, null);
    }

    public static Uri createIntent(Uri uri, int requestCode) {
        return uri;
    }

    /**
     * The web address that an intent: link names for a browser to open when no app takes it.
     */
    public static Uri createFallbackUri(Uri uri) throws URISyntaxException {
        // A malformed intent: uri throws URISyntaxException from parseUri.
        String fallback = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url");
        if (fallback == null) {
            // A missing fallback throws the same exception type, so callers handle both cases in
            // one place.
            throw new URISyntaxException(uri.toString(), "no browser_fallback_url");
        }
        return Uri.parse(fallback);
    }
}
