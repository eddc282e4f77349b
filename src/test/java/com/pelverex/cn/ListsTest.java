package com.pelverex.cn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Category lists, object lists, search, events, maps and ads in lists, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	static final String L = "LIEU-00000000";

	@Before
	public void server() throws Exception {
		Harness.startServer();
	}

	@After
	public void stop() {
		Harness.stopServer();
	}

	// --- how a user gets around ---

	static View find(View v, String t) {
		if (v instanceof TextView && t.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), t);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Runs the main looper for ms of wall time. */
	static void wait(int ms) {
		long end = System.currentTimeMillis() + ms;
		Harness.idleUntil(() -> System.currentTimeMillis() > end, ms + 30000);
	}

	/** Taps the cell (of a grid or a list) that shows the text t. */
	static void cell(Activity a, String t) {
		View v = find(a.getWindow().getDecorView(), t);
		while (!(v.getParent() instanceof AdapterView))
			v = (View) v.getParent();
		AdapterView<?> av = (AdapterView<?>) v.getParent();
		av.performItemClick(v, av.getPositionForView(v), 0);
	}

	/** Starts the app, taps the home case labelled t and opens the screen it starts. */
	static <T extends Activity> T fromHome(String t) throws Exception {
		CnHomeActivity home = Harness.start();
		cell(home, t);
		return Harness.open(Harness.next(home));
	}

	/** Scrolls lv to row pos and taps it. */
	static void tap(ListView lv, int pos) {
		lv.setSelection(pos);
		wait(100);
		lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, lv.getItemIdAtPosition(pos));
	}

	/** Taps the screen at (dx, dy) in v, through the window. */
	static void touch(Activity a, View v, int dx, int dy) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		View root = a.getWindow().getDecorView();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + dx, at[1] + dy, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + dx, at[1] + dy, 0));
		wait(500);
	}

	/** Leaves touch mode as a D-pad or a keyboard does, focuses lv and presses the keys on it. */
	static void dpad(Activity a, ListView lv, int... codes) {
		a.getWindow().getDecorView().getViewRootImpl().touchModeChanged(false);
		wait(100);
		lv.requestFocus();
		for (int code : codes) {
			lv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			lv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			wait(100);
		}
	}

	static List<String> labels(ListView lv) {
		List<String> l = new ArrayList<String>();
		for (int i = lv.getHeaderViewsCount(); i < lv.getCount() - lv.getFooterViewsCount(); i++)
			l.add(lv.getItemAtPosition(i) instanceof SimpleListElement ? ((SimpleListElement) lv.getItemAtPosition(i)).getLibelle() : String.valueOf(lv.getItemAtPosition(i)));
		return l;
	}

	static ListesRubriquesActivity lieux() throws Exception {
		return fromHome("Lieux à visiter");
	}

	/** The object list that the row t of the category list opens, once its ids are there. */
	static ListesActivity2 objets(ListesRubriquesActivity l, String t) throws Exception {
		ListView lv = l.findViewById(R.id.lvListe);
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i) instanceof SimpleListElement && t.equals(((SimpleListElement) lv.getItemAtPosition(i)).getLibelle())) {
				tap(lv, i);
				break;
			}
		return loaded(Harness.open(Harness.next(l)));
	}

	static ListesActivity2 loaded(ListesActivity2 o) {
		Harness.idleUntil(() -> o.adapter != null, 30000);
		wait(200);
		return o;
	}

	static ListView list(Activity a) {
		return a.findViewById(android.R.id.list);
	}

	static AsyncObjetListAdapter rows(ListesActivity2 o) {
		ListAdapter a = list(o).getAdapter();
		return (AsyncObjetListAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
	}

	/** Submits the search field's text with the Enter key. */
	static void search(ListesActivity2 o, String words) {
		o.txtRechercher.setText(words);
		o.txtRechercher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		o.txtRechercher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		idle();
	}

	/** Waits for the "please wait" dialog of a list's loading to go. */
	static void idle() {
		Harness.idleUntil(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 30000);
	}

	static List<String> ids(String... n) {
		List<String> l = new ArrayList<String>();
		for (String s : n)
			l.add(s.length() == 2 ? L + s : s.length() == 3 ? "LIEU-0000000" + s : s);
		return l;
	}

	static boolean tracked(String from, String on) {
		return Harness.server.tracked.stream().anyMatch(s -> s.contains("\"from\":\"" + from + "\",\"on\":\"" + on + "\""));
	}

	// --- the jobs ---

	/** Sub-rubriques in order, the "all" row, Information rows at their position, the ad header; rows open the lists. */
	@Test
	public void categoryList() throws Exception {
		ListesRubriquesActivity l = lieux();
		ListView lv = l.findViewById(R.id.lvListe);
		// rubrique 14 and information 3 are restricted to programmes a visitor lacks
		assertEquals(Arrays.asList("Bienvenue à Bourges", "Tous", "Monuments", "Se déplacer en ville", "Musées", "Parcs et jardins", "Boutiques et artisans"), labels(lv));
		Harness.idleUntil(() -> tracked("LRUB-1", "PUB-2"), 10000);
		Harness.screen(l, "lists-categories");

		tap(lv, 2);
		Intent i = Harness.next(l);
		assertEquals("com.pelverex.cn.action.SHOW_OBJECT_LIST", i.getAction());
		assertEquals(1, i.getIntExtra("idRubrique", -1));
		assertEquals("Précédent", i.getStringExtra("backButtonText"));
		tap(lv, 4);
		i = Harness.next(l);
		assertEquals("com.pelverex.cn.action.SHOW_WEBVIEW", i.getAction());
		assertEquals("INFO-2", i.getStringExtra("trckFromEspace"));
		assertTrue(i.getStringExtra("html").contains("parkings gratuits"));
		tap(lv, 3);
		assertEquals(11, Harness.next(l).getIntExtra("idRubrique", -1));
	}

	/** 25 rows then a "next" footer, rows loaded as they show, a row opens the fiche. */
	@Test
	public void objectList() throws Exception {
		ListesActivity2 o = objets(lieux(), "Boutiques et artisans");
		ListView lv = list(o);
		AsyncObjetListAdapter rows = rows(o);
		assertEquals(25, rows.getCount());
		assertEquals("Voir les 5 suivants", o.btnSuivant.getText().toString());
		Harness.idleUntil(() -> rows.hasLoadedObject("LIEU-0000000101"), 10000);
		assertEquals("Atelier d'artisan 01", rows.getObject("LIEU-0000000101").getLibelle());
		assertFalse("a row not shown yet is not loaded", rows.hasLoadedObject("LIEU-0000000125"));

		o.btnSuivant.performClick();
		wait(100);
		assertEquals(30, rows.getCount());
		assertEquals(0, lv.getFooterViewsCount());
		lv.setSelection(lv.getCount() - 1);
		Harness.idleUntil(() -> rows.hasLoadedObject("LIEU-0000000130"), 10000);
		tap(lv, lv.getCount() - 1);
		Intent i = Harness.next(o);
		assertEquals("com.pelverex.cn.action.SHOW_OBJECT_DETAILS", i.getAction());
		assertEquals("LIEU-0000000130", i.getStringExtra("idObjet"));
	}

	/** By name, or by distance once the user let the home screen locate him. */
	@Test
	public void order() throws Exception {
		assertEquals(ids("10", "03", "04"), objets(lieux(), "Musées").getIdsObjetList());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(47.0787);
		here.setLongitude(2.3933);
		shadowOf(lm).simulateLocation(here);
		CnHomeActivity home = Harness.start();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		wait(100);
		assertTrue(CnCore.getInstance(home).isGeolocalised());
		cell(home, "Lieux à visiter");
		// the museum next door, the other one, the exhibition that has no place
		assertEquals(ids("04", "03", "10"), objets(Harness.open(Harness.next(home)), "Musées").getIdsObjetList());
	}

	/** Keywords filter the list (words under 3 letters ignored), cancel and an empty search restore it. */
	@Test
	public void search() throws Exception {
		ListesActivity2 o = objets(lieux(), "Tous");
		assertEquals(36, o.getIdsObjetListTotal().size());
		// "at" would bring the 30 workshops (",atelier")
		search(o, "at musee");
		Harness.screen(o, "lists-search");
		assertEquals(ids("10", "03", "04"), o.getIdsObjetList());
		o.btnAnnuler.performClick();
		idle();
		assertEquals(36, o.getIdsObjetListTotal().size());
		assertEquals(25, o.getIdsObjetList().size());

		search(o, "gothique");
		assertEquals(ids("01", "02"), o.getIdsObjetList());
		search(o, "  ");
		assertEquals(36, o.getIdsObjetListTotal().size());
	}

	static long loaders() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof ThreadObjectsLoader).count();
	}

	/** Events in date sections from Affichage_EVMT; the ended one is out; the sections' loaders end with the list. */
	@Test
	public void events() throws Exception {
		CnHomeActivity home = Harness.start();
		cell(home, "Agenda");
		long before = loaders();
		org.robolectric.android.controller.ActivityController<ListesActivity2> ac = org.robolectric.Robolectric.buildActivity(ListesActivity2.class, Harness.next(home)).setup();
		ListesActivity2 o = ac.get();
		Harness.idleUntil(() -> o.adapter != null, 30000);
		SectionnedListAdapter s = (SectionnedListAdapter) o.adapter;
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < s.getCount(); i++)
			items.add(s.getItem(i));
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 3);
		String day = new DateFormatSymbols().getWeekdays()[c.get(Calendar.DAY_OF_WEEK)];
		day = day.substring(0, 1).toUpperCase() + day.substring(1);
		// today, in 3 days, in 10 days (days 7 to 13) only, next month only (from day 14); the one that ended is out
		assertEquals(Arrays.asList("Aujourd'hui", "EVMT-0000000001", day, "EVMT-0000000002", "Dans la semaine", "EVMT-0000000002",
				"Dans plus d'une semaine", "EVMT-0000000003"), items);

		Harness.screen(o, "lists-events");
		tap(list(o), 1);
		Harness.idleUntil(() -> ((AsyncObjetListAdapter) s.getAdapter(1)).hasLoadedObject("EVMT-0000000001"), 10000);
		tap(list(o), 1);
		Intent i = Harness.next(o);
		assertEquals("EVMT-0000000001", i.getStringExtra("idObjet"));
		assertNotNull(i.getSerializableExtra("periodeConcernee"));

		ac.pause().stop().destroy();
		Harness.idleUntil(() -> loaders() == before, 5000);
	}

	/** The given ids of the games space, with its title, no search nor map of a rubrique. */
	@Test
	public void givenIds() throws Exception {
		Activity compte = fromHome("Mon compte");
		cell(compte, "Mon espace jeux");
		ListesActivity2 o = loaded(Harness.open(Harness.next(compte)));
		assertEquals("Jeux", o.txtTitre.getText().toString());
		assertEquals(new java.util.TreeSet<String>(ids("01", "02", "03", "04", "VISI-0000000001")), new java.util.TreeSet<String>(o.getIdsObjetList()));
		assertEquals(0, list(o).getHeaderViewsCount());
		assertEquals(View.GONE, o.frmRechercher.getVisibility());
	}

	/** One pin per object, open places marked, a tap shows the bubble, its button opens the fiche. */
	@Test
	public void map() throws Exception {
		ListesActivity2 o = objets(lieux(), "Monuments");
		o.btnCarte.performClick();
		wait(300);
		assertEquals(View.VISIBLE, o.layCarte.getVisibility());
		assertEquals("2/2", o.txtNombreObjetsMapView.getText().toString());
		CNItemizedOverlay pins = (CNItemizedOverlay) o.mapView.getOverlays().get(o.mapView.getOverlays().size() - 1);
		assertEquals(2, pins.size());
		assertTrue("the cathedral is open", pins.createItem(0).getMarker(0) instanceof EpingleChevronDrawable);
		assertFalse(pins.createItem(1).getMarker(0) instanceof EpingleChevronDrawable);

		android.graphics.Point p = o.mapView.getProjection().toPixels(pins.createItem(1).getPoint(), null);
		touch(o, o.mapView, p.x, p.y);
		Harness.screen(o, "lists-map");
		View bubble = null;
		for (int i = 0; i < o.mapView.getChildCount(); i++)
			if (o.mapView.getChildAt(i) instanceof Bubble)
				bubble = o.mapView.getChildAt(i);
		assertEquals("Palais Jacques-Cœur", ((TextView) bubble.findViewById(R.id.bubbleText)).getText().toString());
		bubble.findViewById(R.id.bubbleBtn).performClick();
		Intent i = Harness.next(o);
		assertEquals("com.pelverex.cn.action.SHOW_OBJECT_DETAILS", i.getAction());
		assertEquals(L + "02", i.getStringExtra("idObjet"));
	}

	/** After a search, each pin is drawn from its own object. */
	@Test
	public void mapAfterSearch() throws Exception {
		ListesActivity2 o = objets(lieux(), "Tous");
		o.btnCarte.performClick();
		wait(300);
		o.btnCarte.performClick();
		search(o, "cathedrale");
		assertEquals(ids("01"), o.getIdsObjetList());
		o.btnCarte.performClick();
		wait(300);
		CNItemizedOverlay pins = (CNItemizedOverlay) o.mapView.getOverlays().get(o.mapView.getOverlays().size() - 1);
		assertEquals(1, pins.size());
		assertTrue("the cathedral is open", pins.createItem(0).getMarker(0) instanceof EpingleChevronDrawable);
	}

	/** A newer R_ pack on the server opens the tray; its button downloads, integrates and reloads the list. */
	@Test
	public void updateOffer() throws Exception {
		SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		new File(Harness.content, "packs").mkdirs();
		Files.write(new File(Harness.content, "packs/R_15.sql").toPath(), ("-- date: " + gmt.format(new Date()) + "\n-- db: CN\n"
				+ "INSERT INTO Lieux (id_objet, id_objet_LIEU, libelle_objet, description_resumee_objet, lat_objet, lgt_objet, cp_objet, ville_objet, adresse_objet) VALUES ('LIEU-0000000131', 131, 'Atelier d''artisan 31', 'Nouveau.', 47.08, 2.395, '18000', 'Bourges', '');\n"
				+ "INSERT INTO Objets (id_objet, libelle_objet, lat_objet, lgt_objet, etape, mc) VALUES ('LIEU-0000000131', 'Atelier d''artisan 31', 47.08, 2.395, 0, ',atelier');\n"
				+ "INSERT INTO lien_Objets_Rubriques (id_objet, id_rub) VALUES ('LIEU-0000000131', 15);\n").getBytes("UTF-8"));
		ListesActivity2 o = objets(lieux(), "Boutiques et artisans");
		int links = Integer.parseInt(StartupTest.value("cn.sqlite", "SELECT count(*) FROM lien_Objets_Rubriques"));
		Harness.idleUntil(() -> o.trayUpdate.getVisibility() == View.VISIBLE, 20000);
		Harness.screen(o, "lists-update-offer");
		o.btnUpdate.performClick();
		Intent i = Harness.next(o);
		assertTrue(o.isFinishing());
		ListesActivity2 again = loaded(Harness.open(i));
		assertEquals(31, again.getIdsObjetListTotal().size());
		assertEquals("Voir les 6 suivants", again.btnSuivant.getText().toString());
		// the new link is added: no link of the installed database (of rubrique 5, 15...) is written over
		assertEquals(String.valueOf(links + 1), StartupTest.value("cn.sqlite", "SELECT count(*) FROM lien_Objets_Rubriques"));
	}

	/** The list ad of a rubrique list opens the list of its objects, tracked as a click. */
	@Test
	public void adListObjets() throws Exception {
		ListesRubriquesActivity l = lieux();
		Harness.idleUntil(() -> tracked("LRUB-1", "PUB-2"), 10000);
		View ad = ((ViewGroup) ((ListView) l.findViewById(R.id.lvListe)).getChildAt(0)).getChildAt(0);
		ad.performClick();
		Intent i = Harness.next(l);
		assertEquals("cnv-t://pub/list_objets", i.getDataString());
		ListesActivity2 o = loaded(Harness.open(i));
		assertEquals(new java.util.TreeSet<String>(ids("01", "03")), new java.util.TreeSet<String>(o.getIdsObjetList()));
		Harness.idleUntil(() -> tracked("LRUB-1", "PUB-2") && Harness.server.tracked.stream().anyMatch(s -> s.contains("\"event\":\"CLI\",\"from\":\"LRUB-1\"")), 10000);
	}

	/** An object list's HTML ad opens its page; a one-object ad opens the fiche (unknown ids dropped). */
	@Test
	public void adHtmlAndFiche() throws Exception {
		ListesRubriquesActivity l = lieux();
		ListesActivity2 o = objets(l, "Monuments");
		Harness.idleUntil(() -> o.layPub.getChildCount() > 0, 10000);
		o.layPub.getChildAt(0).performClick();
		Intent i = Harness.next(o);
		assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getStringExtra("html").contains("Journées du patrimoine"));
		assertEquals("PUBL-3", i.getStringExtra("trckFromEspace"));

		o.finish();
		ListesActivity2 parcs = objets(l, "Parcs et jardins");
		Harness.idleUntil(() -> parcs.layPub.getChildCount() > 0, 10000);
		parcs.layPub.getChildAt(0).performClick();
		i = Harness.next(parcs);
		assertEquals("cnv-t://pub/list_objets_fiche", i.getDataString());
		assertEquals(L + "05", i.getStringExtra("idObjet"));
		assertEquals(FicheActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0).activityInfo.name);
	}

	// --- the rules they rest on ---

	/** The ad and search headers of the lists are no rows: the D-pad goes past them to the first row. */
	@Test
	public void headers() throws Exception {
		ListesRubriquesActivity l = lieux();
		Harness.idleUntil(() -> tracked("LRUB-1", "PUB-2"), 10000);
		// the list takes the focus with its first row selected
		dpad(l, l.findViewById(R.id.lvListe), KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("Bienvenue à Bourges", Harness.next(l).getStringExtra("titleText"));

		ListesActivity2 o = objets(l, "Monuments");
		Harness.idleUntil(() -> rows(o).hasLoadedObject(L + "01") && o.layPub.getChildCount() > 0, 10000);
		// the list shows its second row on top: the ad, above the first place
		dpad(o, list(o), KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(L + "01", Harness.next(o).getStringExtra("idObjet"));
	}

	/** Restricted objects, rubriques and ads are left out for a visitor; a programme's list holds only its own objects. */
	@Test
	public void restricted() throws Exception {
		ListesRubriquesActivity l = lieux();
		ListesActivity2 parcs = objets(l, "Parcs et jardins");
		assertEquals(ids("05"), parcs.getIdsObjetList());
		ListesActivity2 musees = objets(l, "Musées");
		wait(1000);
		assertEquals("LOBJ-12 is for programme 9", 0, musees.layPub.getChildCount());

		Intent i = new Intent("com.pelverex.cn.action.SHOW_OBJECT_LIST").addCategory("com.pelverex.cn.category.APP")
				.putExtra("idProgramme", "9").putExtra("backButtonText", "Accueil");
		ListesActivity2 prog = loaded(Harness.open(i));
		assertEquals("Famille", prog.txtTitre.getText().toString());
		assertEquals(0, prog.getIdsObjetListTotal().size());
	}

	/** The criteria filter: criteria of one group are or-ed, groups are and-ed. */
	@Test
	public void criteria() throws Exception {
		Harness.start();
		BDAccess db = new BDAccess(RuntimeEnvironment.getApplication());
		HashMap<BDAccess.SearchEngineParameterKey, Object> p = new HashMap<BDAccess.SearchEngineParameterKey, Object>();
		p.put(BDAccess.SearchEngineParameterKey.ORDER, BDAccess.SQLOrderBy.NAME);
		p.put(BDAccess.SearchEngineParameterKey.CRITERES, new ArrayList<Critere>(Arrays.asList(new Critere(11, 1, "", null), new Critere(21, 2, "", null))));
		List<String> found = new ArrayList<String>();
		db.open();
		db.remplirListeIdsObjets(found, p);
		assertEquals(ids("01", "05"), found);
		p.put(BDAccess.SearchEngineParameterKey.CRITERES, new ArrayList<Critere>(Arrays.asList(new Critere(21, 2, "", null), new Critere(22, 2, "", null))));
		found.clear();
		db.remplirListeIdsObjets(found, p);
		db.close();
		// the marsh (LIEU-6, free) is restricted
		assertEquals(ids("01", "05", "03", "04", "02"), found);
	}

	/** An object that can't be loaded leaves the rows after it loading normally. */
	@Test
	public void brokenObject() throws Exception {
		ListesRubriquesActivity l = lieux();
		android.database.sqlite.SQLiteDatabase cn = android.database.sqlite.SQLiteDatabase.openDatabase(BDAccess.getDbPath().getPath(), null, 0);
		cn.execSQL("DELETE FROM Lieux WHERE id_objet = 'LIEU-0000000003'");
		cn.close();
		ListesActivity2 o = objets(l, "Musées");
		assertEquals(ids("10", "03", "04"), o.getIdsObjetList());
		Harness.idleUntil(() -> rows(o).hasLoadedObject(L + "04"), 10000);
		assertFalse(rows(o).hasLoadedObject(L + "03"));
	}
}
