/*
 * Hosts a WebView screen that loads a page from a bundled asset folder named by an intent extra,
 * else a restored WebView state, else a default URL from resources. onCreate configures WebView
 * settings, cookies and downloads, and onPause and onResume forward to the WebView and to cookie
 * syncing. PageClient sets the shared pageLoading flag and the refresh item's loading state, and
 * it routes each navigation: downloads and phone, SMS, mail, map, market and video links go to
 * other apps through intents, while other URLs stay in the WebView. PageClient also records the
 * latest target in lastUrl, so a later about:blank navigation can replay it. ChromeClient answers
 * geolocation prompts, storing the callback when it must request runtime permission, and
 * onRequestPermissionsResult completes and clears that callback.
 */
package net.mivorio.dev710560.app831901;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

public class Website619036 extends MivorioActivity {

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * is reachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Fine and coarse location, requested together under request code 1; the static block fills
     * this in when the class loads.
     */
    private static String[] locationPermissions;
    WebView webView;
    MenuItem refreshItem;

    /**
     * -1 means no session id yet; onCreate fetches one only while it is still -1.
     */
    int sessionId = -1;

    private int savedIndex = -1;

    /**
     * When true, URLs are opened outside the WebView through a fallback URI.
     */
    private boolean customSchemeHandling = false;

    /**
     * Set true by onPageStarted and false by onPageFinished; onCreateOptionsMenu reads it so a
     * menu built in the middle of a load still shows the loading state.
     */
    private boolean pageLoading = false;
    /**
     * As initialized to false, init never enables WebView geolocation and ChromeClient denies
     * every geolocation prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Pending geolocation answer, kept while a permission request is in flight;
     * onRequestPermissionsResult invokes it with geoOrigin and then clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    static {
        locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    }

    /**
     * Invokes a no-argument WebView method by reflection, ignoring failures.
     *
     * @param methodName The name of the method to call.
     */
    private void invokeWebViewMethod(String methodName) {
        // Looks up a public no-argument method by name; for example "onPause" calls
        // webView.onPause(). A missing method, access failure or exception thrown inside it is
        // swallowed, so the call is then a no-op.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Shows the loading state on the refresh item.
     */
    protected final void startRefreshAnimation() {
        // refreshItem stays null until onCreateOptionsMenu runs, so calls during early page starts
        // do nothing.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website619036_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the "material" key to the shared checker, which decides the
        // result.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Only forwards; back navigation through WebView history is handled earlier in onKeyDown.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps an id already set and fetches one only on the first pass.
        if (sessionId == -1) {
            sessionId = SessionHelper.getSessionId(this);
        }

        setToolbarTitle(R.string.Website619036_activity_title);

        // Must run before CookieSyncManager.getInstance() is used in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // init sets the ChromeClient before the PageClient is attached and before any page loads,
        // so the first page's prompts reach it.
        init();
        webView.setWebViewClient(new PageClient());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLightTouchEnabled(true);
        settings.setDatabaseEnabled(true);
        // Web SQL databases are stored under this app's own data directory.
        settings.setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        settings.setDomStorageEnabled(true);

        // Mixed content mode and per-WebView third-party cookie settings exist only from Lollipop
        // on; older devices skip both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView,
                    true);
        }

        if (android.os.Build.VERSION.SDK_INT > 7) {
            settings.setPluginState(android.webkit.WebSettings.PluginState.ON);
        }

        settings.setBuiltInZoomControls(zoomEnabled);
        // With built-in zoom on, pinch zoom works but the on-screen zoom buttons stay hidden.
        settings.setDisplayZoomControls(false);

        settings.setSupportZoom(zoomEnabled);
        settings.setLoadWithOverviewMode(zoomEnabled);
        settings.setUseWideViewPort(zoomEnabled);

