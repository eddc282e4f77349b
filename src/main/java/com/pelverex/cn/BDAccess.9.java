package com.pelverex.cn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * This class holds two handles: db for the main data and dbUser for user data, favourites and
 * programmes.
 */
public class BDAccess {

    private SQLiteDatabase db = null;
    private SQLiteDatabase dbUser = null;
    private boolean excludeSystemPrograms = true; // utilisé par remplirListeProgrammes

    private AsyncTask<?, ?, ?> attachedTask = null;

    private final Context ctx;

    /**
     * A closed period wins over an open one: the closed count runs first and the open count only
     * runs if it finds nothing. With neither, the result is INCONNU.
     */
    public Lieu.OUVERTURE_LIEU getLieuOuvert(String idLieu, Date dateRef) {
        boolean ferme = false;
        Cursor c = null;
        // Zero-padded dates compare as plain text in chronological order. Both bounds are strict,
        // so a reference exactly on date_debut or date_fin does not match.
        String dateRefString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(dateRef);
        String basesql = "SELECT COUNT(*)";
        basesql += " FROM Horaires_LIEU h";
        basesql += " WHERE h.id_objet = ?";
        basesql += " AND date_debut < ?";
        basesql += " AND date_fin > ?";
        // Only this %d goes through String.format, being set to 1 and then to 0. The ? markers
        // pass through untouched and are bound from args.
        basesql += " AND ferme = %d";

        String[] args = new String[]{idLieu, dateRefString, dateRefString};
        String sql = String.format(Locale.US, basesql, 1);

        c = db.rawQuery(sql, args);
        c.moveToNext();
        ferme = c.getInt(0) != 0;
        c.close();
        Lieu.OUVERTURE_LIEU lieu;

        if (ferme) {
            lieu = Lieu.OUVERTURE_LIEU.FERME;
        } else {
            boolean ouvert = false;
            sql = String.format(Locale.US, basesql, 0);
            c = db.rawQuery(sql, args);
            c.moveToNext();
            ouvert = c.getInt(0) != 0;
            c.close();
            lieu = ouvert ? Lieu.OUVERTURE_LIEU.OUVERT : Lieu.OUVERTURE_LIEU.INCONNU;
        }

        return lieu;
    }

    /**
     * Donne le détail et le comptage de médias verrouillés
     * @param idObjet
     */
    public HashMap<Multimedia.Type,Integer> getLockedMultimediasCountForIdObjet(String idObjet) {
        String sql = "SELECT COUNT(id_multimedia) as nb, id_type_multimedia FROM Multimedia WHERE id_objet = ? GROUP BY id_type_multimedia";
        // Locked media are stored under the object id with PREFIX_ID_OBJET_BLOCKED in front.
        String idObjetBloque = String.format("%s%s", Multimedia.PREFIX_ID_OBJET_BLOCKED, idObjet);
        // Every type starts at 0, so types with no locked media still appear in the map.
        HashMap<Multimedia.Type,Integer> result = new HashMap<>(Multimedia.Type.values().length);
        // On crée la liste de tous les types avec des cases à 0
        for (Multimedia.Type t : Multimedia.Type.values()) {
            result.put(t, 0);
        }

        Cursor cursor = db.rawQuery(sql, new String[]{idObjetBloque});
        while (cursor.moveToNext()) {
            int count = cursor.getInt(0);
            String id = cursor.getString(1);
            result.put(Multimedia.Type.valueOfByCode(id), count);
        }

        cursor.close();

        return result;
    }

    public enum DbLock {
        NONE,           // On ne fait rien
        ALL,            // Bloque la bdd master et la bdd pub
        MAIN,           // Bloque la BDD master
        PUB,            // Bloque la BDD pub
        USER            // Bloque la BDD User
    }

    public enum SQLOrderBy {NONE, NAME, DISTANCE, ORDRE_FAVORIS, DATE_ASC, DATE_DESC}

    // Ensemble de clefs à utiliser pour paramétrer les requêtes
    public enum SearchEngineParameterKey {
        ORDER,
        FROM_LOCATION,
        RUBRIQUE,
        KEYWORD,
        LIMIT,
        EXCLUDE_IDS,
        EXCLUDE_NON_LOCALIZED,
        EXCLUDE_ZONE,
        EXCLUDE_RUBRIQUE,
        LINKED_TO_ID_OBJET,
        CRITERES,
        PROGRAMME,
        WITH_MULTIMEDIA_TYPE // Ne garde que les sons ou des photos ou des vidéos
    }

