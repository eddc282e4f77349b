/*
 * Exercises FicheActivity under Robolectric. Each test calls Harness.start, opens a sheet from an
 * intent built by fiche or intent, then opens a tab's content activity from the intent that tab
 * reads back, and checks views, started intents, dialogs and toasts. A server runs around every
 * test. Data changes go straight into the guide database through sql, or into files under
 * Harness.content. rows, pins and loadedData read what lists, maps and description web views show,
 * and click checks that a button is enabled before pressing it.
 */
package com.pelverex.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The object's sheet (fiche) and its tabs. */
@RunWith(RobolectricTestRunner.class)
public class FicheTest {
	/**
	 * The place most tests open: its sheet has a phone number, an e-mail address, a description
	 * and two linked events.
	 */
	static final String CATHEDRALE = "LIEU-0000000001";

	@Before
	public void setUp() throws Exception {
		Harness.startServer();
	}

	@After
	public void tearDown() {
		// JUnit runs this even when the test fails, so the server is stopped after each test.
		Harness.stopServer();
	}

	static String str(int id) {
		// Actions and the category are read from the app's string resources, so the intents carry
		// the very values the app defines.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The intent the home and the lists send for an object list or an object's sheet. */
	static Intent intent(int action, String key, Object value) {
		// The extra's type follows value: an Integer such as rubrique 11 goes in as an int;
		// anything else is cast to String, so another type throws ClassCastException.
		Intent i = new Intent(str(action)).addCategory(str(R.string.intent_filter_app_category));
		if (value instanceof Integer)
			i.putExtra(key, (Integer) value);
		else
			i.putExtra(key, (String) value);
		return i;
	}

	static Intent fiche(String id) {
		// The intent the favourites test sees the app send for a sheet, with the object id as a
		// String extra named idObjet.
		return intent(R.string.intent_action_show_object_details, "idObjet", id);
	}

	/** The content intent of a tab as FicheActivity builds it (a TabHost under Robolectric starts none). */
	static Intent tab(FicheActivity f, String tag) {
		// getSpecByTag gives null when the sheet made no tab with that tag; tests use this to
		// assert that a tab is absent, such as OE for a place or OPRO for a visit.
		TabHost.TabSpec s = shadowOf(f.getTabHost()).getSpecByTag(tag);
		return s == null ? null : shadowOf(s).getContentAsIntent();
	}

	static <T extends View> T view(Activity a, int id) {
		return a.findViewById(id);
	}

	static void sql(String sql) {
		// Opens the guide database file read-write, runs one statement and closes it, so the
		// change is written before the next sheet reads it; execSQL runs a single statement.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(BDAccess.getDbPath().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL(sql);
		db.close();
	}

	static List<String> rows(ListView lv) {
		// Keeps only Objet items, in adapter order, so section headers and other rows drop out and
		// the result is a list of object ids.
		List<String> ids = new ArrayList<String>();
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) instanceof Objet)
				ids.add(((Objet) a.getItem(i)).getId());
		return ids;
	}

	static List<Overlay> overlays(Activity a) {
		return ((MapView) view(a, R.id.mapview)).getOverlays();
	}

	static int pins(Activity a) {
		// Counts the pins of the first CNItemizedOverlay on the map; a map with no such overlay
		// gives 0.
		for (Overlay o : overlays(a))
			if (o instanceof CNItemizedOverlay)
				return ((CNItemizedOverlay) o).size();
		return 0;
	}

	static String loadedData(Activity a) {
		return shadowOf((WebView) view(a, R.id.wvDescription)).getLastLoadData().data;
	}

	static void click(Activity a, int id) {
		// performClick runs the listener whatever the enabled state, so this assertion makes a
		// disabled button fail the test instead of being pressed.
		assertTrue(view(a, id).isEnabled());
		view(a, id).performClick();
		Harness.idleUntil(() -> true, 0);
	}

	/** A phone and a mail app, as a device has: the sheet offers calls and mails only when one answers. */
	static void phoneAndMailApps() {
		// Each row is an action, a data scheme and a name; the name builds a package and an
		// activity class, and the scheme plus the default category let resolveActivity find that
		// activity for tel:, mailto: and content: intents.
		String[][] apps = { { Intent.ACTION_CALL, "tel", "Dialer" }, { Intent.ACTION_SENDTO, "mailto", "Mail" }, { Intent.ACTION_EDIT, "content", "Contacts" } };
		for (String[] app : apps) {
			ComponentName c = new ComponentName("org.example." + app[2].toLowerCase(), "org.example." + app[2]);
			IntentFilter filter = new IntentFilter(app[0]);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataScheme(app[1]);
			// addActivityIfNotPresent stops a second call from registering the same activity
			// twice; the checked exception of adding the filter is rethrown as an AssertionError.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
			try {
				shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, filter);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	}

	// From the home screen through a list row to the place's sheet and each of its tabs.
	@Test
	public void placeFromAListRowOpensWithItsTabs() throws Exception {
		Harness.start();
		Activity list = Harness.open(intent(R.string.intent_action_show_object_list, "idRubrique", 11));
		ListView lv = view(list, android.R.id.list);
		// The list fills after it opens, so this waits up to 10 s for a row past the header views.
		Harness.idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > lv.getHeaderViewsCount(), 10000);
		int row = lv.getHeaderViewsCount();
		// The clicked row view is built by the adapter itself, and the row number serves as both
		// position and id.
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		Intent i = Harness.next(list);
		assertEquals(CATHEDRALE, i.getStringExtra("idObjet"));
		FicheActivity f = Harness.open(i);
		Harness.screen(f, "fiche");
		assertEquals("Cathédrale Saint-Étienne", ((TextView) view(f, R.id.txtTitreFiche)).getText().toString());
		// no phone app here: the labels say so, in grey that shows (not a zero alpha)
		TextView txtTel = view(f, R.id.txtTel);
		assertEquals(str(R.string.wrd_indisponible), txtTel.getText().toString());
		assertEquals(0xFF777777, txtTel.getCurrentTextColor());
		assertFalse(view(f, R.id.btnTel).isEnabled());
		// A place gets no steps tab.
		assertNull(tab(f, "OE"));

		Activity fiche = Harness.open(tab(f, "OF"));
		assertEquals(str(R.string.intent_action_show_onglet_fiche), tab(f, "OF").getAction());
		assertTrue(loadedData(fiche).contains("ses cinq portails et ses vitraux"));

		Activity pratique = Harness.open(tab(f, "OPRA"));
		assertTrue(loadedData(pratique).contains("Ouvert tous les jours. Entrée libre."));
		assertEquals("Place Étienne-Dolet, 18000 Bourges", ((TextView) view(pratique, R.id.txtInfos)).getText().toString());
		String occurences = ((TextView) view(pratique, R.id.txtOccurences)).getText().toString();
		assertTrue(occurences, occurences.contains("Visite guidée des tours à 14 h"));

		assertEquals(1, pins(Harness.open(tab(f, "OC"))));

		// nearby: up to 3 per rubrique, by distance, without the place itself and its linked events
		Activity proche = Harness.open(tab(f, "OPRO"));
		Harness.screen(proche, "fiche-proche");
		List<String> near = rows(view(proche, android.R.id.list));
		assertEquals("LIEU-0000000005", near.get(0)); // the places first (not the N° Magik rubrique): the garden, 150 m away
		assertFalse(near.contains(CATHEDRALE) || near.contains("EVMT-0000000001") || near.contains("EVMT-0000000003"));
	}

	// An event shows its dates and the place it is linked to; one without a place shows none.
	@Test
	public void eventShowsItsDatesAndItsPlace() throws Exception {
		Harness.start();
		FicheActivity f = Harness.open(fiche("EVMT-0000000001"));
		Activity fiche = Harness.open(tab(f, "OF"));
		Harness.screen(fiche, "evenement-fiche");
		String infos = ((TextView) view(fiche, R.id.txtInfos)).getText().toString();
		assertTrue(infos, infos.contains("de 08:00 à 23:59"));
		assertTrue(infos, infos.endsWith("18000 Bourges"));
		// over several days, at the same hour on both
		java.util.Calendar c = new java.util.GregorianCalendar(2026, java.util.Calendar.JUNE, 1, 10, 0);
		java.util.Date start = c.getTime();
		// Calendar months count from zero, hence the JUNE constant; adding 2 days to 1 June at
		// 10:00 gives 3 June at 10:00, so both ends carry the same hour.
		c.add(java.util.Calendar.DATE, 2);
		String days = DataFormater.getLocalizedStringFromDates(fiche, start, c.getTime());
		assertTrue(days, days.startsWith("Du ") && days.contains(" à 10:00 au ") && days.endsWith(" à 10:00"));

		Activity carte = Harness.open(tab(f, "OC"));
		assertEquals(1, pins(carte));
		assertEquals(View.VISIBLE, view(carte, R.id.layObjetLie).getVisibility());
		assertEquals("Cathédrale Saint-Étienne", ((TextView) view(carte, R.id.txtObjetLie)).getText().toString());
		click(carte, R.id.btnObjetLie);
		Intent lieu = Harness.next(carte);
		assertEquals(CATHEDRALE, lieu.getStringExtra("idObjet"));
		// The place's intent carries the event's id under depuisLien.
		assertEquals("EVMT-0000000001", lieu.getStringExtra("depuisLien"));

		FicheActivity sansLieu = Harness.open(fiche("EVMT-0000000002"));
		// EVMT-0000000002 has no linked place, so the linked-object row is GONE, not just
		// INVISIBLE.
		assertEquals(View.GONE, view(Harness.open(tab(sansLieu, "OC")), R.id.layObjetLie).getVisibility());
	}

	// A visit: its steps in order, the route on the map, the meeting point.
	@Test
	public void visitShowsItsStepsAndRoute() throws Exception {
		Harness.start();
		FicheActivity f = Harness.open(fiche("VISI-0000000001"));
		// A visit gets no nearby tab; its steps tab lists the steps in visit order, not in id
		// order.
		assertNull(tab(f, "OPRO"));
		List<String> steps = Arrays.asList("LIEU-0000000007", "LIEU-0000000008", "LIEU-0000000005");
		assertEquals(steps, rows(view(Harness.open(tab(f, "OE")), android.R.id.list)));

		Activity carte = Harness.open(tab(f, "OC"));
		assertEquals(3, pins(carte));
		// Besides its three pins, the visit's map holds a RouteMapOverlay.
		assertTrue(overlays(carte).stream().anyMatch(o -> o instanceof RouteMapOverlay));

		Activity pratique = Harness.open(tab(f, "OPRA"));
		String infos = ((TextView) view(pratique, R.id.txtInfos)).getText().toString();
		// For a visit the address follows the meeting-point label from the app's strings.
		assertEquals(str(R.string.wrd_point_de_rendez_vous) + " 6 rue Bourbonnoux, 18000 Bourges", infos);
	}

	// Without description nor practical information, the first tab is the light map.
	@Test
	public void emptyDescriptionGivesTheLightMap() throws Exception {
		Harness.start();
		// A description holding only an empty paragraph with a non-breaking space counts as empty;
		// with empty practical information too, the first tab becomes the light map and no
		// separate map tab is made.
		sql("UPDATE Lieux SET description_detaillee_objet = '<p>&nbsp;</p>', information_objet = '' WHERE id_objet = 'LIEU-0000000004'");
		FicheActivity f = Harness.open(fiche("LIEU-0000000004"));
		Intent of = tab(f, "OF");
		assertEquals(str(R.string.intent_action_show_onglet_cartelight), of.getAction());
		assertNull(tab(f, "OC"));
		Activity light = Harness.open(of);
		Harness.screen(light, "fiche-carte-light");
		assertEquals(1, pins(light));
		assertEquals("Allée René-Ménard, 18000 Bourges", ((TextView) view(light, R.id.txtInfos)).getText().toString());
	}

	// A place whose rubrique has no pin, under a rubrique that a visitor doesn't see, gets a pin.
	@Test
	public void pinUnderAHiddenRubrique() throws Exception {
		Harness.start();
		// Rubrique 13 loses its pin and is moved under rubrique 14, and LIEU-0000000005 is
		// unlinked from rubriques 1 and 5; its map must still show one pin.
		sql("UPDATE Rubriques SET epingle_rub = NULL, id_rub_pere = 14 WHERE id_rub = 13");
		sql("DELETE FROM lien_Objets_Rubriques WHERE id_objet = 'LIEU-0000000005' AND id_rub IN (1, 5)");
		// Harness.start runs again after the edits, so the sheet opens from a start that follows
		// the changed data.
		Harness.start();
		FicheActivity f = Harness.open(fiche("LIEU-0000000005"));
		assertEquals(1, pins(Harness.open(tab(f, "OC"))));
	}

	// An id whose prefix is no object type is refused.
	@Test
	public void badPrefixIsRefused() throws Exception {
		Harness.start();
		assertThrows(IllegalArgumentException.class, () -> Harness.open(fiche("ABCD-0000000001")));
	}

	// Add then remove the place from the favourites.
	@Test
	public void favouriteAddAndRemove() throws Exception {
		Harness.start();
		FicheActivity f = Harness.open(fiche(CATHEDRALE));
		ImageButton btn = view(f, R.id.btnAjoutSupprFavoris);
		// getCreatedFromResId tells which drawable resource the button shows: the add icon before
		// any click.
		assertEquals(R.drawable.ico_ajout_favoris, shadowOf(btn.getDrawable()).getCreatedFromResId());
		// The first pass adds the favourite and the second removes it; each checks the toast, the
		// icon and the number of Favoris rows for the place in the user database, 1 and then 0.
		for (boolean added : new boolean[] { true, false }) {
			btn.performClick();
			Harness.idleUntil(() -> btn.getVisibility() == View.VISIBLE, 10000);
			assertEquals(str(added ? R.string.wrd_fiche_ajoutee_favoris : R.string.wrd_fiche_supprimee_favoris), ShadowToast.getTextOfLatestToast());
			assertEquals(added ? R.drawable.ico_supp_favoris : R.drawable.ico_ajout_favoris, shadowOf(btn.getDrawable()).getCreatedFromResId());
			SQLiteDatabase db = SQLiteDatabase.openDatabase(BDAccess.getDbUserPath().getPath(), null, SQLiteDatabase.OPEN_READONLY);
			try (Cursor c = db.rawQuery("SELECT id_utilisateur FROM Favoris WHERE id_objet = ?", new String[] { CATHEDRALE })) {
				assertEquals(added ? 1 : 0, c.getCount());
			}
			db.close();
		}
	}

	// The phone button (call / add contact / cancel) and the e-mail button.
	@Test
	public void phoneAndMail() throws Exception {
		Harness.start();
		// The apps are registered before the sheet opens; in the first test, with none registered,
		// the phone button is disabled.
		phoneAndMailApps();
		FicheActivity f = Harness.open(fiche(CATHEDRALE));
		click(f, R.id.btnTel);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.wrd_choix_appeler_ajouter), shadowOf(d).getTitle().toString());
		// Three choices in this order: call, add to contacts, cancel; the third starts nothing.
		assertEquals(3, d.getListView().getAdapter().getCount());
		shadowOf(d).clickOnItem(0);
		Intent call = Harness.next(f);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:02 48 00 00 01", call.getDataString());

		click(f, R.id.btnTel);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent contact = Harness.next(f);
		assertEquals(Intent.ACTION_INSERT, contact.getAction());
		assertEquals("Cathédrale Saint-Étienne", contact.getStringExtra(android.provider.ContactsContract.Intents.Insert.NAME));
		assertEquals("02 48 00 00 01", contact.getStringExtra(android.provider.ContactsContract.Intents.Insert.PHONE));

		click(f, R.id.btnTel);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Harness.idleUntil(() -> true, 0);
		assertNull(shadowOf(f).getNextStartedActivity());

		click(f, R.id.btnEmail);
		Intent chooser = Harness.next(f);
		// Mail goes through a chooser whose wrapped intent is a SENDTO mailto: one with a subject.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:accueil@cathedrale.example.org?subject="));
	}

	// The links of a description: cn-tel (its label as title), tel, mailto, http; special characters escaped.
	@Test
	public void descriptionLinks() throws Exception {
		Harness.start();
		// Appends a paragraph with a backslash, a percent sign, a hash and a question mark; the
		// loaded data must hold them as %5C, %25, %23 and %3f.
		sql("UPDATE Lieux SET description_detaillee_objet = description_detaillee_objet || '<p>C:\\dossier 100% #1?</p>' WHERE id_objet = '" + CATHEDRALE + "'");
		FicheActivity f = Harness.open(fiche(CATHEDRALE));
		Activity fiche = Harness.open(tab(f, "OF"));
		assertTrue(loadedData(fiche).contains("C:%5Cdossier 100%25 %231%3f"));
		WebView wv = view(fiche, R.id.wvDescription);
		android.webkit.WebViewClient client = shadowOf(wv).getWebViewClient();

		// shouldOverrideUrlLoading returns true when the sheet handles the link itself; for cn-tel
		// the host is the number, and the l and t parameters, joined by a space, title the call
		// dialog.
		assertTrue(client.shouldOverrideUrlLoading(wv, "cn-tel://0248000011?l=Accueil&t=groupes"));
		assertEquals("Accueil groupes", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("tel:0248000011", Harness.next(fiche).getDataString());

		assertTrue(client.shouldOverrideUrlLoading(wv, "tel:0248000099"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("tel:0248000099", Harness.next(fiche).getDataString());

		assertTrue(client.shouldOverrideUrlLoading(wv, "mailto:groupes@example.org?subject=Visite"));
		Intent mail = Harness.next(fiche).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:groupes@example.org?subject="));

		assertTrue(client.shouldOverrideUrlLoading(wv, "http://www.example.org/cathedrale"));
		Intent web = Harness.next(fiche);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.example.org/cathedrale", web.getDataString());
	}

	// A visit's step from its steps tab, "i/n", previous and next.
	@Test
	public void stepNavigation() throws Exception {
		Harness.start();
		FicheActivity visite = Harness.open(fiche("VISI-0000000001"));
		Activity etapes = Harness.open(tab(visite, "OE"));
		ListView lv = view(etapes, android.R.id.list);
		// Position 1 is the second step, LIEU-0000000008, which shows 2/3.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		FicheActivity step2 = Harness.open(Harness.next(etapes));
		Harness.screen(step2, "etape");
		assertEquals("2/3", ((TextView) view(step2, R.id.txtEtapeCourante)).getText().toString());
		assertEquals("Promenade des remparts", ((TextView) view(step2, R.id.txtTitreFiche)).getText().toString());

		// Next opens the third step and finishes the current sheet.
		click(step2, R.id.btnEtapeSuivante);
		Intent next = Harness.next(step2);
		assertEquals("LIEU-0000000005", next.getStringExtra("idObjet"));
		assertTrue(step2.isFinishing());

		// The finished step is reopened from a step intent to try Previous; on the first step
		// Previous is disabled.
		step2 = Harness.open(stepIntent("LIEU-0000000008"));
		click(step2, R.id.btnEtapePrecedente);
		FicheActivity step1 = Harness.open(Harness.next(step2));
		assertEquals("1/3", ((TextView) view(step1, R.id.txtEtapeCourante)).getText().toString());
		assertFalse(view(step1, R.id.btnEtapePrecedente).isEnabled());
	}

	static Intent stepIntent(String id) {
		// A sheet opened as a step of visit 1: isEtape set, and the visit id as an int extra.
		Intent i = fiche(id);
		i.putExtra("isEtape", true);
		i.putExtra("idVisite", 1);
		return i;
	}

	// The events linked to a place: several open a list, one opens its sheet.
	@Test
	public void linkedEvents() throws Exception {
		Harness.start();
		FicheActivity f = Harness.open(fiche(CATHEDRALE));
		// With two linked events the button opens a list of both ids, and the place's id goes in
		// objetLie.
		assertEquals("2", ((TextView) view(f, R.id.txtNombreEvenementsLies)).getText().toString());
		click(f, R.id.btnEvenementsLies);
		Intent list = Harness.next(f);
		assertEquals(str(R.string.intent_action_show_object_list), list.getAction());
		assertEquals(Arrays.asList("EVMT-0000000001", "EVMT-0000000003"), list.getSerializableExtra("idObjets"));
		assertEquals(CATHEDRALE, list.getStringExtra("objetLie"));
		String rows = Harness.screen(Harness.open(list), "fiche-evenements-lies");
		assertTrue(rows, rows.contains("[Concert d'orgue]") && rows.contains("[Festival des nuits lumière]"));

		// With a single linked event the button opens that event's sheet directly, not a list.
		FicheActivity palais = Harness.open(fiche("LIEU-0000000002"));
		assertEquals("1", ((TextView) view(palais, R.id.txtNombreEvenementsLies)).getText().toString());
		click(palais, R.id.btnEvenementsLies);
		FicheActivity event = Harness.open(Harness.next(palais));
		assertEquals("Festival des nuits lumière", ((TextView) view(event, R.id.txtTitreFiche)).getText().toString());
		assertNull("opened from its place, the event has no nearby tab", tab(event, "OPRO"));
	}

	// A newer F_ pack on the server: the update button downloads it and the sheet reloads.
	@Test
	public void updateOneFiche() throws Exception {
		Harness.start();
		// The pack's header date is written in GMT with a fixed pattern; the current time makes
		// the pack newer.
		SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		File packs = new File(Harness.content, "packs");
		packs.mkdirs();
		// The pack file is F_ plus the object id in the packs folder: two header comment lines,
		// then an INSERT of the cathedral with a new title, phone number and description.
		Files.write(new File(packs, "F_" + CATHEDRALE + ".sql").toPath(), ("-- date: " + gmt.format(new Date()) + "\n-- db: CN\n"
				+ "INSERT INTO Lieux (id_objet, id_objet_LIEU, libelle_objet, description_resumee_objet, description_detaillee_objet, lat_objet, lgt_objet, cp_objet, ville_objet, email_objet_LIEU, tel_objet_LIEU, adresse_objet, information_objet)"
				+ " VALUES ('" + CATHEDRALE + "', 1, 'Cathédrale de Bourges', 'Gothique.', '<p>Nouvelle description.</p>', 47.0822, 2.3995, '18000', 'Bourges', '', '02 48 00 00 09', 'Place Étienne-Dolet', '');\n")
				.getBytes(StandardCharsets.UTF_8));

		FicheActivity f = Harness.open(fiche(CATHEDRALE));
		ImageButton btn = view(f, R.id.btnUpdate);
		// Waits up to 20 s for the update button to become enabled.
		Harness.idleUntil(btn::isEnabled, 20000);
		click(f, R.id.btnUpdate);
		Intent reload = Harness.next(f);
		assertEquals(str(R.string.wrd_mise_a_jour_terminee), ShadowToast.getTextOfLatestToast());
		// After the download the sheet finishes and sends an intent for the same object, which
		// then shows the pack's title and description.
		assertTrue(f.isFinishing());
		assertEquals(CATHEDRALE, reload.getStringExtra("idObjet"));
		FicheActivity again = Harness.open(reload);
		assertEquals("Cathédrale de Bourges", ((TextView) view(again, R.id.txtTitreFiche)).getText().toString());
		assertTrue(loadedData(Harness.open(tab(again, "OF"))).contains("Nouvelle description."));
	}
}
