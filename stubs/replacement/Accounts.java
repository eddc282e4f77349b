/*
 * Stand-in for the app's account server (CNLoginURL), part of the ReplacementServer: every request is a
 * multipart POST with a "mode" field; refused requests are answered 200 with the JSON errors the app parses.
 * It keeps the accounts, sessions by cookie, the programmes a user holds, special-offer uses and game
 * results, and each user's data (profile, favourites, programmes) as a CN-User database of its own
 * (work/user<id>.sqlite), which starts as the one the app ships, which it sends back as the U_<email>
 * pack and to which it applies the diffs.zip that the app uploads. Both carry each row's rowid, which the
 * app matches for a table without a key, so that the user's copy and the app's stay row for row the same.
 * The programme catalogue is content/programmes.sql (CN-User INSERTs).
 */
package replacement;

import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Accounts {
	public static class Account {
		public int id;
		public String email, password;
		Map<String, String> profile = new HashMap<String, String>();
		Date changed = new Date();
		File db;

		/** The ids of the objects of this account's favourites, sorted, as the server holds them. */
		public List<String> favourites() throws Exception {
			List<String> list = new ArrayList<String>();
			for (String l : ReplacementServer.sqlite(db, "SELECT id_objet FROM Favoris ORDER BY id_objet;").split("\n"))
				if (!l.isBlank())
					list.add(l.trim());
			return list;
		}

		/** The value named nom (email, civilite, nom, ...) of this account's profile, as the server holds it. */
		public String value(String nom) throws Exception {
			return ReplacementServer.sqlite(db, "SELECT CAST(valeur AS TEXT) FROM Utilisateur WHERE nom_valeur='" + nom.replace("'", "''") + "';").trim();
		}
	}

	private final ReplacementServer server;
	final List<Account> accounts = new CopyOnWriteArrayList<Account>();
	public final Map<String, Account> sessions = new ConcurrentHashMap<String, Account>();
	/** Offer uses: {id_utilisateur_app, id_offre_speciale, token, date}. */
	public final List<String[]> offerUses = new CopyOnWriteArrayList<String[]>();
	/** Game data sent (send_data), as received. */
	public final List<byte[]> gameResults = new CopyOnWriteArrayList<byte[]>();

	Accounts(ReplacementServer server) {
		this.server = server;
	}

	public synchronized Account byEmail(String email) {
		for (Account a : accounts)
			if (a.email.equals(email))
				return a;
		return null;
	}

	synchronized void handle(HttpExchange ex) throws IOException {
		server.requests.add("POST " + ex.getRequestURI());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Map<String, byte[]> parts = multipart(ReplacementServer.readAll(ex.getRequestBody()),
				type.substring(type.indexOf("boundary=") + 9));
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		Account session = cookie == null ? null : sessions.get(cookie.trim());
		String mode = text(parts, "mode");
		JSONObject result = new JSONObject();
		Map<String, String> errors = new HashMap<String, String>();
		try {
			if (mode == null) {
				if (session == null || !parts.containsKey("diffs.zip")) {
					// the app reads only the status of an upload: a refused one must not be 200
					ReplacementServer.answer(ex, 403, null, null);
					return;
				}
				applyDiffs(session, parts.get("diffs.zip"));
				ReplacementServer.answer(ex, 200, "{}".getBytes(StandardCharsets.UTF_8), null);
				return;
			}
			switch (mode) {
			case "create_user": {
				String email = text(parts, "email");
				if (byEmail(email) != null)
					errors.put("email", "Un compte existe déjà pour cette adresse e-mail");
				else {
					Map<String, String> profile = new HashMap<String, String>();
					for (String k : new String[] {"civilite", "nom", "prenom", "adresse", "cp", "ville"})
						profile.put(k, text(parts, k) == null ? "" : text(parts, k));
					create(email, text(parts, "password"), profile);
					result.put(mode, "true");
				}
				break;
			}
			case "login_user": {
				Account a = byEmail(text(parts, "login"));
				boolean ok = a != null && a.password.equals(text(parts, "password"));
				String newCookie = "CNSESSION=" + UUID.randomUUID();
				if (ok)
					sessions.put(newCookie, a);
				ex.getResponseHeaders().add("Set-Cookie", newCookie + "; Path=/");
				result.put(mode, ok);
				break;
			}
			case "logout_user":
				if (session == null)
					errors.put("session", "Session inconnue");
				else {
					sessions.remove(cookie.trim());
					result.put(mode, true);
				}
				break;
			case "change_password":
				if (session == null)
					errors.put("session", "Session inconnue");
				else if (!session.password.equals(text(parts, "old_password")))
					errors.put("old_password", "Ancien mot de passe incorrect");
				else if (!text(parts, "password").equals(text(parts, "confirm_password")))
					errors.put("confirmpass", "Les deux mots de passe sont différents");
				else {
					session.password = text(parts, "password");
					result.put(mode, true);
				}
				break;
			case "reinit_password": {
				Account a = byEmail(text(parts, "email"));
				if (a == null)
					errors.put("email", "Aucun compte pour cette adresse e-mail");
				else {
					a.password = UUID.randomUUID().toString().substring(0, 8);
					System.out.println("new password of " + a.email + ": " + a.password);
					result.put(mode, true);
				}
				break;
			}
			case "add_program_user":
				if (session == null)
					errors.put("session", "Session inconnue");
				else {
					String id = ReplacementServer.sqlite(catalogue(), "SELECT id_programme FROM Programmes WHERE code_programme='"
							+ text(parts, "codes_programme").replace("'", "''") + "';").trim();
					if (id.isEmpty())
						errors.put("codes_programme", "Code de programme inconnu : " + text(parts, "codes_programme"));
					else {
						ReplacementServer.sqlite(session.db, "ATTACH '" + catalogue().getAbsolutePath() + "' AS c;"
								+ "INSERT OR REPLACE INTO Programmes SELECT * FROM c.Programmes WHERE id_programme=" + id + ";"
								+ "INSERT OR REPLACE INTO Restrictions SELECT * FROM c.Restrictions WHERE id_programme=" + id + ";"
								+ "INSERT INTO lien_Programmes_Utilisateur(id_programme,id_utilisateur) VALUES(" + id + "," + session.id + ");");
						touch(session);
						result.put(mode, new JSONArray().put(new JSONObject().put("id_programme", id)));
					}
				}
				break;
			case "consume_special_offer": {
				String user = session != null ? String.valueOf(session.id) : text(parts, "uuid").replace("-", "");
				offerUses.add(new String[] {user, text(parts, "id_offre_speciale"), text(parts, "token_utilisation_offre_speciale"),
						ReplacementServer.local().format(new Date())});
				result.put(mode, true);
				break;
			}
			case "sync_special_offer": {
				if (parts.get("specialoffer-state") != null && parts.get("specialoffer-state").length > 0)
					mergeOfferState((NSDictionary) PropertyListParser.parse(parts.get("specialoffer-state")));
				String uuid = text(parts, "uuid") == null ? "" : text(parts, "uuid").replace("-", "");
				JSONArray uses = new JSONArray();
				for (String[] u : offerUses)
					if (u[0].equals(uuid) || (session != null && u[0].equals(String.valueOf(session.id))))
						uses.put(new JSONObject().put("id_utilisateur_app", u[0]).put("id_offre_speciale", u[1])
								.put("token", u[2]).put("date", u[3]));
				result.put(mode, uses);
				break;
			}
			case "send_data":
				if (session == null)
					errors.put("session", "Session inconnue");
				else {
					gameResults.add(parts.get("data"));
					result.put(mode, true);
				}
				break;
			default:
				errors.put("mode", "Mode inconnu");
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (mode == null) {
				ReplacementServer.answer(ex, 500, null, null);
				return;
			}
			errors.put("serveur", String.valueOf(e));
		}
		JSONObject json = new JSONObject();
		try {
			json.put("result", result);
			if (!errors.isEmpty())
				json.put("errors", new JSONObject().put(mode, new JSONObject().put("exception", new JSONObject().put("errors", new JSONObject(errors)))));
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
		ReplacementServer.answer(ex, 200, json.toString().getBytes(StandardCharsets.UTF_8), null);
	}

	private void mergeOfferState(NSDictionary state) {
		for (String user : state.allKeys()) {
			NSDictionary offers = (NSDictionary) state.objectForKey(user);
			for (String offre : offers.allKeys())
				for (NSObject o : ((NSArray) offers.objectForKey(offre)).getArray()) {
					NSDictionary use = (NSDictionary) o;
					String token = use.objectForKey("token").toString();
					boolean known = false;
					for (String[] u : offerUses)
						known |= u[2].equals(token);
					if (!known)
						offerUses.add(new String[] {user, offre, token,
								ReplacementServer.local().format(((NSDate) use.objectForKey("date")).getDate())});
				}
		}
	}

	/** A new account (e-mail as typed) with its profile: civilite (1..3), nom, prenom, adresse, cp, ville. */
	public synchronized Account create(String email, String password, Map<String, String> profile) throws Exception {
		Account a = new Account();
		a.id = accounts.size() + 1;
		a.email = email;
		a.password = password;
		a.profile.putAll(profile);
		a.db = new File(server.work, "user" + a.id + ".sqlite");
		Files.copy(server.bundled("CN-User").toPath(), a.db.toPath());
		saveProfile(a);
		accounts.add(a);
		return a;
	}

	/** The user's profile rows in the table Utilisateur of the user's database. */
	private void saveProfile(Account a) throws Exception {
		String[][] rows = {{"email", "4", a.email}, {"civilite", "2", a.profile.get("civilite")}, {"nom", "0", a.profile.get("nom")},
				{"prenom", "0", a.profile.get("prenom")}, {"adresse", "0", a.profile.get("adresse")}, {"cp", "3", a.profile.get("cp")},
				{"ville", "0", a.profile.get("ville")}};
		StringBuilder sql = new StringBuilder();
		for (int i = 0; i < rows.length; i++)
			sql.append(String.format(";INSERT INTO Utilisateur(id_valeur,id_utilisateur,nom_valeur,ordre_valeur,type_valeur,valeur) VALUES(%d,%d,'%s',%d,%s,CAST('%s' AS BLOB))",
					a.id * 100 + i, a.id, rows[i][0], i, rows[i][1], rows[i][2].replace("'", "''")));
		ReplacementServer.sqlite(a.db, sql + ";");
	}

	private String schema() throws IOException {
		return new String(Files.readAllBytes(new File(server.sqlDir, "cnuser-schema.sql").toPath()), StandardCharsets.UTF_8);
	}

	private File catalogue() throws Exception {
		File c = new File(server.work, "catalogue.sqlite");
		if (!c.exists())
			ReplacementServer.sqlite(c, schema() + ";" + new String(Files.readAllBytes(new File(server.content, "programmes.sql").toPath()),
					StandardCharsets.UTF_8) + ";");
		return c;
	}

	/** The U_<email> pack: every row of the user's database, as inserts (an existing key is updated). */
	byte[] userPack(Account a) throws Exception {
		StringBuilder sql = new StringBuilder("ATTACH '" + a.db.getAbsolutePath() + "' AS u;\n");
		for (String t : tables(a.db)) {
			String cols = String.join(",", columns(a.db, t));
			sql.append(String.format("INSERT INTO main.%1$s(rowid,%2$s) SELECT rowid,%2$s FROM u.%1$s;\n", t, cols));
		}
		return server.diffZip("CN-User", a.changed, sql.toString());
	}

	/** Applies the diff databases of an uploaded diffs.zip (pb_sql_operation_type 1 insert, 2 update or insert, 3 delete). */
	private void applyDiffs(Account a, byte[] zip) throws Exception {
		try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				if (!e.getName().endsWith(".sqlite") || e.getName().contains("_base_") || e.getName().contains(".."))
					continue;
				File diff = File.createTempFile("upload", ".sqlite", server.work);
				try (FileOutputStream o = new FileOutputStream(diff)) {
					o.write(ReplacementServer.readAll(in));
				}
				StringBuilder sql = new StringBuilder("ATTACH '" + diff.getAbsolutePath() + "' AS d;\n");
				for (String t : tables(diff)) {
					if (t.equals("PB_Meta") || !tables(a.db).contains(t))
						continue;
					List<String> cols = columns(a.db, t);
					String key = pk(a.db, t);
					String list = String.join(",", cols);
					String rowid = key.equals("rowid") ? ",rowid" : "";
					sql.append(String.format("DELETE FROM main.%1$s WHERE %2$s IN (SELECT %2$s FROM d.%1$s WHERE pb_sql_operation_type=3);\n", t, key));
					sql.append(String.format("INSERT OR REPLACE INTO main.%1$s(%2$s%3$s) SELECT %2$s%3$s FROM d.%1$s WHERE pb_sql_operation_type=1;\n", t, list, rowid));
					// an update of a key not held yet (a favourite moved to this user) inserts the row with its known columns
					List<String> known = new ArrayList<String>();
					for (String c : cols)
						known.add("NULLIF(" + c + ",'-pbsetnull-')");
					sql.append(String.format("INSERT INTO main.%1$s(%2$s%3$s) SELECT %4$s%3$s FROM d.%1$s WHERE pb_sql_operation_type=2 AND %5$s NOT IN (SELECT %5$s FROM main.%1$s);\n",
							t, list, rowid, String.join(",", known), key));
					for (String c : cols)
						if (!c.equals(key))
							sql.append(String.format("UPDATE main.%1$s SET %3$s=(SELECT NULLIF(x.%3$s,'-pbsetnull-') FROM d.%1$s x WHERE x.%2$s=main.%1$s.%2$s AND x.pb_sql_operation_type=2)"
									+ " WHERE %2$s IN (SELECT %2$s FROM d.%1$s WHERE pb_sql_operation_type=2 AND %3$s IS NOT NULL);\n", t, key, c));
				}
				ReplacementServer.sqlite(a.db, sql.toString());
				diff.delete();
			}
		}
		touch(a);
	}

	/** Marks a's data as changed: its date moves on by at least a second, as the U_ checks compare seconds. */
	static void touch(Account a) {
		a.changed = new Date(Math.max(System.currentTimeMillis(), (a.changed.getTime() / 1000 + 1) * 1000));
	}

	static List<String> tables(File db) throws Exception {
		List<String> list = new ArrayList<String>();
		for (String l : ReplacementServer.sqlite(db, "SELECT name FROM sqlite_master WHERE type='table';").split("\n"))
			if (!l.isBlank())
				list.add(l.trim());
		return list;
	}

	static List<String> columns(File db, String table) throws Exception {
		List<String> list = new ArrayList<String>();
		for (String l : ReplacementServer.sqlite(db, "SELECT name FROM pragma_table_info('" + table + "');").split("\n"))
			if (!l.isBlank())
				list.add(l.trim());
		return list;
	}

	/** The key the app uses: the column with pk 1, else rowid. */
	static String pk(File db, String table) throws Exception {
		String k = ReplacementServer.sqlite(db, "SELECT name FROM pragma_table_info('" + table + "') WHERE pk=1;").trim();
		return k.isEmpty() ? "rowid" : k;
	}

	static String text(Map<String, byte[]> parts, String name) {
		return parts.get(name) == null ? null : new String(parts.get(name), StandardCharsets.UTF_8);
	}

	static Map<String, byte[]> multipart(byte[] body, String boundary) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		String s = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : s.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			int n = part.indexOf("name=\"");
			if (head < 0 || n < 0 || n > head)
				continue;
			String name = part.substring(n + 6, part.indexOf('"', n + 6));
			String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			parts.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}
}