    public boolean saveUtilisateur(Utilisateur utilisateur) {
        Charset charset = Charset.forName("UTF-8");
        boolean result = true;
        try {
            dbUser.beginTransaction();

            for (UtilisateurValue value: utilisateur.getValues()) {
                ContentValues cv = new ContentValues();
                // Only existing rows are updated. A value with no matching
                // id_utilisateur/id_valeur row is silently not saved.
                String where = String.format(Locale.US, "id_utilisateur = %d AND id_valeur = %d", value.getIdUtilisateur(), value.getIdValeur());

                switch (value.getType()) {
                    case PBTypeCivilite:
                        // On ne prend que le premier charactère -_-'
                        ByteBuffer encoded = charset.encode(value.getValeur() + "");
                        cv.put("valeur", new byte[]{encoded.array()[0]});
                        dbUser.update("Utilisateur", cv, where, null);
                        break;
                    default:
                        // A null value is written as the text "null" because of the + ""
                        // concatenation.
                        cv.put("valeur", (value.getValeur() + "").getBytes());
                        dbUser.update("Utilisateur", cv, where, null);
                        break;
                }
            }

            dbUser.setTransactionSuccessful();
            dbUser.endTransaction();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Ending without setTransactionSuccessful rolls back every update made in this loop.
            dbUser.endTransaction();
            result = false;
        }

        return result;
    }

    public Utilisateur loadUtilisateur(String email) {
        Utilisateur result = null;
        // LIKE checks every value column, not just the email field. It ignores ASCII case, treats
        // _ and % in the address as wildcards, and the first matching row decides the user.
        String sql = "SELECT id_utilisateur FROM utilisateur WHERE valeur LIKE ?";
        Cursor cursor = dbUser.rawQuery(sql, new String[]{String.valueOf(email)});
        if (cursor.moveToNext()) {
            result = loadUtilisateur(cursor.getInt(0));
        }

        cursor.close();

        return result;
    }

    public Utilisateur loadUtilisateur(int id) {
        // This never returns null. An unknown id gives a user with an empty value list.
        Utilisateur result = new Utilisateur("", new ArrayList<UtilisateurValue>());
        // Ordering by ordre_valeur makes getValueAt(0) the lowest-ordered value. Callers read the
        // user id from it.
        String sql = "SELECT id_valeur, id_utilisateur, nom_valeur, ordre_valeur, type_valeur, valeur FROM utilisateur WHERE id_utilisateur = " + id + " ORDER BY ordre_valeur";
        Cursor cursor = dbUser.rawQuery(sql, null);

        Charset charset = Charset.forName("UTF-8");

        while (cursor.moveToNext()) {
            int idValeur = cursor.getInt(0);
            int idUtilisateur = cursor.getInt(1);
            String nomValeur = cursor.getString(2);
            int ordreValeur = cursor.getInt(3);
            int typeValeur = cursor.getInt(4);
            final UtilisateurValue.PBTypeChamp tc = UtilisateurValue.getPBTypeChampFromInt(typeValeur);
            byte[] blob = cursor.getBlob(5);

            ByteBuffer bb = blob != null ? ByteBuffer.wrap(blob) : null;
            Object o;

            switch (tc) {
                case PBTypeCivilite:
                    o = bb == null ? null : Integer.parseInt(charset.decode(bb).toString());
                    break;
                default:

                    o = bb == null ? null : charset.decode(bb).toString();
                    break;
            }

            UtilisateurValue value = new UtilisateurValue(idValeur, idUtilisateur, nomValeur, ordreValeur, tc, o);
            result.getValues().add(value);

            if (nomValeur.equals("email")) {
                result.emailUtilisateur = o + "";
            }
        }

        cursor.close();
        return result;
    }

    public int getAnonymousFavouritesCount() {
        int result = 0;

        // id_utilisateur 0 marks favourites saved without a logged-in user.
        String sql = "SELECT COUNT(rowid) FROM Favoris WHERE id_utilisateur = 0";
        Cursor cursor = dbUser.rawQuery(sql, null);
        cursor.moveToNext();
        result = cursor.getInt(0);
        cursor.close();

        return result;
    }

