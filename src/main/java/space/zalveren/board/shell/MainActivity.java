/*
 * Hosts one web workspace in a WebView and keeps every main-frame navigation and subresource on
 * the origin of START, with narrow exceptions for the login page's challenge frames and for inline
 * blob and data resources. open() builds the WebView on demand and loads a same-origin target. The
 * WebViewClient callbacks track the current navigation, record a retry target on failures and
 * cover the page with a status panel through showFailure, which sets the shared failed flag that
 * most other callbacks check first. File chooser requests from the workspace page become a
 * document picker intent, whose result in onActivityResult is filtered to readable content URIs
 * from other apps and handed to the pending callback at most once. A PhotoScan helper is connected
 * when the workspace page finishes loading and disconnected whenever the document changes or
 * fails.
 */
package space.zalveren.board.shell;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Holds at most one live WebView at a time; all callbacks run against the current one and ignore
 * any other view.
 */
public final class MainActivity extends Activity {
    /**
     * START is the page loaded at launch and defines the allowed origin: sameOrigin compares
     * against its scheme and authority, and workspace() compares against its path.
     */
    private static final Uri START = Uri.parse(ShellConfig.START_URL);
    /**
     * START with an empty path, passed to the scanner as the page origin when it connects.
     */
    private static final Uri ORIGIN = START.buildUpon().path("").build();
    /**
     * Request code for the file picker; onActivityResult separates it from PhotoScan.REQUEST.
     */
    private static final int CHOOSE_FILE = 31;
    /**
     * A same-origin path that shouldOverrideUrlLoading never loads in the WebView; it falls
     * through to the external-link rule, so a tapped link to it opens in a browser.
     */
    private static final String APK_PATH = "/download/DemoBoard-Android.apk";
    /**
     * While the tracked navigation has this path, loginResources is true and the challenge frames
     * may load.
     */
    private static final String LOGIN_PATH = "/login.html";
    /**
     * The only foreign https authority allowed, and only for subresources of the login page.
     */
    private static final String TURNSTILE_HOST = "challenges.cloudflare.com";
    /**
     * Caps a multiple selection and also the number of ClipData items examined.
     */
    private static final int MAX_SELECTED_FILES = 12;
    private static final int BACKGROUND = Color.rgb(15, 15, 19);
    private static final int FOREGROUND = Color.rgb(245, 242, 247);
    private static final int MUTED = Color.rgb(190, 182, 198);
    private static final int ACCENT = Color.rgb(255, 158, 180);
    /**
     * Target the retry button reopens; set by a finished same-origin page and by each failure
     * handler.
     */
    private Uri retryTarget = START;
    /**
     * Set by showFailure and cleared by open; while true, page-finished, error, file chooser and
     * activity-result handling do nothing.
     */
    private boolean failed;
    /**
     * True while the picker activity runs; PhotoScan also reads it through the lambda passed in
     * onCreate.
     */
    private boolean filePickerOpen;
    private int fileSelectionLimit;
    /**
     * Callback for the WebView's file chooser; it must receive exactly one value, so it is only
     * completed through deliverFiles.
     */
    private ValueCallback<Uri[]> pendingFiles;
    private PhotoScan scanner;
    private FrameLayout root;
    /**
     * Null when no WebView could be built, after the render process died, and after onDestroy.
     */
    private volatile WebView web;
    private ProgressBar progress;
    private ScrollView status;
    private TextView statusTitle;
    private TextView statusDetail;
    private Button retry;
    /**
     * Volatile because shouldInterceptRequest reads it off the UI thread.
     */
    private volatile boolean loginResources;
    /**
     * Last same-origin main-frame target; used to decide whether an error belongs to the current
     * navigation.
     */
    private Uri navigation = START;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setStatusBarColor(BACKGROUND);
        getWindow().setNavigationBarColor(BACKGROUND);

