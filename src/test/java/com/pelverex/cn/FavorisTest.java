package com.pelverex.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.Accounts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Favourites list, anonymous favourites merged at login, programmes, scanning. */
@RunWith(RobolectricTestRunner.class)
public class FavorisTest {
	static final String LIEU1 = "LIEU-0000000001", EVMT2 = "EVMT-0000000002", EVMT3 = "EVMT-0000000003", VISI1 = "VISI-0000000001";

	@Before
	public void setUp() throws Exception {
		Harness.startServer();
	}

	@After
	public void tearDown() {
		Harness.stopServer();
	}

	/** Sections per top-level rubrique but the N° Magik one; a row opens its fiche; edit mode deletes one; the map has a pin each. */
	@Test
	public void favouritesList() throws Exception {
		CnHomeActivity home = Harness.start();
		addFavourites(home, EVMT3, VISI1, EVMT2, LIEU1);
		clickCase(home, CnHomeActivity.CASE_FAVORIS);
		ListeFavorisActivity fav = Harness.open(Harness.next(home));
		ListView list = fav.findViewById(android.R.id.list);
		Harness.screen(fav, "favoris");
		// the cathedral is in the first root rubrique (N° Magik) too: it shows once, in its places section
		assertEquals("[Lieux à visiter] [Cathédrale Saint-Étienne] [Agenda] [Festival des nuits lumière] [Marché des producteurs] [Visites guidées] [Parcours du centre historique]", rows(list));

		View row = list.getChildAt(3);
		list.performItemClick(row, 3, 3);
		Intent fiche = Harness.next(fav);
		assertEquals(ResourceGetter.getString(fav, "intent_action_show_object_details"), fiche.getAction());
		assertEquals(EVMT3, fiche.getStringExtra("idObjet"));
		assertEquals(FicheActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(fiche, 0).activityInfo.name);

		fav.findViewById(R.id.btnModifier).performClick();
		Harness.idleUntil(() -> list.getChildAt(3).findViewById(R.id.layoutSupprimer).getVisibility() == View.VISIBLE, 5000);
		list.getChildAt(3).findViewById(R.id.btnSupprimer).performClick();
		Harness.idleUntil(() -> !favourites(fav, 0).contains(EVMT3), 10000);
		Harness.idleUntil(() -> rows(list).equals("[Lieux à visiter] [Cathédrale Saint-Étienne] [Agenda] [Marché des producteurs] [Visites guidées] [Parcours du centre historique]"), 5000);

		fav.findViewById(R.id.btnCarte).performClick();
		com.google.android.maps.MapView map = fav.findViewById(R.id.mapView);
		assertEquals(View.VISIBLE, map.getVisibility());
		assertEquals(View.INVISIBLE, list.getVisibility());
		CNItemizedOverlay pins = (CNItemizedOverlay) map.getOverlays().get(map.getOverlays().size() - 1);
		assertEquals(3, pins.size());
		Harness.screen(fav, "favoris-carte");
	}