    public void migrateFavoritesToUser(int id) {
        dbUser.beginTransaction();

        // D'abord on copie les anonymes dont l'objet est pas déjà celui de l'user
        String sql = "UPDATE Favoris SET id_utilisateur = " + id;
        sql += " WHERE id_utilisateur = 0 AND id_objet NOT IN (SELECT id_objet FROM Favoris WHERE id_utilisateur = " + id + ")";
        dbUser.execSQL(sql);

        // Puis on efface le reste
        sql = "DELETE FROM Favoris WHERE id_utilisateur = 0";
        dbUser.execSQL(sql);

        dbUser.setTransactionSuccessful();
        dbUser.endTransaction();
    }

    protected void remplirListeProgrammesForQuery(String sql, List<Programme> list) {
        remplirListeProgrammesForQuery(sql, null, list);
    }

    private void remplirListeProgrammesForQuery(String sql, String[] selectionArgs, List<Programme> list) {

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        Cursor cursor =  dbUser.rawQuery(sql, selectionArgs);

        while (cursor.moveToNext()) {
            // Columns are looked up by name, so any query selecting these columns works, including
            // joins.
            String id = cursor.getString(cursor.getColumnIndex("id_programme"));
            String libelle = cursor.getString(cursor.getColumnIndex("libelle"));
            String description = cursor.getString(cursor.getColumnIndex("description"));
            String descriptionDetaillee = cursor.getString(cursor.getColumnIndex("description_detaillee"));
            String code = cursor.getString(cursor.getColumnIndex("code_programme"));

            byte[] img = cursor.getBlob(cursor.getColumnIndex("image"));

            final String debut = cursor.getString(cursor.getColumnIndex("date_debut"));
            final String fin = cursor.getString(cursor.getColumnIndex("date_fin"));

            Date dateDebut = null;
            Date dateFin = null;

            try {
                dateDebut = debut != null ? df.parse(debut) : null;
                // If debut fails to parse, both dates stay null. If only fin fails, dateDebut is
                // kept.
                dateFin = fin != null ? df.parse(fin) : null;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            Programme programme = new Programme(id, libelle, img, description, descriptionDetaillee, dateDebut, dateFin, code);
            // System programmes are dropped while excludeSystemPrograms is true, which is the
            // default.
            if (excludeSystemPrograms() && programme.isSystem()) {
                continue;
            }
            list.add(programme);

        }
        cursor.close();
    }

    public void remplirListeProgrammesForUser(List<Programme> list, Utilisateur user) {

        if (user == null) {
            return;
        }

        String sql = "SELECT * FROM Programmes p JOIN lien_Programmes_Utilisateur lpu ON p.id_programme = lpu.id_programme";
        // All values of a user share the same id_utilisateur, so the first value supplies it.
        sql = String.format(Locale.US, sql + " WHERE lpu.id_utilisateur = %d", user.getValueAt(0).getIdUtilisateur());

        remplirListeProgrammesForQuery(sql, list);
    }

    /**
     * Ajoute seulement les fiches non ajoutées dans une liste de résultats
     * @param liste contient déjà des objets et va se faire compléter
     */
    public void remplirListeObjetsCarteListe(List<Objet> liste, List<String> ids) {

        // Ids from the incoming list are not added here, so a duplicate inside ids is fetched and
        // added twice.
        ArrayList<String> idsToIgnore = new ArrayList<>(); //  contient les ids que la liste contient déjà
        for (Objet o : liste) {
            idsToIgnore.add(o.getId());
        }

        Objet o;
        for (String id : ids) {
            if (!idsToIgnore.contains(id)) {
                o = getObjetByID(id);
                // Ids with no matching object are skipped.
                if (o != null) {
                    liste.add(o);
                }
            }

        }
    }

    public void remplirListeProgrammes(List<Programme> list) {
        String sql = "SELECT * FROM Programmes";

        remplirListeProgrammesForQuery(sql, list);
    }

    public Programme getProgrammeByID(String id) {
        ArrayList<Programme> list = new ArrayList<>();
        String sql = "SELECT * FROM Programmes WHERE id_programme = ?";
        remplirListeProgrammesForQuery(sql, new String[]{String.valueOf(id)}, list);
        // This returns null when no row matches, or when the only match is an excluded system
        // programme.
        return list.size() < 1 ? null : list.get(0);
    }

    public Programme getProgrammeByCode(String code) {
        ArrayList<Programme> list = new ArrayList<>();
        String sql = "SELECT * FROM Programmes WHERE code_programme = ?";
        remplirListeProgrammesForQuery(sql, new String[]{String.valueOf(code)}, list);
        return list.size() < 1 ? null : list.get(0);
    }

    public void deleteProgrammeForUser(Programme programme, Utilisateur user) {

        if (programme == null || user == null) {
            return;
        }

        String sql = "DELETE FROM lien_Programmes_Utilisateur WHERE id_programme = ? AND id_utilisateur = %d";
        sql = String.format(Locale.US, sql, user.getValueAt(0).getIdUtilisateur());

        dbUser.execSQL(sql, new Object[]{String.valueOf(programme.getId())});
    }

    protected String getSQLProgrammeFilterForUtilisateur(int idUtilisateur) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String dateAuj = df.format(new Date());
        return String.format(Locale.US,
                "SELECT lpu.id_programme FROM lien_Programmes_Utilisateur lpu JOIN Programmes p ON lpu.id_programme=p.id_programme WHERE id_utilisateur=%1$d" +
                        " AND ((date_debut <= '%2$s' AND date_fin IS NOT NULL AND date_fin < '2100-01-01 00:00:00' AND date_fin > '%2$s') OR" +
                        " (date_debut <= '%2$s' AND date_fin IS NULL) OR" +
                        " (date_debut IS NULL AND date_fin IS NULL) OR" +
                        " (date_debut='0000-00-00 00:00:00' AND date_fin='0000-00-00 00:00:00'))" +
                        " OR" +
                        " ((date_debut_validite <= '%2$s' AND date_fin_validite IS NOT NULL AND date_fin_validite < '2100-01-01 00:00:00' AND date_fin_validite > '%2$s') OR" +
                        " (date_debut_validite <= '%2$s' AND date_fin_validite IS NULL) OR" +
                        " (date_debut_validite IS NULL AND date_fin_validite IS NULL) OR" +
                        " (date_debut_validite='0000-00-00 00:00:00' AND date_fin_validite='0000-00-00 00:00:00'))",
                idUtilisateur,
                dateAuj);
    }

