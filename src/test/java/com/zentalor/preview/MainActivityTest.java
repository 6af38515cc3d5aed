package com.zentalor.preview;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ORIGIN = "https://appassets.androidplatform.net/";
    private static final String API = "https://accounts.example/api/v1/auth/products/";
    private ActivityController<MainActivity> controller;
    private WebView web;

    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        web = Start.web(controller.get());
    }

    @Test
    public void startLoadsTheOriginAndServesThePage() throws Exception {
        open();
        assertEquals(ORIGIN, shadowOf(web).getLastLoadedUrl());
        WebResourceResponse page = Start.request(web, "GET", ORIGIN);
        assertEquals("text/html", page.getMimeType());
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self';"));
        String html = new String(page.getData().readAllBytes(), UTF_8);
        assertTrue(html.contains("'zentalor.device-book.v1'") && html.contains("ZTAndroid.launch(")
            && html.contains("ZTAndroid.openAccount("));
        assertEquals("Zentalor Preview", controller.get().getString(R.string.app_name));
    }

    @Test
    public void servingRules() {
        open();
        assertEquals(404, Start.request(web, "POST", ORIGIN).getStatusCode());
        for (String url : new String[] {"https://example.org/", ORIGIN + "../web/index.html", ORIGIN + "%5Cindex.html",
                ORIGIN + "index.html%00", ORIGIN + "/index.html", ORIGIN + "nothing.js"}) {
            assertEquals(url, 404, Start.request(web, "GET", url).getStatusCode());
        }
        for (String endpoint : new String[] {"device", "poll", "me", "logout"}) {
            assertNull(Start.request(web, "POST", API + endpoint));
            assertNull(Start.request(web, "OPTIONS", API + endpoint));
            assertEquals(404, Start.request(web, "GET", API + endpoint).getStatusCode());
        }
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, (WebResourceRequest) null));
    }
}
