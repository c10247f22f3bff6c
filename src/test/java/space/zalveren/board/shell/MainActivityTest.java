/*
 * Robolectric tests that drive MainActivity through Host by calling its WebView client and chrome
 * client directly, as the engine would, and then check the status panel, the last loaded URL, the
 * started intents and the callbacks. Each test builds a new Host, which launches the activity and
 * starts loading the workspace page; most tests then finish that page so navigation, request
 * interception, failures, file choosers, back, progress, permissions, lifecycle and insets are
 * tried against a loaded workspace. The helpers at the end build requests, responses, certificate
 * handlers, crash details, clip data and chooser parameters, and retry presses the panel's button.
 */
package space.zalveren.board.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static space.zalveren.board.shell.Host.BOARD;
import static space.zalveren.board.shell.Host.request;
import static space.zalveren.board.shell.Host.serve;
import static space.zalveren.board.shell.Host.tap;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A second page on the workspace's origin, used as a navigation target that is not the
     * workspace page itself.
     */
    private static final String NOTES = "https://board.example/notes.html";
    /**
     * Two visible texts and no button, as Host.panel joins them, while the first page is still
     * loading.
     */
    private static final String LOADING = "DemoBoard / Arbeitsbereich wird geöffnet …";

    /**
     * Checks that the start shows the loading panel, that a finished workspace load hides it and
     * opens one message channel, and that retry reopens the last finished URL with its query kept.
     */
    @Test
    public void startOpensWorkspaceBehindPanelAndAFinishedPageBecomesTheRetryTarget() {
        Host host = new Host();
        assertEquals(BOARD, shadowOf(host.web()).getLastLoadedUrl());
        assertEquals(LOADING, host.panel());
        // The workspace page with a query still connects the scanner.
        host.finish(BOARD + "?team=2");
        assertEquals("", host.panel());
        // Each createWebMessageChannel call adds one entry to the created ports, so exactly one
        // means one channel per finished workspace load.
        assertEquals(1, shadowOf(host.web()).getCreatedPorts().size());
        host.client().onPageStarted(host.web(), "https://elsewhere.example/", null);
        assertEquals("Seite nicht verfügbar / Öffne DemoBoard erneut. / Erneut versuchen", host.panel());
        // The expected URL keeps "?team=2", which shows that retry goes back to the page that last
        // finished and not to the fixed start URL.
        retry(host);
        assertEquals(BOARD + "?team=2", shadowOf(host.web()).getLastLoadedUrl());
        assertEquals(LOADING, host.panel());
    }

    /**
     * Same-origin links return false so the WebView loads them itself; the download path on the
     * origin, a mailto link and a foreign https link are all consumed, and only the https ones try
     * to start a browser.
     */
    @Test
    public void linksStayOnTheOriginOrOpenInABrowser() {
        Host host = new Host();
        host.finish(BOARD);
        WebView web = host.web();
        assertFalse(host.client().shouldOverrideUrlLoading(web, tap(NOTES)));
        assertTrue(host.client().shouldOverrideUrlLoading(web, tap("https://board.example/download/DemoBoard-Android.apk")));
        Intent browser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://board.example/download/DemoBoard-Android.apk", browser.getDataString());
        assertTrue(host.client().shouldOverrideUrlLoading(web, tap("mailto:team@board.example")));
        // The mailto tap is consumed without starting anything, so the queue of started activities
        // is empty here.
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        // With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException
        // when no activity matches, which sends the foreign link down the path that shows the
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(host.client().shouldOverrideUrlLoading(web, tap("https://docs.example/help")));
        assertEquals("Kein Browser verfügbar.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyPlainHttpsTapsInTheMainFrameOfTheOriginOpenABrowser() {
        Host host = new Host();
        host.finish(BOARD);
        WebView web = host.web();
        // In order these are a redirect, a tap without a gesture, a subframe request, plain http,
        // a non-default port and a URL with user info; each is consumed, and none may start a
        // browser.
        for (WebResourceRequest dropped : List.of(
                request("https://docs.example/", true, true, true, "GET"),
                request("https://docs.example/", true, false, false, "GET"),
                request("https://docs.example/", false, true, false, "GET"),
                tap("http://docs.example/"), tap("https://docs.example:8443/"), tap("https://user@docs.example/"))) {
            assertTrue(host.client().shouldOverrideUrlLoading(web, dropped));
        }
        // Once the WebView's current URL is off the origin, even a plain https tap in the main
        // frame starts nothing.
        web.loadUrl("https://elsewhere.example/");
        assertTrue(host.client().shouldOverrideUrlLoading(web, tap("https://docs.example/")));
        // getNextStartedActivity would return any browser intent started by the loop or the last
        // tap, so null shows that none of the seven opened one.
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    /**
     * A null interception result means the WebView loads the request itself; a default port of 443
     * and a different letter case still match the origin, while user info, http, port 8443 and a
     * longer host name are answered with 403.
     */
    @Test
    public void theOriginIsStartsSchemeAndAuthority() {
        Host host = new Host();
        assertNull(intercept(host, "https://board.example:443/api", true));
        assertNull(intercept(host, "HTTPS://Board.Example/api", true));
        for (String foreign : List.of("https://user@board.example/api", "http://board.example/api",
                "https://board.example:8443/api", "https://board.example.org/api")) {
            assertEquals(foreign, 403, intercept(host, foreign, true).getStatusCode());
        }
    }

    /**
     * While the login page is current, subresources from the challenge host on the default port
     * and about, blob and data URLs pass; another port, another host or a main-frame request is
     * answered with 403. Once the workspace page has finished, the same requests get 403 too.
     */
    @Test
    public void foreignRequestsAreForbiddenButTheLoginChallengeAndInlineResourcesPass() {
        Host host = new Host();
        host.finish("https://board.example/login.html");
        for (String passes : List.of("https://challenges.cloudflare.com/turnstile", "https://challenges.cloudflare.com:443/t",
                "about:blank", "about:srcdoc", "blob:https://board.example/5f1c", "data:image/png;base64,AA==")) {
            assertNull(passes, intercept(host, passes, false));
        }
        assertEquals(403, intercept(host, "https://challenges.cloudflare.com:8443/t", false).getStatusCode());
        assertEquals(403, intercept(host, "https://cdn.example/lib.js", false).getStatusCode());
        assertEquals(403, intercept(host, "https://challenges.cloudflare.com/", true).getStatusCode());
        assertEquals(403, intercept(host, "data:text/html,hi", true).getStatusCode());
        host.finish(BOARD);
        assertEquals(403, intercept(host, "https://challenges.cloudflare.com/turnstile", false).getStatusCode());
        assertEquals(403, intercept(host, "about:blank", false).getStatusCode());
    }

    /**
     * Walks through the four failure panels: network error, server error, certificate error and
     * renderer crash, each followed by a retry that must reopen the page the failed navigation was
     * heading to.
     */
    @Test
    public void eachFailureShowsItsPanelAndRetryReopensTheTarget() {
        Host host = new Host();
        host.finish(BOARD);
        // The tap is let through before the error arrives, and the retry below then loads NOTES
        // although that page never finished.
        host.client().shouldOverrideUrlLoading(host.web(), tap(NOTES));
        host.client().onReceivedError(host.web(), tap(NOTES), null);
        assertEquals("DemoBoard nicht erreichbar / Prüfe deine Verbindung und versuche es erneut. / Erneut versuchen", host.panel());
        retry(host);
        assertEquals(NOTES, shadowOf(host.web()).getLastLoadedUrl());
        host.client().onReceivedHttpError(host.web(), tap(NOTES), response(503));
        assertEquals("DemoBoard nicht erreichbar / Der Server antwortet gerade nicht. Versuche es erneut. / Erneut versuchen", host.panel());
        retry(host);
        boolean[] cancelled = new boolean[1];
        // The handler throws if proceed is called, so the test also proves that a certificate
        // error is never accepted.
        host.client().onReceivedSslError(host.web(), handler(cancelled), new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, NOTES));
        assertTrue(cancelled[0]);
        assertEquals("Verbindung nicht sicher / Die Identität von DemoBoard konnte nicht bestätigt werden. / Erneut versuchen", host.panel());
        retry(host);
        WebView crashed = host.web();
        // Returning true from onRenderProcessGone tells the system the app handled the crash, and
        // the dead WebView must be destroyed.
        assertTrue(host.client().onRenderProcessGone(crashed, gone()));
        assertTrue(shadowOf(crashed).wasDestroyCalled());
        assertEquals("DemoBoard wurde unterbrochen / Öffne deinen Arbeitsbereich erneut. / Erneut versuchen", host.panel());
        retry(host);
        // Host.web() looks the view up afresh, so a different instance here shows that retry built
        // a new WebView before loading the target.
        assertNotSame(crashed, host.web());
        assertEquals(NOTES, shadowOf(host.web()).getLastLoadedUrl());
    }

    /**
     * Errors for a subresource, for a main-frame URL other than the current one, a 404 on the
     * current page and a certificate error on a foreign script leave the panel hidden; the
     * certificate error is still cancelled.
     */
    @Test
    public void failuresOfOtherRequestsAreIgnoredAndRetryNeverRepeatsAPost() {
        Host host = new Host();
        host.finish(BOARD);
        host.client().onReceivedError(host.web(), request(NOTES + "?img", false, false, false, "GET"), null);
        host.client().onReceivedError(host.web(), tap("https://board.example/older.html"), null);
        // The 503 in the previous test showed a panel, while this 404 on the current page shows
        // none.
        host.client().onReceivedHttpError(host.web(), tap(BOARD), response(404));
        boolean[] cancelled = new boolean[1];
        host.client().onReceivedSslError(host.web(), handler(cancelled), new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://cdn.example/x.js"));
        assertTrue(cancelled[0]);
        assertEquals("", host.panel());
        host.web().loadUrl("https://board.example/board.html?saved");
        // The failed request is a POST, so the retry below loads the plain workspace URL and not
        // BOARD?saved.
        host.client().onReceivedHttpError(host.web(), request(BOARD + "?saved", true, true, false, "POST"), response(500));
        retry(host);
        assertEquals(BOARD, shadowOf(host.web()).getLastLoadedUrl());
    }

    /**
     * Makes every WebView construction throw, as on a device without a WebView provider; it takes
     * effect only in the test whose Config names it.
     */
    @Implements(WebView.class)
    public static class ShadowMissingWebView {
        @Implementation
        protected void __constructor__(android.content.Context context) {
            throw new IllegalStateException("No WebView provider");
        }
    }

    @Test
    @Config(shadows = ShadowMissingWebView.class)
    public void withoutAWebViewTheButtonOpensTheAppSettings() {
        Host host = new Host();
        // The panel names the missing component, and its button leads to the app settings rather
        // than to a reload.
        assertEquals("Android WebView fehlt / Installiere oder aktualisiere Android System WebView. / App-Einstellungen", host.panel());
        retry(host);
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void theFileChooserDeliversReadableDocumentsOfOtherApps() {
        Host host = new Host();
        host.finish(BOARD);
        // The mapping is registered so ".PDF" resolves; ".unknown" has no mapping and is dropped,
        // like "not a type".
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        List<Uri[]> delivered = new ArrayList<>();
        assertTrue(host.chrome().onShowFileChooser(host.web(), delivered::add,
                params(FileChooserParams.MODE_OPEN_MULTIPLE, ".PDF, image/png", "not a type", ".unknown")));
        IntentForResult picker = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("*/*", picker.intent.getType());
        assertArrayEquals(new String[]{"application/pdf", "image/png"}, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri report = serve("org.example.files", "report.pdf", new byte[1]);
        Uri chart = serve("org.example.files", "chart.png", new byte[1]);
        Intent result = new Intent().setData(report);
        result.setClipData(clip(report, chart));
        shadowOf(host.activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        assertEquals(1, delivered.size());
        assertArrayEquals(new Uri[]{report, chart}, delivered.get(0));
    }

    /**
     * The own package's provider, a file URI and an authority no provider answers are refused, and
     * single mode keeps only the first accepted document.
     */
    @Test
    public void pickedDocumentsAreFilteredAndLimited() {
        Host host = new Host();
        host.finish(BOARD);
        List<Uri[]> delivered = new ArrayList<>();
        host.chrome().onShowFileChooser(host.web(), delivered::add, params(FileChooserParams.MODE_OPEN, "image/png"));
        IntentForResult single = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals("image/png", single.intent.getType());
        assertFalse(single.intent.hasExtra(Intent.EXTRA_MIME_TYPES));
        assertFalse(single.intent.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        ProviderInfo ownProvider = new ProviderInfo();
        ownProvider.authority = host.activity.getPackageName() + ".files";
        ownProvider.packageName = host.activity.getPackageName();
        ownProvider.name = MainActivity.class.getName();
        shadowOf(host.activity.getPackageManager()).addOrUpdateProvider(ownProvider);
        Uri own = Uri.parse("content://" + ownProvider.authority + "/a.png");
        Uri first = serve("org.example.files", "1.png", new byte[1]);
        Uri second = serve("org.example.files", "2.png", new byte[1]);
        Intent result = new Intent().setData(own);
        result.setClipData(clip(Uri.parse("file:///sdcard/a.png"), Uri.parse("content://nobody.example/a.png"), first, second));
        shadowOf(host.activity).receiveResult(single.intent, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{first}, delivered.get(0));

        // The data URI comes first and the clip items follow, with 12 as the limit: first goes to
        // index 0 and many[0] to many[10] fill indexes 1 to 11, so many[11] to many[13] are
        // dropped.
        host.chrome().onShowFileChooser(host.web(), delivered::add, params(FileChooserParams.MODE_OPEN_MULTIPLE));
        IntentForResult multiple = shadowOf(host.activity).getNextStartedActivityForResult();
        Uri[] many = new Uri[14];
        for (int index = 0; index < many.length; index++) many[index] = serve("org.example.files", index + ".pdf", new byte[1]);
        result = new Intent().setData(first);
        result.setClipData(clip(many));
        shadowOf(host.activity).receiveResult(multiple.intent, Activity.RESULT_OK, result);
        assertEquals(12, delivered.get(1).length);
        assertEquals(first, delivered.get(1)[0]);
        assertEquals(many[10], delivered.get(1)[11]);
    }

    /**
     * A second chooser while one is open is answered at once with null and reported as handled;
     * cancelling the open picker then also delivers null.
     */
    @Test
    public void aChooserIsRefusedWhileAnotherIsOpenOffTheWorkspaceOrAfterAFailureAndCancelGivesNull() {
        Host host = new Host();
        host.finish(BOARD);
        List<Uri[]> delivered = new ArrayList<>();
        host.chrome().onShowFileChooser(host.web(), delivered::add, params(FileChooserParams.MODE_OPEN));
        IntentForResult picker = shadowOf(host.activity).getNextStartedActivityForResult();
        assertTrue(host.chrome().onShowFileChooser(host.web(), delivered::add, params(FileChooserParams.MODE_OPEN)));
        assertEquals(1, delivered.size());
        assertNull(delivered.get(0));
        shadowOf(host.activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, delivered.size());
        assertNull(delivered.get(1));

        // A chooser on a page other than the workspace and one after a failure on the workspace
        // are both answered with null, and neither starts a picker.
        host.finish(NOTES);
        host.chrome().onShowFileChooser(host.web(), delivered::add, params(FileChooserParams.MODE_OPEN));
        host.finish(BOARD);
        host.client().onReceivedError(host.web(), tap(BOARD), null);
        host.chrome().onShowFileChooser(host.web(), delivered::add, params(FileChooserParams.MODE_OPEN));
        assertEquals(4, delivered.size());
        assertNull(delivered.get(3));
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
    }

    /**
     * With history available, back calls goBack and the activity stays; once a failure panel
     * shows, back finishes the activity and goBack is not called again.
     */
    @Test
    public void backStepsThroughThePageHistoryOnlyWhileThePageShows() {
        Host host = new Host();
        host.finish(BOARD);
        shadowOf(host.web()).setCanGoBack(true);
        host.activity.onBackPressed();
        assertEquals(1, shadowOf(host.web()).getGoBackInvocations());
        assertFalse(host.activity.isFinishing());
        host.client().onReceivedError(host.web(), tap(BOARD), null);
        host.activity.onBackPressed();
        assertEquals(1, shadowOf(host.web()).getGoBackInvocations());
        assertTrue(host.activity.isFinishing());
    }

    /**
     * While the loading panel still covers the page the bar stays hidden; once the page has
     * finished, 40 shows it at 40 and 100 hides it.
     */
    @Test
    public void theProgressBarShowsWhileAPageLoadsWithThePanelHidden() {
        Host host = new Host();
        ProgressBar progress = Host.find(host.activity.getWindow().getDecorView(), ProgressBar.class).get(0);
        host.chrome().onProgressChanged(host.web(), 40);
        assertEquals(View.GONE, progress.getVisibility());
        host.finish(BOARD);
        host.chrome().onProgressChanged(host.web(), 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        host.chrome().onProgressChanged(host.web(), 100);
        assertEquals(View.GONE, progress.getVisibility());
    }

    /**
     * The grant override throws, so only a call to deny passes; geolocation is answered with allow
     * and retain both false.
     */
    @Test
    public void webPermissionsAndGeolocationAreRefused() {
        Host host = new Host();
        boolean[] denied = new boolean[1];
        host.chrome().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://board.example"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { throw new AssertionError("granted"); }
            @Override public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
        List<Object> answer = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answer.addAll(List.of(origin, allow, retain));
        host.chrome().onGeolocationPermissionsShowPrompt("https://board.example", callback);
        assertEquals(List.of("https://board.example", false, false), answer);
    }

    /**
     * Starting a new document ends a pending chooser with null and closes the app's end of the
     * scanner channel, index 0 of the created pair.
     */
    @Test
    public void aNewDocumentEndsThePendingChooserAndDetachesTheScannerAndDestroyEndsTheWebView() {
        Host host = new Host();
        host.finish(BOARD);
        List<Uri[]> delivered = new ArrayList<>();
        host.chrome().onShowFileChooser(host.web(), delivered::add, params(FileChooserParams.MODE_OPEN));
        host.client().onPageStarted(host.web(), NOTES, null);
        assertEquals(1, delivered.size());
        assertNull(delivered.get(0));
        assertTrue(shadowOf(host.web()).getCreatedPorts().get(0)[0].isClosed());
        // The WebView is kept before destroy so its shadow can be checked after the activity has
        // torn it down.
        WebView web = host.web();
        host.controller.pause().stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    /**
     * With system bars of 24 at the top and 48 at the bottom and a keyboard of 900, the top
     * padding is 24 and the bottom takes the larger value, max(48, 900) = 900.
     */
    @Test
    public void theBottomPaddingFollowsTheTallerOfSystemBarAndKeyboard() {
        Host host = new Host();
        View root = ((ViewGroup) host.activity.findViewById(android.R.id.content)).getChildAt(0);
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 900)).build());
        assertEquals(24, root.getPaddingTop());
        assertEquals(900, root.getPaddingBottom());
    }

    /**
     * Presses the first Button in the tree, the panel's action button; performClick works whether
     * or not it is visible, so the calls test the action and not the visibility.
     */
    private static void retry(Host host) {
        Host.find(host.activity.getWindow().getDecorView(), Button.class).get(0).performClick();
    }

    /**
     * Sends a GET without gesture or redirect, and returns null when the activity lets the engine
     * load it.
     */
    private static WebResourceResponse intercept(Host host, String url, boolean mainFrame) {
        return host.client().shouldInterceptRequest(host.web(), request(url, mainFrame, false, false, "GET"));
    }

    /**
     * Only the status code matters to the tests; the body is empty.
     */
    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "UTF-8", status, "Status", null, new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Records a cancel in the one-element array and fails the test on any proceed.
     */
    private static SslErrorHandler handler(boolean[] cancelled) {
        return new SslErrorHandler() {
            @Override public void proceed() { throw new AssertionError("proceeded"); }
            @Override public void cancel() { cancelled[0] = true; }
        };
    }

    /**
     * Reports a crash with priority 0, the only detail the tests need.
     */
    private static RenderProcessGoneDetail gone() {
        return new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
    }

    /**
     * The first URI creates the clip and the rest are appended in order; at least one URI must be
     * passed, or uris[0] throws.
     */
    private static ClipData clip(Uri... uris) {
        ClipData clip = ClipData.newRawUri("files", uris[0]);
        for (int index = 1; index < uris.length; index++) clip.addItem(new ClipData.Item(uris[index]));
        return clip;
    }

    /**
     * Kept package-private so PhotoScanTest can open a file chooser too; with no accept types
     * getAcceptTypes returns an empty array, not null, and createIntent returns null.
     */
    static FileChooserParams params(int mode, String... accept) {
        return new FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }
}