    public void remplirListeIdsObjetsForProgramme(List<String> liste, Programme programme) {
        if (programme == null)
            return;

        aquireLock(DbLock.MAIN);
        try {
            // The main database file is attached to the user database so Restrictions can be
            // joined with princ.objets. Only ids of objects that still exist there are returned.
            getDbUser().execSQL(String.format("ATTACH '%s' AS princ", getDbPath().getAbsolutePath()));
            String sql = String.format(Locale.US, "SELECT id_element FROM Restrictions JOIN princ.objets o ON o.id_objet = id_element WHERE id_programme = ? AND type_element = %d", UserManager.CnUserRestriction.OBJET.getValue());
            Cursor cur = getDbUser().rawQuery(sql, new String[]{String.valueOf(programme.getId())});
            String tmp = "";
            while (cur.moveToNext()) {
                tmp = cur.getString(0);
                liste.add(tmp);
            }

            cur.close();
        } catch(Exception ex) {
            // Les erreurs sont ignorées, la liste reste telle quelle
        } finally {
            // The detach runs even after an error, so the next call can attach princ again. The
            // MAIN lock is held for the whole attach/detach span.
            getDbUser().execSQL("DETACH DATABASE princ");
            releaseLock(DbLock.MAIN);
        }
    }

    public void remplirListeIdsProgrammesForObjet(List<String> liste, Objet objet) {
        String sql;
        Cursor cur;

        // Nothing is added when no user is logged in. GROUP BY makes each programme id appear
        // once.
        if (UserManager.getInstance(ctx).isLoggedIn()) {
            sql = "SELECT r.id_programme FROM Restrictions r JOIN lien_Programmes_Utilisateur lpu ON r.id_programme = lpu.id_programme WHERE r.id_element = ? AND r.type_element = %d AND lpu.id_utilisateur = %d GROUP BY r.id_programme";
            sql = String.format(Locale.US, sql, 3, UserManager.getInstance(ctx).getCurrentUserId());
            cur = getDbUser().rawQuery(sql, new String[]{String.valueOf(objet.getId())});
            while (cur.moveToNext()) {
                liste.add(cur.getString(0));
            }

            cur.close();
        }
    }

    public boolean excludeSystemPrograms() {
        return excludeSystemPrograms;
    }

    public void setExcludeSystemPrograms(boolean excludeSystemPrograms) {
        this.excludeSystemPrograms = excludeSystemPrograms;
    }

    public AsyncTask<?, ?, ?> getAttachedTask() {
        return attachedTask;
    }

    public void setAttachedTask(AsyncTask<?, ?, ?> attachedTask) {
        this.attachedTask = attachedTask;
    }

}
