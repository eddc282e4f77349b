/*
 * Robolectric tests of how the app installs and keeps its bundled databases at start-up, driving a
 * fresh process through Harness and then checking the files and rows left in the external files
 * directory. The static helpers at the end work on those files directly: sql and value open a
 * database by name under ext(), maj overwrites maj.xml with given entries, and majDate reads one
 * entry back. UpdateTest imports the same helpers.
 */
package com.pelverex.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Start-up: the bundled databases, their rebuild, the offline start. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	/**
	 * Label of one fixed place row, read here and in UpdateTest to tell whether cn.sqlite kept a
	 * local edit or was replaced.
	 */
	static final String LIEU1 = "SELECT libelle_objet FROM Objets WHERE id_objet='LIEU-0000000001'";

	/**
	 * Runs after every test, including those that never started the server.
	 */
	@After
	public void stop() {
		Harness.stopServer();
	}

	/** A new app directory gets the bundle, the loading screen opens home and finishes. */
	@Test
	public void firstStartInstallsTheBundleAndOpensHome() throws Exception {
		Harness.startServer();
		Harness.newProcess();
		// setup() takes the loading activity through create, start and resume, so its start-up
		// work begins here.
		PageChargementActivity loading = Robolectric.buildActivity(PageChargementActivity.class).setup().get();
		Intent home = Harness.next(loading);
		assertEquals(str("intent_action_return_to_home"), home.getAction());
		assertTrue(home.hasCategory(str("intent_filter_app_category")));
		assertTrue(loading.isFinishing());
		// All five installed files must exist after the first start, not only the three databases.
		for (String f : new String[] { "cn.sqlite", "cnpub.sqlite", "cnuser.sqlite", "cn.json", "maj.xml" })
			assertTrue(f, new File(ext(), f).isFile());
		assertTrue(Harness.open(home) instanceof CnHomeActivity);
	}

	/** An installed database is kept as it is on the next start. */
	@Test
	public void nextStartKeepsTheInstalledDatabases() throws Exception {
		Harness.startServer();
		Harness.start();
		// Each database is changed after the first start, so the second start can show that none
		// of the three was copied again from the bundle.
		sql("cn.sqlite", "UPDATE Objets SET libelle_objet='Changé' WHERE id_objet='LIEU-0000000001'");
		sql("cnpub.sqlite", "DELETE FROM Pubs");
		sql("cnuser.sqlite", "INSERT INTO Favoris (id_objet, id_utilisateur, ordre) VALUES ('LIEU-0000000002', 0, 1)");
		Harness.start();
		assertEquals("Changé", value("cn.sqlite", LIEU1));
		assertEquals("0", value("cnpub.sqlite", "SELECT COUNT(*) FROM Pubs"));
		assertEquals("1", value("cnuser.sqlite", "SELECT COUNT(*) FROM Favoris"));
	}

	/** A bundle newer than the installed maj.xml rebuilds cn.sqlite and keeps the favourites. */
	@Test
	public void newerBundleRebuildsTheGuideAndKeepsFavourites() throws Exception {
		Harness.startServer();
		Harness.start();
		sql("cn.sqlite", "UPDATE Objets SET libelle_objet='Ancien' WHERE id_objet='LIEU-0000000001'");
		// A favourite kept in cn.sqlite's own Favoris table, with split id columns, must reappear
		// in cnuser.sqlite after the rebuild.
		sql("cn.sqlite", "INSERT INTO Favoris (id_objet, id_type_objet, id_objet_full, ordre_favoris) VALUES ('0000000003', 'LIEU', 'LIEU-0000000003', 1)");
		sql("cnuser.sqlite", "INSERT INTO Favoris (id_objet, id_utilisateur, ordre) VALUES ('LIEU-0000000002', 0, 1)");
		// Backdating both G_ and G_I in the installed maj.xml makes the bundle newer, so the next
		// start must rebuild cn.sqlite.
		maj("<entry key=\"G_\">2000-01-01 00:00:00</entry><entry key=\"G_I\">2000-01-01 00:00:00</entry>");
		Harness.start();
		assertFalse("Ancien".equals(value("cn.sqlite", LIEU1)));
		assertEquals("1", value("cnuser.sqlite", "SELECT COUNT(*) FROM Favoris WHERE id_objet='LIEU-0000000003'"));
		assertEquals("1", value("cnuser.sqlite", "SELECT COUNT(*) FROM Favoris WHERE id_objet='LIEU-0000000002'"));
		// After the rebuild, the installed maj.xml carries the bundle's G_ date.
		assertEquals("2025-01-01 00:00:00", majDate("G_"));
	}

	/** A bundled maj.xml without a date never rebuilds an installed guide, even an old one. */
	@Test
	public void bundleWithoutDateNeverRebuilds() throws Exception {
		Harness.newProcess();
		// Installs directly through updateDataBaseIfNeeded, with no server and no activity.
		new BDAccess(RuntimeEnvironment.getApplication()).updateDataBaseIfNeeded();
		sql("cn.sqlite", "UPDATE Objets SET libelle_objet='Ancien' WHERE id_objet='LIEU-0000000001'");
		maj("<entry key=\"G_\">2000-01-01 00:00:00</entry>");
		// A properties document with no entries, served in place of the bundled maj resource.
		final String undated = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
				+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties></properties>\n";
		final Resources base = RuntimeEnvironment.getApplication().getResources();
		final Resources bundle = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public InputStream openRawResource(int id) {
				// Only R.raw.maj is replaced; every other id is read from the real resources.
				return id == R.raw.maj ? new ByteArrayInputStream(undated.getBytes(StandardCharsets.UTF_8)) : super.openRawResource(id);
			}
		};
		Context app = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Context getApplicationContext() {
				// Returning the wrapper keeps a caller that asks for the application context on
				// the replaced resources instead of the real application's.
				return this;
			}

			@Override
			public Resources getResources() {
				return bundle;
			}
		};
		new BDAccess(app).updateDataBaseIfNeeded();
		// The label set before the call is still there, so the guide was not rebuilt despite the
		// backdated G_.
		assertEquals("Ancien", value("cn.sqlite", LIEU1));
	}

	/** With no network, start-up asks nothing of the server, shows the stored loading ad for its time and opens home. */
	@Test
	public void offlineStartSendsNoRequest() throws Exception {
		Harness.startServer();
		// Networks are cleared before the new process and the loading screen exist.
		offline();
		Harness.newProcess();
		PageChargementActivity loading = Robolectric.buildActivity(PageChargementActivity.class).setup().get();
		android.widget.FrameLayout layPub = loading.findViewById(R.id.layPub);
		// Waits up to 30 s for the stored ad to reach layPub; the ad's time is measured from that
		// moment.
		Harness.idleUntil(() -> layPub.getChildCount() > 0, 30000);
		long shown = android.os.SystemClock.uptimeMillis();
		CnHomeActivity home = Harness.open(Harness.next(loading));
		// Home must not open before the ad's delay has passed, with 100 ms of slack: for a 4000 ms
		// delay, at least 3900 ms must have elapsed.
		assertTrue("home before the ad's time", android.os.SystemClock.uptimeMillis() - shown >= PageChargementActivity.DELAY_PUBLICITE - 100);
		assertTrue(new File(ext(), "cn.sqlite").isFile());
		// An empty request log means nothing was asked of the server during the whole start.
		assertEquals("[]", Harness.server.requests.toString());
	}

	static void offline() {
		// The shadow ConnectivityManager then reports no networks and no active network info.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).clearAllNetworks();
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	static String str(String name) {
		// Looks up a string resource by its name.
		return ResourceGetter.getString(RuntimeEnvironment.getApplication(), name);
	}

	static File ext() {
		// Directory where the installed databases, cn.json and maj.xml are kept.
		return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
	}

	static void maj(String entries) throws Exception {
		// Replaces the whole installed maj.xml with a java.util.Properties XML document holding
		// the given entry elements.
		try (FileOutputStream o = new FileOutputStream(new File(ext(), "maj.xml"))) {
			o.write(("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
					+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>" + entries
					+ "</properties>\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	static String majDate(String key) throws Exception {
		// Returns the entry for key in the installed maj.xml, or null when there is none.
		java.util.Properties p = new java.util.Properties();
		try (InputStream in = new java.io.FileInputStream(new File(ext(), "maj.xml"))) {
			p.loadFromXML(in);
		}
		return p.getProperty(key);
	}

	static void sql(String db, String statement) {
		// Opened read-write without a create flag, so the database must already be installed.
		SQLiteDatabase d = SQLiteDatabase.openDatabase(new File(ext(), db).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		d.execSQL(statement);
		d.close();
	}

	/** The first column of the first row, or null. */
	static String value(String db, String query) {
		// Read-only open; a NULL first column also comes back as null.
		SQLiteDatabase d = SQLiteDatabase.openDatabase(new File(ext(), db).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = d.rawQuery(query, null);
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		d.close();
		return v;
	}
}
