/*
 * Robolectric tests that build the real MainActivity and drive it through Start's helpers. Each
 * test first calls open, which registers a browser and a RustDesk package as asked, sets up the
 * activity and takes its WebView. The tests then pass synthetic requests to the WebView client and
 * call the ZTAndroid bridge object directly. They answer the page-language script themselves and
 * check the intents, dialogs, toasts, padding and teardown that result. Several tests call
 * Start.install again after open, so the bridge's answers depend on the package manager at call
 * time, not at start.
 */
package com.zentalor.preview;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Insets;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The virtual origin the activity loads and its WebView client serves the page from.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net/";
    /**
     * Account endpoints: the client must leave POST and OPTIONS to the network (null) but answer
     * GET with 404.
     */
    private static final String API = "https://accounts.example/api/v1/auth/products/";
    private ActivityController<MainActivity> controller;
    private WebView web;

    /**
     * A true browser adds an https VIEW handler; a non-null certificate installs RustDesk signed
     * with those bytes. setup() takes the activity through create, start, resume and visible.
     */
    private void open(boolean browser, byte[] certificate) {
        Start.install(browser, certificate);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        web = Start.web(controller.get());
    }

    @Test
    public void startLoadsTheOriginAndServesThePage() throws Exception {
        open(true, null);
        assertEquals(ORIGIN, shadowOf(web).getLastLoadedUrl());
        WebResourceResponse page = Start.request(web, "GET", ORIGIN);
        assertEquals("text/html", page.getMimeType());
        // Only the start of the policy is pinned, so later directives can change without breaking
        // this test.
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self';"));
        String html = new String(page.getData().readAllBytes(), UTF_8);
        // The served page must hold the storage key and call both bridge methods.
        assertTrue(html.contains("'zentalor.device-book.v1'") && html.contains("ZTAndroid.launch(")
            && html.contains("ZTAndroid.openAccount("));
        assertEquals("Zentalor Preview", controller.get().getString(R.string.app_name));
    }

    @Test
    public void servingRules() {
        open(true, null);
        // A POST to the origin gets 404, whereas a POST to an account endpoint gets null below.
        assertEquals(404, Start.request(web, "POST", ORIGIN).getStatusCode());
        // Each URL must get 404 and not null: a foreign host, a parent-directory escape, an
        // encoded backslash, a trailing NUL, a double slash and a file that does not exist.
        for (String url : new String[] {"https://example.org/", ORIGIN + "../web/index.html", ORIGIN + "%5Cindex.html",
                ORIGIN + "index.html%00", ORIGIN + "/index.html", ORIGIN + "nothing.js"}) {
            assertEquals(url, 404, Start.request(web, "GET", url).getStatusCode());
        }
        for (String endpoint : new String[] {"device", "poll", "me", "logout"}) {
            assertNull(Start.request(web, "POST", API + endpoint));
            assertNull(Start.request(web, "OPTIONS", API + endpoint));
            assertEquals(404, Start.request(web, "GET", API + endpoint).getStatusCode());
        }
        // Even a null request is blocked, so the client's answer does not depend on what the
        // request holds.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, (WebResourceRequest) null));
    }

    @Test
    public void accountPageOpensForAValidCodeOnly() {
        // With no browser registered, even a valid code is refused.
        open(false, null);
        assertFalse(Start.bridge(web).openAccount("ABCD1234", false));
        Start.install(true, null);
        // started() removes the intent it reads, so each check sees only the latest start.
        assertTrue(Start.bridge(web).openAccount("ABCD1234", false));
        assertEquals("https://accounts.example/auth/products/zt-remote?code=ABCD1234", started());
        // Passing true appends mode=register to the query.
        assertTrue(Start.bridge(web).openAccount("0Z9A8Y7X", true));
        assertEquals("https://accounts.example/auth/products/zt-remote?code=0Z9A8Y7X&mode=register", started());
        // A valid code is eight upper-case letters or digits; lower case, seven characters and
        // null are each refused.
        for (String code : new String[] {"abcd1234", "ABCD123", null}) {
            assertFalse(code, Start.bridge(web).openAccount(code, false));
        }
    }

    @Test
    public void launchRefusesBadInputWithoutADialog() {
        open(true, null);
        // Refused because of: an ID too short, an ID too long, a public address, 172.32 lying
        // outside 172.16–172.31, port 65536, a zero-padded octet, a trailing dot, a missing
        // file-transfer target, open with an argument, and the action close.
        String[][] refused = {{"connect", "12345"}, {"connect", "12345678901234567"}, {"connect", "8.8.8.8"},
            {"connect", "172.32.0.1"}, {"connect", "10.0.0.1:65536"}, {"connect", "10.0.0.01"}, {"connect", "10.0.0."},
            {"file-transfer", null}, {"open", "123456"}, {"close", "123456"}};
        for (String[] call : refused) assertFalse(call[1], Start.bridge(web).launch(call[0], call[1]));
        // No script was evaluated, so no install dialog was asked for, and nothing was started.
        assertNull(shadowOf(web).getLastEvaluatedJavascriptCallback());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void launchFallsToTheInstallDialogWhenRustDeskIsAbsentOrSignedByAnother() {
        open(true, null);
        Object asked = null;
        // Accepted inputs: empty open, a 16-digit ID, a private address with port, loopback, the
        // upper edge 172.31 with port 65535, and 10.x. Each still returns false because RustDesk
        // is not installed.
        for (String[] call : new String[][] {{"open", ""}, {"connect", "1234567890123456"}, {"file-transfer", "192.168.1.2:21118"},
                {"connect", "127.0.0.1"}, {"connect", "172.31.0.1:65535"}, {"connect", "10.255.0.1"}}) {
            assertFalse(call[1], Start.bridge(web).launch(call[0], call[1]));
            // Java evaluates arguments left to right, so the previous callback is compared with
            // the one just assigned. This proves each call evaluated a fresh language script.
            assertNotEquals(call[1], asked, asked = shadowOf(web).getLastEvaluatedJavascriptCallback());
        }
        // A package whose certificate differs from the expected one is treated as absent.
        Start.install(true, "another certificate".getBytes(UTF_8));
        assertFalse(Start.bridge(web).launch("open", ""));
        assertNotEquals(asked, shadowOf(web).getLastEvaluatedJavascriptCallback());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void installDialogFollowsThePageLanguageAndDownloads() {
        open(false, null);
        // With zh-cn as the answer, the dialog is in Chinese.
        AlertDialog dialog = installDialog("zh-cn");
        assertEquals("安装 RustDesk", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // With no browser registered, the download press shows a toast in the page's language
        // rather than crashing.
        assertEquals("没有可打开下载链接的浏览器。", ShadowToast.getTextOfLatestToast());
        Start.install(true, null);
        dialog = installDialog("en");
        assertEquals("Install RustDesk", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // With a browser registered, the press starts a VIEW of a fixed release download.
        assertEquals("https://github.com/rustdesk/rustdesk/releases/download/1.5.5/rustdesk-1.5.5-universal-signed.apk", started());
    }

    @Test
    public void webViewPadsByTheInsetsAndPassesThemOn() {
        open(true, null);
        // Insets.of takes left, top, right, bottom, so each side gets a distinct value.
        WindowInsets insets = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(1, 2, 3, 4)).build();
        // The insets come back unchanged, so views further down still receive them.
        assertEquals(insets, web.dispatchApplyWindowInsets(insets));
        assertEquals(Insets.of(1, 2, 3, 4), Insets.of(web.getPaddingLeft(), web.getPaddingTop(), web.getPaddingRight(), web.getPaddingBottom()));
    }

    @Test
    public void destroyRemovesTheBridgeAndTheWebView() {
        open(true, null);
        // Destroying the activity must unregister ZTAndroid and destroy the WebView.
        controller.destroy();
        assertNull(Start.bridge(web));
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    private AlertDialog installDialog(String language) {
        // 123456 is an acceptable ID, but without RustDesk the launch returns false and evaluates
        // the language script. answer then replies, and the dialog is shown.
        assertFalse(Start.bridge(web).launch("connect", "123456"));
        assertTrue(Start.answer(web, language));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private String started() {
        // Throws NullPointerException when nothing was started, which fails the calling test.
        return shadowOf(controller.get()).getNextStartedActivity().getDataString();
    }
}
