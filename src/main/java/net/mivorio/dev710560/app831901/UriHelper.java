package net.mivorio.dev710560.app831901;

import android.net.Uri;
import android.webkit.MimeTypeMap;

/**
 * Reads what the web screen needs to know of a link.
 */
public final class UriHelper {
    /**
     * A web link to a file that a page does not show itself, such as an archive, a document or
     * audio, is downloadable.
     */
    public static boolean isDownloadable(Uri uri) {
        if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
            return false;
        }
        // A link with no file extension maps to no MIME type and is not downloadable.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        // xml and javascript also exclude types such as application/xhtml+xml and
        // application/javascript.
        return mimeType != null && !mimeType.startsWith("text/") && !mimeType.startsWith("image/")
                && !mimeType.contains("xml") && !mimeType.contains("javascript");
    }

    public static String getDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    public static String formatDisplayString(String text) {
        // Text of up to 60 characters is kept whole; longer text is cut to 57 plus "...", which is
        // 60 again.
        return text.length() > 60 ? text.substring(0, 57) + "..." : text;
    }

    public static String getPhoneNumber(Uri uri) {
        // For tel:123 this gives "123".
        return uri.getSchemeSpecificPart();
    }

    public static boolean isIntentScheme(Uri uri) {
        return "intent".equals(uri.getScheme());
    }
}
