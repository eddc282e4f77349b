/*
 * Robolectric tests that drive the account screens end to end against the Harness server, which is
 * started before and stopped after each test. Helpers find views by the text they show and click
 * them as a finger would, retrying through Harness.idleUntil because lists and results arrive in
 * the background; go chains such a click to opening the screen it started. Forms are filled and
 * read through their rows' text fields by key. Outcomes are checked against the server's accounts,
 * sessions and request log, the saved keychain and the user database. Tests that need an existing
 * account create it on the server before starting from the home screen.
 */
package com.pelverex.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import replacement.Accounts;

/** User accounts: the account menu, log in and out, create a profile, edit it, passwords. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {
	/**
	 * Shared by account(), logIn and the assertions, so the created account, the typed login and
	 * the saved credentials all refer to one address.
	 */
	static final String EMAIL = "Alice.Martin@example.com";

	@Before
	public void server() throws Exception {
		Harness.startServer();
	}

	@After
	public void stop() {
		// Runs after each test, so the server is stopped whether the test passed or failed.
		Harness.stopServer();
	}

	/** A server account for EMAIL, password "secret1". */
	static Accounts.Account account() throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		// Value "2" is what createProfile stores after picking position 1 of the civility list, so
		// both ways of making the account give the same data.
		p.put("civilite", "2");
		p.put("nom", "Martin");
		p.put("prenom", "Alice");
		p.put("adresse", "1 rue Moyenne");
		p.put("cp", "18000");
		p.put("ville", "Bourges");
		return Harness.server.accounts.create(EMAIL, "secret1", p);
	}

	/** Clicks the view showing text, as a finger does: its row in a list, or its clickable parent. */
	/** Clicks the view showing text, once the screen shows it (lists fill in the background). */
	static void click(Activity a, String text) {
		// Retries clicked while the looper idles, until it returns true or 10000 ms pass; a label
		// that only appears once an adapter fills is still found.
		Harness.idleUntil(() -> clicked(a, text), 10000);
	}

	/**
	 * Gathers every visible non-editable text view showing exactly text. It then walks up from
	 * each one: the first ancestor whose parent is an AdapterView is clicked as that list's item,
	 * with its position and id; otherwise the first ancestor with a click listener gets
	 * performClick. Returns false when nothing matches, which lets click retry.
	 */
	static boolean clicked(Activity a, String text) {
		List<View> found = new ArrayList<View>();
		find(a.getWindow().getDecorView(), text, found);
		for (View v : found)
			for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
				// Checked before the listener at each level, so a list row always goes through
				// performItemClick and the list's item listener, as a real tap would.
				if (c.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) c.getParent();
					// The adapter position of the row, e.g. 1 for the Connexion row of the
					// logged-out menu, whose rows are those of loggedOutRows.
					int pos = list.getPositionForView(c);
					list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
					return true;
				}
				if (c.hasOnClickListeners()) {
					c.performClick();
					return true;
				}
			}
		return false;
	}

	static void find(View v, String text, List<View> found) {
		// A view that is GONE or INVISIBLE is skipped together with its whole subtree, so hidden
		// labels can never be clicked.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// EditText is left out because typed values could equal a label. The match is on the whole
		// text, not a prefix.
		if (v instanceof TextView && !(v instanceof EditText) && text.equals(((TextView) v).getText().toString()))
			found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				find(((ViewGroup) v).getChildAt(i), text, found);
	}

	/** Clicks text in a, then opens the screen that this starts. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T go(Activity a, String text) throws Exception {
		click(a, text);
		// Harness.next gives the intent a just started; the cast to T is unchecked, so a wrong
		// expected type fails only where the result is assigned.
		return (T) Harness.open(Harness.next(a));
	}

	/** The labels of the account menu's rows. */
	static List<String> rows(ListeCompteActivity menu) {
		List<String> l = new ArrayList<String>();
		// A null adapter means the list has not been filled yet and gives an empty list instead of
		// an exception.
		for (int i = 0; menu.adapter != null && i < menu.adapter.getCount(); i++)
			l.add(menu.adapter.getItem(i).nom);
		return l;
	}

	/** The text field of the form row key. */
	static EditText field(CnAbstractFormActivity f, String key) {
		// mapInfos maps a form row key to its row; an unknown key fails with a
		// NullPointerException.
		return (EditText) f.mapInfos.get(key).rootView.findViewById(R.id.txtInfo);
	}

	/**
	 * keyValues alternates key and value, e.g. ("login", "abc", "password", "secret1") sets two
	 * fields; an odd count fails on the last key.
	 */
	static void type(CnAbstractFormActivity f, String... keyValues) {
		for (int i = 0; i < keyValues.length; i += 2)
			field(f, keyValues[i]).setText(keyValues[i + 1]);
	}

	static String w(String name) {
		// Looks the wording up by resource name, so assertions follow the app's texts instead of
		// repeating them.
		return wrd.get(org.robolectric.RuntimeEnvironment.getApplication(), name);
	}

	static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.txtTitre)).getText().toString();
	}

	/** The saved credentials (keychain.plist): login, password, cookie. */
	static Map<String, String> keychain() {
		// Read through the application's UserManager, the same instance the screens use, so it
		// reflects what they saved.
		return UserManager.getInstance(RuntimeEnvironment.getApplication()).loadLoginAndPassword();
	}

	/** Logs in from the login screen and waits for it to close. */
	static void logIn(LoginActivity login, String password) {
		type(login, "login", EMAIL, "password", password);
		click(login, w("wrd_se_connecter"));
		// Only waits for the screen to close; a refused login never closes it, and the wait then
		// runs out instead of passing.
		Harness.idleUntil(login::isFinishing, 20000);
	}

	/** From the home screen: the account menu, logged in through its Connexion row. */
	static ListeCompteActivity loggedIn(CnHomeActivity home) throws Exception {
		ListeCompteActivity menu = go(home, "Mon compte");
		logIn(go(menu, w("wrd_connexion")), "secret1");
		// The menu's title changes from the account title to the user's full name once it sees the
		// login, which is what this waits for.
		Harness.idleUntil(() -> title(menu).equals("Alice Martin"), 10000);
		return menu;
	}

	/**
	 * In display order; loggedIn asserts it against rows, so the order matters. The profile row is
	 * at index 3.
	 */
	static List<String> loggedInRows() {
		return List.of(w("wrd_mon_espace_jeux"), w("wrd_mes_programmes"), w("wrd_favoris"), w("wrd_mon_profil"), w("wrd_mon_espace_flashez"), w("wrd_deconnexion"));
	}

	static List<String> loggedOutRows() {
		return List.of(w("wrd_mon_espace_jeux"), w("wrd_connexion"), w("wrd_creer_mon_profil"), w("wrd_favoris"), w("wrd_mon_espace_flashez"));
	}

	static String error(CnAbstractFormActivity f, String key) {
		CharSequence e = field(f, key).getError();
		// Null when the row shows no error, so tests can check that an earlier error was cleared.
		return e == null ? null : e.toString();
	}

	static String alert() {
		android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog that was dismissed counts as none; the result is "title: message" only while it
		// shows.
		return d == null || !d.isShowing() ? null : shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
	}

	/** The menu's rows logged out and in; a game's login request ends RESULT_OK only once logged in. */
	@Test
	public void accountMenu() throws Exception {
		account();
		CnHomeActivity home = Harness.start();
		ListeCompteActivity menu = go(home, "Mon compte");
		Harness.screen(menu, "account-out");
		assertEquals(w("wrd_mon_compte"), title(menu));
		assertEquals(loggedOutRows(), rows(menu));

		// The action other screens use to ask for a login; the extra becomes the text at the top
		// of the menu.
		Intent request = new Intent(StartupTest.str("intent_action_request_login")).putExtra("topText", "Connectez-vous pour jouer");
		ListeCompteActivity asked = Harness.open(request);
		// Opened for a request, the menu offers only logging in and creating a profile.
		assertEquals(List.of(w("wrd_connexion"), w("wrd_creer_mon_profil")), rows(asked));
		click(asked, "Retour");
		// Leaving with Retour answers the request as cancelled.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(asked).getResultCode());

		asked = Harness.open(request);
		assertEquals("Connectez-vous pour jouer", ((TextView) asked.findViewById(R.id.txtTopText)).getText().toString());
		logIn(go(asked, w("wrd_connexion")), "secret1");
		ListeCompteActivity a = asked;
		// A successful login closes the requesting menu itself, with RESULT_OK.
		Harness.idleUntil(a::isFinishing, 10000);
		assertEquals(Activity.RESULT_OK, shadowOf(asked).getResultCode());

		menu = go(home, "Mon compte");
		Harness.screen(menu, "account-in");
		assertEquals("Alice Martin", title(menu));
		assertEquals(loggedInRows(), rows(menu));
	}

	/** Log in (wrong e-mail, wrong password, right one), the saved session, re-login at the next start, offline. */
	@Test
	public void login() throws Exception {
		Accounts.Account account = account();
		ListeCompteActivity menu = go(Harness.start(), "Mon compte");
		LoginActivity login = go(menu, w("wrd_connexion"));
		// A malformed e-mail is refused by the form with the login row's error.
		type(login, "login", "abc", "password", "secret1");
		click(login, w("wrd_se_connecter"));
		Harness.idleUntil(() -> error(login, "login") != null, 10000);
		assertEquals(w("wrd_email_est_incorrect"), error(login, "login"));

		type(login, "login", EMAIL, "password", "");
		click(login, w("wrd_se_connecter"));
		Harness.idleUntil(() -> error(login, "password") != null, 10000);
		assertEquals(w("wrd_mot_de_passe_est_vide"), error(login, "password"));
		// A new validation clears the login row's earlier error.
		assertEquals(null, error(login, "login"));

		type(login, "login", EMAIL, "password", "wrong");
		click(login, w("wrd_se_connecter"));
		// Waits for the server's refusal through the login row's error, then checks the message on
		// the password row.
		Harness.idleUntil(() -> error(login, "login") != null, 10000);
		assertEquals(w("wrd_login_ou_password_incorrect"), error(login, "password"));
		Harness.screen(login, "login-refused");
		assertEquals(w("wrd_erreur_dans_le_formulaire"), ((TextView) login.findViewById(R.id.txtTopText)).getText().toString());

		// the wait is cancelled once the request is out: the screen says so, the login still ends and closes it
		type(login, "password", "secret1");
		// The count lets the loop below wait until the login request has actually reached the
		// server before the progress dialog is cancelled.
		int requests = Harness.server.requests.size();
		click(login, w("wrd_se_connecter"));
		for (long end = System.currentTimeMillis() + 10000; Harness.server.requests.size() == requests && System.currentTimeMillis() < end;)
			Thread.sleep(10);
		org.robolectric.shadows.ShadowDialog.getLatestDialog().cancel();
		// Idling the main looper runs the cancel listener, which sets the top text checked next.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(w("wrd_connexion_annulee"), ((TextView) login.findViewById(R.id.txtTopText)).getText().toString());
		Harness.idleUntil(() -> login.isFinishing() && title(menu).equals("Alice Martin"), 10000);
		assertEquals(loggedInRows(), rows(menu));
		Map<String, String> saved = keychain();
		assertEquals(EMAIL, saved.get("login"));
		assertEquals("secret1", saved.get("password"));
		// The saved cookie is a live server session for this account.
		assertEquals(account, Harness.server.accounts.sessions.get(saved.get("cookie")));
		// the profile came as BLOBs, which BDAccess.loadUtilisateur found with LIKE
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(BDAccess.getDbUserPath().getPath(), null, 0);
		// typeof gives 'blob' only if the values were stored as BLOBs, which loadUtilisateur must
		// still find.
		assertEquals("blob", android.database.DatabaseUtils.stringForQuery(db, "SELECT typeof(valeur) FROM Utilisateur WHERE nom_valeur='email'", null));
		db.close();

		// the next start logs in again with the saved credentials: a new session
		ListeCompteActivity again = go(Harness.start(), "Mon compte");
		assertTrue(UserManager.getInstance(again).isLoggedIn());
		assertEquals("Alice Martin", title(again));
		// The restart logged in again instead of reusing the cookie, so a different session was
		// saved.
		assertTrue(!saved.get("cookie").equals(keychain().get("cookie")));
		assertEquals(account, Harness.server.accounts.sessions.get(keychain().get("cookie")));

		// offline, the saved credentials and the local copy of the profile are enough
		StartupTest.offline();
		requests = Harness.server.requests.size();
		ListeCompteActivity offline = go(Harness.start(), "Mon compte");
		Harness.screen(offline, "account-offline");
		assertEquals("Alice Martin", title(offline));
		assertEquals(loggedInRows(), rows(offline));
		// Index 3 is the profile row, disabled while offline.
		assertTrue(offline.adapter.getItem(3).disallow);
		// An unchanged request count shows the offline start made no request at all.
		assertEquals(requests, Harness.server.requests.size());
	}

	/** A new profile; different confirmations mark both password rows first. */
	@Test
	public void createProfile() throws Exception {
		ListeCompteActivity menu = go(Harness.start(), "Mon compte");
		CreateProfileActivity create = go(menu, w("wrd_creer_mon_profil"));
		type(create, "email", EMAIL, "password", "secret1", "confirmpass", "secret2", "nom", "Martin", "prenom", "Alice",
				"adresse", "1 rue Moyenne", "cp", "18000", "ville", "Bourges");
		// Clicking the civility field opens a choice dialog; position 1 shows the Madame label and
		// is stored as "2".
		field(create, "civilite").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		assertEquals(w("wrd_civ_madame"), field(create, "civilite").getText().toString());
		click(create, w("wrd_creer_mon_profil"));
		Harness.idleUntil(() -> error(create, "confirmpass") != null, 10000);
		// Mismatched passwords mark both password rows and raise an error alert, and no account is
		// created on the server.
		assertEquals(w("wrd_deux_mots_de_passe_differents"), error(create, "password"));
		assertEquals(w("wrd_deux_mots_de_passe_differents"), error(create, "confirmpass"));
		assertEquals(w("wrd_erreur") + ": " + w("wrd_deux_mots_de_passe_differents"), alert());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		Harness.screen(create, "create-refused");
		assertEquals(null, Harness.server.accounts.byEmail(EMAIL));

		type(create, "confirmpass", "secret1");
		click(create, w("wrd_creer_mon_profil"));
		Harness.idleUntil(create::isFinishing, 20000);
		Accounts.Account a = Harness.server.accounts.byEmail(EMAIL);
		assertEquals("secret1", a.password);
		assertEquals("2", a.value("civilite"));
		assertEquals("Bourges", a.value("ville"));
		Harness.idleUntil(() -> title(menu).equals("Alice Martin"), 10000);
		assertEquals(loggedInRows(), rows(menu));
	}

	/** Create profile refused: the form's own checks, then the server's refusal of a taken e-mail, on its row. */
	@Test
	public void createProfileRefused() throws Exception {
		account();
		CreateProfileActivity create = go(go(Harness.start(), "Mon compte"), w("wrd_creer_mon_profil"));
		type(create, "email", "abc", "password", "secret2", "confirmpass", "secret2");
		click(create, w("wrd_creer_mon_profil"));
		// Waits for the nom row's error, then checks the three rows the form's own checks marked.
		Harness.idleUntil(() -> error(create, "nom") != null, 10000);
		assertEquals(w("wrd_email_est_incorrect"), error(create, "email"));
		assertEquals(w("wrd_nom_est_vide"), error(create, "nom"));
		assertEquals(w("wrd_prenom_est_vide"), error(create, "prenom"));

		type(create, "email", EMAIL, "nom", "Martin", "prenom", "Bob");
		click(create, w("wrd_creer_mon_profil"));
		// With a well-formed address, the server refuses the taken e-mail; its message lands on
		// the e-mail row and the screen stays open.
		Harness.idleUntil(() -> "Un compte existe déjà pour cette adresse e-mail".equals(error(create, "email")), 10000);
		assertTrue(!create.isFinishing());
		// The existing account keeps its password.
		assertEquals("secret1", Harness.server.accounts.byEmail(EMAIL).password);
	}

	/** Log out ends the server's session; the menu logs out; the saved credentials stay until reset. */
	@Test
	public void logout() throws Exception {
		account();
		CnHomeActivity home = Harness.start();
		ListeCompteActivity menu = loggedIn(home);
		String cookie = keychain().get("cookie");
		click(menu, w("wrd_deconnexion"));
		// Logging out closes the menu and ends the session on the server.
		Harness.idleUntil(menu::isFinishing, 10000);
		assertEquals(null, Harness.server.accounts.sessions.get(cookie));
		assertTrue(!UserManager.getInstance(menu).wasUserLoggedIn());

		menu = go(home, "Mon compte");
		assertEquals(w("wrd_mon_compte"), title(menu));
		assertEquals(loggedOutRows(), rows(menu));
		LoginActivity login = go(menu, w("wrd_connexion"));
		// After logout the login screen is prefilled with the saved e-mail.
		assertEquals(EMAIL, field(login, "login").getText().toString());
		click(login, w("wrd_reinitialiser"));
		// Réinitialiser empties the field and sets the saved login and password to "", and hides
		// the top-right button.
		assertEquals("", field(login, "login").getText().toString());
		assertEquals("", keychain().get("login"));
		assertEquals("", keychain().get("password"));
		assertEquals(View.GONE, login.findViewById(R.id.btnTopRight).getVisibility());
	}

	static boolean dialogShowing() {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		return d != null && d.isShowing();
	}

	static File diffs() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "diffs");
	}

	/** A change of the profile goes up as a diff; the confirmation shows only once the server took it. */
	@Test
	public void editProfile() throws Exception {
		Accounts.Account account = account();
		MyProfileActivity profile = go(loggedIn(Harness.start()), w("wrd_mon_profil"));
		Harness.screen(profile, "profile");
		// The e-mail cannot be edited from the profile.
		assertTrue(!field(profile, "email").isFocusable());
		int requests = Harness.server.requests.size();
		type(profile, "nom", "");
		click(profile, w("wrd_ok"));
		assertTrue(!dialogShowing());
		// An empty name is refused locally: no dialog and no request.
		assertEquals(requests, Harness.server.requests.size());

		// the server refuses the upload (no session): no confirmation, the diff is kept for later
		type(profile, "nom", "Martin", "ville", "Vierzon");
		// The sessions are copied before clearing so they can be put back and the retry can
		// succeed.
		Map<String, Accounts.Account> sessions = new HashMap<String, Accounts.Account>(Harness.server.accounts.sessions);
		Harness.server.accounts.sessions.clear();
		click(profile, w("wrd_ok"));
		Harness.idleUntil(() -> !dialogShowing(), 10000);
		// The refused change stays as one diff file and the server value is unchanged.
		assertEquals(1, diffs().list().length);
		assertEquals("Bourges", account.value("ville"));

		Harness.server.accounts.sessions.putAll(sessions);
		click(profile, w("wrd_ok"));
		Harness.idleUntil(() -> (w("wrd_mon_profil") + ": " + w("wrd_modification_effectuee")).equals(alert()), 10000);
		assertEquals("Vierzon", account.value("ville"));
		// A successful upload removes the diffs directory.
		assertTrue(!diffs().exists());
	}

	/** UpdateUploader: a profile saved before any U_ pack was integrated (no date in maj.xml) is sent too. */
	@Test
	public void editProfileBeforeUserPack() throws Exception {
		Accounts.Account account = account();
		MyProfileActivity profile = go(loggedIn(Harness.start()), w("wrd_mon_profil"));
		java.util.Properties maj = new java.util.Properties();
		try (java.io.InputStream in = new java.io.FileInputStream(BDAccess.getMajFilePath())) {
			maj.loadFromXML(in);
		}
		// assertNotNull proves the entry existed; removing it leaves the user without an
		// integration date.
		assertNotNull(maj.remove("U_" + EMAIL));
		try (java.io.OutputStream out = new java.io.FileOutputStream(BDAccess.getMajFilePath())) {
			maj.storeToXML(out, "");
		}
		type(profile, "ville", "Vierzon");
		click(profile, w("wrd_ok"));
		Harness.idleUntil(() -> (w("wrd_mon_profil") + ": " + w("wrd_modification_effectuee")).equals(alert()), 10000);
		assertEquals("Vierzon", account.value("ville"));
		assertTrue(!diffs().exists());
	}

	/** Change the password (empty old one, wrong old one, right one): the new one logs in, the old one no longer does. */
	@Test
	public void changePassword() throws Exception {
		Accounts.Account account = account();
		MyProfileActivity profile = go(loggedIn(Harness.start()), w("wrd_mon_profil"));
		ChangePasswordActivity change = go(profile, w("wrd_modifier_mon_mot_de_passe"));
		// Three errors come from one validation: the empty old password and the mismatch on both
		// new rows.
		type(change, "newpassword", "secret2", "confirmpass", "secret3");
		click(change, w("wrd_valider"));
		Harness.idleUntil(() -> error(change, "old_password") != null, 10000);
		assertEquals(w("wrd_ancien_mot_de_passe_est_vide"), error(change, "old_password"));
		assertEquals(w("wrd_deux_mots_de_passe_differents"), error(change, "newpassword"));
		assertEquals(w("wrd_deux_mots_de_passe_differents"), error(change, "confirmpass"));

		type(change, "old_password", "wrong", "confirmpass", "secret2");
		click(change, w("wrd_valider"));
		// The message from the server for a wrong old password.
		Harness.idleUntil(() -> "Ancien mot de passe incorrect".equals(error(change, "old_password")), 10000);

		type(change, "old_password", "secret1");
		click(change, w("wrd_ok"));
		Harness.idleUntil(change::isFinishing, 10000);
		assertEquals("secret2", account.password);
		UserManager users = UserManager.getInstance(change);
		// The old password no longer logs in, and the new one does.
		assertTrue(!users.loginUser(EMAIL, "secret1"));
		assertTrue(users.loginUser(EMAIL, "secret2"));
	}

	/** Lost password from the login screen: a wrong e-mail, an unknown one, then a new password that logs in. */
	@Test
	public void lostPassword() throws Exception {
		Accounts.Account account = account();
		LoginActivity login = go(go(Harness.start(), "Mon compte"), w("wrd_connexion"));
		LostPasswordActivity lost = go(login, w("wrd_mot_de_passe_perdu"));
		EditText email = lost.findViewById(R.id.txtEmail);
		email.setText("abc");
		click(lost, "Valider");
		// The malformed address is refused by the form before any lookup.
		Harness.idleUntil(() -> email.getError() != null, 10000);
		assertEquals(w("wrd_email_est_incorrect"), email.getError().toString());

		email.setText("bob@example.com");
		click(lost, "Valider");
		// An unknown address is refused with the server's message on the same field.
		Harness.idleUntil(() -> "Aucun compte pour cette adresse e-mail".equals(String.valueOf(email.getError())), 10000);

		email.setText(EMAIL);
		click(lost, "Valider");
		Harness.idleUntil(() -> (w("wrd_nouveau_mot_de_passe") + ": " + w("wrd_votre_nouveau_mot_de_passe")).equals(alert()), 10000);
		// The new password is known only from the server's account; it is then used to log in.
		assertTrue(!"secret1".equals(account.password));
		// Retour goes back to the login screen, which is still open, so logIn can run on it.
		click(lost, "Retour");
		logIn(login, account.password);
		assertTrue(UserManager.getInstance(login).isLoggedIn());
	}
}
