/*
 * Shows one HTML page in a WebView. onStart chooses the source in a fixed order: a URL extra
 * first, then an HTML string extra, then an entry of the JSON file from BDAccess picked by a tab
 * tag. onCreate picks the layout by whether a title extra is present. The last http(s) link the
 * user followed is saved in onSaveInstanceState and put back as the URL extra when the activity is
 * recreated. onRestart sets a flag so that the next onStart keeps what the WebView already shows
 * instead of loading again. WebViewDelegate shows one progress dialog per load, keeps http(s)
 * links inside the WebView (tracking them when a source rubric is set) and hands any other scheme
 * to the system.
 */
package com.pelverex.cn;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gère les affichages de pages html
 *
 */
public class WebViewActivity extends CnActivity {

    /** Clé pour transmettre une URL. */
    public static final String BUNDLE_KEY_URL = "url";
    /** Clé pour transmettre l'HTML à afficher */
    public static final String BUNDLE_KEY_HTML = "html";
    /** Clé pour transmettre le tag de l'onglet */
    public static final String BUNDLE_KEY_TAG_ONGLET = "tagOnglet";
    /** Clé pour transmettre le titre */
    public static final String BUNDLE_KEY_TITLE_TEXT = "titleText";
    /** Clé pour transmettre la rubrique source */
    public static final String BUNDLE_KEY_TRCK_FROM_ESPACE = "trckFromEspace";

    /**
     * Read by WebViewDelegate: when the value is non-null, each http(s) link the user follows is
     * tracked under it; when it is null, nothing is tracked.
     */
    public String getTrckFromEspace() {
        return trckFromEspace;
    }

    /**
     * Called once from onCreate with the trckFromEspace extra, which may be absent, leaving the
     * value null.
     */
    private void setTrckFromEspace(String trckFromEspace) {
        this.trckFromEspace = trckFromEspace;
    }

    /**
     * Found and configured in onCreate; listeners and content are set in onStart.
     */
    private WebView wv;

