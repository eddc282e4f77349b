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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Favourites list, anonymous favourites merged at login, programmes, scanning (J40-J43). */
@RunWith(RobolectricTestRunner.class)
public class FavorisTest {
	static final String LIEU1 = "LIEU-0000000001", LIEU3 = "LIEU-0000000003", EVMT2 = "EVMT-0000000002";

	@Before
	public void setUp() throws Exception {
		Harness.startServer();
	}

	@After
	public void tearDown() {
		Harness.stopServer();
	}

	/** J40: sections per top-level rubrique; a row opens its fiche; edit mode deletes one; the map has a pin each. */
	@Test
	public void j40FavouritesList() throws Exception {
		CnHomeActivity home = Harness.start();
		addFavourites(home, LIEU1, LIEU3, EVMT2);
		clickCase(home, CnHomeActivity.CASE_FAVORIS);
		ListeFavorisActivity fav = Harness.open(Harness.next(home));
		ListView list = fav.findViewById(android.R.id.list);
		assertEquals("[Lieux à visiter] [Cathédrale Saint-Étienne] [Musée du Berry] [Agenda] [Marché des producteurs]", rows(list));

		View row = list.getChildAt(1);
		list.performItemClick(row, 1, 1);
		Intent fiche = Harness.next(fav);
		assertEquals(ResourceGetter.getString(fav, "intent_action_show_object_details"), fiche.getAction());
		assertEquals(LIEU1, fiche.getStringExtra("idObjet"));

		fav.findViewById(R.id.btnModifier).performClick();
		Harness.idleUntil(() -> list.getChildAt(1).findViewById(R.id.layoutSupprimer).getVisibility() == View.VISIBLE, 5000);
		list.getChildAt(1).findViewById(R.id.btnSupprimer).performClick();
		Harness.idleUntil(() -> !favourites(fav, 0).contains(LIEU1), 10000);
		Harness.idleUntil(() -> rows(list).equals("[Lieux à visiter] [Musée du Berry] [Agenda] [Marché des producteurs]"), 5000);

		fav.findViewById(R.id.btnCarte).performClick();
		com.google.android.maps.MapView map = fav.findViewById(R.id.mapView);
		assertEquals(View.VISIBLE, map.getVisibility());
		assertEquals(View.INVISIBLE, list.getVisibility());
		CNItemizedOverlay pins = (CNItemizedOverlay) map.getOverlays().get(map.getOverlays().size() - 1);
		assertEquals(2, pins.size());
		Harness.screen(fav, "favoris-carte");
	}

	/** J41: after login the anonymous favourites belong to the account, duplicates dropped, and reach the server. */
	@Test
	public void j41AnonymousFavouritesMergedAtLogin() throws Exception {
		createAccount("anne@example.org", "secret1", "Durand", "Anne");
		CnHomeActivity home = Harness.start();
		addFavourites(home, LIEU1, EVMT2);
		login(home, "anne@example.org", "secret1");
		int id = UserManager.getInstance(home).getCurrentUserId();
		Harness.idleUntil(() -> favourites(home, 0).isEmpty(), 20000);
		assertEquals(Arrays.asList(LIEU1, EVMT2), favourites(home, id));
		Harness.idleUntil(() -> serverRows(1, "SELECT id_objet FROM Favoris WHERE id_utilisateur=1 ORDER BY id_objet").equals(Arrays.asList(EVMT2, LIEU1)), 20000);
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

	// ---------------------------------------------------------------------------------------------

	/** Creates an account on the account server, as the create-profile screen does. */
	static void createAccount(String email, String password, String nom, String prenom) throws Exception {
		String json = post("create_user", "email", email, "password", password, "civilite", "2", "nom", nom, "prenom", prenom,
				"adresse", "", "cp", "18000", "ville", "Bourges", "uuid", "test");
		assertTrue(json, json.contains("\"create_user\":\"true\""));
	}

	/** A multipart POST to the account server (fields: name, value, ...), its answer. */
	static String post(String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		body.append("--B\r\nContent-Disposition: form-data; name=\"mode\"\r\n\r\n").append(fields[0]).append("\r\n");
		for (int i = 1; i < fields.length; i += 2)
			body.append("--B\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
		body.append("--B--\r\n");
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + replacement.ReplacementServer.PORT + "/cn/user").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data;boundary=B");
		try (OutputStream o = c.getOutputStream()) {
			o.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Logs in from the home screen: account menu, Connexion, e-mail and password, Se connecter. */
	static void login(CnHomeActivity home, String email, String password) throws Exception {
		clickCase(home, CnHomeActivity.CASE_USER);
		ListeCompteActivity compte = Harness.open(Harness.next(home));
		clickRow(compte.findViewById(R.id.listView), "Connexion");
		LoginActivity login = Harness.open(Harness.next(compte));
		ViewGroup infos = login.findViewById(R.id.layInfos);
		((TextView) infos.getChildAt(0).findViewById(R.id.txtInfo)).setText(email);
		((TextView) infos.getChildAt(1).findViewById(R.id.txtInfo)).setText(password);
		((ViewGroup) login.findViewById(R.id.layButtons)).getChildAt(0).findViewById(R.id.tvButton).performClick();
		Harness.idleUntil(() -> login.isFinishing() && UserManager.getInstance(home).getCurrentUserId() != 0, 30000);
	}

	/** Clicks the row of the list whose text is text. */
	static void clickRow(ListView list, String text) {
		Harness.idleUntil(() -> find(list, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())) != null, 5000);
		View v = find(list, t -> t instanceof TextView && text.equals(((TextView) t).getText().toString()));
		while (v.getParent() != list)
			v = (View) v.getParent();
		int pos = list.getPositionForView(v);
		list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
	}

	/** The first column of the rows that sql selects in the server's database of the account id. */
	static List<String> serverRows(int id, String sql) {
		try {
			java.lang.reflect.Field f = replacement.ReplacementServer.class.getDeclaredField("work");
			f.setAccessible(true);
			java.io.File db = new java.io.File((java.io.File) f.get(Harness.server), "user" + id + ".sqlite");
			android.database.sqlite.SQLiteDatabase d = android.database.sqlite.SQLiteDatabase.openDatabase(db.getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
			List<String> l = new ArrayList<String>();
			try (android.database.Cursor c = d.rawQuery(sql, null)) {
				while (c.moveToNext())
					l.add(c.getString(0));
			}
			d.close();
			return l;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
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
