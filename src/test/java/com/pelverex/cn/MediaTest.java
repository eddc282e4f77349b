/*
 * Robolectric tests drive the fiche's media bar, the gallery, audio and video, special offers and
 * the info and credits screens, against the Harness replacement server. Each test starts the
 * server, calls Harness.start, then opens screens through intents and Harness.open, and reads what
 * they show or start. Tests that need extra content write an update pack into the server's packs
 * folder before the app starts, and some then check the server's recorded requests or account
 * uses. The helpers below share that server and the application context, and the dialog helper
 * always reads the most recent alert dialog, so each test checks a dialog right after the tap that
 * opens it.
 */
package com.pelverex.cn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The media bar of a fiche, the gallery, audio and video, special offers, web pages and the info screens. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	static final String LIEU1 = "LIEU-0000000001", LIEU3 = "LIEU-0000000003";
	/**
	 * The application context, used for intent action and category strings from resources and for
	 * opening the guide database.
	 */
	Context c = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Each test runs against its own start of the server; tearDown stops it again.
		Harness.startServer();
	}

	@After
	public void tearDown() {
		Harness.stopServer();
	}

	/** The fiche tab of the object, as the fiche opened for it builds its first tab. */
	OngletFicheActivity ficheTab(String idObjet) throws Exception {
		// Action and category come from string resources, so the intent is resolved as the app's
		// own fiche intents are.
		Intent i = new Intent(c.getString(R.string.intent_action_show_object_details));
		i.addCategory(c.getString(R.string.intent_filter_app_category));
		i.putExtra("idObjet", idObjet);
		FicheActivity fiche = Harness.open(i);
		// The content intent of the tab tagged "OF" is taken from the tab host's shadow and opened
		// as an activity of its own.
		OngletFicheActivity tab = Harness.open(shadowOf(shadowOf(fiche.getTabHost()).getSpecByTag("OF")).getContentAsIntent());
		// Waits up to 10 s until the media bar has a cell, so callers can index the list straight
		// away.
		Harness.idleUntil(() -> cells(tab).size() > 0, 10000);
		return tab;
	}

	/** The media bar's cells, in their order (slideshow, audio/video, game, offer). */
	static List<ViewGroup> cells(Activity a) {
		ViewGroup bar = a.findViewById(R.id.layMediaBar);
		List<ViewGroup> list = new ArrayList<ViewGroup>();
		// Only ViewGroup children count as cells, so index 0 is always the first cell even if the
		// bar holds plain views too.
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof ViewGroup)
				list.add((ViewGroup) bar.getChildAt(i));
		return list;
	}

	static String badge(ViewGroup cell) {
		TextView t = cell.findViewById(R.id.txtMediaBarCell);
		// A hidden badge reads as "", so an assertion on "" means no badge is shown, whatever text
		// the view holds.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	static int alpha(ViewGroup cell) {
		// The alpha of the cell's drawable, from 0 to 255; the tests expect 178 for a slideshow
		// still missing data and 255 once it is complete.
		return ((ImageButton) cell.findViewById(R.id.imgMediaBarCell)).getDrawable().getAlpha();
	}

	static void tap(ViewGroup cell) {
		// The click goes to the image button inside the cell, not to the cell's group.
		cell.findViewById(R.id.imgMediaBarCell).performClick();
	}

	/** An update pack of the replacement server: rows of db (CN, CN-User) dated after the bundled content. */
	static void pack(String key, String db, String sql) throws Exception {
		File dir = new File(Harness.content, "packs");
		dir.mkdirs();
		// The file is named key + ".sql" and starts with a fixed date line and a db line; e.g. key
		// "M_LIEU-0000000001,I" with db "CN" gives packs/M_LIEU-0000000001,I.sql.
		Files.write(new File(dir, key + ".sql").toPath(), ("-- date: 2025-06-01 00:00:00\n-- db: " + db + "\n" + sql).getBytes(StandardCharsets.UTF_8));
	}

	static String hex(String file) throws Exception {
		StringBuilder s = new StringBuilder("X'");
		// Builds an SQLite blob literal with two uppercase hex digits per byte; %02X takes a
		// negative byte modulo 256, so bytes 0x0A and 0xFF give X'0AFF'.
		for (byte b : Files.readAllBytes(new File(file).toPath()))
			s.append(String.format("%02X", b));
		return s.append("'").toString();
	}

	static AlertDialog dialog() {
		// Always the latest dialog shown, so it must be read right after the tap that opens the
		// wanted one.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void mediaBarAndSlideshow() throws Exception {
		// Image 12 has no data in the guide: the slideshow fetches it first.
		pack("M_" + LIEU1 + ",I", "CN", "INSERT INTO Multimedia (id_multimedia, id_objet, id_type_multimedia, data_multimedia, ordre_multimedia, desc_lang_multimedia) VALUES(12, '" + LIEU1 + "', 'I', " + hex("src/main/sql/img/photo_crypte.png") + ", 3, 'Les vitraux');");
		// The app starts after the pack is written, so the server can hand it out.
		Harness.start();
		OngletFicheActivity tab = ficheTab(LIEU1);
		List<ViewGroup> cells = cells(tab);
		// Three cells: the slideshow with badge 3 and alpha 178, audio/video with badge 2 at full
		// alpha, and the game with no badge.
		assertEquals(3, cells.size());
		assertEquals("3", badge(cells.get(0)));
		assertEquals(178, alpha(cells.get(0)));
		assertEquals("2", badge(cells.get(1)));
		assertEquals(255, alpha(cells.get(1)));
		assertEquals("", badge(cells.get(2)));
		Harness.screen(tab, "mediabar");

		tap(cells.get(0));
		Intent show = Harness.next(tab);
		// The slideshow tap asked the server for the image pack before the gallery intent went
		// out; afterwards the cell is at full alpha.
		assertTrue(Harness.server.requests.toString().contains("M_" + LIEU1 + ",I"));
		assertEquals("3", badge(cells(tab).get(0)));
		assertEquals(255, alpha(cells(tab).get(0)));
		GalleryActivity g = Harness.open(show);
		Gallery gallery = g.findViewById(R.id.gallery);
		assertEquals(3, gallery.getAdapter().getCount());
		assertEquals("Cathédrale Saint-Étienne", ((TextView) g.findViewById(R.id.txtTitre)).getText().toString());
		// Selects the third image, the one whose row came from the pack, and waits for its
		// description to show.
		gallery.setSelection(2);
		Harness.idleUntil(() -> "Les vitraux".equals(((TextView) g.findViewById(R.id.infos)).getText().toString()), 5000);
		Harness.screen(g, "gallery");
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void offline() {
		Context c = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
		// Every known network type is marked disconnected in the connectivity manager's shadow.
		for (android.net.NetworkInfo n : cm.getAllNetworkInfo())
			shadowOf(cm).setNetworkInfo(n.getType(), org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.DISCONNECTED,
					n.getType(), 0, true, android.net.NetworkInfo.State.DISCONNECTED));
		// The broadcast and the looper idle let listeners of connectivity changes run before the
		// check below.
		c.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(ConnectivityWatcher.isConnected(c));
	}

	/** Runs SQL on the app's guide database, as a content update would leave it. */
	void guideSql(String sql, Object... args) {
		BDAccess db = new BDAccess(c);
		db.open();
		// Bind arguments let a byte array go in as a blob, as the media data is stored.
		db.getDb().execSQL(sql, args);
		db.close();
	}

	@Test
	public void audioPlaysAndStopsVideoOpens() throws Exception {
		// Every data source gets a 60000 ms length and no preparation delay, so players can start
		// at once.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		List<android.media.MediaPlayer> players = new ArrayList<>();
		// Each created player is collected so the test can check the state of the audio player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Harness.start();
		OngletFicheActivity tab = ficheTab(LIEU1);
		View img = cells(tab).get(1).findViewById(R.id.imgMediaBarCell);
		tap(cells(tab).get(1));
		assertEquals("[Commentaire audio, Vidéo de présentation]", java.util.Arrays.toString(shadowOf(dialog()).getItems()));
		// The first item starts the audio and animates the cell's image; a second tap on the cell
		// stops the player and clears the animation.
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
		assertNotNull(img.getAnimation());
		tap(cells(tab).get(1));
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(players.get(0)).getState());
		assertNull(img.getAnimation());

		tap(cells(tab).get(1));
		// The second item hands the video URL to another app as ACTION_VIEW.
		shadowOf(dialog()).clickOnItem(1);
		Intent view = Harness.next(tab);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.org/videos/cathedrale.mp4", view.getDataString());

		// With an https URL in media 15, the same pick sends that URL unchanged.
		guideSql("UPDATE Multimedia SET data_multimedia = ? WHERE id_multimedia = 15", "https://www.example.org/videos/cathedrale.mp4".getBytes(StandardCharsets.UTF_8));
		tap(cells(tab).get(1));
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("https://www.example.org/videos/cathedrale.mp4", Harness.next(tab).getDataString());
	}

	@Test
	public void videoThatIsNoHttpUrlShowsTheError() throws Exception {
		Harness.start();
		// A video whose data is not an http or https URL makes the pick show an "Erreur" dialog
		// and start nothing.
		guideSql("UPDATE Multimedia SET data_multimedia = ? WHERE id_multimedia = 15", "rtsp://www.example.org/cathedrale".getBytes(StandardCharsets.UTF_8));
		OngletFicheActivity tab = ficheTab(LIEU1);
		tap(cells(tab).get(1));
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("Erreur", shadowOf(dialog()).getTitle().toString());
		assertNull(shadowOf(tab).getNextStartedActivity());
	}

	@Test
	public void offlineSlideshowNeedsAllImageData() throws Exception {
		Harness.start();
		OngletFicheActivity tab = ficheTab(LIEU1);
		offline();
		// Offline, the slideshow tap starts no gallery and never requests the missing image from
		// the server.
		tap(cells(tab).get(0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(tab).getNextStartedActivity());
		assertFalse(Harness.server.requests.toString().contains("M_" + LIEU1));
	}

	@Test
	public void wonGameUnlocksTheLockedImage() throws Exception {
		Harness.start();
		OngletFicheActivity tab = ficheTab(LIEU1);
		tap(cells(tab).get(2));
		// The game is started for a result; the test waits up to 30 s for that start.
		Harness.idleUntil(() -> shadowOf(tab).peekNextStartedActivityForResult() != null, 30000);
		org.robolectric.shadows.ShadowActivity.IntentForResult game = shadowOf(tab).getNextStartedActivityForResult();
		assertEquals(100, game.requestCode);
		// Result code 1 reports the game as won: a dialog lists one unlocked image and the
		// slideshow badge goes from 3 to 4.
		shadowOf(tab).receiveResult(game.intent, 1, null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Vous avez débloqué :\n1 image(s)", shadowOf(dialog()).getMessage().toString());
		assertEquals("4", badge(cells(tab).get(0)));
	}

	@Test
	public void galleryShowsOnlyTheImagesItCanDraw() throws Exception {
		Harness.start();
		byte[] png = Files.readAllBytes(new File("src/main/sql/img/photo_nef.png").toPath());
		ArrayList<Image> images = new ArrayList<Image>();
		// An image as it arrives through the extras on a device: without its context, it can't be drawn.
		images.add(new Image(null, LIEU1, "30", png, "Perdue", 1, ""));
		images.add(new Image(c, LIEU1, "31", png, "La nef", 2, ""));
		Intent i = new Intent(c.getString(R.string.intent_action_show_gallery));
		i.addCategory(c.getString(R.string.intent_filter_app_category));
		i.putExtra(GalleryActivity.BUNDLE_KEY_USE_BUNDLE_FOR_IMAGES, true);
		i.putExtra(GalleryActivity.BUNDLE_KEY_BUNDLE_IMAGES, images);
		GalleryActivity g = Harness.open(i);
		Gallery gallery = g.findViewById(R.id.gallery);
		// One image of two remains, and its description is the one shown.
		assertEquals(1, gallery.getAdapter().getCount());
		assertEquals("La nef", text(g, R.id.infos));
	}

	/** The special offer of LIEU-3, opened from the media bar of its fiche. */
	OffreSpecialeActivity offer() throws Exception {
		OngletFicheActivity tab = ficheTab(LIEU3);
		// The offer is the last cell of the bar.
		tap(cells(tab).get(cells(tab).size() - 1));
		return Harness.open(Harness.next(tab));
	}

	/** Scratches the whole card, row after row. */
	static void scratch(View v) {
		long t = android.os.SystemClock.uptimeMillis();
		// One stroke pair per 20 px: to the right edge at y, back to the left edge at y + 10, with
		// event time stepping 20 ms; for a height of 100, y runs 0 to 120, giving 7 pairs.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		for (int y = 0; y <= v.getHeight() + 20; y += 20) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, MotionEvent.ACTION_MOVE, v.getWidth(), y, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, MotionEvent.ACTION_MOVE, 0, y + 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 0, v.getHeight(), 0));
	}

	/** Validates the offer and waits for the uses left that the screen then shows. */
	static void validate(OffreSpecialeActivity o, String usesLeft) {
		o.findViewById(R.id.btnValiderOffre).performClick();
		// Validation goes through the server, so the test waits up to 30 s for the uses-left line
		// to change.
		Harness.idleUntil(() -> usesLeft.equals(text(o, R.id.txtUtilisationsOffre)), 30000);
	}

	/** What the web view shows: the page it was given (as a data: URL or with its base URL), or the URL it loaded. */
	static String page(Activity w) {
		String url = shadowOf((WebView) w.findViewById(R.id.wv)).getLastLoadedUrl();
		if (url == null)
			return shadowOf((WebView) w.findViewById(R.id.wv)).getLastLoadDataWithBaseURL().data;
		return url.startsWith("data:") ? new String(java.util.Base64.getMimeDecoder().decode(url.substring(url.indexOf(',') + 1)), StandardCharsets.UTF_8) : url;
	}

	@Test
	public void specialOffer() throws Exception {
		Harness.start();
		OffreSpecialeActivity o = offer();
		assertEquals("Entrée à tarif réduit", text(o, R.id.txtTitreOffre));
		assertEquals("10 % de réduction sur l'entrée du musée.", text(o, R.id.txtContenuOffre));
		assertEquals("BERRY-10", text(o, R.id.txtCodeOffre));
		assertEquals("Valable jusqu'à la fin de l'année", text(o, R.id.txtValiditeOffre));
		assertEquals("Cette offre sera encore utilisable 1 fois.", text(o, R.id.txtUtilisationsOffre));
		o.findViewById(R.id.btnConditionsUtilisation).performClick();
		assertTrue(page(Harness.open(Harness.next(o))).contains("Une réduction par visiteur, sur présentation de l'offre à l'accueil."));

		// The scratch gesture uses the view's width and height, so it waits for layout; at size
		// zero every stroke would land at the origin.
		Harness.idleUntil(() -> o.findViewById(R.id.imgGrattable).getWidth() > 0, 5000);
		// Validation stays hidden until the card has been scratched.
		assertEquals(View.INVISIBLE, o.findViewById(R.id.layValiderOffre).getVisibility());
		Harness.screen(o, "offer");
		scratch(o.findViewById(R.id.imgGrattable));
		assertEquals(View.VISIBLE, o.findViewById(R.id.layValiderOffre).getVisibility());
		validate(o, "Cette offre ne sera plus utilisable.");
		// The server recorded exactly one use of the offer.
		assertEquals(1, Harness.server.accounts.offerUses.size());

		Harness.start();
		// After a restart, the reopened offer still shows no use left.
		assertEquals("Cette offre ne sera plus utilisable.", text(offer(), R.id.txtUtilisationsOffre));
	}

	@Test
	public void exhaustedOffer() throws Exception {
		Harness.start();
		OffreSpecialeActivity o = offer();
		Harness.idleUntil(() -> o.findViewById(R.id.imgGrattable).getWidth() > 0, 5000);
		scratch(o.findViewById(R.id.imgGrattable));
		validate(o, "Cette offre ne sera plus utilisable.");
		// A second validation on the same screen reports the offer as used up and disables the
		// button with its own label.
		validate(o, "Cette offre est épuisée.");
		Button b = o.findViewById(R.id.btnValiderOffre);
		assertFalse(b.isEnabled());
		assertEquals("Offre épuisée", b.getText().toString());
		assertEquals(2, Harness.server.accounts.offerUses.size());
		// The stored status plist holds, under its first key, an array at key "1" with one token
		// per use, none of them null.
		NSDictionary uses = (NSDictionary) PropertyListParser.parse(OffreSpeciale.getSpecialOfferStatusFile(c));
		NSArray tokens = (NSArray) ((NSDictionary) uses.objectForKey(uses.allKeys()[0])).objectForKey("1");
		assertEquals(2, tokens.count());
		assertFalse(java.util.Arrays.asList(tokens.getArray()).contains(null));
	}

	@Test
	public void offerWithoutCodeForAProgrammeNeedsALogin() throws Exception {
		// A pack that replaces the offer of LIEU-3 with one that has no code and belongs to
		// programme 9.
		pack("M_" + LIEU3 + ",O", "CN", "INSERT INTO Multimedia (id_multimedia, id_objet, id_type_multimedia, data_multimedia, ordre_multimedia, desc_lang_multimedia)"
				+ " VALUES(16, '" + LIEU3 + "', 'O', CAST('<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
				+ "<key>idOffreSpeciale</key><integer>2</integer><key>libelle</key><string>Goûter offert</string>"
				+ "<key>description</key><string>Pour les enfants du programme Famille.</string><key>idProgramme</key><integer>9</integer>"
				+ "<key>utilisationsInfinies</key><false/><key>nbUtilisation</key><integer>1</integer><key>grattable</key><false/>"
				+ "</dict></plist>' AS BLOB), 1, 'Offre spéciale');");
		Harness.start();
		OffreSpecialeActivity o = offer();
		assertEquals("Goûter offert", text(o, R.id.txtTitreOffre));
		assertEquals("Pour les enfants du programme Famille.", text(o, R.id.txtContenuOffre));
		// Without a code and without a login, the code line is hidden, the not-connected panel
		// shows and validation is disabled.
		assertEquals(View.GONE, o.findViewById(R.id.txtCodeOffre).getVisibility());
		assertEquals(View.VISIBLE, o.findViewById(R.id.layNonConnecte).getVisibility());
		assertFalse(o.findViewById(R.id.btnValiderOffre).isEnabled());
	}

	/** Clicks the row or case of an adapter view that shows the text. */
	static void clickItem(View root, String label) {
		// Unlike a search that stops at the first match, the walk goes on through all children, so
		// every matching view gets clicked.
		if (root instanceof TextView && label.equals(((TextView) root).getText().toString())) {
			View v = root;
			// Climbs from the text to the direct child of the adapter view, whose position and id
			// the click needs.
			while (!(v.getParent() instanceof AdapterView))
				v = (View) v.getParent();
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		} else if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				clickItem(((ViewGroup) root).getChildAt(i), label);
	}

	@Test
	public void creditsOpenUpdateAndWebPages() throws Exception {
		CnHomeActivity home = Harness.start();
		clickItem(home.getWindow().getDecorView(), "Infos");
		ListeCreditsActivity credits = Harness.open(Harness.next(home));
		assertEquals("Infos", text(credits, R.id.txtTitre));
		Harness.screen(credits, "credits");
		clickItem(credits.getWindow().getDecorView(), "Mise à jour");
		assertEquals(c.getString(R.string.intent_action_show_update), Harness.next(credits).getAction());
		clickItem(credits.getWindow().getDecorView(), "Version 1.0");
		assertTrue(page(Harness.open(Harness.next(credits))).contains("<h2>Version 1.0</h2>"));
		clickItem(credits.getWindow().getDecorView(), "Crédits");
		Intent about = Harness.next(credits);
		// Built through a controller so it can be recreated later in the test.
		org.robolectric.android.controller.ActivityController<WebViewActivity> page = org.robolectric.Robolectric.buildActivity(WebViewActivity.class, about).setup();
		WebViewActivity w = page.get();
		assertEquals("Crédits", text(w, R.id.txtTitre));
		assertTrue(page(w).contains("<h2>À propos</h2>"));

		// A link to a web page opens in the view, one of another kind in the app that takes it.
		WebView wv = w.findViewById(R.id.wv);
		// An http link stays in the web view (false), while a tel: link is overridden and handed
		// to another app.
		assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://www.example.org/bourges"));
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "tel:0248000000"));
		assertEquals("tel:0248000000", Harness.next(w).getDataString());
		// Rebuilt (turned, brought back), the screen shows the web page it was on.
		page.recreate();
		assertEquals("http://www.example.org/bourges", page(page.get()));
	}

	@Test
	public void infoTabs() throws Exception {
		Harness.start();
		InfosActivity infos = Harness.open(new Intent(c, InfosActivity.class));
		List<String> labels = new ArrayList<String>();
		// Reads the label of each tab in order, through the indicator view of the spec with that
		// tag.
		for (String tag : new String[] {"OC", "OV", "OAG"})
			labels.add(((TextView) shadowOf(shadowOf(infos.getTabHost()).getSpecByTag(tag)).getIndicatorAsView().findViewById(R.id.tab_text)).getText().toString());
		assertEquals("[Crédits, Version 1.0, Autres guides]", labels.toString());
		WebViewActivity guides = Harness.open(shadowOf(shadowOf(infos.getTabHost()).getSpecByTag("OAG")).getContentAsIntent());
		// The other-guides tab shows no title bar of its own, only its page.
		assertNull(guides.findViewById(R.id.txtTitre));
		assertTrue(page(guides).contains("<h2>Autres guides</h2>"));
	}
}
