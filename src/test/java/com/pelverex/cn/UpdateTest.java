/*
 * Robolectric tests of the update path: server packs merged into the installed databases, config
 * files fetched at start, the update screen online and offline, tracking events and the
 * connectivity broadcast. Most tests first place content under Harness.content (pack writes a SQL
 * pack, others copy files), then start the app and read back rows and maj.xml dates with
 * StartupTest's helpers. The last two tests skip the server and drive UpdateIntegrator directly
 * through integrate, on a one-entry zip built from a diffDb database, collecting what its delegate
 * reports.
 */
package com.pelverex.cn;

import static com.pelverex.cn.StartupTest.majDate;
import static com.pelverex.cn.StartupTest.sql;
import static com.pelverex.cn.StartupTest.value;
import static com.pelverex.cn.StartupTest.ext;
import static com.pelverex.cn.StartupTest.offline;
import static com.pelverex.cn.StartupTest.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;



import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlador.commons.util.DTrigger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/** Updates, config files, tracking and connectivity against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * One event row: the first test serves it in a CHRG_ pack, diffDb inserts it, and EVENT_NAME
	 * reads its label back.
	 */
	static final String EVENT = "INSERT INTO Objets (id_objet, libelle_objet, lat_objet, lgt_objet, etape, mc) "
			+ "VALUES ('EVMT-0000000005', 'Concert au jardin', 47.08, 2.39, 0, ',concert')";
	static final String EVENT_NAME = "SELECT libelle_objet FROM Objets WHERE id_objet='EVMT-0000000005'";

	@After
	public void stop() {
		Harness.stopServer();
	}

	/** Newer CHRG_ and E_CHRG packs go into their databases at start; with nothing newer the server answers 304. */
	@Test
	public void startupIntegratesANewerPackThenFindsItUpToDate() throws Exception {
		Harness.startServer();
		// Both packs are dated after the installed content, so the first start must fetch and
		// apply them.
		pack("CHRG_", "2026-06-01 10:00:00", "CN", EVENT);
		pack("E_CHRG", "2026-06-01 10:00:00", "CN-Pub", "INSERT INTO Pubs (id_pub, json_pub, url_action, json_action) VALUES (5, '{}', 'cnv-t://pub/html', '{}')");
		Harness.start();
		assertEquals("Concert au jardin", value("cn.sqlite", EVENT_NAME));
		assertEquals("cnv-t://pub/html", value("cnpub.sqlite", "SELECT url_action FROM Pubs WHERE id_pub=5"));
		// maj.xml records the pack's GMT date in local time, which local produces.
		String date = local("2026-06-01 10:00:00");
		assertEquals(date, majDate("CHRG_"));

		// A local edit and a cleared request log let the second start show that nothing was
		// reapplied and what it asked for.
		sql("cn.sqlite", "UPDATE Objets SET libelle_objet='Local' WHERE id_objet='EVMT-0000000005'");
		Harness.server.requests.clear();
		Harness.start();
		assertEquals("Local", value("cn.sqlite", EVENT_NAME));
		assertEquals(date, majDate("CHRG_"));
		// The request carries code CHRG_ and the stored date as epoch seconds, percent-encoded as
		// a whole ('=' as %3D, '&' as %26): 2026-06-01 10:00:00 GMT gives 1780308000.
		assertTrue(Harness.server.requests.toString(), Harness.server.requests.toString().contains("code%3DCHRG_%26ts%3D"
				+ gmt().parse("2026-06-01 10:00:00").getTime() / 1000));
	}

	/** On a first start the CHRG ad shows in layPub and is tracked; home opens once its 4 s are over;
	 * a click opens its target after home. */
	@Test
	public void loadingAdShowsForFourSecondsAndItsClickOpensTheTargetAfterHome() throws Exception {
		Harness.startServer();
		Harness.newProcess();
		PageChargementActivity loading = Robolectric.buildActivity(PageChargementActivity.class).setup().get();
		FrameLayout layPub = loading.findViewById(R.id.layPub);
		// Home's opening is timed from the moment the ad view appears.
		Harness.idleUntil(() -> layPub.getChildCount() > 0, 30000);
		long shown = android.os.SystemClock.uptimeMillis();
		assertTrue(layPub.getChildAt(0) instanceof ImageView);
		// The AFF display event for PUB-1 from CHRG must be tracked before the click.
		Harness.idleUntil(() -> tracked("\"AFF\",\"from\":\"CHRG\",\"on\":\"PUB-1\""), 10000);
		layPub.getChildAt(0).performClick();
		// Home, then the ad's target 20 ms later: the shadow hands out the latest start first.
		Intent first = Harness.next(loading);
		assertTrue("home before the ad's time", android.os.SystemClock.uptimeMillis() - shown >= PageChargementActivity.DELAY_PUBLICITE - 100);
		Intent second = Harness.next(loading);
		// Home is the intent with no data URI and the target the one with it, so either order
		// works.
		Intent home = first.getData() == null ? first : second, target = home == first ? second : first;
		assertEquals(str("intent_action_return_to_home"), home.getAction());
		assertEquals(str("intent_action_pub_clicked"), target.getAction());
		assertEquals("cnv-t://pub/list_objets_fiche", target.getDataString());
		assertEquals("LIEU-0000000001", target.getStringExtra("idObjet"));
		// The click also sends a CLI event for the same ad.
		Harness.idleUntil(() -> tracked("\"CLI\",\"from\":\"CHRG\",\"on\":\"PUB-1\""), 10000);
	}

	/** Cn.json and the two plists are fetched at start and stored where their readers look. */
	@Test
	public void configFilesAreFetchedAndStoredForTheirReaders() throws Exception {
		Harness.startServer();
		String json = "{\"about\":\"<p>A</p>\",\"version\":\"v\",\"guides\":\"g\"}";
		// The served cn.json and home-buttons.plist differ from the bundled copies, the latter by
		// its first R-1 changed to R-3, so storing them shows in what is read back.
		Files.write(new File(Harness.content, "cn.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
		File buttons = new File(Harness.content, "home-buttons.plist");
		String plist = new String(Files.readAllBytes(new File("src/main/res/raw/homebuttons.plist").toPath()), StandardCharsets.UTF_8).replaceFirst("R-1", "R-3");
		Files.write(buttons.toPath(), plist.getBytes(StandardCharsets.UTF_8));
		Files.copy(new File("src/main/res/raw/homeconfig.plist").toPath(), new File(Harness.content, "home-config.plist").toPath());
		CnHomeActivity home = Harness.start();
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(json, read(BDAccess.getCnInfoFilePath()));
		assertEquals(plist, read(CnHomeActivity.getHomeButtonsPLISTFile(app)));
		assertEquals(read(new File(Harness.content, "home-config.plist")), read(CnHomeActivity.getHomeConfigPLISTFile(app)));
		// The home screen's button labels must begin with the row built from the served plist.
		assertTrue(Harness.screen(home, "home-served").startsWith("[Visites guidées] [Agenda] [Visites guidées]"));
	}

	/** The update screen (home > Infos > Mise à jour) checks guide and slideshows, downloads the guide on a tap. */
	@Test
	public void updateScreenDownloadsANewerGuide() throws Exception {
		Harness.startServer();
		CnHomeActivity home = Harness.start();
		// The pack is written after start, so only the update screen's check can find it.
		pack("G_", "2026-03-01 08:00:00", "CN", "INSERT INTO Objets (id_objet, libelle_objet) VALUES ('LIEU-0000000001', 'Cathédrale restaurée')");
		UsersTest.click(home, "Infos");
		ListeCreditsActivity credits = Harness.open(Harness.next(home));
		ListView list = credits.findViewById(R.id.listView);
		// The first item of the credits list opens the update screen.
		list.performItemClick(list.getChildAt(0), 0, 0);
		MiseAJourActivity maj = Harness.open(Harness.next(credits));
		Button guide = maj.findViewById(R.id.btnMajGuide), slides = maj.findViewById(R.id.btnMajDiaporama);
		// Waits until the guide check offers a download and the slideshow check finds nothing
		// newer.
		Harness.idleUntil(() -> guide.isEnabled() && "Contenu à jour".equals(slides.getText().toString()), 20000);
		assertEquals("Télécharger", guide.getText().toString());
		assertFalse(slides.isEnabled());
		// The pack row sets no lat_objet, so reading it first shows the download leaves that
		// column as it was.
		String lat = value("cn.sqlite", "SELECT lat_objet FROM Objets WHERE id_objet='LIEU-0000000001'");
		guide.performClick();
		Harness.idleUntil(() -> "Contenu à jour".equals(guide.getText().toString()), 20000);
		assertFalse(guide.isEnabled());
		assertEquals("Cathédrale restaurée", value("cn.sqlite", StartupTest.LIEU1));
		assertEquals(lat, value("cn.sqlite", "SELECT lat_objet FROM Objets WHERE id_objet='LIEU-0000000001'"));
		// The shown date is the pack date in the default locale and zone, long date style with
		// medium time style.
		String date = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.LONG, java.text.DateFormat.MEDIUM)
				.format(gmt().parse("2026-03-01 08:00:00"));
		assertEquals(date, ((TextView) maj.findViewById(R.id.txtMajGuide)).getText().toString());
		Harness.screen(maj, "update");
	}

	/** Offline: the update screen says there is no connection and its buttons are off. */
	@Test
	public void updateScreenOfflineTurnsItsButtonsOff() throws Exception {
		// Offline before start; the screen is then opened straight by its intent action, not
		// through home.
		offline();
		Harness.start();
		MiseAJourActivity maj = Harness.open(new Intent(str("intent_action_show_update")).addCategory(str("intent_filter_app_category")));
		assertEquals("Aucune connexion disponible", ((TextView) maj.findViewById(R.id.txtState)).getText().toString());
		assertFalse(maj.findViewById(R.id.btnMajGuide).isEnabled());
		assertFalse(maj.findViewById(R.id.btnMajDiaporama).isEnabled());
		Harness.screen(maj, "update-offline");
	}

	/** The session start, its events and its stop reach the tracking server. */
	@Test
	public void sessionStartEventsAndStopReachTheTrackingServer() throws Exception {
		Harness.startServer();
		Harness.newProcess();
		ActivityController<PageChargementActivity> loading = Robolectric.buildActivity(PageChargementActivity.class).setup();
		// Home is built from the intent the loading screen started, then both activities are taken
		// down.
		ActivityController<CnHomeActivity> home = Robolectric.buildActivity(CnHomeActivity.class, Harness.next(loading.get())).setup();
		loading.pause().stop().destroy();
		home.pause().stop();
		// STOP is awaited first; START and AFF must already be tracked by then.
		Harness.idleUntil(() -> tracked("\"STOP\""), 10000);
		assertTrue(tracked("\"START\""));
		assertTrue(tracked("\"AFF\""));
	}

	/** A network change reaches the "connectivity" listeners (home keeps CnCore's flag). */
	@Test
	public void networkChangeReachesTheConnectivityListeners() throws Exception {
		Harness.startServer();
		Harness.start();
		List<Object> heard = new ArrayList<Object>();
		// Records the first argument of every connectivity message sent through DTrigger.main().
		DTrigger.main().addListener((DTrigger.DTriggerReceiver) (trigger, message, args) -> {
			if ("connectivity".equals(message))
				heard.add(args[0]);
		});
		Context app = RuntimeEnvironment.getApplication();
		// Going offline and broadcasting must yield false and clear CnCore's flag.
		offline();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Harness.idleUntil(() -> !heard.isEmpty(), 5000);
		assertEquals(false, heard.get(0));
		assertFalse(CnCore.getInstance(app).isConnected());
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network then yields a second message, and CnCore must report
		// connected.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Harness.idleUntil(() -> heard.size() == 2, 5000);
		assertTrue(CnCore.getInstance(app).isConnected());
	}

	/** A pack entry that leaves the tmp folder is refused and nothing is written outside. */
	@Test
	public void packEntryOutsideTheFolderIsRefused() throws Exception {
		// An entry name starting with ../ resolves outside the folder; a zip error must be the
		// only report and evil.sqlite must not appear in ext().
		List<String> errors = integrate("../evil.sqlite", diffDb("CN"));
		assertEquals("[PB-UPDATEINTEGRATOR-ZIP-PROCESSING]", errors.toString());
		assertFalse(new File(ext(), "evil.sqlite").exists());
	}

	/** A diff whose PB_Meta names no known database is reported and changes nothing. */
	@Test
	public void unknownDatabaseNameIsReported() throws Exception {
		// The entry name is acceptable but PB_Meta names CN-Autre, so the event must not reach
		// cn.sqlite.
		List<String> errors = integrate("20260101000000_X.sqlite", diffDb("CN-Autre"));
		assertEquals("[PB-UPDATEINTEGRATOR-SQLITE-PROCESSING]", errors.toString());
		assertNull(value("cn.sqlite", EVENT_NAME));
	}

	/** Runs the integrator on a zip holding file under name, on an installed app; returns the errors. */
	static List<String> integrate(String name, File file) throws Exception {
		// Installs the bundle on a fresh process so there are databases to merge into.
		Harness.newProcess();
		new BDAccess(RuntimeEnvironment.getApplication()).updateDataBaseIfNeeded();
		File zip = new File(ext(), "pack.zip");
		// The zip holds a single entry under the given name, carrying the file's bytes.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry(name));
			out.write(Files.readAllBytes(file.toPath()));
			out.closeEntry();
		}
		List<String> errors = new ArrayList<String>();
		UpdateIntegrator ui = new UpdateIntegrator();
		// Set up as a start-up (CHARGEMENT) update with an empty id before processing.
		ui.setCurrentUpdateCode(UpdateManager.CNUpdateCode.CHARGEMENT);
		ui.setCurrentId("");
		ui.setDelegate(new UpdateIntegrator.UpdateIntegratorDelegate() {
			public void updateIntegratorDidiFailIntegrationWithError(UpdateIntegrator u, String error) {
				errors.add(error);
			}

			public void updateIntegratorDidiFinishIntegrationOfUpdateDated(UpdateIntegrator u, java.util.Date date) {
				// Success is recorded as "finished", so an unexpected success shows in the
				// compared list.
				errors.add("finished");
			}
		});
		// The list is returned as soon as this call ends, so only reports made during the call are
		// seen.
		ui.processDataOfType(zip, UpdateManager.CNUpdateFileType.ZIP);
		return errors;
	}

	/** A diff database for dbname that inserts the event into Objets. */
	static File diffDb(String dbname) throws Exception {
		// createTempFile only reserves a unique name; deleting the empty file lets SQLite create a
		// fresh database there.
		File f = File.createTempFile("diff", ".sqlite");
		f.delete();
		SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(f, null);
		d.execSQL("CREATE TABLE PB_Meta(dbname TEXT, date TEXT)");
		// PB_Meta holds the target database name and the diff date.
		d.execSQL("INSERT INTO PB_Meta VALUES(?, '2026-01-01 00:00:00 GMT')", new Object[] { dbname });
		// pb_sql_operation_type defaults to 1 for every inserted row.
		d.execSQL("CREATE TABLE Objets (id_objet TEXT PRIMARY KEY, libelle_objet TEXT, lat_objet REAL, lgt_objet REAL, etape INTEGER, mc TEXT, pb_sql_operation_type INTEGER DEFAULT 1)");
		d.execSQL(EVENT);
		d.close();
		return f;
	}

	static boolean tracked(String part) {
		// Scans the tracked payloads under the list's own lock and answers whether any contains
		// part.
		synchronized (Harness.server.tracked) {
			for (String t : Harness.server.tracked)
				if (t.contains(part))
					return true;
		}
		return false;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Writes the server's pack for key: its date (GMT), its database and its SQL. */
	static void pack(String key, String date, String db, String sql) throws Exception {
		// Packs live under packs/ in the served content, one per key: a date header, a database
		// header, then the statement with a closing semicolon.
		File packs = new File(Harness.content, "packs");
		packs.mkdirs();
		Files.write(new File(packs, key + ".sql").toPath(),
				("-- date: " + date + "\n-- db: " + db + "\n" + sql + ";\n").getBytes(StandardCharsets.UTF_8));
	}

	static SimpleDateFormat gmt() {
		// A new formatter on each call, fixed to the US locale and GMT.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f;
	}

	/** The GMT date as maj.xml records it (local time). */
	static String local(String gmtDate) throws Exception {
		// Parses in GMT and formats in the default zone: at GMT+2, 2026-06-01 10:00:00 becomes
		// 2026-06-01 12:00:00.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(gmt().parse(gmtDate));
	}
}