    //Vrai après un onRestart : la WebView est déjà chargée, on ne la recharge pas
    private boolean doNotReloadOriginalHTML = false;
    /**
     * Le nom de la rubrique qui a généré ce webview
     */
    private String trckFromEspace = null;
    /**
     * L'url pointée par le dernier clic html (Si c'est un lien http(s) bien sûr)
     */
    private String currentUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Writing the saved link back into the intent makes onStart take its URL branch, which
        // wins over the HTML and tab branches. A recreated activity therefore reopens the last
        // followed page rather than its first content.
        if(savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_URL))
            getIntent().putExtra(BUNDLE_KEY_URL,savedInstanceState.getString(BUNDLE_KEY_URL));
        // getExtras() is null for an intent with no extras, so the activity must be started with
        // at least one. Without a title extra it is shown as a tab (onglet_webview layout, no
        // title view). With a title extra the webview layout is used and txtTitre is filled.
        boolean isOnglet = !getIntent().getExtras().containsKey(BUNDLE_KEY_TITLE_TEXT);
        this.setTrckFromEspace(getIntent().getExtras().getString(BUNDLE_KEY_TRCK_FROM_ESPACE));
        setContentView(isOnglet ? R.layout.onglet_webview : R.layout.webview);
        if (!isOnglet)
            ((TextView)findViewById(R.id.txtTitre)).setText(getIntent().getExtras().getString(BUNDLE_KEY_TITLE_TEXT));
        wv = (WebView) findViewById(R.id.wv);
        // Together these lay a page out at its declared viewport width and zoom it out to fit the
        // screen. Built-in zoom then lets the user enlarge it.
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setBuiltInZoomControls(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // currentUrl is set only by shouldOverrideUrlLoading for http(s) links. If the user never
        // followed one, nothing is saved and a recreated activity loads its original source again.
        if(!TextUtils.isEmpty(currentUrl))
            outState.putString(BUNDLE_KEY_URL,currentUrl);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only when a stopped activity comes back, and always just before onStart,
        // so the content already in the WebView is kept. A fresh or recreated activity never
        // passes here and so always loads.
        doNotReloadOriginalHTML = true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("CN-RESTORE", doNotReloadOriginalHTML ? "donotreload" : "reload");
        // Sources are tried in order: URL, then HTML, then tab JSON. Exactly one branch loads
        // content.
        if (doNotReloadOriginalHTML == false) {
            boolean htmlSet = getIntent().getExtras().containsKey(BUNDLE_KEY_HTML);
            boolean urlSet = getIntent().getExtras().containsKey(BUNDLE_KEY_URL);
            Log.d("CN-RESTORE",urlSet ? "urlset" : "urlnotset");
            wv.setFocusable(true);
            wv.getSettings().setJavaScriptEnabled(true);
            wv.requestFocus(View.FOCUS_DOWN);
            // Takes focus back for the WebView on every touch down or up if it lost it. Returning
            // false leaves the event to the WebView's own scrolling, clicking and zooming.
            wv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });
            wv.setWebChromeClient(new Debug());
            wv.setWebViewClient(new WebViewDelegate());
            String ref = null;
            String base = null;
            if (urlSet)
                wv.loadUrl(getIntent().getStringExtra(BUNDLE_KEY_URL));
            else if (htmlSet) {
                ref = getIntent().getExtras().getString(BUNDLE_KEY_HTML);
                ref = ref.replace("tel://", "tel:");

                wv.clearCache(true);
                wv.destroyDrawingCache();
                // The check is an exact text match, so only this exact declaration string prevents
                // a new one from being prepended.
                if (!ref.contains("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>")) {
                    ref = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + ref;
                }
                base = ResourceGetter.getString(this,"base_url_for_information");
                // With no base URL, the page is sent as a base64 data: URL. With one,
                // loadDataWithBaseURL lets relative links and resources in the HTML resolve
                // against that base.
                if(base==null){
                    String data = "data:text/html;charset=utf-8;base64," + Base64.encodeToString(ref.getBytes(), Base64.DEFAULT);
                    wv.loadUrl(data);
                }else{
                    wv.loadDataWithBaseURL(ResourceGetter.getString(this, "base_url_for_information"), ref, "text/html", "utf-8", null);
                }

            } else {
                String onglet = getIntent().getExtras().getString(BUNDLE_KEY_TAG_ONGLET);
                String data = "";
                // If the file does not exist, nothing is loaded and the WebView stays empty.
                File jsonFile = BDAccess.getCnInfoFilePath();
                if (jsonFile.exists()) {
                    boolean jsonOK = true;
                    try {
                        // The length in bytes serves only as an initial capacity. The buffer grows
                        // as needed.
                        StringBuffer fileData = new StringBuffer(
                                (int) jsonFile.length());
                        BufferedReader reader = new BufferedReader(
                                new FileReader(jsonFile.getAbsolutePath()));
                        char[] buf = new char[2048];
                        int numRead = 0;
                        // Only the numRead characters filled by this read are appended, so a short
                        // last block adds no stale characters.
                        while ((numRead = reader.read(buf)) != -1) {
                            String readData = String.valueOf(buf, 0, numRead);
                            fileData.append(readData);
                            buf = new char[2048];
                        }
                        reader.close();
                        data = fileData.toString();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        jsonOK = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        jsonOK = false;
                    }
                    // A read or parse failure leaves jsonOK false and loads nothing.
                    if (jsonOK) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            jsonOK = false;
                        }
                        if (jsonOK) {
                            ref = "";
                            // OC maps to "about", OV to "version" and OAG to "guides". A null or
                            // unknown tag, or a missing key (reset to "" by the catch), leaves ref
                            // empty, so the page holds only the XML declaration.
                            if (onglet != null) {
                                try {
                                    if (onglet.equals("OC"))
                                        ref = jsonObject.getString("about");
                                    else if (onglet.equals("OV"))
                                        ref = jsonObject.getString("version");
                                    else if (onglet.equals("OAG"))
                                        ref = jsonObject.getString("guides");
                                    ref = ref.replace("tel://", "tel:");
                                } catch (JSONException e) {
                                    ref = "";
                                    e.printStackTrace();
                                }
                            }
                            if (!ref.contains("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>")) {
                                ref = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + ref;
                            }
                            // This branch always uses a data: URL with no base URL, even when
                            // base_url_for_information is defined.
                            String htmlData = "data:text/html;charset=utf-8;base64," + Base64.encodeToString(ref.getBytes(), Base64.DEFAULT);
                            wv.loadUrl(htmlData);
                        }
                    }
                }
            }
        }
        // Reset here so only the start that directly follows onRestart skips loading.
        doNotReloadOriginalHTML = false;
    }

    /**
     * Closes the activity for any view whose click is routed to this method.
     */
    public void onClick(View v) {
        finish();
    }

    /**
     * Sends JavaScript console output to logcat under the CNJSDEBUG tag. There is one override for
     * the older three-argument callback and one for the ConsoleMessage form.
     */
    private class Debug extends WebChromeClient {
        @Override
        public void onConsoleMessage(String message, int lineNumber,
                                     String sourceID) {
            Log.d("CNJSDEBUG", message);
            super.onConsoleMessage(message, lineNumber, sourceID);
        }

        @Override
        @TargetApi(8)
        public boolean onConsoleMessage(ConsoleMessage cm) {
            Log.d("CNJSDEBUG", cm.message());
            return super.onConsoleMessage(cm);
        }
    }

    /**
     * Created in onStart for each full load. Its dialog state therefore does not carry over to the
     * WebViewDelegate of a later load.
     */
    private class WebViewDelegate extends WebViewClient {
        /**
         * One progress dialog is shared across all loads. It is created by whichever callback
         * comes first, a page start or a resource load before the page has finished, and the null
         * checks stop a second one from stacking. It is cleared on page finish so the next load
         * can show it again.
         */
        ProgressDialog pd = null;
        /**
         * Set false when a page starts and true when it finishes. This keeps resources loaded
         * after the page has finished from opening a new dialog.
         */
        boolean pageFinished = false;

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            if(pd == null && !pageFinished)
                pd = ProgressDialog.show(WebViewActivity.this, null, wrd.get(WebViewActivity.this, wrd.veuillez_patienter));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            pageFinished = false;
            if(pd == null)
                pd = ProgressDialog.show(WebViewActivity.this, null, wrd.get(WebViewActivity.this, wrd.veuillez_patienter));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pageFinished = true;
            if(pd != null) {
                pd.dismiss();
                pd = null;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The error is only logged. Dismissing the dialog is left to onPageFinished.
            Log.d("CNLOADERROR", description + " : " + failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // For an http(s) link, the URL is stored for onSaveInstanceState and tracking is done
            // if a source rubric is set. Returning false then lets the WebView load the page
            // itself.
            if (url.startsWith("http:") || url.startsWith("https:"))
            {
                currentUrl = url;
                if (WebViewActivity.this.getTrckFromEspace() != null) {
                    // getInstance is called before the static track call, and its return value is
                    // not used.
                    CnCore.getInstance(WebViewActivity.this);
                    // EVENT_URL is a format string that receives the followed URL as its argument.
                    CnCore.track(String.format(CnTrackingCodes.EVENT_URL,url),  WebViewActivity.this.getTrckFromEspace(), null);
                }
                return false;
            }
            else {
                // Les autres schémas (tel:, mailto:...) sont confiés au système
                Intent vIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                // Returning true stops the WebView from loading the URL itself. If no app handles
                // the intent, the link is only logged and the page stays as it is.
                try {
                    WebViewActivity.this.startActivity(vIntent);
                } catch (ActivityNotFoundException e) {
                    Log.d("CNLOADERROR", "No activity for : " + url);
                }
                return true;
            }
        }
    }
}
