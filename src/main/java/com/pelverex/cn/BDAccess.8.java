package com.pelverex.cn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Classe permettant l'accès et la gestion de la base de données SQLite.
 *
 */

public class BDAccess {

    /**
     * Chaine utilisée pour filtrer les élément par type, de type lieu.
     */
	public static String GET_LIBELLE_TYPE_OBJET_LIEU = "lieu";
    /**
     * Chaine utilisée pour filtrer les élément par type, de type événement.
     */
	public static String GET_LIBELLE_TYPE_OBJET_EVENEMENT = "evenement";
    /**
     * Chaine utilisée pour filtrer les élément par type, de type visite.
     */
	public static String GET_LIBELLE_TYPE_OBJET_VISITE = "visite";
    /**
     * Chaine utilisée pour filtrer les élément par type, de type étape.
     */
	public static String GET_LIBELLE_TYPE_OBJET_ETAPE = "etape";

    /**
     * Objet qui peut être synchronisé.
     */
    public enum DbLock {
    	NONE,
    	ALL,
    	MAIN,
    	PUB,
    	USER
    }

    /**
     * Three connections are held: main, ads and user. Favoris exists in both the main and the user
     * database with different columns. In the main one it is id_objet, id_type_objet,
     * id_objet_full and ordre_favoris; in the user one it is id_objet, id_utilisateur and ordre.
     */
    private SQLiteDatabase db = null;
    private SQLiteDatabase dbPub = null;
    private SQLiteDatabase dbUser = null;

	private final Context ctx;

    /**
     * Cette méthode permet de définir des données liées à la position des visites.
     * Cela ne fonctionne que pour les visites contenant des étapes.Ainsi cette méthode permet d'initialiser l'objet Visite pour le
     * transformer en Visite géolocalisée.
     *
     * @param v La {@link Visite} à modifier.
     * @param currentLocation La position de référence.
     */
    public void setPositionDistanceVisite(Visite v, GPSPoint currentLocation) {
        boolean isGeolocalised = false;

        double latPos = 0.0d;
        double lgtPos = 0.0d;

        // A null location switches to the step-1 mode. The 0,0 reference is then never used.
        if(currentLocation!=null) {
            isGeolocalised = true;
            latPos = currentLocation.getLatitude();
            lgtPos = currentLocation.getLongitude();
        }

        // Sans position de référence, on prend la position de l'étape 1
        String sql =  "SELECT o.lat_objet,o.lgt_objet FROM Objets o JOIN Etapes e ON e.id_objet = o.id_objet WHERE e.id_visite = "
                + v.getNumId()
                +(isGeolocalised?"":" ORDER BY e.ordre_etape");
        // Without a reference position, only the first row is used, so the rows are ordered by
        // ordre_etape to make it step 1. With a position, every row is scanned and order does not
        // matter.
        Cursor cur = getDb().rawQuery(sql, null);

        // A visit without steps is left unchanged.
        if(cur.moveToFirst()) {
            if(isGeolocalised) {
                // calcul du point d'arrêt le plus pres !
                float results[] = {0};
                Float distanceMin = Float.MAX_VALUE;
                GPSPoint lastEtapePosition = new GPSPoint(0d,0d);

                // If the visit already has coordinates, only the distance to them is computed and
                // the steps are ignored. A value of exactly 0 on either axis counts as unset.
                if(v.getLatitude()!=0 && v.getLongitude()!=0) {
                    double latObj = v.getLatitude();
                    double lgtObj = v.getLongitude();
                    Location.distanceBetween(latPos, lgtPos, latObj, lgtObj, results);
                    v.setDistance((double)results[0]);

                } else {

                    // On enregistre la position de l'étape la plus proche
                    while (!cur.isAfterLast()) {
                        // Calcul de la distance entre la position passée en parametre et l'objet geolisalisé
                        results[0] = 0;
                        double latObj = cur.getDouble(0);
                        double lgtObj = cur.getDouble(1);
                        Location.distanceBetween(latPos, lgtPos, latObj, lgtObj, results);

                        // The comparison is strict, so when two steps are equally close the first
                        // one read is kept.
                        if (Float.valueOf(results[0]).compareTo(distanceMin) < 0) {
                            distanceMin = results[0];
                            lastEtapePosition.setLatitude(latObj);
                            lastEtapePosition.setLongitude(lgtObj);
                        }
                        cur.moveToNext();

                    }
                    // The visit's coordinates are replaced by those of the nearest step. A later
                    // call therefore takes the branch above and measures to that step.
                    v.setDistance((double)distanceMin);
                    v.setLatitude(lastEtapePosition.getLatitude());
                    v.setLongitude(lastEtapePosition.getLongitude());
                }
            } else {
                // Without a reference position, the distance is 0 and the visit takes the
                // coordinates of its first step.
                v.setDistance(0);
                v.setLatitude(cur.getDouble(0));
                v.setLongitude(cur.getDouble(1));
            }
        }
        cur.close();
    }