        root = new FrameLayout(this);
        root.setBackgroundColor(BACKGROUND);
        // On API 35 and later the window is drawn edge to edge, so padding is applied here. The
        // bottom edge takes the larger of the system bar and the keyboard, e.g. 48 px bar and 900
        // px keyboard give 900, so the page shrinks above the keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
                return insets;
            });
        }
        setContentView(root);

        // A 3 dp bar along the top edge, added before the status panel so the panel covers it.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setProgressTintList(ColorStateList.valueOf(ACCENT));
        root.addView(progress, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP));

        addStatusPanel();
        // PhotoScan, made only while OCR_ENABLED is set, receives a check that reports false while a
        // file picker is open.
        if (ShellConfig.OCR_ENABLED) scanner = new PhotoScan(this, () -> !filePickerOpen);
        open(retryTarget);
    }

    /**
     * Returns false when the WebView cannot be constructed. The failure panel's button is then
     * switched to open the app settings instead of retrying.
     */
    private boolean createWebView() {
        try {
            web = new WebView(this);
        } catch (RuntimeException unavailable) {
            showFailure("Android WebView fehlt", "Installiere oder aktualisiere Android System WebView.");
            retry.setText("App-Einstellungen");
            retry.setOnClickListener(button -> openAppSettings());
            return false;
        }
        web.setBackgroundColor(BACKGROUND);
        // Index 0 places the WebView beneath the progress bar and status panel, so the panel can
        // cover it.
        root.addView(web, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        configureWebView();
        return true;
    }

    private void configureWebView() {
        // JavaScript and DOM storage are on. File and content access, mixed content, geolocation,
        // popups and debugging are off.
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setGeolocationEnabled(false);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSafeBrowsingEnabled(true);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are refused for this view only.
        cookies.setAcceptThirdPartyCookies(web, false);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri target = request.getUrl();
                if (allowedLoginResource(view, request)) return false;
                if (sameOrigin(target) && !APK_PATH.equals(target.getEncodedPath())) {
                    // Only main-frame navigations of the current view update the tracked
                    // navigation, so subframes never change the login state.
                    if (view == web && request.isForMainFrame()) trackNavigation(target);
                    return false;
                }
                Uri currentPage = parse(view.getUrl());
                // A cancelled URL is opened externally only for a user tap in the main frame, not
                // a redirect, from a same-origin page, to a plain https URL; anything else is
                // dropped silently.
                boolean mainFrameTap = view == web && request.isForMainFrame()
                        && request.hasGesture() && !request.isRedirect()
                        && sameOrigin(currentPage) && externalHttps(target);
                if (mainFrameTap) openExternal(target);
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri target = request.getUrl();
                String scheme = target.getScheme();
                boolean dataResource = !request.isForMainFrame()
                        && ("blob".equals(scheme) || "data".equals(scheme));
                if (sameOrigin(target) || allowedLoginResource(view, request) || dataResource) return null;
                return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                        null, new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Ignores callbacks from a WebView that has already been replaced.
                if (view != web) return;
                // Every new document cancels any pending file chooser and detaches the scanner, so
                // a new page never inherits them.
                disconnectDocument();
                Uri target = parse(url);
                if (sameOrigin(target)) trackNavigation(target);
                else {
                    // A main frame that reached another origin is stopped and hidden behind the
                    // failure panel.
                    view.stopLoading();
                    showFailure("Seite nicht verfügbar", "Öffne DemoBoard erneut.");
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Uri target = parse(url);
                // Skipped after a failure, for another origin, or when the finished URL is not the
                // view's current URL.
                if (view != web || failed || !sameOrigin(target) || !url.equals(view.getUrl())) return;
                trackNavigation(target);
                // A page that loaded fully becomes the retry target.
                retryTarget = target;
                status.setVisibility(View.GONE);
                // Flushes cookies so the session is written to storage after each page load.
                CookieManager.getInstance().flush();
                // The scanner is connected only on the workspace page, whose path equals START's.
                if (scanner != null && workspace(target)) {
                    scanner.connect(view, ORIGIN);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors from subresources or older navigations are ignored; only the current main
                // request shows the panel.
                if (!currentMainRequest(view, request)) return;
                rememberRetry(request);
                showFailure("DemoBoard nicht erreichbar", "Prüfe deine Verbindung und versuche es erneut.");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Responses below 500 are left for the page to show; only server errors on the
                // current main request show the panel.
                if (response.getStatusCode() < 500 || !currentMainRequest(view, request)) return;
                rememberRetry(request);
                showFailure("DemoBoard nicht erreichbar", "Der Server antwortet gerade nicht. Versuche es erneut.");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancels first, so no certificate error ever lets the load continue, even when no
                // panel is shown.
                handler.cancel();
                Uri target = parse(error.getUrl());
                if (view != web || !matchesNavigation(view, target)) return;
                retryTarget = target;
                showFailure("Verbindung nicht sicher", "Die Identität von DemoBoard konnte nicht bestätigt werden.");
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true tells the WebView the crash was handled. The dead view cannot be
                // reused, so it is dropped and the next open() builds a new one.
                if (view != web) return true;
                destroyWebView();
                showFailure("DemoBoard wurde unterbrochen", "Öffne deinen Arbeitsbereich erneut.");
                return true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int value) {
                if (view != web) return;
                // The bar shows only while loading with the status panel hidden: 40 with the panel
                // GONE is visible, while 100 or a shown panel hides it.
                progress.setProgress(value);
                progress.setVisibility(value < 100 && status.getVisibility() == View.GONE ?
                        View.VISIBLE : View.GONE);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Every web permission request is refused.
                request.deny();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Geolocation is refused without being remembered.
                callback.invoke(origin, false, false);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // Multiple mode allows up to MAX_SELECTED_FILES and open mode allows one; every
                // other mode is rejected.
                boolean multiple = params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
                // Only the current, non-failed workspace page may open a picker, and only when no
                // picker is open and the scanner is not busy.
                boolean allowed = view == web && !failed && !filePickerOpen
                        && (scanner == null || !scanner.isBusy())
                        && workspace(parse(view.getUrl()))
                        && (multiple || params.getMode() == FileChooserParams.MODE_OPEN);
                if (!allowed) {
                    // A rejected chooser still needs its value; passing null and returning true
                    // ends the request.
                    callback.onReceiveValue(null);
                    return true;
                }
                pendingFiles = callback;
                filePickerOpen = true;
                fileSelectionLimit = multiple ? MAX_SELECTED_FILES : 1;
                try {
                    startActivityForResult(documentPicker(params, multiple), CHOOSE_FILE);
                } catch (ActivityNotFoundException | SecurityException unavailable) {
                    // If the picker cannot start, the flag is reset and the page receives null.
                    filePickerOpen = false;
                    deliverFiles(null);
                }
                return true;
            }
        });
    }

    /**
     * True only for the current view's main-frame request matching the tracked navigation while no
     * failure is shown.
     */
    private boolean currentMainRequest(WebView view, WebResourceRequest request) {
        return view == web && !failed && request.isForMainFrame()
                && matchesNavigation(view, request.getUrl());
    }

    /**
     * Accepts a same-origin target equal to either the tracked navigation or the view's current
     * URL.
     */
    private boolean matchesNavigation(WebView view, Uri target) {
        return sameOrigin(target)
                && (target.equals(navigation) || target.equals(parse(view.getUrl())));
    }

    private void rememberRetry(WebResourceRequest request) {
        // Only GET URLs are reused; any other method falls back to START, so retry never reloads a
        // URL reached by a form post.
        retryTarget = "GET".equals(request.getMethod()) ? request.getUrl() : START;
    }

    private void trackNavigation(Uri target) {
        navigation = target;
        // Recomputed on each main-frame navigation, so it stays true only while on LOGIN_PATH.
        loginResources = sameOrigin(target) && LOGIN_PATH.equals(target.getEncodedPath());
    }

    /**
     * Allows only subframes and subresources of the login page: https to TURNSTILE_HOST with no
     * port or port 443, or about:blank and about:srcdoc frames. An authority with port 8443 fails
     * both checks.
     */
    private boolean allowedLoginResource(WebView view, WebResourceRequest request) {
        if (!loginResources || view != web || request.isForMainFrame()) return false;
        Uri resource = request.getUrl();
        if ("https".equalsIgnoreCase(resource.getScheme())) {
            String authority = resource.getEncodedAuthority();
            return TURNSTILE_HOST.equalsIgnoreCase(authority)
                    || (TURNSTILE_HOST + ":443").equalsIgnoreCase(authority);
        }
        String inline = resource.toString();
        return "about:blank".equals(inline) || "about:srcdoc".equals(inline);
    }

    private static Uri parse(String raw) {
        return raw == null ? null : Uri.parse(raw);
    }

    /**
     * Scheme and authority are compared case-insensitively. When START is https without a port, an
     * explicit :443 also matches. The authority includes user info, so a URI with user@ never
     * matches.
     */
    private static boolean sameOrigin(Uri uri) {
        if (uri == null || !uri.isHierarchical() || !START.getScheme().equalsIgnoreCase(uri.getScheme())) return false;
        String authority = uri.getEncodedAuthority();
        if (START.getEncodedAuthority().equalsIgnoreCase(authority)) return true;
        return START.getPort() == -1 && "https".equals(START.getScheme()) &&
                (START.getEncodedAuthority() + ":443").equalsIgnoreCase(authority);
    }

    /**
     * Query and fragment are ignored; only origin and encoded path must equal START's.
     */
    private static boolean workspace(Uri uri) {
        return sameOrigin(uri) && START.getEncodedPath().equals(uri.getEncodedPath());
    }

    /**
     * Re-parses with java.net.URI: it requires https, a host, no user info and the default port,
     * e.g. https with :8443 or with user@ is rejected. Unparseable input returns false.
     */
    private static boolean externalHttps(Uri uri) {
        try {
            URI link = new URI(uri.toString());
            return "https".equalsIgnoreCase(link.getScheme()) &&
                    link.getHost() != null && link.getRawUserInfo() == null &&
                    (link.getPort() == -1 || link.getPort() == 443);
        } catch (URISyntaxException malformed) {
            return false;
        }
    }

    private void openExternal(Uri uri) {
        try {
            // The browsable category limits the intent to activities that accept links from
            // browsers.
            startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException | SecurityException unavailable) {
            Toast.makeText(this, "Kein Browser verfügbar.", Toast.LENGTH_SHORT).show();
        }
    }

    private Intent documentPicker(WebChromeClient.FileChooserParams params, boolean multiple) {
        Set<String> requestedTypes = new LinkedHashSet<>();
        for (String accept : params.getAcceptTypes()) {
            for (String option : accept.split(",")) {
                String type = option.trim().toLowerCase(Locale.ROOT);
                if (type.startsWith(".")) {
                    // An unknown extension yields null, which the null check below drops.
                    type = MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(type.substring(1));
                }
                if (type != null && type.matches("(?:[a-z][a-z0-9._+-]*|\\*)/(?:[a-z0-9][a-z0-9._+-]*|\\*)")) {
                    requestedTypes.add(type);
                }
            }
        }
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(requestedTypes.size() == 1 ? requestedTypes.iterator().next() : "*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (requestedTypes.size() > 1) {
            picker.putExtra(Intent.EXTRA_MIME_TYPES, requestedTypes.toArray(new String[0]));
        }
        if (multiple) picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        return picker;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A result counts only when the activity succeeded with data and the WebView is still on
        // the workspace page without a failure.
        boolean completed = result == RESULT_OK && data != null
                && web != null && !failed && workspace(parse(web.getUrl()));
        if (scanner != null && request == PhotoScan.REQUEST) {
            Set<Uri> documents = new LinkedHashSet<>();
            // A photo result keeps at most one document, the first readable one.
            if (completed) addReadableDocument(documents, data.getData(), 1);
            scanner.handlePhoto(documents.isEmpty() ? null : documents.iterator().next());
            return;
        }
        if (request != CHOOSE_FILE) return;
        // Cleared before checking pendingFiles, so a chooser that disconnectDocument already
        // completed does not leave the flag set.
        filePickerOpen = false;
        if (pendingFiles == null) return;
        if (!completed) {
            deliverFiles(null);
            return;
        }
        Set<Uri> documents = new LinkedHashSet<>();
        // The single URI goes in first and clip items follow. The set drops duplicates, so a data
        // URI repeated as the first clip item counts once. The limit keeps only the first readable
        // document in single mode.
        addReadableDocument(documents, data.getData(), fileSelectionLimit);
        ClipData clip = data.getClipData();
        if (clip != null) {
            int count = Math.min(clip.getItemCount(), MAX_SELECTED_FILES);
            for (int index = 0; index < count; index++) {
                addReadableDocument(documents, clip.getItemAt(index).getUri(), fileSelectionLimit);
            }
        }
        // An empty selection is delivered as null.
        deliverFiles(documents.isEmpty() ? null : documents.toArray(new Uri[0]));
    }

    /**
     * Accepts only content URIs with an authority and no user info, served by a provider of
     * another package, for which this process holds read permission, and only while below the
     * limit.
     */
    private void addReadableDocument(Set<Uri> documents, Uri uri, int limit) {
        if (documents.size() >= limit || uri == null || !"content".equals(uri.getScheme())
                || uri.getAuthority() == null || uri.getUserInfo() != null) return;
        ProviderInfo provider = getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
        if (provider == null || getPackageName().equals(provider.packageName)) return;
        if (checkUriPermission(uri, Process.myPid(), Process.myUid(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            documents.add(uri);
        }
    }

    private void deliverFiles(Uri[] result) {
        // The field is cleared before the callback runs, so each callback receives a value at most
        // once.
        ValueCallback<Uri[]> callback = pendingFiles;
        pendingFiles = null;
        if (callback != null) callback.onReceiveValue(result);
    }

    private void addStatusPanel() {
        status = new ScrollView(this);
        status.setFillViewport(true);
        status.setBackgroundColor(BACKGROUND);
        // A polite live region lets accessibility services announce title and detail changes.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(28), dp(24), dp(28), dp(24));
        status.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView icon = new ImageView(this);
        icon.setImageResource(getApplicationInfo().icon);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(dp(54), dp(54));
        iconLayout.bottomMargin = dp(18);
        panel.addView(icon, iconLayout);

        statusTitle = new TextView(this);
        statusTitle.setTextColor(FOREGROUND);
        statusTitle.setTextSize(24);
        statusTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        statusTitle.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) statusTitle.setAccessibilityHeading(true);
        panel.addView(statusTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        statusDetail = new TextView(this);
        statusDetail.setTextColor(MUTED);
        statusDetail.setTextSize(16);
        statusDetail.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams detailLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        detailLayout.topMargin = dp(8);
        panel.addView(statusDetail, detailLayout);

        retry = new Button(this);
        retry.setAllCaps(false);
        retry.setText("Erneut versuchen");
        retry.setTextColor(BACKGROUND);
        // Reopens the last recorded target; createWebView replaces this listener when no WebView
        // can be built.
        retry.setOnClickListener(button -> open(retryTarget));
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(ACCENT);
        buttonBackground.setCornerRadius(dp(14));
        retry.setBackground(buttonBackground);
        retry.setPadding(dp(18), 0, dp(18), 0);
        LinearLayout.LayoutParams retryLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
        retryLayout.topMargin = dp(24);
        panel.addView(retry, retryLayout);

        root.addView(status, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void showFailure(String title, String detail) {
        // Set first, so callbacks that arrive afterwards ignore the failed document.
        failed = true;
        loginResources = false;
        disconnectDocument();
        // INVISIBLE hides the page and keeps it in the layout; the WebView may be null after a
        // crash.
        if (web != null) web.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.GONE);
        statusTitle.setText(title);
        statusDetail.setText(detail);
        retry.setVisibility(View.VISIBLE);
        status.setVisibility(View.VISIBLE);
    }

    private void open(Uri target) {
        // When no WebView can be built, createWebView has already shown its panel.
        if (web == null && !createWebView()) return;
        failed = false;
        // Any target outside the origin is replaced by START.
        Uri safeTarget = sameOrigin(target) ? target : START;
        trackNavigation(safeTarget);
        statusTitle.setText("DemoBoard");
        statusDetail.setText("Arbeitsbereich wird geöffnet …");
        retry.setVisibility(View.GONE);
        // The loading panel stays visible until onPageFinished hides it.
        status.setVisibility(View.VISIBLE);
        web.setVisibility(View.VISIBLE);
        web.loadUrl(navigation.toString());
    }

    private void openAppSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
        } catch (ActivityNotFoundException | SecurityException unavailable) {
            Toast.makeText(this, "Öffne die Android-App-Einstellungen.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ends any pending file chooser with null and detaches the scanner.
     */
    private void disconnectDocument() {
        deliverFiles(null);
        if (scanner != null) scanner.disconnect();
    }

    private void destroyWebView() {
        WebView view = web;
        loginResources = false;
        // Cleared before destroy, so callbacks from the dying view fail the view == web checks.
        web = null;
        disconnectDocument();
        if (view == null) return;
        root.removeView(view);
        view.destroy();
    }

    private int dp(int value) {
        // Rounds density-scaled pixels, e.g. density 2.75 makes dp(3) = round(8.25) = 8.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onStop() {
        if (web != null) CookieManager.getInstance().flush();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back moves through WebView history only while the page is shown; with the status panel
        // visible it leaves the activity.
        if (web != null && status.getVisibility() == View.GONE && web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        destroyWebView();
        super.onDestroy();
    }
}
