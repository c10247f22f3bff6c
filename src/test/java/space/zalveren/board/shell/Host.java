/*
 * Plays the web engine's and the system's part for the tests and the start: launches MainActivity
 * as the app builds it and hands its WebView's callbacks requests, page loads and results.
 */
package space.zalveren.board.shell;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Builds MainActivity once per instance and drives its single WebView by calling the registered
 * client callbacks itself, in the order a real engine would. Every accessor looks the views up
 * again from the window's decor view rather than caching them, so a WebView or panel the activity
 * swaps in is still found. The static helpers need no activity: they build fake requests and
 * register content under a content URI for the activity to open.
 */
final class Host {
    static final String BOARD = "https://board.example/board.html";

    /**
     * setup() takes the activity through create, start and resume to visible, so the views exist
     * before the first lookup; this must precede activity, which reads from it.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();

    WebView web() {
        // The first WebView in depth-first order, so a second WebView added later is never
        // returned.
        return find(activity.getWindow().getDecorView(), WebView.class).get(0);
    }

    WebViewClient client() {
        return shadowOf(web()).getWebViewClient();
    }

    WebChromeClient chrome() {
        return shadowOf(web()).getWebChromeClient();
    }

    /** Loads url in the engine and reports the page as started and finished. */
    void finish(String url) {
        web().loadUrl(url);
        // loadUrl comes first so the shadow records the URL before the client sees it; started
        // then finished mirrors the engine's order.
        client().onPageStarted(web(), url, null);
        client().onPageFinished(web(), url);
        // Runs whatever the callbacks posted to the main thread, so their effects are visible when
        // finish returns.
        ShadowLooper.idleMainLooper();
    }

    /** The status panel's visible texts, or "" while the panel is hidden. */
    String panel() {
        // The first ScrollView in the tree is taken as the status panel.
        ScrollView status = find(activity.getWindow().getDecorView(), ScrollView.class).get(0);
        if (status.getVisibility() != View.VISIBLE) return "";
        List<String> texts = new ArrayList<>();
        for (TextView text : find(status, TextView.class)) {
            if (text.getVisibility() == View.VISIBLE) texts.add(text.getText().toString());
        }
        // Visible texts "A" and "B" give "A / B"; hidden texts are skipped.
        return String.join(" / ", texts);
    }

    /** Serves content to a content URI through a provider of another app. */
    static Uri serve(String authority, String path, byte[] content) {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = authority;
        provider.packageName = "org.example.files";
        provider.name = "org.example.files.Provider";
        // The provider must be known to the package manager so the authority resolves to an app
        // other than this one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(provider);
        Uri uri = Uri.parse("content://" + authority + "/" + path);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
        return uri;
    }

    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture, boolean redirect, String method) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return redirect; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static WebResourceRequest tap(String url) {
        // A user-tapped main-frame GET that is not a redirect.
        return request(url, true, true, false, "GET");
    }

    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        // WebView children are never searched.
        if (view instanceof ViewGroup group && !(view instanceof WebView)) {
            for (int index = 0; index < group.getChildCount(); index++) found.addAll(find(group.getChildAt(index), type));
        }
        return found;
    }
}