    /**
     * Cette méthode permet de définir le libelle d'un objet en fonction de son Id.
     *
     * @param id L'id de l'objet.
     * @param type Le type de l'objet.
     * @return Le libellé de l'objet, ou une chaîne vide s'il n'est pas trouvé.
     */
    public String getLibelleObjetFromId(String id, String type) {

    	String libelle = "";

	    String[] aTableCollonne = null;
        String sFiltre = "";
        String objet = "";
        String colonne = "";
        // A null type throws here. Any type other than the four constants falls back to the Objets
        // table.
        if (type.contentEquals(GET_LIBELLE_TYPE_OBJET_LIEU)) {
            aTableCollonne = new String[]{
                    "libelle_objet"
            };
            sFiltre = "id_objet=?";
            objet = "Lieux";
            colonne = "libelle_objet";
        } else
        if (type.contentEquals(GET_LIBELLE_TYPE_OBJET_EVENEMENT)) {
            aTableCollonne = new String[]{
                    "libelle_objet"
            };
            sFiltre = "id_objet=?";
            objet = "Evenements";
            colonne = "libelle_objet";
        } else
        if (type.contentEquals(GET_LIBELLE_TYPE_OBJET_VISITE)) {
            aTableCollonne = new String[]{
                    "libelle_visite"
            };
            sFiltre = "id_objet=?";
            objet = "Visites";
            colonne = "libelle_visite";
        } else
        if (type.contentEquals(GET_LIBELLE_TYPE_OBJET_ETAPE)) {
            aTableCollonne = new String[]{
                    "libelle_etape"
            };
            sFiltre = "id_objet=?";
            objet = "Etapes";
            colonne = "libelle_etape";
        } else
        {
            aTableCollonne = new String[]{
                    "libelle_objet"
            };
            sFiltre = "id_objet=?";
            objet = "Objets";
            colonne = "libelle_objet";
        }

        Cursor objCursor = getDb().query(objet, aTableCollonne,
                sFiltre, new String[]{id}, null, null, null, null);

        int iPostEmail = objCursor.getColumnIndex(colonne);
        if(objCursor.moveToFirst()) {
            // No matching row returns the empty string.
            libelle = objCursor.getString(iPostEmail);
        }
       
        objCursor.close();

        return libelle;
    }

    /**
     * Cette méthode permet d'obtenir la liste des données multimédia pour un type d'objet spécifique (lieu, événement, visite, étape).
     *
     * @param idObjet L'id de l'objet où sont relier les données multimédia.
     * @return Liste de données multimédia en fonction de leurs types.
     */
    public HashMap<Multimedia.Type, ArrayList<Integer>> getIdsMultimedia(String idObjet) {
        return getIdsMultimedia(idObjet, false);
    }

