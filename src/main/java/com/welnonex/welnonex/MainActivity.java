package com.welnonex.welnonex;

import app.compat.activity.BaseActivity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URISyntaxException;

public class MainActivity extends BaseActivity {

    public WebView webView;
    public TextView loadingView;

    public String homeUrl = "file:///android_asset/html/index.html?load";
    public String settingsUrl = "file:///android_asset/html/index.html?settings";
    public String aboutUrl = "file:///android_asset/html/index.html?about";
    public String errorUrl = "file:///android_asset/html/error.html";

    public final void printPage() {
        PrintManager printManager = (PrintManager) this
                .getSystemService(Context.PRINT_SERVICE);
        // The adapter prints whatever page the WebView currently shows, and the page title names
        // the document.
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(webView.getTitle());
        String jobName = getString(R.string.app_name) + " Welnonex Print";
        printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case R.id.mTermux:
                launchTermux();
                break;
            case R.id.mReload:
                webView.reload();
                break;
            case R.id.mHome:
                webView.loadUrl(homeUrl);
                break;
            case R.id.mSettings:
                webView.loadUrl(settingsUrl);
                break;
            case R.id.mAbout:
                webView.loadUrl(aboutUrl);
                break;
            case R.id.mPrint:
                printPage();
                break;
        }

        // Every item, including ids not matched above, is reported as handled.
        return true;
    }

    public final void launchTermux(){
        // A null launch intent means no launchable Termux package is present.
        Intent i = getPackageManager().getLaunchIntentForPackage("com.termux");
        if (i == null) {
            Toast.makeText(this, "Termux is not installed in your Android.", Toast.LENGTH_SHORT).show();
            // The market: link needs a store app to handle it; when none exists,
            // ActivityNotFoundException falls back to the web store page.
            try{
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.termux")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.termux")));
            }
        }else{
            startActivity(i);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        loadingView = findViewById(R.id.mLoading);
        webView = findViewById(R.id.mWebView);
        WebSettings settings = webView.getSettings();

        // JavaScript and DOM storage must stay enabled, because the injected rememberMeScript
        // depends on both scripts and localStorage.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);

        webView.loadUrl(homeUrl);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView webView, String url) {
                setTitle(webView.getTitle());
                // Pages under this address are immediately backed out of, so the WebView returns
                // to the previous page.
                if (url.startsWith("https://api.whatsapp.com")) {
                    MainActivity.this.webView.goBack();
                }
                // Any finished URL containing "print" anywhere, including its query, opens the
                // print dialog once per load.
                if (url.contains("print")) {
                    printPage();
                }

                // Adds a "Remember me" checkbox and restores saved login fields from localStorage
                String rememberMeScript = "javascript:var host = window.location.href;"+
                        "var login = host.split('=')[1];"+
                        "if(login == 'login'){"+
                        "var table = document.getElementsByClassName('table')[0] ;"+
                        "var row = table.insertRow(2);"+
                        "var cell1 = row.insertCell(0);"+
                        "cell1.innerHTML = `<label style=' display: inline-block;'><input id='s' type='checkbox' onclick='store()' > Remember me</label>`;"+
                        "cell1.onclick = 'store()';}"+
                        "if(document.getElementById('webview')){"+
                        "document.getElementById('webview').innerHTML=`<label style=' display:inline-block; margin-bottom:10px;' for='s'><input style='vertical-align: bottom;padding:0;margin:0;display:inline-block;position: relative;width: 20px;height: 20px;top:-1;*overflow: hidden;' id='s' type='checkbox' onclick='store()' > Remember me</label>`;"+
                        "}"+
                        "var user = document.getElementsByName('user')[0];"+
                        "var pass = document.getElementsByName('pass')[0];"+
                        "var chk = document.getElementById('s');"+
                        "function store(){"+
                        "if(chk.checked == true){"+
                        "localStorage.setItem('_user',user.value);"+
                        "localStorage.setItem('_pass',pass.value);"+
                        "}else if(chk.checked == false){"+
                        "localStorage.removeItem('_user');"+
                        "localStorage.removeItem('_pass');"+
                        "}}"+
                        "var _user = localStorage.getItem('_user');"+
                        "var _pass = localStorage.getItem('_pass');"+
                        "if(_user && _pass){"+
                        "user.value = _user;"+
                        "pass.value = _pass;"+
                        "chk.checked = true;"+
                        "}else{chk.checked = false;}";

                // Runs on every finished page. For a URL like "index.html?page=login",
                // split('=')[1] gives "login" and a checkbox row is inserted into the first table.
                // The script also fills saved user and pass values from localStorage when both
                // exist.
                MainActivity.this.webView.loadUrl(rememberMeScript);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The description and failing URL are appended unencoded as the edes and efurl
                // query values of error.html.
                webView.loadUrl(errorUrl+"?edes="+description+"&efurl="+failingUrl);

                if(failingUrl.contains("127.0.0.1") || failingUrl.contains("0.0.0.0")){
                    Toast.makeText(MainActivity.this, "Open Termux", Toast.LENGTH_SHORT).show();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            launchTermux();
                        }
                    }, 2000);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(failingUrl);
                        }
                    }, 3000);
                }else{
                    Toast.makeText(MainActivity.this, description, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (url.startsWith("intent:")
                        || url.startsWith("market:")
                        || url.startsWith("whatsapp://")) {
                    try {
                        Context context = webView.getContext();
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (intent != null) {
                            // Clearing the component and selector and requiring BROWSABLE makes
                            // the link resolve only to activities that accept browsable links,
                            // rather than a component named in the URL.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            webView.stopLoading();
                            PackageManager packageManager = context.getPackageManager();
                            ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            if (info != null) {
                                context.startActivity(intent);
                            } else {
                                // When no app resolves, only an http or https browser_fallback_url
                                // is loaded in the WebView; any other fallback scheme is dropped
                                // and the link does nothing.
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                if (fallbackUrl != null) {
                                    String scheme = Uri.parse(fallbackUrl).getScheme();
                                    if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                                        webView.loadUrl(fallbackUrl);
                                    }
                                }
                            }
                            // Returning true stops the WebView from loading the original scheme
                            // URL itself, whether or not an app was found.
                            return true;
                        }
                    } catch (URISyntaxException e) {
                        Toast.makeText(MainActivity.this, "Unknown Link, unable to handle", Toast.LENGTH_SHORT).show();
                    }
                }
                // Other URLs, and intent links whose parsing threw, are left for the WebView to
                // load normally.
                return false;
            }
        });

        // This replaces the plain WebChromeClient set earlier, so this progress handler is the one
        // in effect.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The loading view stays visible for any progress below 100 and is hidden only at
                // exactly 100.
                if (progress < 100){
                    loadingView.setVisibility(View.VISIBLE);
                }

                if (progress == 100) {
                    loadingView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.m_menu, menu);


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first. Only when there is no history does the
        // activity's default back handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
