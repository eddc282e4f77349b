/*
 * Intercepts link loads in a WebView tied to one Objet and passes phone, e-mail and web links to a
 * CNExternalActionLauncher built from that Objet's id. shouldOverrideUrlLoading parses the URL,
 * takes the target before any "?", and dispatches by scheme. For "cn-tel" it first reads the query
 * through splitQuery to set the launcher's current phone label. onActivityResult is not a
 * WebViewClient callback; it only forwards to the launcher when its owner calls it.
 */
package com.pelverex.cn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class CNWebViewClient extends WebViewClient {
	CNExternalActionLauncher launcher;
	Objet objet;

	public CNWebViewClient(Activity activity, Objet objet) {
		this.launcher = new CNExternalActionLauncher(activity, objet.getId());
		this.objet = objet;
		
	}
	/**
	 * Splits the raw query on "&" and splits each pair at its first "=", so the value keeps any
	 * later "=". Both key and value are URL-decoded as UTF-8, and a pair with no "=" maps to "". A
	 * repeated key keeps its first position in the LinkedHashMap but takes the last value. A URL
	 * with no query gives an empty map. For example, "l=Desk&t=2" gives {l=Desk, t=2}.
	 */
	private Map<String, String> splitQuery(Uri url) throws UnsupportedEncodingException {
		Map<String, String> query_pairs = new LinkedHashMap<String, String>();
		String query = url.getQuery();
		if (query == null) {
			return query_pairs;
		}
		String[] pairs = query.split("&");
		for (String pair : pairs) {
			int idx = pair.indexOf("=");
			if (idx < 0) {
				query_pairs.put(URLDecoder.decode(pair, "UTF-8"), "");
				continue;
			}
			query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
		}
		return query_pairs;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String strUrl) {
		Uri url = Uri.parse(strUrl);
		if (url != null) {
			String scheme = url.getScheme();
			// The link's own number or address: "tel:0102" or "tel://0102", "cn-tel://0102?l=…", "mailto:a@b?subject=…"
			String cible = url.getSchemeSpecificPart().replaceFirst("^//", "").split("\\?")[0];
			if ("tel".equals(scheme)) {
				
				launcher.tel(cible, objet);
				return true;
			}
			
			// "l" carries the label of the number, "t" is appended to it
			if("cn-tel".equals(scheme)){
				Map<String, String> params = null;
				try {
					// If decoding throws, params stays null, and the number is still dialled with
					// whatever label the launcher already holds.
					params = splitQuery(url);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if(params != null){
					if(params.containsKey("l")){
						launcher.setCurrentTelName(params.get("l"));
					}
					// The "t" value is appended after a space to the current label. Given
					// "l=Desk&t=2" the label becomes "Desk 2". Without "l", the text is added to
					// the label left by an earlier call.
					if(params.containsKey("t")){
						launcher.setCurrentTelName(launcher.getCurrentTelName()+" "+params.get("t"));
					}
				}
				launcher.tel(cible, objet);
				return true;
			}
			if ("mailto".equals(scheme)) {
				launcher.email(cible, objet);
				return true;
			}

			// The whole URL, query included, is handed on, not just cible.
			if ("http".equals(scheme) || "https".equals(scheme)) {
				launcher.url(url.toString());
				return true;
			}
		}
		// Any other scheme returns false, which lets the WebView load the URL itself.
		return false;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		launcher.onActivityResult(requestCode, resultCode, data);
	}

}