    /**
     * Cette méthode permet d'obtenir la liste des données multimédia pour un type d'objet spécifique (lieu, événement, visite, étape).
     *
     * @param idObjet L'id de l'objet où sont relier les données multimédia.
     * @param includeBlockedContent Est-ce que les élèments multimedia non autorisé doivent être inclus.
     * @return Liste de données multimédia en fonction de leurs types.
     */
    public HashMap<Multimedia.Type, ArrayList<Integer>> getIdsMultimedia(String idObjet, boolean includeBlockedContent) {
    	HashMap<Multimedia.Type, ArrayList<Integer>> idsMultimedia = new HashMap<Multimedia.Type, ArrayList<Integer>>(3);

        String[] aTableCollonne = null;
        String sFiltre = "";

        aTableCollonne = new String[]{"id_multimedia", "id_type_multimedia"};
        // With includeBlockedContent, rows stored under Multimedia.PREFIX_ID_OBJET_BLOCKED plus
        // idObjet are matched too. Each placeholder gets its own argument.
        sFiltre = " (id_objet=? "
                + (includeBlockedContent?" OR id_objet=?":"")
                +") ";
        String[] args = includeBlockedContent
                ? new String[]{idObjet, Multimedia.PREFIX_ID_OBJET_BLOCKED + idObjet}
                : new String[]{idObjet};

        Cursor cur = getDb().query("Multimedia", aTableCollonne,
                sFiltre, args, null, null, null, null);
        if (cur.moveToFirst()) {
            while (!cur.isAfterLast()) {
            	  int resultId = cur.getInt(0);
            	  String resultIdType = cur.getString(1);
            	  // Rows whose code valueOfByCode does not map are skipped. Types with no rows are
            	  // absent from the map, not mapped to an empty list.
            	  Multimedia.Type type = Multimedia.Type.valueOfByCode(resultIdType);
            	  if (type!=null) {
            		  if (!idsMultimedia.containsKey(type)) {
            			  idsMultimedia.put(type, new ArrayList<Integer>());
            		  }
            		  idsMultimedia.get(type).add(resultId);
            	  }
                cur.moveToNext();
            }
        }

        cur.close();

        return idsMultimedia;
    }

    /**
     * Cette methode permet de remplir la liste des images d'un objet triés par ordre.
     *
     * @param idObjet
     * @param listeImages
     */
    public void remplirListeDiapos(String idObjet, List<Image> listeImages) {
    	remplirListeDiapos(idObjet, listeImages, 0);
    }

    /**
     * Cette methode permet de remplir la liste des images d'un objet triés par ordre.
     *
     * @param idObjet
     * @param listeImages
     * @param limit
     */
    public void remplirListeDiapos(String idObjet, List<Image> listeImages, int limit) {
    	remplirListeDiapos(idObjet, listeImages, limit, false);
    }

    /**
     * Cette methode permet de remplir la liste des images d'un objet triés par ordre.
     *
     * @param idObjet
     * @param listeImages
     * @param limit
     * @param withBlocked
     */
    public void remplirListeDiapos(String idObjet, List<Image> listeImages, int limit, boolean withBlocked) {
        String[] aTableCollonne = null;
        String sFiltre = "";

        aTableCollonne = new String[]{
                "id_multimedia", "id_type_multimedia", "data_multimedia", "ordre_multimedia", "desc_lang_multimedia"};
        sFiltre = "(id_objet=?";
        sFiltre += (withBlocked?" OR id_objet=?)":")");
        sFiltre += " AND id_type_multimedia=? AND data_multimedia IS NOT NULL";
        // The arguments must match the placeholders in order: the id, then the blocked id when
        // withBlocked is set, then the image type.
        String[] args = withBlocked
                ? new String[]{idObjet, Multimedia.PREFIX_ID_OBJET_BLOCKED + idObjet, Multimedia.Type.IMAGE.toString()}
                : new String[]{idObjet, Multimedia.Type.IMAGE.toString()};
        String orderBy = "ordre_multimedia ASC";

        Cursor cur = getDb().query("Multimedia", aTableCollonne,
                sFiltre, args, null, null, orderBy, null);

        if (cur.moveToFirst()) {
        	int i = 0;
            while (!cur.isAfterLast()) {
            	i++;

            	  String resultId = cur.getString(0);
            	  byte[] resultData = cur.getBlob(2);
            	  int ordre = cur.getInt(3);
            	  String resultDescLang = cur.getString(4);
                Image image = new Image(ctx, idObjet, resultId, resultData, resultDescLang, ordre, "");
                listeImages.add(image);

                // A limit of 0 or less means no limit. Otherwise i counts the rows added, and the
                // loop stops right after the limit-th one.
                if (limit>0) {
                	if (limit==i) {
                		break;
                	}
                }

                cur.moveToNext();
            }

        }

        cur.close();

        // The SQL ordering is not enough, because rows are appended to the caller's list. The
        // whole list, including entries it already held, is re-sorted by Image's natural order.
        Collections.sort(listeImages);
    }

