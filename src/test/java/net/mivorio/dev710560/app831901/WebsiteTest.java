/*
 * Tests under Robolectric that the Website619036 screen, reached by tapping its row in
 * StartActivity's list, loads its bundled page, sends tel, mailto and download links to other apps
 * and reloads from its menu. Every test starts from open(). tapLink() calls the screen's
 * WebViewClient directly, so link routing is checked without rendering a page.
 */
package net.mivorio.dev710560.app831901;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * Finds the row from the position of "Website619036" in the activity_000_classes array, so
     * that array and the list adapter must be in the same order; the title check proves that
     * pairing before the click.
     */
    private Website619036 open() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ListView list = start.getListView();
        int index = java.util.Arrays.asList(start.getResources().getStringArray(R.array.activity_000_classes)).indexOf("Website619036");
        assertEquals(start.getString(R.string.Website619036_activity_title), list.getAdapter().getItem(index));
        list.performItemClick(list.getChildAt(index), index, 0);
        Intent next = shadowOf(start).getNextStartedActivity();
        return Robolectric.buildActivity(Website619036.class, next).setup().get();
    }

    /**
     * Returns the client's shouldOverrideUrlLoading answer: true means the screen handled the link
     * itself and the WebView does not load it, false means the WebView loads it.
     */
    private boolean tapLink(Website619036 screen, String url) {
        WebView webView = screen.findViewById(R.id.webView1);
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void startOpensWebScreenOnItsPageWhichLinksToTheSecondPage() throws Exception {
        Website619036 screen = open();
        WebView webView = screen.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Website619036/index.html", shadowOf(webView).getLastLoadedUrl());
        try (InputStream page = screen.getAssets().open("Website619036/index.html")) {
            // The \A delimiter makes the Scanner return the whole file as one token.
            assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("href=\"second.html\""));
        }
        // Opening the target throws if second.html is not among the assets, so the link cannot
        // point at a missing page.
        screen.getAssets().open("Website619036/second.html").close();
        assertFalse(tapLink(screen, "file:///android_asset/Website619036/second.html"));
    }

    @Test
    public void telMailtoAndDownloadLinksGoToOtherApps() {
        Website619036 screen = open();
        assertTrue(tapLink(screen, "tel:+15550100"));
        // Each getNextStartedActivity call takes the intent off the queue, so the next call sees
        // the following one.
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());
        assertTrue(tapLink(screen, "mailto:info@example.com"));
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:info@example.com", mail.getDataString());
        // The two http URLs share a host and differ only in their ending: the .pdf one goes to
        // another app, while the .html one stays in the WebView.
        assertTrue(tapLink(screen, "http://127.0.0.1/guide.pdf"));
        assertEquals("http://127.0.0.1/guide.pdf", shadowOf(screen).getNextStartedActivity().getDataString());
        assertFalse(tapLink(screen, "http://127.0.0.1/page.html"));
    }

    @Test
    public void refreshFromTheMenuReloads() {
        Website619036 screen = open();
        WebView webView = screen.findViewById(R.id.webView1);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(1, ((ShadowWebView) shadowOf(webView)).getReloadInvocations());
    }
}