	/** After login the anonymous favourites belong to the account and are sent; a deletion while logged in is sent too. */
	@Test
	public void anonymousFavouritesMergedAtLogin() throws Exception {
		UsersTest.account();
		CnHomeActivity home = Harness.start();
		java.util.concurrent.atomic.AtomicInteger updated = new java.util.concurrent.atomic.AtomicInteger();
		com.fenlador.commons.util.DTrigger.main().addListener((t, msg, args) -> updated.addAndGet("updatedUsers".equals(msg) ? 1 : 0));
		addFavourites(home, EVMT2, VISI1);
		UsersTest.loggedIn(home);
		int id = UserManager.getInstance(home).getCurrentUserId();
		Harness.idleUntil(() -> favourites(home, 0).isEmpty(), 20000);
		List<String> user = favourites(home, id);
		java.util.Collections.sort(user);
		assertEquals(Arrays.asList(EVMT2, VISI1), user);
		// sent: the upload was taken (its files are gone) and the user's data checked again after it
		Harness.idleUntil(() -> userChecks() == 2 && !new java.io.File(home.getFilesDir(), "diffs").exists(), 20000);
		// the account server's copy holds the moved favourites
		Accounts.Account account = Harness.server.accounts.byEmail(UsersTest.EMAIL);
		assertEquals(Arrays.asList(EVMT2, VISI1), account.favourites());
		// the home reloads its rubriques once the data checked after the upload is in: wait for it
		Harness.idleUntil(() -> updated.get() == 2 && !reloading(home), 20000);

		clickCase(home, CnHomeActivity.CASE_FAVORIS);
		ListeFavorisActivity fav = Harness.open(Harness.next(home));
		ListView list = fav.findViewById(android.R.id.list);
		assertEquals("[Agenda] [Marché des producteurs] [Visites guidées] [Parcours du centre historique]", rows(list));
		fav.findViewById(R.id.btnModifier).performClick();
		Harness.idleUntil(() -> list.getChildAt(1).findViewById(R.id.layoutSupprimer).getVisibility() == View.VISIBLE, 5000);
		list.getChildAt(1).findViewById(R.id.btnSupprimer).performClick();
		Harness.idleUntil(() -> rows(list).equals("[Visites guidées] [Parcours du centre historique]"), 10000);
		assertEquals(Arrays.asList(VISI1), favourites(home, id));
		Harness.idleUntil(() -> userChecks() == 3 && !new java.io.File(home.getFilesDir(), "diffs").exists(), 20000);
		assertEquals(Arrays.asList(VISI1), account.favourites());

		// logged out, one more; the next login finds the account's data up to date (304) and merges it all the same
		fav.finish();
		ListeCompteActivity menu = UsersTest.go(home, "Mon compte");
		UsersTest.click(menu, UsersTest.w("wrd_deconnexion"));
		Harness.idleUntil(menu::isFinishing, 10000);
		addFavourites(home, EVMT3);
		UsersTest.loggedIn(home);
		Harness.idleUntil(() -> favourites(home, 0).isEmpty() && !new java.io.File(home.getFilesDir(), "diffs").exists(), 20000);
		assertEquals(Arrays.asList(EVMT3, VISI1), account.favourites());
		Harness.idleUntil(() -> !reloading(home), 20000);
		clickCase(home, CnHomeActivity.CASE_FAVORIS);
		ListView again = ((ListeFavorisActivity) Harness.open(Harness.next(home))).findViewById(android.R.id.list);
		assertEquals("[Agenda] [Festival des nuits lumière] [Visites guidées] [Parcours du centre historique]", rows(again));
	}