    /**
     * Cette méthode permet d'obtenir le nombre de multimédia associé à un objet.
     *
     * @param idObjet L'id de l'objet.
     * @return Le nombre (entier) d'éléments multimédia.
     */
    public int getNbDiaposForObjet(String idObjet) {
    	return getNbDiaposForObjet(idObjet, false);
    }

    /**
     * Cette méthode permet d'obtenir le nombre de multimédia associé à un objet.
     *
     * @param idObjet L'id de l'objet.
     * @param withEmpties Doit-on inclure les images vides.
     * @return nbDiapos Le nombre (entier) d'éléments multimédia.
     */
    public int getNbDiaposForObjet(String idObjet, boolean withEmpties) {
    	return getNbDiaposForObjet(idObjet, withEmpties, false);
    }
    /**
     * Cette méthode permet d'obtenir le nombre de multimédia associé à un objet.
     *
     * @param idObjet L'id de l'objet.
     * @param withEmpties Doit-on inclure les images vides.
     * @param withBlocked Doit-on inclure les images non autorisé.
     * @return nbDiapos Le nombre (entier) d'éléments multimédia.
     */
    public int getNbDiaposForObjet(String idObjet, boolean withEmpties, boolean withBlocked) {
    	int nbDiapos = 0;

        String[] aTableCollonne = null;
        String sFiltre = "";

        aTableCollonne = new String[]{
                "COUNT(id_multimedia)"};
        // Without withEmpties, rows with NULL data are not counted. COUNT always returns one row,
        // so moveToFirst succeeds.
        sFiltre = "id_objet=? AND id_type_multimedia='I'" + (withEmpties?"":" AND data_multimedia IS NOT NULL");

        Cursor cur = getDb().query("Multimedia", aTableCollonne,
                sFiltre, new String[]{idObjet}, null, null, null, null);

        if (cur.moveToFirst()) {
        	nbDiapos = cur.getInt(0);
        }

        cur.close();

        // On compte le nombre de contenus sous permissions.
        if(withBlocked) {
            // The blocked count is added to the first one. For example, 3 normal images and 2
            // blocked ones give 5.
            sFiltre = "id_objet=? AND id_type_multimedia='I'" + (withEmpties?"":" AND data_multimedia IS NOT NULL");

            cur = getDb().query("Multimedia", aTableCollonne,
                    sFiltre, new String[]{Multimedia.PREFIX_ID_OBJET_BLOCKED + idObjet}, null, null, null, null);

            if (cur.moveToFirst()) {
                nbDiapos += cur.getInt(0);
            }

            cur.close();
        }

        return nbDiapos;
    }

    /**
     * Cette méthode permet de retourner une liste des Id des objets favoris.
     *
     * @return Les Id des objets favoris de l'utilisateur courant.
     */
    public String[] getIdObjetFavoris() {
        return getIdObjetFavoris(UserManager.getInstance(ctx).getCurrentUserId());
    }