        // Downloads go to whatever app handles the URL and MIME type; if no such app exists,
        // IntentHelper opens the URL in a browser instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url),mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String loadUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            loadUrl = intent.getStringExtra("net.mivorio.dev710560.app831901.NAVIGATION_PAGE");
        }

        if ((loadUrl != null) && !loadUrl.equals("")) {
            loadUrl = "file:///android_asset/Website619036" + loadUrl;
            // Rejects paths that leave the folder: "/../other/x.html" normalizes to
            // /android_asset/other/x.html, fails the check, and loadUrl becomes null so the
            // restored state or default page is used.
            if (!isWithinAssetFolder(loadUrl)) {
                loadUrl = null;
            }
        }

        // Load priority is the checked asset path, then the saved WebView state, then the default
        // URL resource.
        if ((loadUrl != null) && !loadUrl.equals("")) {
            webView.loadUrl(loadUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website619036_webview_content));
        }

        // onDelayedAdLoad repeats this same load into the same layout.
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPosition.Placement.CONTENT);
    }

    /**
     * Returns true only when the URL's path, after normalizing "." and ".." segments, still starts
     * with the asset folder prefix. A null path or a path the URI constructor rejects gives false.
     */
    private static boolean isWithinAssetFolder(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        try {
            // Backslashes are turned into slashes first so that a segment like "..\" is also
            // collapsed by normalize().
            String normalized = new URI("file", null, path.replace('\\', '/'), null).normalize().getPath();
            return normalized != null && normalized.startsWith("/android_asset/Website619036");
        } catch (URISyntaxException e) {
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Stored so PageClient and startRefreshAnimation can switch the item's loading state
        // later.
        refreshItem = menu.findItem(R.id.refresh);

        // A load that began before the menu existed would otherwise show no loading state.
        if (pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPosition.Placement.CONTENT);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only when there is none does the key reach the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            if (webView != null) {
                // Reloading fires onPageStarted and onPageFinished again, which drive the refresh
                // item's state.
                webView.reload();
            }
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView through reflection and stops background cookie syncing until onResume
        // restarts it.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Code 1 is the code ChromeClient uses for its location requests.
        if (requestCode == 1) {
            if (geoCallback != null && geoOrigin != null) {
                boolean accessGranted = false;
                // Access counts as granted only if results is non-empty and every entry is
                // granted: fine granted but coarse denied gives false, and an empty result array
                // gives false.
                if (results.length > 0) {
                    accessGranted = true;
                    for (int result : results) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            accessGranted = false;
                            break;
                        }
                    }
                }

                // The last argument false means the answer is not retained for later requests from
                // this origin.
                geoCallback.invoke(geoOrigin, accessGranted, false);
                geoCallback = null;
                geoOrigin = null;
            } else {
                // Without a pending geolocation callback the result is left to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, results);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, results);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        // Stores the WebView back and forward list, which onCreate restores when no asset path is
        // passed.
        webView.saveState(outBundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Registers the WebChromeClient and enables geolocation if allowed.
     */
    private void init() {
        // Geolocation is turned on in the settings only when the flag allows it; ChromeClient
        // checks the same flag again per prompt.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
    }

    private final class ChromeClient extends WebChromeClient {

        public ChromeClient() {
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB raises the quota to 10 MB.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both fine and coarse permissions must already be held; then the origin is
                // allowed at once without storing anything.
                if ((ContextCompat.checkSelfPermission(Website619036.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(Website619036.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any request so the result handler or dialog listeners can
                    // answer the page later.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website619036.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website619036.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website619036.this,
                                                locationPermissions,
                                                1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        // Shows the rationale message; the click and cancel listeners above decide
                        // the outcome.
                        new android.support.v7.app.AlertDialog.Builder(Website619036.this)
                                .b(message)
                                .a(dialogClick)
                                .b(dialogClick)
                                .setOnCancelListener(onCancel)
                                .a()
                                .show();
                    } else {
                        // No explanation needed; request the permission
                        ActivityCompat.requestPermissions(Website619036.this,
                                locationPermissions,
                                1);
                    }
                }
            } else {
                // With geolocation disabled every origin is refused and nothing is kept.
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class PageClient extends WebViewClient {

        /**
         * Most recent navigation target; handleUrl reads it back when the page goes to
         * about:blank.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource (WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.a(refreshItem);
            }
            // Flushes cookies set during the load to storage.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Non-empty URLs go through handleUrl; null or empty ones are recorded and swallowed
            // so the WebView loads nothing.
            if ((url != null) && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            } else {
                lastUrl = url;
                return true;
            }
        }

        /**
         * Newer callback for API 24 and up; it passes the request's URI to the same handleUrl.
         */
        @TargetApi(24)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        /**
         * Returns true when the navigation is consumed here and false when the WebView should load
         * it. Order matters: the download check runs first, the fixed scheme checks follow, and
         * the customSchemeHandling branch catches every URL left over, so tel, mailto, geo, market
         * and vnd.youtube always open external apps, and SMS does so only when custom handling is
         * off.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            if(UriHelper.isDownloadable(uri)){
                // When tryOpen fails a toast shows, but the navigation still counts as handled.
                if (!IntentHelper.tryOpen(Website619036.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriHelper.getDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // launchIntent's result is ignored, so the WebView never loads a tel URL even when
                // no dialer exists.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.createIntent(UriHelper.getPhoneNumber(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.createIntent(uri, 5432);
                openIntentUri(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri url = IntentFactory.createIntent(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, url, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                uri = IntentFactory.createIntent(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
              Uri url = IntentFactory.createIntent(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, url, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
              Uri url = IntentFactory.createIntent(uri, 5383);
              launchIntent(Intent.ACTION_VIEW, url, R.string.no_app_found_to_open_url);
                return true;
            } else if (customSchemeHandling) {
                String fallbackUrl = null;

                Uri url = null;
                try {

                    // Intent-scheme URIs are handed back to the WebView, which loads them itself.
                    if (UriHelper.isIntentScheme(uri)) {
                        lastUrl = urlString;
                        return false;
                    }

                    // The fallback URI is opened in a browser; if no app takes it a toast shows,
                    // and the navigation is still consumed.
                    url = IntentFactory.createFallbackUri(uri);
                    fallbackUrl = url.toString();
                    try {
                        IntentHelper.openInBrowser(view.getContext(), fallbackUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Website619036.this.getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fallbackUrl;
                    return true;
                } catch (Exception e) {
                }

                // Reached only when an exception escaped the try block: url is non-null if the
                // fallback URI was built before the failure, and the toast then names the fallback
                // instead of the original URI.
                if (UriHelper.isIntentScheme(uri)) {
                    Toast.makeText(Website619036.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.formatDisplayString(UriHelper.getDisplayString(uri))),
                            Toast.LENGTH_SHORT).show();
                } else if (url != null) {
                    Toast.makeText(Website619036.this.getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriHelper.getDisplayString(url)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = fallbackUrl;
                    return true;
                } else {
                    Toast.makeText(Website619036.this.getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriHelper.getDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }

                lastUrl = urlString;
                return true;
            }

            // This single asset URL is always left to the WebView.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                boolean handledScheme = false;
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    handledScheme = "mivorio".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme);
                }

                if (handledScheme) {
                    handleUrl(view, lastUri);
                    return true;
                } else {
                    view.loadUrl(lastUrl);
                    return true;
                }
            } else {
                // Ordinary URLs are recorded and loaded by the WebView itself.
                lastUrl = urlString;
                return false;
            }
        }

        /**
         * Records the URI before launching, so a failed launch still updates lastUrl. Any
         * exception shows errorResource unless it is 0, and the return value reports whether an
         * activity started.
         */
        private boolean launchIntent(String action, Uri uri, int errorResource) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorResource != 0) {
                    Toast.makeText(getApplicationContext(), errorResource,
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        private boolean openIntentUri(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                // IntentHelper builds the intent from the URI and its scheme; any failure shows a
                // generic toast and returns false.
                Intent intent = IntentHelper.buildIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }

    }

}
