/*
 * The start: Robolectric is this app's host here. It builds the real MainActivity and does the
 * host's part only (what the WebView, the system and the user would do), printing what the app did.
 *   mvn -q test -Dtest=Start [-Dget=/,/nothing.js]
 */
package com.zentalor.preview;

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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = web(controller.get());
        System.out.println("loaded " + shadowOf(web).getLastLoadedUrl());
        for (String path : System.getProperty("get", "").split(",")) {
            if (path.isEmpty()) continue;
            WebResourceResponse response = request(web, "GET", "https://appassets.androidplatform.net" + path);
            // The WebView takes a response without a status (0) as 200 OK.
            System.out.println("GET " + path + ": " + (response.getStatusCode() == 0 ? 200 : response.getStatusCode())
                + " " + response.getMimeType() + ", " + (response.getData() == null ? 0 : response.getData().readAllBytes().length)
                + " bytes, Content-Security-Policy: " + response.getResponseHeaders().get("Content-Security-Policy"));
        }
        controller.pause().stop().destroy();
    }

    static WebView web(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The request as the WebView hands it to its client. */
    static WebResourceResponse request(WebView web, String method, String url) {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(Start.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class},
            (proxy, called, arguments) -> called.getName().equals("getUrl") ? Uri.parse(url) : method);
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request);
    }
}