    /**
     * Cette méthode de surcharge de {@link BDAccess#getIdObjetFavoris()} permets de retourner une liste des Id des objets favoris
     * pour un utilisateur spécifié.
     *
     * @return Les Id des objets favoris de l'utilisateur.
     */
    public String[] getIdObjetFavoris(int idUtilisateur) {

        ArrayList<String> result = new ArrayList<String>();

        String sql = "SELECT id_objet FROM Favoris WHERE id_utilisateur = " + idUtilisateur;
        Cursor cursor = getDbUser().rawQuery(sql, null);

        // No favorites gives an empty array, not null.
        while (cursor.moveToNext()) {
            result.add(cursor.getString(0));
        }

        cursor.close();

        return result.toArray(new String[result.size()]);
    }

    /**
     * Cette methode permet de determiner si un objet est un objet favoris ou non.
     *
     * @param idObjet L'ID de l'objet
     * @return Est-ce un objet favoris ou non
     */
    public boolean existeFavoris(String idObjet) {
        String[] aTableCollonne = null;
        String sFiltre = "";

        aTableCollonne = new String[]{
                "id_objet"};
        sFiltre = "id_objet=?";

        int idUtilisateur = 0;

        // When CNUtilisateursActif is false, favorites are looked up under user id 0 rather than
        // the current user.
        if (ResourceGetter.getBoolean(ctx, "CNUtilisateursActif")) {
            idUtilisateur = UserManager.getInstance(ctx).getCurrentUserId();
        }

        sFiltre += " AND id_utilisateur = " + idUtilisateur;

        Cursor cur = getDbUser().query("Favoris", aTableCollonne,
                sFiltre, new String[]{idObjet}, null, null, null, null);

        boolean isFavoris = cur.moveToFirst();

        cur.close();

        return isFavoris;
    }

    /**
     * Cette méthode permet d'ajouter l'id d'un objet à la liste des favoris.
     *
     * @param idObjet Id de l'objet à ajouter au favoris
     */
    public void ajouterFavoris(String idObjet) {
        int ordre_favoris = 0;

        SQLiteDatabase db = getDbUser();

        // The next order is computed across every user's favorites, not per user. An empty table
        // gives NULL, which the SQLite cursor reads as 0, so the first favorite gets order 0.
        String sql = "SELECT MAX(ordre)+1 FROM Favoris";

        Cursor cur = db.rawQuery(sql, null);

        if (cur.moveToFirst()) {
            ordre_favoris = cur.getInt(0);
        }

        cur.close();

        int idUtilisateur = UserManager.getInstance(ctx).getCurrentUserId();

        ContentValues values = new ContentValues();

        values.put("id_objet", idObjet);
        values.put("id_utilisateur", idUtilisateur);
        values.put("ordre", ordre_favoris);

        // This method does not call existeFavoris before inserting.
        db.insert("Favoris", null, values);
    }

    /**
     * Cette méthode permet d'effacer l'id d'un objet dans les favoris de l'utilisateur courant.
     *
     * @param idObjet L'id de l'objet dans la table "objets".
     */
    public void deleteObjetFromFavoris(String idObjet) {
        int idUtilisateur = UserManager.getInstance(ctx).getCurrentUserId();
        String where = "id_objet=? AND id_utilisateur=" + idUtilisateur;
        getDbUser().delete("Favoris", where, new String[]{idObjet});
    }

    /**
	 * Cette methode permet de changer l'utilisateur associé aux enregistrements de la table Favoris.
     *
     * @param previousUserId Id de l'utilisateur à éliminer des Favoris
     * @param newUserId Id de l'utilisateur qui vas remplacer l'id précédent
     */
    public void changeUserOfFavoris(int previousUserId, int newUserId) {
        // Every favorite of previousUserId is moved at once. The ids are ints, so concatenating
        // them needs no quoting.
        String sql = "UPDATE Favoris SET id_utilisateur = "+ newUserId +" WHERE id_utilisateur = "+ previousUserId;
        getDbUser().execSQL(sql);
    }

