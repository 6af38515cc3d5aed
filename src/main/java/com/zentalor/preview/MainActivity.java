/*
 * Serves a web app bundled under assets/web inside a WebView. Requests to the ORIGIN host are
 * answered from those assets, and page JavaScript calls back into native code through the
 * ZTAndroid bridge. The bridge either opens an account page in a browser or starts the RUSTDESK
 * package, but only once that package's signing certificate digest matches. If the package cannot
 * be started, an install dialog is shown on the UI thread. The dialog's language is read from a
 * setting the page keeps in localStorage.
 */
package com.zentalor.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Locale;

public final class MainActivity extends Activity {
    // RustDesk's package; it is only launched when it is signed with the
    // certificate whose SHA-256 digest is CERTIFICATE below.
    private static final String RUSTDESK = "com.carriez.flutter_hbb";
    private static final String ORIGIN = "https://appassets.androidplatform.net/";
    private static final String APK_URL =
        "https://github.com/rustdesk/rustdesk/releases/download/1.5.5/"
            + "rustdesk-1.5.5-universal-signed.apk";
    /**
     * hasSigningCertificate with CERT_INPUT_SHA256 compares against a 32-byte digest, which is the
     * length hexDigest always produces.
     */
    private static final byte[] CERTIFICATE = hexDigest(
        "e92d44ba9b65003c7340683b0a9234f617c1b23a1dd90e89f7d04170b72bfc86");
    private WebView web;

