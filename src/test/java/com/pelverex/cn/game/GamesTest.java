package com.pelverex.cn.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelverex.cn.FicheActivity;
import com.pelverex.cn.Harness;
import com.pelverex.cn.MediaBar;
import com.pelverex.cn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** The games run from their fiche's media bar, and the deep link that validates an itinerary step. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {
	static final String VISIT = "VISI-0000000001", GAME = "a3c1e6f0-2b4d-4e8a-9c71-0d5f6b7a8e91";
	static final String STEP1 = "1b2c3d4e-5f60-4a71-8b92-a3b4c5d6e7f1", STEP2 = "2b2c3d4e-5f60-4a71-8b92-a3b4c5d6e7f2";
	/** The sounds played (data sources of the media players the app created). */
	final List<String> sounds = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// Robolectric's MediaPlayer plays what it is told is there.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			sounds.add(String.valueOf(get(ds, "dataSource")));
			return new ShadowMediaPlayer.MediaInfo(500, 0);
		});
		Harness.startServer();
	}

	@After
	public void tearDown() {
		Harness.stopServer();
	}

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	static Intent action(int action) {
		return new Intent(ctx().getString(action)).addCategory(ctx().getString(R.string.intent_filter_app_category));
	}

	/** The fiche of idObjet: FicheActivity, then its fiche tab activity as FicheActivity builds it. */
	static Activity fiche(String idObjet) throws Exception {
		FicheActivity f = Harness.open(action(R.string.intent_action_show_object_details).putExtra("idObjet", idObjet));
		return Harness.open(shadowOf(shadowOf(f.getTabHost()).getCurrentTabSpec()).getContentAsIntent());
	}

	/** Clicks the game element of the fiche tab's media bar; returns the intent the fiche starts. */
	static Intent clickGame(Activity tab) throws Exception {
		Object bar = get(tab, "mediaBar");
		View[] cell = new View[1];
		Harness.idleUntil(() -> (cell[0] = gameCell(bar)) != null, 20000);
		cell[0].findViewById(R.id.imgMediaBarCell).performClick();
		return Harness.next(tab);
	}

	static View gameCell(Object bar) {
		for (Object e : (List<?>) get(bar, "elements"))
			if ("JEU".equals(String.valueOf(get(e, "type"))))
				return (View) get(e, "rootView");
		return null;
	}

	static Object get(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// in a superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		throw new AssertionError(name);
	}

	/** Opens a game screen from the intent the fiche started (a copy: the fiche's result is matched on the original). */
	static <T extends Activity> T play(Intent started) throws Exception {
		return Harness.open(new Intent(started));
	}

	/** Hands the finished screen's result back to the fiche, as the system does. */
	static void back(Activity fiche, Intent started, Activity game) {
		shadowOf(fiche).receiveResult(started, shadowOf(game).getResultCode(), shadowOf(game).getResultIntent());
		Harness.idleUntil(() -> true, 0);
	}

	static String dialogText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? null : (shadowOf(d).getTitle().length() > 0 ? shadowOf(d).getTitle() + "|" : "") + shadowOf(d).getMessage();
	}

	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idleUntil(() -> true, 0);
	}

	String sound(int raw) {
		return "android.resource://" + ctx().getPackageName() + "/" + raw;
	}

	/** A wrong answer loses (buzzer, stays open); the right one wins (applause, result 1); the fiche saves the score and tells of the unlocked media. */
	@Test
	public void quiz() throws Exception {
		Harness.start();
		Activity fiche = fiche("LIEU-0000000001");
		Intent started = clickGame(fiche);
		assertEquals(ctx().getString(R.string.intent_action_show_jeu_qcm), started.getAction());
		GameQCMActivity q = play(started);
		ListView answers = q.findViewById(R.id.listView);
		assertEquals(3, answers.getChildCount());
		// The answer with audio plays it (answer 1 has some, answer 0 none).
		assertEquals(View.INVISIBLE, answers.getChildAt(0).findViewById(R.id.imgAudio).getVisibility());
		answers.getChildAt(1).findViewById(R.id.imgAudio).performClick();
		assertTrue(q.player.isPlaying());

		answers.getChildAt(2).findViewById(R.id.optReponse).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(q).getResultCode());
		assertEquals("Mauvaise réponse !", dialogText());
		assertTrue(sounds.contains(sound(R.raw.buzzer)));
		ok();
		assertFalse(q.isFinishing());

		answers.getChildAt(0).findViewById(R.id.optReponse).performClick();
		assertEquals(1, shadowOf(q).getResultCode());
		assertEquals("Bonne réponse !", dialogText());
		assertTrue(sounds.contains(sound(R.raw.applaudissement)));
		ok();
		assertTrue(q.isFinishing());

		back(fiche, started, q);
		assertEquals(1f, Game.getScoreForJeu(fiche, "LIEU-0000000001"), 0);
		assertTrue(dialogText(), dialogText().startsWith("Vous avez débloqué :\n"));
	}

	static void touch(View v, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Drags row from onto row to, with the finger. */
	static void drag(ListView list, int from, int to) {
		View a = list.getChildAt(from), b = list.getChildAt(to);
		touch(list, MotionEvent.ACTION_DOWN, a.getWidth() / 2f, (a.getTop() + a.getBottom()) / 2f);
		touch(list, MotionEvent.ACTION_MOVE, b.getWidth() / 2f, (b.getTop() + b.getBottom()) / 2f);
		touch(list, MotionEvent.ACTION_UP, b.getWidth() / 2f, (b.getTop() + b.getBottom()) / 2f);
		Harness.idleUntil(() -> true, 0);
	}

	/** Validating another order loses and stays open; rows dragged into the plist order win. */
	@Test
	public void imagesInOrder() throws Exception {
		Harness.start();
		Activity fiche = fiche("LIEU-0000000002");
		Intent started = clickGame(fiche);
		GameOrderImagesActivity o = play(started);
		ListView list = o.findViewById(R.id.listView);
		if (o.listeImages.get(0).bonnePosition == 0)
			drag(list, 0, 1);
		o.btnValider.performClick();
		assertEquals(0, shadowOf(o).getResultCode());
		assertEquals("Mauvaise réponse !", dialogText());
		ok();
		assertFalse(o.isFinishing());

		for (int i = 0; i < o.listeImages.size(); i++)
			for (int j = i; j < o.listeImages.size(); j++)
				if (o.listeImages.get(j).bonnePosition == i && j != i)
					drag(list, j, i);
		o.btnValider.performClick();
		assertEquals(1, shadowOf(o).getResultCode());
		ok();
		assertTrue(o.isFinishing());
		back(fiche, started, o);
		assertTrue(Game.isJeuGagne(fiche, "LIEU-0000000002"));
	}

	/** Taps the middle of a region (points 0 and 2 are its opposite corners, in image pixels) as a finger does. */
	static void tap(com.pelverex.cn.ImageViewWithClickablePolygons v, com.fenlador.commons.Polygon region) {
		Harness.idleUntil(() -> get(v, "img") != null, 5000);
		com.pelverex.cn.ImageViewWithClickablePolygons.Img img = (com.pelverex.cn.ImageViewWithClickablePolygons.Img) get(v, "img");
		float x = (region.getPoint(0).x + region.getPoint(2).x) / 2f, y = (region.getPoint(0).y + region.getPoint(2).y) / 2f;
		x = x * img.getCoeffDensity() * img.getScaleX() + img.getMinX();
		y = y * img.getCoeffDensity() * img.getScaleY() + img.getMinY();
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
		Harness.idleUntil(() -> true, 0);
	}

	/** Each tapped region is marked once (a repeat tap is ignored); finding all wins. */
	@Test
	public void findTheErrors() throws Exception {
		Harness.start();
		Activity fiche = fiche("LIEU-0000000003");
		Intent started = clickGame(fiche);
		GameErrorsImagesActivity e = play(started);
		tap(e.imageView, e.polygones.get(0));
		tap(e.imageView, e.polygones.get(0));
		assertEquals("[0]", e.polygonesCliques.toString());
		assertNull(dialogText());
		Harness.screen(e, "errors");
		tap(e.imageView, e.polygones.get(1));
		assertEquals(1, shadowOf(e).getResultCode());
		assertEquals("Bonne réponse !", dialogText());
		ok();
		back(fiche, started, e);
		assertTrue(Game.isJeuGagne(fiche, "LIEU-0000000003"));
	}

	/** A piece goes only on its own region; a missing piece loses; all pieces placed win. */
	@Test
	public void puzzle() throws Exception {
		Harness.start();
		Activity fiche = fiche("LIEU-0000000004");
		Intent started = clickGame(fiche);
		GamePuzzleActivity p = play(started);
		ListView pieces = p.findViewById(R.id.listView);
		for (int round = 0; round < 2; round++) {
			p.btnPieces.performClick();
			Harness.idleUntil(() -> pieces.getChildCount() > 0, 5000);
			int region = p.listeImagesEnCours.get(0).bonnePosition;
			pieces.performItemClick(pieces.getChildAt(0), 0, 0);
			assertEquals(View.VISIBLE, p.layPuzzle.getVisibility());
			if (round == 0) {
				// The other region refuses the piece and drops the selection; a tap then does nothing.
				tap(p.imageView, p.polygones.get(1 - region));
				tap(p.imageView, p.polygones.get(region));
				assertTrue(p.imagesParPolygone.isEmpty());
				pieces.performItemClick(pieces.getChildAt(0), 0, 0);
			}
			tap(p.imageView, p.polygones.get(region));
			assertEquals(round + 1, p.imagesParPolygone.size());
			p.btnValider.performClick();
			assertEquals(round == 0 ? "Mauvaise réponse !" : "Bonne réponse !", dialogText());
			assertEquals(round, shadowOf(p).getResultCode());
			ok();
		}
		Harness.screen(p, "puzzle");
		assertTrue(p.isFinishing());
		back(fiche, started, p);
		assertTrue(Game.isJeuGagne(fiche, "LIEU-0000000004"));
	}

	/** Progress and step icons; a step opens its place's fiche; at 100 % the results go to the server, login first. */
	@Test
	public void itinerary() throws Exception {
		Harness.start();
		Activity fiche = fiche(VISIT);
		Intent started = clickGame(fiche);
		assertEquals(ctx().getString(R.string.intent_action_show_jeu_itineraire), started.getAction());
		org.robolectric.android.controller.ActivityController<GameItineraryActivity> c =
				org.robolectric.Robolectric.buildActivity(GameItineraryActivity.class, new Intent(started)).setup();
		GameItineraryActivity it = c.get();
		ListView list = it.listView;
		Harness.idleUntil(() -> list.getChildCount() == 4 && list.getChildAt(3).findViewById(R.id.tvLibelle) != null
				&& ((android.widget.TextView) list.getChildAt(3).findViewById(R.id.tvLibelle)).length() > 0, 10000);
		assertEquals("0 %", text(list.getChildAt(0), R.id.tvProgress));
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.btnSendResults).getVisibility());
		assertEquals(R.drawable.attente, icon(list.getChildAt(1)));

		// A step opens its place's fiche.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent step = Harness.next(it);
		assertEquals("LIEU-0000000007", step.getStringExtra("idObjet"));
		assertTrue(step.getBooleanExtra("isEtape", false));
		java.lang.reflect.Field lock = com.pelverex.cn.BDAccess.class.getDeclaredField("dbMainOpen");
		lock.setAccessible(true);
		assertFalse("the tap's database is closed again", lock.getBoolean(null));
		assertEquals(FicheActivity.class, Harness.open(step).getClass());

		// The steps are validated while the list is away: back on it, 100 % and the send button.
		c.pause();
		Game g = gameOf(started);
		for (GameItineraryStep s : ((GameItinerary) g).getSteps())
			assertTrue(s.checkAgainstURI(android.net.Uri.parse("http://h/" + VISIT + "/" + GAME + "/" + s.getUuid())));
		c.resume();
		Harness.idleUntil(() -> icon(list.getChildAt(3)) == R.drawable.ok, 10000);
		assertEquals("Bravo !|Parcours terminé ! Envoyez vos résultats.", dialogText());
		ok();
		assertEquals("100 %", text(list.getChildAt(0), R.id.tvProgress));
		View send = list.getChildAt(0).findViewById(R.id.btnSendResults);
		assertEquals(View.VISIBLE, send.getVisibility());
		Harness.screen(it, "itinerary");

		// Logged out: the login screen is asked first; a cancelled login stops the send.
		send.performClick();
		Intent login = Harness.next(it);
		assertEquals(ctx().getString(R.string.intent_action_request_login), login.getAction());
		shadowOf(it).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertEquals("Erreur|" + ctx().getString(R.string.wrd_impossible_continuer_sans_connecter), dialogText());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		send.performClick();
		login = Harness.next(it);
		java.util.HashMap<String, Object> user = new java.util.HashMap<String, Object>();
		for (String[] kv : new String[][] {{"email", "joueur@example.org"}, {"password", "secret"}, {"confirmpass", "secret"},
				{"civilite", "1"}, {"nom", "Joueur"}, {"prenom", "Jean"}, {"adresse", "1 rue Moyenne"}, {"cp", "18000"}, {"ville", "Bourges"}})
			user.put(kv[0], kv[1]);
		assertTrue(com.pelverex.cn.UserManager.getInstance(ctx()).createUserWithMap(user, new java.util.HashMap<String, String>(), new java.util.HashMap<String, String>()));
		shadowOf(it).receiveResult(login, Activity.RESULT_OK, null);
		Harness.idleUntil(() -> ctx().getString(R.string.wrd_jeu_resultats_envoyes_success).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 20000);
		assertEquals(ctx().getString(R.string.wrd_jeu_reenvoyer_resultats), ((android.widget.Button) list.getChildAt(0).findViewById(R.id.btnSendResults)).getText().toString());
		assertTrue(((GameItinerary) gameOf(started)).isResultsSent());
		// The server got the status as a binary plist.
		com.dd.plist.NSDictionary sent = (com.dd.plist.NSDictionary) com.dd.plist.PropertyListParser.parse(Harness.server.accounts.gameResults.get(0));
		assertEquals("gameItineraryStatus", sent.objectForKey("dataType").toString());
		com.dd.plist.NSDictionary steps = (com.dd.plist.NSDictionary) ((com.dd.plist.NSDictionary) ((com.dd.plist.NSDictionary) sent.objectForKey("data")).objectForKey(GAME)).objectForKey("steps");
		assertEquals(3, steps.count());
		assertTrue(((com.dd.plist.NSDictionary) steps.objectForKey(STEP1)).objectForKey("checkDate") instanceof com.dd.plist.NSDate);

		// Logged in, a send that fails (the server no longer knows the session) shows its error.
		Harness.server.accounts.sessions.clear();
		org.robolectric.shadows.ShadowToast.reset();
		list.getChildAt(0).findViewById(R.id.btnSendResults).performClick();
		Harness.idleUntil(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null, 20000);
		assertEquals("Session inconnue", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	static String text(View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}

	static int icon(View row) {
		android.graphics.drawable.Drawable d = ((android.widget.ImageView) row.findViewById(R.id.ivStatus)).getDrawable();
		return shadowOf(d).getCreatedFromResId();
	}

	/** The game started by the intent, as the database and the saved state give it now. */
	static Game gameOf(Intent started) {
		com.pelverex.cn.BDAccess db = new com.pelverex.cn.BDAccess(ctx());
		db.open();
		try {
			return db.getJeuById(started.getStringExtra("idJeu"));
		} finally {
			db.close();
		}
	}

	static String stepUri(String step) {
		return "http://qr.example.org/" + VISIT + "/" + GAME + "/" + step;
	}

	/** Scans text with the scanner the intent starts (the stand-in takes the code from its intent). */
	static Activity scan(Intent started, String text) throws Exception {
		return play(new Intent(started).putExtra("SCAN_TEST_TEXT", text));
	}

	/** At a place of the visit, the media bar's scan of the step's code checks the step; another code does not. */
	@Test
	public void stepScannedAtPlace() throws Exception {
		Harness.start();
		Activity fiche = fiche("LIEU-0000000007");
		Intent started = clickGame(fiche);
		assertEquals("com.pelverex.cn.SCAN", started.getAction());
		Activity scanner = scan(started, stepUri(STEP2));
		assertEquals(com.fenlador.scancode.CaptureActivity.class, scanner.getClass());
		back(fiche, started, scanner);
		assertEquals("Étape non validée|L'étape « Hôtel Lallemant » n'est pas validée. Réessayez.", dialogText());
		assertEquals(-1f, Game.getScoreForJeu(fiche, VISIT), 0);

		started = clickGame(fiche);
		back(fiche, started, scan(started, stepUri(STEP1)));
		assertEquals("Étape validée|Vous avez validé l'étape « Hôtel Lallemant ».", dialogText());
		assertEquals(1 / 3f, Game.getScoreForJeu(fiche, VISIT), 0.001);
		assertTrue(((GameItinerary) gameOf(started.putExtra("idJeu", "24"))).getSteps().get(0).isChecked());
	}

	/** The dedicated step scanner gets its step through an Intent sent as the system does (parcelled); a wrong code asks to retry. */
	@Test
	public void stepScannedInItsScreen() throws Exception {
		Harness.start();
		GameItinerary g = (GameItinerary) gameOf(new Intent().putExtra("idJeu", "24"));
		android.os.Parcel p = android.os.Parcel.obtain();
		Intent i = new GameItineraryValidateStepIntent(g.getSteps().get(1)).setClass(ctx(), GameItineraryValidateStepActivity.class);
		i.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent sent = Intent.CREATOR.createFromParcel(p);

		Activity a = scan(sent, stepUri(STEP1));
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(retry.isShowing());
		assertEquals("Réessayer", retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Harness.idleUntil(() -> true, 0);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());

		a = scan(sent, stepUri(STEP2));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		assertEquals(1 / 3f, Game.getScoreForJeu(a, VISIT), 0.001);
		assertTrue(((GameItinerary) gameOf(new Intent().putExtra("idJeu", "24"))).getSteps().get(1).isChecked());
		// Without a step it cancels at once.
		a = scan(new Intent(ctx(), GameItineraryValidateStepActivity.class), stepUri(STEP2));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	/** The step's URL validates it and opens home > account > games > visit > itinerary > step; an unknown step shows the error. */
	@Test
	public void deepLink() throws Exception {
		Harness.start();
		Activity h = Harness.open(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(stepUri(STEP1))));
		assertEquals(com.pelverex.cn.UriHandler.class, h.getClass());
		Activity handler = h;
		Harness.idleUntil(handler::isFinishing, 20000); // finish() follows the six starts, off the UI thread
		List<String> stack = new ArrayList<String>();
		for (int n = 0; n < 6; n++) {
			Intent i = Harness.next(h); // the last started first
			if (n == 0)
				assertTrue(i.getBooleanExtra("stepHasBeenValidated", false));
			stack.add(0, i.getAction().replace("com.pelverex.cn.action.", "") + (i.hasExtra("idObjet") ? " " + i.getStringExtra("idObjet") : ""));
		}
		assertEquals("[RETURN_TO_HOME, SHOW_ACCOUNT_LIST, SHOW_OBJECT_LIST, SHOW_OBJECT_DETAILS VISI-0000000001, SHOW_JEU_ITINERAIRE LIEU-0000000007,"
				+ " SHOW_OBJECT_DETAILS LIEU-0000000007]", stack.toString());
		assertTrue(((GameItinerary) gameOf(new Intent().putExtra("idJeu", "24"))).getSteps().get(0).isChecked());

		h = Harness.open(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(stepUri("0b2c3d4e-5f60-4a71-8b92-a3b4c5d6e7f0"))));
		Harness.idleUntil(() -> String.valueOf(dialogText()).startsWith("Erreur|"), 20000);
		assertEquals("Erreur|Une erreur inconnue est survenue lors du chargement de l'URL", dialogText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals(ctx().getString(R.string.intent_action_return_to_home), Harness.next(h).getAction());
	}

	static byte[] plist(String type, String parameters) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>game</key><dict><key>game_type</key><string>" + type
				+ "</string><key>parameters</key><dict>" + parameters + "</dict></dict></dict></plist>").getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	static String step(String uuid, int id) {
		return "<dict><key>uuid</key><string>" + uuid + "</string><key>IDEtape</key><integer>" + id + "</integer><key>validationMethod</key><string>F</string></dict>";
	}

	/** The rules the games rest on: the step URI parse and match, the saved step state, the quiz's answers. */
	@Test
	public void rules() throws Exception {
		java.util.HashMap<String, String> parts = GameItineraryStep.parseGameItineraryStepURI(android.net.Uri.parse("cn://x/M-J-I/a/VISI-0000000007/G1/S1"));
		assertEquals("VISI-0000000007 G1 S1", parts.get("idObjet") + " " + parts.get("uuidJeu") + " " + parts.get("uuidEtape"));
		assertNull(GameItineraryStep.parseGameItineraryStepURI(android.net.Uri.parse("http://h/G1/S1")));

		byte[] data = plist("I", "<key>uuid</key><string>G1</string><key>steps</key><array>" + step("S1", 1) + step("S2", 2) + "</array>");
		GameItinerary g = new GameItinerary(ctx(), "VISI-0000000007", "1", data, "", 1, null);
		GameItineraryStep s1 = g.getSteps().get(0);
		assertFalse(s1.checkAgainstURI(android.net.Uri.parse("cn://x/VISI-0000000007/G2/S1")));
		assertFalse(s1.checkAgainstURI(android.net.Uri.parse("cn://x/VISI-0000000008/G1/S1")));
		assertTrue(s1.checkAgainstURI(android.net.Uri.parse("cn://x/visi-0000000007/g1/s1")));
		assertEquals(0.5f, Game.getScoreForJeu(ctx(), "VISI-0000000007"), 0);
		// A new load restores the step with its check date; a later save keeps that date.
		GameItinerary again = new GameItinerary(ctx(), "VISI-0000000007", "1", data, "", 1, null);
		assertTrue(again.getSteps().get(0).isChecked());
		assertEquals(s1.getCheckDate().getTime() / 1000, again.getSteps().get(0).getCheckDate().getTime() / 1000);
		assertTrue(again.getSteps().get(1).checkAgainstURI(android.net.Uri.parse("cn://x/VISI-0000000007/G1/S2")));
		assertTrue(Game.isJeuGagne(ctx(), "VISI-0000000007"));
		assertTrue(((com.dd.plist.NSDictionary) ((com.dd.plist.NSDictionary) ((com.dd.plist.NSDictionary) again.exportStatus().objectForKey("G1"))
				.objectForKey("steps")).objectForKey("S1")).objectForKey("checkDate") instanceof com.dd.plist.NSDate);

		// Quiz: an answer with neither text nor audio is dropped; good_answer counts the kept ones.
		GameQCM q = new GameQCM(ctx(), "LIEU-0000000099", "2", plist("Q", "<key>answers</key><array><dict><key>answer_text</key><string>A</string></dict>"
				+ "<dict/><dict><key>answer_text</key><string>B</string></dict></array><key>good_answer</key><integer>1</integer>"), "", 1, null);
		assertEquals(2, q.reponses.size());
		assertTrue(q.reponses.get(1).bonne);
	}
}