    /**
     * Cette méthode permet de copier les favoris de la base de donnée principal.
     *
     * @return Liste des Favoris à copier.
     */
    private ArrayList<HashMap<String, String>> exportFavoris() {

        ArrayList<HashMap<String, String>> favoris;

        favoris = new ArrayList<HashMap<String, String>>();

        String[] colonnes = {"id_objet", "id_type_objet", "id_objet_full", "ordre_favoris"};
        String condition = "";

        Cursor cur = getDb().query("Favoris", colonnes,
                condition, null, null, null, null, null);

        if (cur.moveToFirst()) {
            while (!cur.isAfterLast()) {
                HashMap<String, String> fav = new HashMap<String, String>(4);
                fav.put("id_objet", cur.getString(0));
                fav.put("id_type_objet", cur.getString(1));
                fav.put("id_objet_full", cur.getString(2));
                fav.put("ordre_favoris", cur.getString(3));
                favoris.add(fav);
                cur.moveToNext();
            }
        }

        cur.close();

        // No favorites yields null, not an empty list. Callers must check for null before passing
        // the result to importFavoris, whose loop would throw on null.
        if (favoris.size() <= 0) {
            favoris = null;
        }

        return favoris;
    }

    /**
     * Cette méthode permet de copier les favoris depuis la base de données principal.
     *
     * @return Liste de Favoris à copier.
     */
    private ArrayList<ContentValues> exportFavorisFromMainDatabase() {

        // This opens a separate read-only connection on the main database file and closes it
        // before returning.
        SQLiteDatabase mainDB = SQLiteDatabase.openDatabase(getDbPath().getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);

        ArrayList<ContentValues> result = new ArrayList<ContentValues>();

        String[] colonnes = {"id_objet_full", "ordre_favoris"};
        String condition = "";

        Cursor cur = mainDB.query("Favoris", colonnes,
                condition, null, null, null, null, null);

        // Each main-database row is renamed to the user table's layout: id_objet_full becomes
        // id_objet and ordre_favoris becomes ordre. A NULL order becomes 0, and every row is
        // assigned to the current user.
        while (cur.moveToNext()) {
            ContentValues cv = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cur, cv);

            // Mise a jour du nom de champ full pour s'integrer dans le table existante
            String idObjet = cv.getAsString("id_objet_full");
            cv.put("id_objet", idObjet);
            cv.remove("id_objet_full");

            // Mise a jour du nom de champ order_favoris pour s'integrer dans le table existante
            Integer ordre = cv.getAsInteger("ordre_favoris");
            if (ordre == null) ordre = 0;
            cv.put("ordre", ordre);
            cv.remove("ordre_favoris");

            // Definition de l'utilisateur courant
            cv.put("id_utilisateur", UserManager.getInstance(ctx).getCurrentUserId());

            // Ajout du ContentValues à la liste des lignes à copier
            result.add(cv);
        }
        cur.close();

        mainDB.close();

