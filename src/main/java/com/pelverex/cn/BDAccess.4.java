package com.pelverex.cn;

import android.accounts.OperationCanceledException;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.pelverex.cn.game.Game;
import com.pelverex.cn.game.GameErrorsImages;
import com.pelverex.cn.game.GameItinerary;
import com.pelverex.cn.game.GameOrderImages;
import com.pelverex.cn.game.GamePuzzle;
import com.pelverex.cn.game.GameQCM;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class BDAccess
{
    private final Context ctx;

    public static enum DbLock
    {
        NONE, ALL, MAIN, PUB, USER
    }

    /**
     * Construit la liste des jeux pour l'objet de la bdd passé en paramètre, avec un maximum de maxJeux, et met le résultat dans la liste des jeux passée.
     *
     * @param idObjet
     * @param listeJeux
     * @param maxJeux
     */
    public void remplirListeJeux(String idObjet, List<Game> listeJeux, int maxJeux)
    {
        this.remplirListeJeux(idObjet, listeJeux, maxJeux, false);
    }

    /**
     * Construit la liste des jeux pour l'objet de la bdd passé en paramètre, avec un maximum de maxJeux, et met le résultat dans la liste des jeux passée.
     *
     * @param idObjet
     * @param listeJeux
     * @param maxJeux
     * @param allJeux
     *            Inclure les jeux avec data NULL
     */
    public void remplirListeJeux(String idObjet, List<Game> listeJeux, int maxJeux, boolean allJeux)
    {
        this.remplirListeJeux(idObjet, listeJeux, maxJeux, allJeux, null);
    }

    /**
     * Rows come from Multimedia for this object with the game type code. Unless allJeux is set,
     * rows with NULL data are excluded. idMultimedia, when given, narrows the result to that one
     * row. Games are appended to listeJeux, and then the whole list, including any earlier
     * entries, is sorted.
     */
    public void remplirListeJeux(String idObjet, List<Game> listeJeux, int maxJeux, boolean allJeux, String idMultimedia)
    {
        Game jeu = null;
        SQLiteDatabase db = this.getDb();
        String aTableCollonne[] =
        { "id_multimedia", "id_type_multimedia", "data_multimedia", "ordre_multimedia", "desc_lang_multimedia" };

        String sFiltre = "id_objet=" + DatabaseUtils.sqlEscapeString(String.valueOf(idObjet)) + " AND id_type_multimedia='" + Multimedia.Type.JEU.toString() + "'";
        if (!allJeux)
            sFiltre += " AND data_multimedia IS NOT NULL";
        if (idMultimedia != null)
            sFiltre += " AND id_multimedia = " + DatabaseUtils.sqlEscapeString(idMultimedia);

        Cursor cur = db.query("Multimedia", aTableCollonne, sFiltre, null, null, null, null, null);
        if (cur.moveToFirst()) {
            int nbJeu = 0;
            byte[] resultData;
            int ordre;
            String resultId, resultDescLang;
            while (cur.isAfterLast() == false) {
                nbJeu++;
                resultId = cur.getString(0);
                resultData = cur.getBlob(2);
                ordre = cur.getInt(3);
                resultDescLang = cur.getString(4);
                jeu = null;
                // A row with NULL data, only reachable with allJeux, becomes a plain Game. A row
                // whose data has a type not listed below leaves jeu null.
                if (resultData != null)
                {
                    // Creation du jeu en fonction de son type
                    switch (Game.getTypeJeuFromPList(resultData))
                    {
                    case QCM:
                        jeu = new GameQCM(ctx, idObjet, resultId, resultData, resultDescLang, ordre, "");
                        break;
                    case ORDRE:
                        jeu = new GameOrderImages(ctx, idObjet, resultId, resultData, resultDescLang, ordre, "");
                        break;
                    case ERREURS:
                        jeu = new GameErrorsImages(ctx, idObjet, resultId, resultData, resultDescLang, ordre, "");
                        break;
                    case PUZZLE:
                        jeu = new GamePuzzle(ctx, idObjet, resultId, resultData, resultDescLang, ordre, "");
                        break;
                    case ITINERAIRE:
                    	jeu = new GameItinerary(ctx, idObjet, resultId, resultData, resultDescLang, ordre, "");
                    	break;
                    default:
                        break;
                    }
                }
                else
                    jeu = new Game(ctx, idObjet, resultId, resultData, resultDescLang, ordre, "");

                listeJeux.add(jeu);
                // The count includes every row read, and a maxJeux of 0 or less means no limit.
                // Breaking before moveToNext stops after exactly maxJeux rows.
                if (maxJeux > 0 && maxJeux == nbJeu) break;
                cur.moveToNext();
            }
        }
        cur.close();
        Collections.sort(listeJeux);
    }

    /**
     * Compte le nombre de jeux pour l'objet spécifié
     * 
     * @param idObjet
     * @return
     */
    public int getNbJeuxForObjet(String idObjet)
    {
        return this.getNbJeuxForObjet(idObjet, false);
    }
    
    /**
     * Compte le nombre de jeux pour l'objet spécifié
     * 
     * @param idObjet ID de l'objet à compter
     * @param allJeux Compter les jeux à data NULL
     * @return
     */
    public int getNbJeuxForObjet(String idObjet, boolean allJeux)
    {
        SQLiteDatabase db = this.getDb();
        String aTableCollonne[] =
        { "COUNT(id_multimedia)" };


        // The type is written here as the literal 'J', whereas the list methods use
        // Multimedia.Type.JEU. The two must name the same code for counts and lists to agree.
        String sFiltre = "id_objet=" + DatabaseUtils.sqlEscapeString(String.valueOf(idObjet)) + " AND id_type_multimedia='J'" + (allJeux ? "" : " AND data_multimedia IS NOT NULL");

        Cursor cur = db.query("Multimedia", aTableCollonne, sFiltre, null, null, null, null, null);
        int nbDiapos = 0;
        if (cur.moveToFirst()) {
            nbDiapos = cur.getInt(0);
        }
        cur.close();
        return nbDiapos;
    }
    
    public byte[] getJeuDataForObjet(Objet objetPere) throws Exception
    {
        return getMultimediaTypeForObjet(Multimedia.Type.JEU.toString(), objetPere);
    }
    
    public byte[] getJeuDataForIdObjet(String id) throws Exception 
    {
        return getMultimediaDataForIdObjet(Multimedia.Type.JEU.toString(), id);
    }
    
    public int getIdJeuForIdObjet(String id)
    {
        return getIdMultimediaForIdObjet(Multimedia.Type.JEU, id);
    }
    
    /**
     * Returns null when no row has this id or when the data's game type is not one of the cases
     * below. Unlike the list method, rows with NULL data are not treated separately.
     */
    public Game getJeuById(String idJeu)
    {
        Game jeu = null;
        SQLiteDatabase db = this.getDb();
        String aTableCollonne[] =
        { "id_multimedia", "id_type_multimedia", "data_multimedia", "ordre_multimedia", "desc_lang_multimedia", "id_objet" };

        String sFiltre = "id_multimedia = " + DatabaseUtils.sqlEscapeString(String.valueOf(idJeu));

        Cursor cur = db.query("Multimedia", aTableCollonne, sFiltre, null, null, null, null, null);
        if (cur.moveToFirst()) {
            byte[] resultData;
            int ordre;
            String resultId, resultDescLang, idObjet;
            resultId = cur.getString(0);
            resultData = cur.getBlob(2);
            ordre = cur.getInt(3);
            resultDescLang = cur.getString(4);
            idObjet = cur.getString(5);
            // Creation du jeu en fonction de son type
            switch (Game.getTypeJeuFromPList(resultData))
            {
            case QCM:
                jeu = new GameQCM(ctx, idObjet, resultId, resultData, resultDescLang, ordre, "");
                break;
            case ORDRE:
                jeu = new GameOrderImages(ctx, idObjet, resultId, resultData, resultDescLang, ordre, "");
                break;
            case ERREURS:
                jeu = new GameErrorsImages(ctx, idObjet, resultId, resultData, resultDescLang, ordre, "");
                break;
            case PUZZLE:
                jeu = new GamePuzzle(ctx, idObjet, resultId, resultData, resultDescLang, ordre, "");
                break;
            case ITINERAIRE:
            	jeu = new GameItinerary(ctx, idObjet, resultId, resultData, resultDescLang, ordre, "");
            	break;
            default:
                break;
            }
        }
        cur.close();
        return jeu;
    }
    
    public OffreSpeciale getOffreSpeciale(String idObjet) 
    {
        OffreSpeciale offre = null;
        SQLiteDatabase db = this.getDb();
        String aTableCollonne[] =
        { "id_multimedia", "id_type_multimedia", "data_multimedia", "ordre_multimedia", "desc_lang_multimedia" };

        String sFiltre = "id_objet=" + DatabaseUtils.sqlEscapeString(String.valueOf(idObjet)) + " AND id_type_multimedia='" + Multimedia.Type.OFFRE.toString() + "'";

        Cursor cur = db.query("Multimedia", aTableCollonne, sFiltre, null, null, null, null, null);
        // On a fresh cursor moveToNext lands on the first row. Only that row is used when an
        // object has several offers.
        if (cur.moveToNext()) {
            byte[] resultData;
            int ordre;
            String resultId, resultDescLang;
            resultId = cur.getString(0);
            resultData = cur.getBlob(2);
            ordre = cur.getInt(3);
            resultDescLang = cur.getString(4);
            offre = new OffreSpeciale(idObjet, resultId, resultData, resultDescLang, ordre, null);
            offre.init(this.ctx);
        }
        cur.close();
        return offre;

    }
    
    public String getOffreSpecialeID(String idObjet) 
    {
        String id = null;
        SQLiteDatabase db = this.getDb();
        String aTableCollonne[] =
        { "id_multimedia" };

        String sFiltre = "id_objet=" + DatabaseUtils.sqlEscapeString(String.valueOf(idObjet)) + " AND id_type_multimedia='" + Multimedia.Type.OFFRE.toString() + "'";

        Cursor cur = db.query("Multimedia", aTableCollonne, sFiltre, null, null, null, null, null);
        // Only the first matching offer id is returned, or null when there is none.
        if (cur.moveToNext()) {
            id = cur.getString(0);
        }
        cur.close();
        return id;

    }
    
    // COUPONS
    
    /**
     * Compte le nombre de bons pour l'objet spécifié
     * 
     * @param idObjet
     * @return
     */
    public int getNbOffresForObjet(String idObjet)
    {
        return getNbOffresForObjet(idObjet, false);
    }
    
    /**
     * Compte le nombre de bons pour l'objet spécifié
     * 
     * @param idObjet ID de l'objet à compter
     * @param allOffres Compter les offres à data NULL
     * @return
     */
    public int getNbOffresForObjet(String idObjet, boolean allOffres)
    {
        SQLiteDatabase db = this.getDb();
        String aTableCollonne[] =
        { "COUNT(id_multimedia)" };


        // The type is written here as the literal 'O', whereas getOffreSpeciale uses
        // Multimedia.Type.OFFRE. The two must name the same code.
        String sFiltre = "id_objet=" + DatabaseUtils.sqlEscapeString(String.valueOf(idObjet)) + " AND id_type_multimedia='O'" + (allOffres ? "" : " AND data_multimedia IS NOT NULL");

        Cursor cur = db.query("Multimedia", aTableCollonne, sFiltre, null, null, null, null, null);
        int nbOffres = 0;
        if (cur.moveToFirst()) {
            nbOffres = cur.getInt(0);
        }
        cur.close();
        return nbOffres;
    }
    
    public Multimedia.Type getTypeMultimedia(String idMultimedia)
    {
    	Multimedia.Type result = null;
    	SQLiteDatabase db = this.getDb();
        String sql = "SELECT id_type_multimedia FROM Multimedia WHERE id_multimedia = ?";
        String[] filter = new String[]{ idMultimedia };
        Cursor cursor = db.rawQuery(sql, filter);
        if (cursor.moveToNext())
        {
        	String idType = cursor.getString(0);
        	result = getTypeMultimedia(idType);
        }
        cursor.close();
        return result;
    }

    public ArrayList<GPSPoint> getMinAndMaxCoordinatesOfObjetsWithIDs(List<String> listeIdObjets)
    {
        // These start outside the valid latitude and longitude ranges. An aggregate without GROUP
        // BY always returns one row, so the query overwrites them.
        GPSPoint coinOuestSup=new GPSPoint(91,181);
        GPSPoint coinEstInf=new GPSPoint(-91,-181);
        List<String> quotedIds = new ArrayList<String>(listeIdObjets.size());
        for (String idObjet : listeIdObjets)
            quotedIds.add(DatabaseUtils.sqlEscapeString(String.valueOf(idObjet)));
        String ids = TextUtils.join(",", quotedIds);
        // An empty id list becomes a single quoted literal, so the IN list is never empty.
        if (quotedIds.isEmpty())
            ids = "''";

        // Compute the map region
        String sql = String.format("SELECT "+
                                   "MIN(lgt_objet),MIN(lat_objet),"+
                                   "MAX(lgt_objet),MAX(lat_objet) "+
                                   "FROM Objets "+
                                   "WHERE id_objet IN (%s)", ids);
        SQLiteDatabase db = this.getDb();
        Cursor cur = db.rawQuery(sql, null);
        ArrayList<GPSPoint> retour = new ArrayList<GPSPoint>(2);

        // coordinates exist
        if (cur.moveToFirst()) {
            coinOuestSup.setLongitude(cur.getDouble(0));
            coinOuestSup.setLatitude(cur.getDouble(1));
            coinEstInf.setLongitude(cur.getDouble(2));
            coinEstInf.setLatitude(cur.getDouble(3));
        }
        cur.close();
        // Index 0 holds the minimum longitude and latitude, and index 1 holds the maximums.
        retour.add(coinOuestSup);
        retour.add(coinEstInf);
        return retour;
    }

    /**
     * Get the locations of objects whose IDs are specified in the idsObjet list
     * @param idsObjet
     * @param refPoint Reference point to compute itineraries position
     * @return
     */
    public HashMap<String, GPSPoint> getObjetsLocationFromIds(ArrayList<String> idsObjet, GPSPoint refPoint)
    {
        HashMap<String, GPSPoint> retour = null;
        // The result is null both for an empty id list and when no row matches. Callers must
        // handle null rather than an empty map.
        if (idsObjet.size()>0) {
            retour = new HashMap<String, GPSPoint>(idsObjet.size());
            List<String> quotedIds = new ArrayList<String>(idsObjet.size());
            for (String idObjet : idsObjet)
                quotedIds.add(DatabaseUtils.sqlEscapeString(String.valueOf(idObjet)));
            String ids = TextUtils.join(",", quotedIds);
            SQLiteDatabase db = this.getDb();
            Cursor cur = db.rawQuery("SELECT id_objet,lat_objet,lgt_objet FROM Objets WHERE id_objet IN ("+ids+")", null);
            if (cur.moveToFirst()) {
                while (!cur.isAfterLast()) {
                    String id = cur.getString(0);
                    double lat = cur.getDouble(1);
                    double lgt = cur.getDouble(2);
                    // Ids starting with VISI are visits. Their number follows the five-character
                    // prefix "VISI-", so "VISI-12" gives visit 12.
                    if (id.indexOf("VISI") == 0) {
                        int idVisite = Integer.parseInt(id.substring("VISI-".length()));
                        Visite v = getVisiteByID(idVisite);
                        // The visit position depends on refPoint, so it has to be set before its
                        // latitude and longitude are read.
                        setPositionDistanceVisite(v, refPoint);
                        lat = v.getLatitude();
                        lgt = v.getLongitude();
                        
                        // Fall back to the coordinates of the first step's object
                        if ((lat == 0) || (lgt == 0)) {
                            ArrayList<Etape> etapes = new ArrayList<Etape>();
                            this.remplirListeEtapes(idVisite, etapes, 0., 0., false);
                            Objet o = getObjetByID(etapes.get(0).getIdObjet());
                            lat = o.getLatitude();
                            lgt = o.getLongitude();
                        }
                    }
                    retour.put(id, new GPSPoint(lat, lgt));
                    cur.moveToNext();
                }
            }
            else {
                retour = null;
            }
            cur.close();
        }
        return retour;
    }

    /**
     * Get the locations of objects whose IDs are specified in the idsObjet array
     * and sort them by distance ascending
     * @param idsObjet
     * @param refPoint Reference point to compute itineraries position
     * @return
     */
    public TreeMap<String, Integer> sortObjectIdsByDistance(ArrayList<String> idsObjet, GPSPoint refPoint) 
    {
        // Without a reference point, distances are measured from latitude 0, longitude 0.
        if (refPoint == null) refPoint = new GPSPoint(0., 0.);
        HashMap<String, GPSPoint> items = this.getObjetsLocationFromIds(idsObjet, refPoint);
        if (items == null) items = new HashMap<String, GPSPoint>();
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        SortMapByValue<String, Integer> comparator = new SortMapByValue<String, Integer>(map);
        TreeMap<String, Integer> sortedMap = new TreeMap<String, Integer>(comparator);
        float[] result = { 0 };
        Integer distance;
        String key;
        GPSPoint point;
        Set<String> keys = items.keySet();
        Iterator<String> itr = keys.iterator();
        while(itr.hasNext()) {
            key = itr.next();
            point = items.get(key);
            Location.distanceBetween(refPoint.getLatitude(), refPoint.getLongitude(), point.getLatitude(), point.getLongitude(), result);
            // distanceBetween gives metres, and the value is truncated to whole metres: 1234.7 m
            // becomes 1234.
            distance = Float.valueOf(result[0]).intValue();
            // Des fois que boucle et valeur différente
            if (map.get(key) == null) 
                map.put(key, distance);
            else if (map.get(key) < distance)
                map.put(key, distance);
        }
        // Ids that have no location row still get an entry, with distance 0, so they sort among
        // the nearest.
        for (String idObjet : idsObjet) {
            if (!map.containsKey(idObjet))
                map.put(idObjet, 0);
        }
        // The comparator sorts by looking up values in map, so map must be complete before putAll;
        // a key added afterwards would be compared against a missing value.
        sortedMap.putAll(map);
        return sortedMap;
    }
    
    public void remplirListeRubriques(List<Rubrique> listeRubriques)
    {
        this.remplirListeRubriques(listeRubriques, null);
    }

    public Rubrique getRubriqueById(Integer idRubrique)
    {
        Rubrique result = null;
        
        // Colonnes et tables de la requête
        String aTableCollonne[] = { "id_rub", "id_rub_pere", "numberOfChildren", "libelle_rub", "img_rub", "img_tous_rub", "epingle_rub", "tri_rub", "volatile_rub", "ordre_rub" };
        String tableList = "Rubriques r";
        String filtre = (idRubrique == null ? null : "id_rub=" + idRubrique.toString());
        
        // Si les utilisateurs sont actifs
        if (ResourceGetter.getBoolean(this.ctx, "CNUtilisateursActif"))
        {
            // Jointure sur les restrictions de la base utilisateurs
            tableList += String.format(" LEFT JOIN user.Restrictions res ON r.id_rub = res.id_element AND res.type_element = %d ", Integer.valueOf(5));
            // On récupère un filtre sur les programmes de l'utilisateur
            if (filtre == null)
                filtre = "";
            else 
                filtre += " AND ";
            if (UserManager.getInstance(this.ctx).isLoggedIn())
            {
                int idUtilisateur = UserManager.getInstance(this.ctx).getCurrentUserId();
                // La rubrique doit être autorisée par l'un des programmes
                filtre += String.format(" (res.id_element IS NULL OR (r.id_rub = res.id_element AND res.id_programme IN (%s)))", this.getSQLProgrammeFilterForUtilisateur(idUtilisateur));
            }
            else
            {
                // Non connecté
                filtre += " res.id_element IS NULL ";
            }
        }
        
        // A cancelled task returns here before any lock is taken or anything is attached.
        if (this.getAttachedTask() != null && this.getAttachedTask().isCancelled())
        {
            return result;
        }
        // Locks are taken MAIN then USER and released in reverse order in finally. This holds even
        // on the early return below, so the database is detached before either lock is freed.
        this.aquireLock(DbLock.MAIN);
        this.aquireLock(DbLock.USER);
        HashMap<Integer, Rubrique> mapRubrique = null;
        Cursor cur;
        try
        {
            if (this.getDbUser() != null)
            {
                // Close user database before attaching it
                if (this.getDbUser().isOpen())
                    this.getDbUser().close();
            }
            // The user database is attached to the main connection under the alias user, because
            // the query's LEFT JOIN reads user.Restrictions. It is attached even when users are
            // inactive, so the DETACH in finally always has something to detach.
            this.getDb().execSQL(String.format("ATTACH '%s' AS user", this.getDbUserPath().getAbsolutePath()));
            cur = this.getDb().query(tableList, aTableCollonne, filtre, null, null, null, null, null);
            if (cur == null)
                return null;

            mapRubrique = new HashMap<Integer, Rubrique>(cur.getCount());
            int idColumn = cur.getColumnIndex("id_rub");
            int idPereColumn = cur.getColumnIndex("id_rub_pere");
            int libelleColumn = cur.getColumnIndex("libelle_rub");
            int imageColumn = cur.getColumnIndex("img_rub");
            int imageTousColumn = cur.getColumnIndex("img_tous_rub");
            int epingleColumn = cur.getColumnIndex("epingle_rub");
            int volatileColumn = cur.getColumnIndex("volatile_rub");
            int numberOfChildrenColumn = cur.getColumnIndex("numberOfChildren");
            int ordreColumn = cur.getColumnIndex("ordre_rub");
            int triColumn = cur.getColumnIndex("tri_rub");
            
            cur.moveToFirst();
            
            while (cur.isAfterLast() == false) 
            {
                if (this.getAttachedTask() != null && this.getAttachedTask().isCancelled())
                {
                    cur.close();
                    throw new OperationCanceledException();
                }
                
                String ID = cur.getString(idColumn);
                String IDPere = cur.getString(idPereColumn);
                // A NULL parent is treated as "0", which marks a top-level rubrique (isChild
                // false).
                if (IDPere == null)
                    IDPere = Integer.toString(0);
                String libelle = cur.getString(libelleColumn);
                byte[] image = cur.getBlob(imageColumn);
                byte[] imageTous = cur.getBlob(imageTousColumn);
                byte[] epingle = cur.getBlob(epingleColumn);
                boolean isChild, isVolatile;
                isChild = !IDPere.equalsIgnoreCase(Integer.toString(0));
                isVolatile = cur.getInt(volatileColumn) > 0;
                int numberOfChildren = cur.getInt(numberOfChildrenColumn);
                // The object count is not read here and is always 0 for rubriques built by this
                // method.
                int nbObjets = 0;
                int ordre = cur.getInt(ordreColumn);
                Rubrique.Tri tri = Rubrique.getTriValueForString(cur.getString(triColumn));

                result = new Rubrique(ID, IDPere, libelle, image, imageTous, epingle, isChild, isVolatile, numberOfChildren, nbObjets, ordre, tri);
                // Integer.decode reads a leading 0 as octal and 0x as hex, so an ID of "010" is
                // keyed as 8. A non-numeric ID throws NumberFormatException, which the generic
                // catch below only prints.
                mapRubrique.put(Integer.decode(ID), result);
                cur.moveToNext();
            }
            cur.close(); 
        }
        catch (OperationCanceledException e)
        {
            Log.d("CANCEL", "Operation cancelled");
            mapRubrique.clear();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // On détache la base de données utilisateur
            this.getDb().execSQL("DETACH DATABASE user");
            
            this.releaseLock(DbLock.USER);
            this.releaseLock(DbLock.MAIN);
        }
        
        // This holds the last row built, so with a null idRubrique and no restriction filter it is
        // whichever rubrique the cursor returned last.
        return result;
    }
}