	static boolean reloading(CnHomeActivity home) {
		try {
			java.lang.reflect.Field f = CnHomeActivity.class.getDeclaredField("isReloadingRubriques");
			f.setAccessible(true);
			return f.getBoolean(home);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The number of checks of the user's data (U_ packs) the server got. */
	static long userChecks() {
		return new ArrayList<String>(Harness.server.requests).stream().filter(r -> r.contains("code%3DU_")).count();
	}

	/** My programmes, system ones hidden; add one by code (an unknown one shows the server's error); the
	 * account's rows and the app's stay the same: others' restrictions hold, a deletion leaves the other one;
	 * its objects as a list; offline. */
	@Test
	public void programmes() throws Exception {
		java.nio.file.Files.write(new java.io.File(Harness.content, "programmes.sql").toPath(), ("INSERT INTO Programmes (id_programme, libelle, code_programme, date_debut, date_fin) VALUES "
				+ "(10, 'Musées', 'MUSEES18', datetime('now', '-1 month'), datetime('now', '+1 year'));\n"
				+ "INSERT INTO Restrictions (id_element, type_element, id_programme) VALUES ('LIEU-0000000003', 3, 10), ('LIEU-0000000004', 3, 10);\n")
				.getBytes("UTF-8"), java.nio.file.StandardOpenOption.APPEND);
		UsersTest.account();
		CnHomeActivity home = Harness.start();
		java.util.concurrent.atomic.AtomicInteger updated = new java.util.concurrent.atomic.AtomicInteger();
		com.fenlador.commons.util.DTrigger.main().addListener((t, msg, args) -> updated.addAndGet("updatedUsers".equals(msg) ? 1 : 0));
		ListeProgrammesActivity progs = UsersTest.go(UsersTest.loggedIn(home), "Mes programmes");
		ListView list = progs.findViewById(R.id.listView);
		assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());

		progs.btnAjouter.performClick();
		AddProgramActivity add = Harness.open(Harness.next(progs));
		((TextView) add.findViewById(R.id.txtCode)).setText("zzz");
		add.findViewById(R.id.btnValider).performClick();
		Harness.idleUntil(() -> alert() != null && alert().contains("ZZZ"), 10000);
		assertEquals("Une erreur s'est produite.\nCode de programme inconnu : ZZZ", alert());
		assertTrue(!add.isFinishing());

		((TextView) add.findViewById(R.id.txtCode)).setText("musees18");
		add.findViewById(R.id.btnValider).performClick();
		Harness.idleUntil(add::isFinishing, 10000);
		Harness.idleUntil(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 1, 20000);
		// the places of the family programme, which the user doesn't hold, stay hidden
		assertEquals(Arrays.asList("LIEU-0000000006", "LIEU-0000000011"), restricted(home));

		progs.btnAjouter.performClick();
		AddProgramActivity add2 = Harness.open(Harness.next(progs));
		((TextView) add2.findViewById(R.id.txtCode)).setText("famille");
		add2.findViewById(R.id.btnValider).performClick();
		Harness.idleUntil(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 2 && updated.get() == 3, 20000);
		progs.findViewById(R.id.btnModifier).performClick();
		Harness.idleUntil(() -> list.getChildAt(1) != null && list.getChildAt(1).findViewById(R.id.layoutSupprimer).getVisibility() == View.VISIBLE, 5000);
		int musees = "Musées".equals(((TextView) list.getChildAt(0).findViewById(R.id.txtTitre)).getText().toString()) ? 0 : 1;
		list.getChildAt(musees).findViewById(R.id.btnSupprimer).performClick();
		// the account's data, read back once the deletion went up, holds the other one only
		Harness.idleUntil(() -> updated.get() == 4 && !reloading(home), 20000);
		assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
		Harness.screen(progs, "programmes");
		String fin = new java.text.SimpleDateFormat("dd/MM/yy").format(new java.util.Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
		assertEquals("Famille", ((TextView) list.getChildAt(0).findViewById(R.id.txtTitre)).getText().toString());
		assertEquals(fin, ((TextView) list.getChildAt(0).findViewById(R.id.txtDateFin)).getText().toString());

		// the home's programme case opens the programme's objects: the place restricted to it
		clickCase(home, CnHomeActivity.CASE_PROG);
		Intent i = Harness.next(home);
		assertEquals("9", i.getStringExtra("idProgramme"));
		ListesActivity2 objets = Harness.open(i);
		Harness.idleUntil(() -> objets.getIdsObjetList().size() > 0, 10000);
		assertEquals(Arrays.asList("LIEU-0000000006"), objets.getIdsObjetList());

		MediaTest.offline();
		assertTrue(!progs.findViewById(R.id.btnModifier).isEnabled());
		assertTrue(!progs.btnAjouter.isEnabled());
	}

	/** A scanned code of a listed host opens its URL; another goes to UriHandler without initialisation; an unknown one shows a toast. */
	@Test
	public void scanFromAccountMenu() throws Exception {
		CnHomeActivity home = Harness.start();
		ListeCompteActivity compte = scan(home, "http://www.vendor-a.example/ete-2026");
		Intent i = Harness.next(compte);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://www.vendor-a.example/ete-2026", i.getDataString());
		assertTrue(i.getCategories() == null && compte.isFinishing());

		String lien = "http://guide.example.org/VISI-0000000001/a3c1e6f0-2b4d-4e8a-9c71-0d5f6b7a8e91/1b2c3d4e-5f60-4a71-8b92-a3b4c5d6e7f1";
		compte = scan(home, lien);
		i = Harness.next(compte);
		assertEquals(lien, i.getDataString());
		assertTrue(i.getBooleanExtra(UriHandler.BUNDLE_KEY_NO_INITIALIZATION, false));
		assertEquals(UriHandler.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0).activityInfo.name);

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		compte = scan(home, "Bonjour !");
		assertEquals("Code non reconnu", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(!compte.isFinishing());
	}

	/** From the home, the account menu's scan row; the scanner stand-in reads text and the menu gets its answer. */
	static ListeCompteActivity scan(CnHomeActivity home, String text) throws Exception {
		ListeCompteActivity compte = UsersTest.go(home, "Mon compte");
		UsersTest.click(compte, "Mon espace Flashez");
		Intent scan = Harness.next(compte);
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		Activity capture = Harness.open(new Intent(scan).putExtra("SCAN_TEST_TEXT", text));
		assertTrue(capture instanceof com.fenlador.scancode.CaptureActivity && capture.isFinishing());
		shadowOf(compte).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return compte;
	}

	/** Restricted objects are hidden unless the logged-in user holds their programme; another user's programme unlocks nothing. */
	@Test
	public void restrictedObjectsNeedTheUsersProgramme() throws Exception {
		UsersTest.account();
		CnHomeActivity home = Harness.start();
		assertTrue(restricted(home).contains("LIEU-0000000006"));
		UsersTest.loggedIn(home);
		int id = UserManager.getInstance(home).getCurrentUserId();
		userSql(home, "INSERT INTO lien_Programmes_Utilisateur (id_programme, id_utilisateur) VALUES (9, ?)", id + 1);
		assertEquals(Arrays.asList("LIEU-0000000006", "LIEU-0000000011"), restricted(home));
		userSql(home, "INSERT INTO lien_Programmes_Utilisateur (id_programme, id_utilisateur) VALUES (9, ?)", id);
		assertEquals(Arrays.asList(), restricted(home));
	}

	/** Anonymous favourites move to the user, except those the user already has, which are dropped. */
	@Test
	public void anonymousFavouritesMigrationDropsDuplicates() throws Exception {
		CnHomeActivity home = Harness.start();
		userSql(home, "INSERT INTO Favoris (id_objet, id_utilisateur, ordre) VALUES ('" + EVMT2 + "', 0, 0), ('" + VISI1 + "', 0, 1), ('" + EVMT2 + "', 5, 2)");
		BDAccess db = new BDAccess(home);
		db.openDbUser();
		assertEquals(2, db.getAnonymousFavouritesCount());
		db.migrateFavoritesToUser(5);
		db.closeDbUser();
		assertEquals(Arrays.asList(), favourites(home, 0));
		List<String> user = favourites(home, 5);
		java.util.Collections.sort(user);
		assertEquals(Arrays.asList(EVMT2, VISI1), user);
	}

	/** The guide database's old favourites move to the user database once, not at every start. */
	@Test
	public void mainDatabaseFavouritesMoveOnce() throws Exception {
		CnHomeActivity home = Harness.start();
		android.database.sqlite.SQLiteDatabase main = android.database.sqlite.SQLiteDatabase.openDatabase(BDAccess.getDbPath().getPath(), null, 0);
		main.execSQL("INSERT INTO Favoris (id_objet, id_type_objet, id_objet_full, ordre_favoris) VALUES ('0000000001', 'LIEU', ?, 1)", new Object[] {LIEU1});
		main.close();
		home = Harness.start();
		home = Harness.start();
		assertEquals(Arrays.asList(LIEU1), favourites(home, 0));
	}

	/** The ids of the objects the current user may not see, as the lists get them. */
	static List<String> restricted(Activity a) {
		BDAccess db = new BDAccess(a);
		db.open();
		List<String> l = db.getListIdsRestreints(true);
		db.close();
		java.util.Collections.sort(l);
		return l;
	}

	/** Runs sql with its arguments on the app's user database. */
	static void userSql(Activity a, String sql, Object... args) {
		BDAccess db = new BDAccess(a);
		db.openDbUser();
		db.getDbUser().execSQL(sql, args);
		db.closeDbUser();
	}

	/** The texts of the list's rows: section headers and object titles. */
	static String rows(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			b.append(b.length() > 0 ? " [" : "[").append(o instanceof Objet ? ((Objet) o).getLibelle() : o).append(']');
		}
		return b.toString();
	}

	/** The message of the dialog shown last, if an alert. */
	static String alert() {
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		return d == null || d instanceof android.app.ProgressDialog ? null : String.valueOf(shadowOf(d).getMessage());
	}

	static void addFavourites(Activity a, String... ids) {
		BDAccess db = new BDAccess(a);
		db.openDbUser();
		for (String id : ids)
			db.ajouterFavoris(id);
		db.closeDbUser();
	}

	static List<String> favourites(Activity a, int user) {
		BDAccess db = new BDAccess(a);
		db.openDbUser();
		List<String> l = new ArrayList<String>(Arrays.asList(db.getIdObjetFavoris(user)));
		db.closeDbUser();
		return l;
	}

	/** Clicks the home case whose id is id, as the user taps it. */
	static void clickCase(CnHomeActivity home, String id) {
		View cell = find(home.getWindow().getDecorView(), v -> v.getId() == R.id.imgPicto && v.getTag() instanceof Case && id.equals(((Case) v.getTag()).id));
		View row = cell;
		while (!(row.getParent() instanceof AdapterView))
			row = (View) row.getParent();
		AdapterView<?> grid = (AdapterView<?>) row.getParent();
		int pos = grid.getPositionForView(row);
		grid.performItemClick(row, pos, grid.getItemIdAtPosition(pos));
	}

	static View find(View v, java.util.function.Predicate<View> p) {
		if (p.test(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = find(((ViewGroup) v).getChildAt(i), p);
				if (r != null)
					return r;
			}
		return null;
	}
}
