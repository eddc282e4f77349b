package com.fenlador.tracking;

import android.util.Log;

import com.fenlador.application.Identity;
import com.fenlador.commons.GPSPoint;
import com.fenlador.commons.Installation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Suivi des sessions (START/STOP) et des événements de l'application.
 *
 * Les événements sont mis en file avec leur date et, si l'utilisateur est géolocalisé, sa
 * position. La file est gardée dans le fichier tracking_queue.json du dossier donné et envoyée
 * par un thread de fond quand l'utilisateur est connecté : une réponse 2xx retire de la file les
 * événements envoyés, toute autre réponse ou erreur les garde pour l'envoi suivant.
 *
 * Format d'échange : le code n'en fixe aucun ; celui-ci est proposé. POST sur l'URL donnée
 * (CNTrackingURL), Content-Type "application/json; charset=utf-8", corps :
 * {"uuid":"...","plateforme":"A","sdk_version":35,"av":"1.0","ua":"...",
 *  "events":[{"event":"START","from":null,"on":null,"session":"...","date":"yyyy-MM-dd HH:mm:ss",
 *             "connected":true,"lat":47.08,"lon":2.39}]}
 * uuid, plateforme et sdk_version sont les entrées non nulles de Identity.export() ; les autres
 * clés de tête viennent de TrackerDataSource.getAppIdentification(). La session est portée par
 * chaque événement, car une file peut couvrir plusieurs sessions ; lat/lon seulement si
 * l'utilisateur est géolocalisé.
 */
public class Tracker {

	private static final String FICHIER = "tracking_queue.json";
	private static final String FORMAT_DATE = "yyyy-MM-dd HH:mm:ss";
	private static final int TIMEOUT = 20000;

	private static Tracker instance = null;

	private final File queueFile;
	private final URL url;
	private final TrackerDataSource dataSource;
	private final Map<String, Object> identity;
	private final ArrayList<JSONObject> events = new ArrayList<JSONObject>();
	private String session = null;
	private boolean sending = false;

	private Tracker(String filesDirPath, URL url, TrackerDataSource dataSource) {
		this.queueFile = new File(filesDirPath, FICHIER);
		this.url = url;
		this.dataSource = dataSource;
		this.identity = new Identity(null, null, null, Installation.id(filesDirPath)).export();
		load();
	}

	public static synchronized boolean isInitiliazed() {
		return instance != null;
	}

	/**
	 * Crée le Tracker au premier appel ; les appels suivants retournent le même.
	 */
	public static synchronized Tracker getInstance(String filesDirPath, URL url, TrackerDataSource dataSource) {
		if (instance == null)
			instance = new Tracker(filesDirPath, url, dataSource);
		return instance;
	}

	public static synchronized Tracker getInstance() throws Exception {
		if (instance == null)
			throw new Exception("Tracker is not initialized, please call getInstance with parameters.");
		return instance;
	}

	/**
	 * Ouvre une session et met START en file ; sans effet si une session est ouverte.
	 */
	public synchronized void start() {
		if (session != null)
			return;
		session = UUID.randomUUID().toString();
		add(TrackingCodes.EVENT_START, null, null);
	}

	/**
	 * Met STOP en file et ferme la session ; sans effet si aucune session n'est ouverte.
	 */
	public synchronized void stop() {
		if (session == null)
			return;
		add(TrackingCodes.EVENT_STOP, null, null);
		session = null;
	}

	public static void track(String event, String from, String on) {
		Tracker t;
		synchronized (Tracker.class) {
			t = instance;
		}
		if (t != null)
			t.add(event, from, on);
	}

	private synchronized void add(String event, String from, String on) {
		JSONObject e = new JSONObject();
		try {
			e.put("event", event);
			e.put("from", from == null ? JSONObject.NULL : from);
			e.put("on", on == null ? JSONObject.NULL : on);
			e.put("session", session == null ? JSONObject.NULL : session);
			e.put("date", new SimpleDateFormat(FORMAT_DATE, Locale.US).format(new Date()));
			e.put("connected", dataSource.isTrackedUserConnected());
			if (dataSource.isTrackedUserGeolocalised()) {
				GPSPoint p = dataSource.getTrackedUserCurrentLocation();
				e.put("lat", p.getLatitude());
				e.put("lon", p.getLongitude());
			}
		} catch (JSONException ex) {
			Log.e("Tracker", "Event not tracked: " + event, ex);
			return;
		}
		events.add(e);
		save();
		send();
	}

	/**
	 * Envoie toute la file par un thread de fond, si l'utilisateur est connecté et qu'aucun envoi
	 * n'est en cours. Les événements ajoutés pendant l'envoi partent au suivant.
	 */
	private synchronized void send() {
		if (sending || events.isEmpty() || !dataSource.isTrackedUserConnected())
			return;
		sending = true;
		final ArrayList<JSONObject> batch = new ArrayList<JSONObject>(events);
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean sent = post(batch);
				synchronized (Tracker.this) {
					sending = false;
					if (sent) {
						// La file ne fait que grandir par la fin pendant l'envoi.
						events.subList(0, batch.size()).clear();
						save();
						send();
					}
				}
			}
		}, "Tracker").start();
	}

	/**
	 * Retourne true si le serveur a répondu 2xx.
	 */
	private boolean post(ArrayList<JSONObject> batch) {
		HttpURLConnection connection = null;
		try {
			JSONObject body = new JSONObject();
			for (Map.Entry<String, Object> entry : identity.entrySet())
				if (entry.getValue() != null)
					body.put(entry.getKey(), entry.getValue());
			HashMap<String, String> app = dataSource.getAppIdentification();
			if (app != null)
				for (Map.Entry<String, String> entry : app.entrySet())
					body.put(entry.getKey(), entry.getValue());
			body.put("events", new JSONArray(batch));
			byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);

			connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setFixedLengthStreamingMode(data.length);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(data);
			} finally {
				out.close();
			}
			int code = connection.getResponseCode();
			Log.d("Tracker", batch.size() + " event(s) sent, reply " + code);
			return code >= 200 && code < 300;
		} catch (Exception e) {
			Log.w("Tracker", "Events kept, send failed: " + e);
			return false;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private void load() {
		if (!queueFile.exists())
			return;
		try {
			JSONArray saved = new JSONArray(new String(Files.readAllBytes(queueFile.toPath()), StandardCharsets.UTF_8));
			for (int i = 0; i < saved.length(); i++)
				events.add(saved.getJSONObject(i));
		} catch (Exception e) {
			Log.e("Tracker", "Unreadable queue dropped: " + queueFile, e);
		}
	}

	private void save() {
		try {
			FileOutputStream out = new FileOutputStream(queueFile);
			try {
				out.write(new JSONArray(events).toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e("Tracker", "Queue not saved: " + queueFile, e);
		}
	}
}
