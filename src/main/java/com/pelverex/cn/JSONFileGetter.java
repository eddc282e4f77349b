package com.pelverex.cn;

import android.content.Context;
import android.util.Log;

import com.fenlador.commons.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Télécharge les fichiers de configuration (cn.json, plists de la home) et les enregistre là où
 * l'application les lit.
 */
public class JSONFileGetter {

	private Context ctx;

	public JSONFileGetter(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * GET avec l'authentification Basic de CNCredentials si elle est renseignée. Retourne le corps
	 * (UTF-8) d'une réponse 200, null dans tous les autres cas.
	 */
	public String getHttp(String url) {
		HttpURLConnection cnx = null;
		try {
			cnx = (HttpURLConnection) new URL(url).openConnection();
			cnx.setConnectTimeout(WebUtil.DEFAULT_TIMEOUT);
			cnx.setReadTimeout(WebUtil.DEFAULT_TIMEOUT);
			String credentials = ResourceGetter.getString(ctx, "CNCredentials");
			if (credentials != null && credentials.length() > 0)
				cnx.addRequestProperty("Authorization", "Basic " + Base64.encodeBytes(credentials.getBytes()));
			if (cnx.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = cnx.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.e("JSONFileGetter", "GET " + url + " : " + e);
			return null;
		} finally {
			if (cnx != null)
				cnx.disconnect();
		}
	}

	/**
	 * Écrit name.json dans le dossier des données (cn.json est lu par WebViewActivity). Un contenu
	 * vide ou nul laisse le fichier en place.
	 */
	public void WriteCreditsVersion(Context ctx, String name, String content) {
		write(new File(BDAccess.getExternalDir(), name + ".json"), content);
	}

	public void WriteHomeButtonsPLIST(Context ctx, String content) {
		write(CnHomeActivity.getHomeButtonsPLISTFile(ctx), content);
	}

	public void WriteHomeConfigPLIST(Context ctx, String content) {
		write(CnHomeActivity.getHomeConfigPLISTFile(ctx), content);
	}

	private void write(File file, String content) {
		if (content == null || content.length() == 0)
			return;
		try (OutputStream os = new FileOutputStream(file)) {
			os.write(content.getBytes("UTF-8"));
		} catch (Exception e) {
			Log.e("JSONFileGetter", "Write " + file + " : " + e);
		}
	}
}