    /**
     * Takes two hex characters per byte across 32 bytes, so the string needs at least 64 digits or
     * substring throws during class initialisation; "ff" parses to 255 and casts to -1.
     */
    private static byte[] hexDigest(String hex) {
        byte[] digest = new byte[32];
        for (int index = 0; index < digest.length; index++) {
            digest[index] = (byte) Integer.parseInt(hex.substring(index * 2, index * 2 + 2), 16);
        }
        return digest;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The page is fed only through OfflineAssets, so file and content URLs and plain HTTP
        // subresources are all refused.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.setWebViewClient(new OfflineAssets());
        web.addJavascriptInterface(new Launcher(), "ZTAndroid");
        // From API 35 the window may draw under the system bars, so the WebView pads itself by the
        // insets and passes them on unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            web.setOnApplyWindowInsetsListener((view, insets) -> {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets;
            });
        }
        // The interceptor maps the bare origin "/" to index.html.
        setContentView(web); web.loadUrl(ORIGIN);
    }
    /**
     * The bridge is detached before destroy so no further page calls reach the activity.
     */
    @Override protected void onDestroy(){web.removeJavascriptInterface("ZTAndroid");web.destroy();super.onDestroy();}

    public final class Launcher {
        @JavascriptInterface public boolean openAccount(String authorizationCode,boolean register){
            // Only eight uppercase letters or digits pass, so the code goes into the query string
            // without encoding.
            if(authorizationCode==null||!authorizationCode.matches("[A-Z0-9]{8}")){return false;}
            Uri uri=Uri.parse(String.format(Locale.ROOT,"https://accounts.example/auth/products/zt-remote?code=%s%s",authorizationCode,register?"&mode=register":""));
            try{startActivity(new Intent(Intent.ACTION_VIEW,uri));return true;}catch(ActivityNotFoundException|SecurityException error){return false;}
        }
        @JavascriptInterface public boolean launch(String mode,String target) {
            boolean openOnly = "open".equals(mode) && "".equals(target);
            if (!openOnly
                && !(("connect".equals(mode) || "file-transfer".equals(mode))
                    && validTarget(target))) return false;
            PackageManager pm = getPackageManager();
            try {
                // False both when the package is missing and when it is signed by another
                // certificate, and both fall through to the install dialog.
                if (pm.hasSigningCertificate(RUSTDESK, CERTIFICATE, PackageManager.CERT_INPUT_SHA256)) {
                    Intent intent = openOnly
                        ? pm.getLaunchIntentForPackage(RUSTDESK)
                        : new Intent(Intent.ACTION_VIEW, Uri.parse("rustdesk://" + mode + "/" + target))
                            .setClassName(RUSTDESK, RUSTDESK + ".MainActivity");
                    if (intent != null) { startActivity(intent); return true; }
                }
            } catch (ActivityNotFoundException | SecurityException ignored) {}
            // Bridge methods run off the UI thread, so the dialog is posted there.
            runOnUiThread(MainActivity.this::showInstallation); return false;
        }
    }
    // Accepts a RustDesk ID or a private/loopback IPv4 address with an optional port.
    private static boolean validTarget(String target) {
        if (target == null) return false;
        // A 6 to 16 digit string is accepted as an ID before any address parsing.
        if (target.matches("[0-9]{6,16}")) return true;
        if (!target.matches("[0-9.]+(:[1-9][0-9]{0,4})?")) return false;
        String[] parts = target.split(":");
        // The pattern allows five port digits, so 99999 is rejected here.
        if (parts.length == 2 && Integer.parseInt(parts[1]) > 65_535) return false;
        // The -1 limit keeps trailing empty pieces. "10.0.0." yields four parts with an empty last
        // one, and that part then fails the octet pattern.
        String[] addr = parts[0].split("\\.", -1); if (addr.length != 4) return false;
        // Leading zeros such as "010" are refused.
        for (String part : addr) {if (!part.matches("0|[1-9][0-9]{0,2}")||Integer.parseInt(part)>255) return false;}
        int a=Integer.parseInt(addr[0]), b=Integer.parseInt(addr[1]);
        return a==10 || a==127 || (a==192&&b==168) || (a==172&&b>=16&&b<=31);
    }
    private void showInstallation() {
        // Checked again inside the callback because the script result arrives later, when the
        // activity may have finished.
        if (isFinishing() || isDestroyed()) return;
        web.evaluateJavascript("JSON.parse(localStorage.getItem('zentalor.device-book.v1') || '{}').language", value -> {
            if (isFinishing() || isDestroyed()) return;
            Configuration configuration = new Configuration(getResources().getConfiguration());
            // The result is JSON-encoded, so strings keep their quotes; any other value leaves the
            // device locale.
            if ("\"zh-cn\"".equals(value)) configuration.setLocale(Locale.SIMPLIFIED_CHINESE);
            if ("\"en\"".equals(value)) configuration.setLocale(Locale.ENGLISH);
            showInstallationDialog(createConfigurationContext(configuration).getResources());
        });
    }
    private void showInstallationDialog(Resources r){new AlertDialog.Builder(this).setTitle(r.getString(R.string.install_title)).setMessage(r.getString(R.string.install_message)).setNegativeButton(r.getString(android.R.string.cancel),null).setPositiveButton(r.getString(R.string.download),(d,w)->{try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(APK_URL)));}catch(ActivityNotFoundException|SecurityException ignored){Toast.makeText(this,r.getString(R.string.no_browser),Toast.LENGTH_LONG).show();}}).show();}
    private final class OfflineAssets extends WebViewClient {
        /**
         * Cancels every navigation the page starts, so it stays on the loaded document.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){return true;}
        @Override public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){
            Uri uri=r.getUrl(); String path = uri.getPath();
            // Returning null lets the WebView reach the network, which only POST and preflight
            // OPTIONS calls to these four account endpoints do.
            if (("POST".equals(r.getMethod())||"OPTIONS".equals(r.getMethod())) && uri.toString().matches("https://accounts[.]example/api/v1/auth/products/(device|poll|me|logout)")) return null;
            // Other methods, hosts, "..", backslashes, NUL characters and paths starting with "//"
            // all get a 404.
            if(!"GET".equals(r.getMethod())||!uri.toString().startsWith(ORIGIN)||path==null||path.contains("..")||path.contains("\\")||path.indexOf(0)>=0||path.startsWith("//"))return missing();
            // For example /js/app.js opens asset web/js/app.js.
            String name=path.equals("/")?"index.html":path.substring(1);
            try{InputStream in=getAssets().open("web/"+name);String type=URLConnection.guessContentTypeFromName(name);
            // Fixed types override the guess, which can be null or different for these extensions.
            if(name.endsWith(".html"))type="text/html"; if(name.endsWith(".js"))type="application/javascript";
            if(name.endsWith(".json"))type="application/json"; if(name.endsWith(".ttf"))type="font/ttf"; if(name.endsWith(".otf"))type="font/otf"; if(name.endsWith(".woff2"))type="font/woff2";
            if(type==null)type="application/octet-stream";
            // Every served asset carries the same policy, limiting fetches to the origin and the
            // account API prefix.
            WebResourceResponse response=new WebResourceResponse(type,null,in);response.setResponseHeaders(Collections.singletonMap("Content-Security-Policy","default-src 'self'; script-src 'self' 'unsafe-inline'; connect-src 'self' https://accounts.example/api/v1/auth/products/; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; font-src 'self' data: blob:; frame-src 'none'; object-src 'none'; worker-src 'none'; form-action 'none'"));return response;}catch(IOException error){return missing();}
        }
        /**
         * A 404 with no body, used for both rejected requests and absent assets.
         */
        private WebResourceResponse missing(){ return new WebResourceResponse("text/plain","UTF-8",404,"Not Found",Collections.emptyMap(),null); }
    }
}
