/* The start (options in README.md): builds the real MainActivity and does the host's part only. */
package com.zentalor.preview;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Insets;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs as a JUnit test but serves as a manual driver configured by system properties. These are
 * certificate (a file path), browser (false turns it off), get (comma-separated paths), call
 * (semicolon-separated calls), language, press and insets. Its static helpers are shared with
 * MainActivityTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static final String RUSTDESK = "com.carriez.flutter_hbb";
    /**
     * The callback answer() last replied to; it is kept so that the same script is never answered
     * twice.
     */
    private static ValueCallback<String> answered;

    @Test
    public void start() throws Exception {
        String certificate = System.getProperty("certificate");
        // The browser is on unless the property is exactly false.
        install(!"false".equals(System.getProperty("browser")),
            certificate == null ? null : Files.readAllBytes(Paths.get(certificate)));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = web(controller.get());
        System.out.println("loaded " + shadowOf(web).getLastLoadedUrl());
        // Splitting an empty property gives one empty string, which the next line skips.
        for (String path : System.getProperty("get", "").split(",")) {
            if (path.isEmpty()) continue;
            // The path is appended straight after the host, so it must begin with a slash.
            WebResourceResponse response = request(web, "GET", "https://appassets.androidplatform.net" + path);
            // The WebView takes a response without a status (0) as 200 OK.
            System.out.println("GET " + path + ": " + (response.getStatusCode() == 0 ? 200 : response.getStatusCode())
                + " " + response.getMimeType() + ", " + (response.getData() == null ? 0 : response.getData().readAllBytes().length)
                + " bytes, Content-Security-Policy: " + response.getResponseHeaders().get("Content-Security-Policy"));
        }
        for (String call : System.getProperty("call", "").split(";")) {
            if (call.isBlank()) continue;
            // The appended space and the -1 limit keep trailing empty words. For example, launch
            // open gives [launch, open, ""], so launch("open", ""), and openAccount ABCD1234 true
            // gives [openAccount, ABCD1234, true, ""]. Any first word other than openAccount is
            // run as launch.
            String[] words = (call.trim() + " ").split(" ", -1);
            MainActivity.Launcher bridge = bridge(web);
            System.out.println(call.trim() + " returned " + (words[0].equals("openAccount")
                ? bridge.openAccount(words[1], Boolean.parseBoolean(words[2])) : bridge.launch(words[1], words[2])));
            printStarted(controller.get());
            // False when the call evaluated no new script, meaning no dialog is coming; a missing
            // language is answered as JSON null.
            if (!answer(web, System.getProperty("language"))) continue;
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage() + " ["
                + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
            if ("download".equals(System.getProperty("press"))) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
                printStarted(controller.get());
                if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            dialog.dismiss();
        }
        if (System.getProperty("insets") != null) {
            // Four comma-separated numbers in left, top, right, bottom order, for example 1,2,3,4.
            int[] sides = Arrays.stream(System.getProperty("insets").split(",")).mapToInt(Integer::parseInt).toArray();
            WindowInsets back = web.dispatchApplyWindowInsets(
                new WindowInsets.Builder().setSystemWindowInsets(Insets.of(sides[0], sides[1], sides[2], sides[3])).build());
            System.out.println("padding " + web.getPaddingLeft() + "," + web.getPaddingTop() + "," + web.getPaddingRight() + ","
                + web.getPaddingBottom() + "; insets back " + back.getSystemWindowInsets());
        }
        // Going through pause and stop before destroy runs the full teardown a device would.
        controller.pause().stop().destroy();
        System.out.println("destroyed: ZTAndroid registered " + (bridge(web) != null) + ", WebView destroyed " + shadowOf(web).wasDestroyCalled());
    }

    /** Starting what no activity handles fails, as on a device. */
    static void install(boolean browser, byte[] certificate) {
        // startActivity now throws when no registered activity matches, so the activity's handling
        // of a missing browser or RustDesk is exercised.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        if (browser) register(new ComponentName("org.example.browser", "org.example.browser.Browser"), Intent.ACTION_VIEW, null, "https");
        // Without a certificate, RustDesk is not installed at all.
        if (certificate == null) return;
        PackageInfo rustdesk = new PackageInfo();
        rustdesk.packageName = RUSTDESK;
        // The activity's signature check compares against these bytes.
        rustdesk.signatures = new Signature[] {new Signature(certificate)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(rustdesk);
        ComponentName main = new ComponentName(RUSTDESK, RUSTDESK + ".MainActivity");
        // Lets a launch intent for the RustDesk package resolve.
        register(main, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        // Robolectric matches even an explicit intent against the filters, which a device doesn't.
        register(main, Intent.ACTION_VIEW, null, "rustdesk");
    }

    private static void register(ComponentName component, String action, String category, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        // CATEGORY_DEFAULT is added to every filter because Android resolves implicit
        // startActivity intents only against filters that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (category != null) filter.addCategory(category);
        if (scheme != null) filter.addDataScheme(scheme);
        // The component is added only once, so the second filter for RustDesk's main activity
        // joins the same component.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    static MainActivity.Launcher bridge(WebView web) {
        // Null once the activity has removed the interface, as after destroy.
        return (MainActivity.Launcher) shadowOf(web).getJavascriptInterface("ZTAndroid");
    }

    /** The WebView's answer to a new script: the page's language, JSON-encoded. */
    static boolean answer(WebView web, String language) {
        ValueCallback<String> callback = shadowOf(web).getLastEvaluatedJavascriptCallback();
        // No script pending, or the one pending was already answered.
        if (callback == null || callback == answered) return false;
        answered = callback;
        // Wrapped in quotes but not escaped, so en becomes "en".
        callback.onReceiveValue(language == null ? "null" : "\"" + language + "\"");
        // Runs the work the callback posted, such as showing the dialog.
        ShadowLooper.idleMainLooper();
        return true;
    }

    private static void printStarted(MainActivity activity) {
        // Each getNextStartedActivity removes one intent, so the loop drains and prints them all.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started " + intent.getAction() + " " + intent.getData() + " " + intent.getComponent());
        }
    }

    static WebView web(MainActivity activity) {
        // The WebView is the first child of the content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The request as the WebView hands it to its client. */
    static WebResourceResponse request(WebView web, String method, String url) {
        // The proxy answers getUrl with the parsed URL and every other method with the method
        // string, which fits only getMethod.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(Start.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class},
            (proxy, called, arguments) -> called.getName().equals("getUrl") ? Uri.parse(url) : method);
        // A null result means the WebView would fetch the URL itself.
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request);
    }
}