        return result;
    }

    /**
     * Cette méthode permet d'importer les favoris depuis les données en parametre.
     *
     * @param favoris Liste de favoris à importer.
     */
    private void importFavoris(ArrayList<HashMap<String, String>> favoris) {
        SQLiteDatabase db = getDb();

        ContentValues values = new ContentValues();

        for (HashMap<String, String> fav : favoris) {
            values.put("id_objet", fav.get("id_objet"));
            values.put("id_type_objet", fav.get("id_type_objet"));
            values.put("id_objet_full", fav.get("id_objet_full"));
            values.put("ordre_favoris", fav.get("ordre_favoris"));
            db.insert("Favoris", null, values);
            // One ContentValues is reused, so it is cleared after each insert to keep keys from
            // leaking into the next row.
            values.clear();
        }

        // On supprime les favoris dont l'objet n'existe plus :
        db.execSQL("DELETE FROM Favoris WHERE id_objet_full NOT IN (SELECT id_objet FROM Objets)");
    }

    /**
     * Cette méthode permet d'importer des données depuis une base de donnée principal.
     *
     * @param favoris Liste de favoris à importer.
     */
    private void importFavorisFromMainDatabase(ArrayList<ContentValues> favoris) {

        // This opens a separate read/write connection on the user database file rather than using
        // dbUser, and closes it after inserting.
        SQLiteDatabase favDB = SQLiteDatabase.openDatabase(getDbUserPath().getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READWRITE);

        for (ContentValues cv : favoris) {
            favDB.insert("Favoris", null, cv);
        }

        favDB.close();
    }

    protected SQLiteDatabase getDb() {
        return db;
    }
    protected void setDb(SQLiteDatabase db) {
        this.db = db;
    }
    protected SQLiteDatabase getDbPub() {
        return dbPub;
    }
    protected void setDbPub(SQLiteDatabase dbPub) {
        this.dbPub = dbPub;
    }
    protected SQLiteDatabase getDbUser() {
        return dbUser;
    }
    protected void setDbUser(SQLiteDatabase dbUser) {
        this.dbUser = dbUser;
    }

    /**
     * Cette methode obtien la liste des publicites stocker dans la bd
     *
     * @return La liste des publicités.
     */
    public ArrayList<Publicite> getPublicites() {

        ArrayList<Publicite> resultat = new ArrayList<Publicite>();

        String sql = "SELECT id_pub, json_pub, url_action, json_action FROM Pubs";
        Cursor c = getDbPub().rawQuery(sql, null);
        // On an empty result, isAfterLast is already true and the list comes back empty.
        c.moveToFirst();
        while (!c.isAfterLast()) {

            int id_pub = c.getInt(0);
            String json_pub = c.getString(1);
            String url_action = c.getString(2);
            String json_action = c.getString(3);

            try {
                Publicite pub = Publicite.creerPublicite(ctx.getResources(), id_pub, json_pub, url_action, json_action);
                resultat.add(pub);
            } catch (Exception ex) {
                // A row that cannot be turned into an ad is logged and skipped, so the remaining
                // ads are still returned.
                ex.printStackTrace();
            }

            c.moveToNext();
        }

        c.close();

        return resultat;
    }

    /**
     * Cette methode permet d'avoir une publicite pour un espace donné
     *
     * @param espace
     */
    public Publicite getPublicitePourEspace(String espace) {
        Publicite resultat = null;
        SQLiteDatabase db = getDbPub();
        // Without the ads database, null is returned and nothing is queried.
        if (db == null) {
            resultat = null;
        } else {

            // Locale.US and the zero-padded yyyy-MM-dd HH:mm:ss pattern make the text comparisons
            // with date_debut and date_fin follow chronological order. The time is taken in the
            // device's local time zone.
            String dateAuj = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());

            String[] columns = {"p.*"};
            String tables = " Affichage a JOIN Pubs p ON a.id_pub = p.id_pub ";
            // An ad qualifies only for the requested space, and only if it started strictly before
            // now and ends at or after now.
            String selection = " a.date_fin >= ? AND a.date_debut < ? AND a.espace=? ";
            String[] selectionArgs = {dateAuj, dateAuj, espace};
            String orderby = " RANDOM() ";
            String limit = " 1 ";

            if (ResourceGetter.getBoolean(ctx, "CNUtilisateursActif")) {

                // Cas d'une CN avec utilisateurs actifs on fait un LEFT JOIN des restriction
                tables += String.format(" LEFT JOIN user.Restrictions res ON p.id_pub = res.id_element AND res.type_element=%d ", Integer.valueOf(4));

                // Si l'utilisateur est connecté, on filtre les publicités.
                if (UserManager.getInstance(ctx).isLoggedIn()) {
                    int idUtilisateur = UserManager.getInstance(ctx).getCurrentUserId();
                    // A logged-in user gets unrestricted ads plus the ads restricted to one of
                    // that user's programmes.
                    selection += String.format(" AND (res.id_element IS NULL OR (p.id_pub = res.id_element AND res.id_programme IN (%s))) ", getSQLProgrammeFilterForUtilisateur(idUtilisateur));
                } else {
                    // Sinon , on prend seulement les publicités sans restriction
                    selection += " AND res.id_element IS NULL ";
                }
            }


            // On obtient une publicité aléatoire qui nous convient
            aquireLock(DbLock.USER);
            try {
                // On attache la base de données utilisateur
                db.execSQL(String.format("ATTACH DATABASE '%s' AS user", getDbUserPath().getAbsolutePath()));

                // Columns are read by position from p.*, so indices 0 to 3 follow the column order
                // of the Pubs table. Ordering by RANDOM() with a limit of 1 returns one matching
                // ad picked at random. Any exception thrown here is caught and leaves the result
                // null.
                Cursor c = db.query(tables, columns, selection, selectionArgs, null, null, orderby, limit);
                if (!c.moveToFirst()) {
                    c.close();
                    resultat = null;
                } else {
                    int id_pub = c.getInt(0);
                    String json_pub = c.getString(1);
                    String url_action = c.getString(2);
                    String json_action = c.getString(3);

                    resultat = Publicite.creerPublicite(ctx.getResources(), id_pub, json_pub, url_action, json_action);
                    c.close();
                }

            } catch (Exception e) {
            } finally {
                // On dettache la base de données utilisateur quelque soit le résultat.
                db.execSQL("DETACH DATABASE user");
                releaseLock(DbLock.USER);
            }
        }

        return resultat;
    }

    /**
     * Découpe une phrase en mots (les apostrophes servant de séparateur) et ne garde que ceux d'une longueur minimale.
     */
    protected ArrayList<String> extractWordsInSentence(String sentence, int minLength) {

        ArrayList<String> resultat = new ArrayList<String>();

        // Apostrophes act as separators, so "l'église est" gives "l", "église" and "est". With
        // minLength 3, only "église" and "est" are kept.
        String s = sentence.replace("'", " ");

        StringTokenizer st = new StringTokenizer(s);

        while (st.hasMoreTokens()) {
            String mot = st.nextToken();
            if (mot.length() >= minLength) {
                resultat.add(mot);
            }
        }
        return resultat;
    }

    //// Gestion des occurences ////
    public void remplirListeOccurences(String idObjet, List<Occurence> listeOccurences) {
        remplirListeOccurences(idObjet, listeOccurences, new Date());
    }

    public void remplirListeOccurences(String idObjet, List<Occurence> listeOccurences, Date dateRef) {
        // Création de la date dans deux semaines
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateRef);
        // Calendar.add carries over month and year boundaries, so the window is always 14 days
        // long.
        calendar.add(Calendar.DAY_OF_YEAR, 14);
        Date dateDeuxSemaines = calendar.getTime();

        String dateRefString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(dateRef);
        String dateDeuxSemainesString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(dateDeuxSemaines);

        // DISTINCT applies to the whole selected row; the parentheses do not restrict it to
        // id_occurence.
        String sql = "SELECT DISTINCT(o.id_occurence),libelle_occurence";
        sql += " FROM Occurences o JOIN Horaires_LIEU h ON o.id_occurence = h.id_occurence";
        sql += " WHERE o.libelle_occurence!=''";
        sql += " AND h.id_objet = ?";
        // This keeps occurrences that overlap the 14 days after dateRef: they start before dateRef
        // plus 14 days and end after dateRef. Rows with an empty label are excluded.
        sql += " AND date_debut < ?";
        sql += " AND date_fin > ?";
        // Les prochaines dates sont placées en premier dans la liste
        sql += " ORDER BY ferme ASC, date_debut ASC,date_fin DESC";
        // Arguments bind in placeholder order: idObjet, the end of the window, then dateRef. The
        // ferme column is sorted before the dates, so rows with a lower ferme come first whatever
        // their dates.
        Cursor c = db.rawQuery(sql, new String[]{idObjet, dateDeuxSemainesString, dateRefString});

        c.moveToFirst();
        while (!c.isAfterLast()) {
            int id = c.getInt(0);
            String libelle = c.getString(1);
            Occurence o = new Occurence(id, libelle);
            listeOccurences.add(o);
            c.moveToNext();
        }

        c.close();
    }

    public Lieu.OUVERTURE_LIEU getLieuOuvert(String idLieu) {
    	return getLieuOuvert(idLieu, new Date());
    }

}
