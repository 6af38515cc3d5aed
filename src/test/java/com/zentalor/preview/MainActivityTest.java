package com.zentalor.preview;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ORIGIN = "https://appassets.androidplatform.net/";

    @Test
    public void startLoadsTheOriginAndServesThePage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(ORIGIN, shadowOf(web).getLastLoadedUrl());
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {WebResourceRequest.class},
            (proxy, called, arguments) -> called.getName().equals("getUrl") ? Uri.parse(ORIGIN) : "GET");
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request);
        assertEquals("text/html", page.getMimeType());
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self';"));
        String html = new String(page.getData().readAllBytes(), UTF_8);
        assertTrue(html.contains("'zentalor.device-book.v1'") && html.contains("ZTAndroid.launch(")
            && html.contains("ZTAndroid.openAccount("));
        assertEquals("Zentalor Preview", activity.getString(R.string.app_name));
    }
}
