package com.pelverex.cn;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.text.TextUtils;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class BDAccess {

  public enum DbLock {NONE, ALL, MAIN, PUB, USER}

  public enum SQLOrderBy {NONE, NAME, DISTANCE, ORDRE_FAVORIS, DATE_ASC, DATE_DESC}

  private static String joinQuoted(List<String> values) {
    // An empty or null list becomes '', so "IN (...)" is still valid SQL.
    if (values == null || values.isEmpty()) return "''";
    StringBuilder sb = new StringBuilder();
    for (String v : values) {
      if (sb.length() > 0) sb.append(',');
      // sqlEscapeString wraps the value in single quotes and doubles any quote inside it.
      // String.valueOf turns a null element into the text "null".
      sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(v)));
    }
    return sb.toString();
  }


  public int remplirListeIdsEvenements(List<String> maBibliotheque, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, Date dateDebut, Date dateFin, String idObjetLie, Programme programme) {
    // A null rubrique becomes 0, which skips the rubrique filter below.
    if (idRubrique == null) {idRubrique = 0;}

    ArrayList<String> idsObjetEVMT = new ArrayList<String>();
    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US );
    String  stringDateDebut =  null, stringDateFin = null;
    String wa;
    if(dateDebut != null) stringDateDebut = dateFormatter.format(dateDebut);
    if(dateFin != null) stringDateFin = dateFormatter.format(dateFin);
    String critereDateDebut = "", critereDateFin = "";
    // An event is kept when it overlaps the range: it starts before the range end and ends on or
    // after the range start. The values are compared as text, which matches time order because the
    // pattern is zero-padded and goes from year down to seconds.
    if (stringDateFin != null) critereDateDebut = " date_debut < '" + stringDateFin + "' ";
    if(stringDateDebut != null) critereDateFin = " AND date_fin >= '" + stringDateDebut + "' ";

    /****************************************************************
     * Recherche des identifiants des evenements dans la plage de dates fournies
     ****************************************************************/

    String dateOrderString;
    if(tri == SQLOrderBy.DATE_DESC) dateOrderString = "DESC";
    else dateOrderString = "ASC";
    if (stringDateDebut == null && stringDateFin == null) wa = "";
    else wa = "WHERE";

    // An event with several periods is ranked by its earliest start (MIN per id_objet). The
    // direction is DESC only for DATE_DESC and ASC for every other sort.
    String sql = "SELECT id_objet,MIN(date_debut) as min_date_debut FROM Affichage_EVMT " + wa + " " + critereDateDebut + " " + critereDateFin + " GROUP BY id_objet ORDER BY min_date_debut " + dateOrderString;
    Cursor cur = getDb().rawQuery(sql, null);
    if (cur.moveToFirst())
    {
      while (!cur.isAfterLast())
      {
        idsObjetEVMT.add(cur.getString(0));
        cur.moveToNext();
      }
    }
    cur.close();

    /****************************************************************
     * Recherche des identifiants des évènements liés à une rubrique
     ****************************************************************/

    String stringIdsObjetEVMT = joinQuoted(idsObjetEVMT);

    String tables = "Objets o JOIN lien_Objets_Rubriques lor ON o.id_objet = lor.id_objet";
    // DISTINCT is needed because an object linked to several rubriques or object links would
    // otherwise come back more than once.
    String[] columns = new String[]{"DISTINCT(o.id_objet)"};
    String selection = " o.etape=0 AND o.id_objet IN (" + stringIdsObjetEVMT + ") " + getSQLDatePublicationFilterWithAlias("o", "AND");

    if (idRubrique > 0)
     selection += " AND lor.id_rub = " + Integer.toString(idRubrique);

    String order;
    // DISTANCE leaves the SQL unordered because the distance sort is done in Java after the query.
    if (tri == SQLOrderBy.DISTANCE) order = "";
    else order = "o.libelle_objet COLLATE NOCASE ASC"; //Tri des objets de l'ensemble des rubriques visibles

    // This is an inner join, so ORDRE_FAVORIS also limits the results to objects present in
    // Favoris.
    if (tri == SQLOrderBy.ORDRE_FAVORIS) {
      tables += " JOIN Favoris f ON f.id_objet_full = o.id_objet";
    }
    switch (tri) {
      case NAME:
        order = "o.libelle_objet ASC";
        break;
      case ORDRE_FAVORIS:
        order = "o.libelle_objet ASC";
        break;
      case DATE_ASC:
      case DATE_DESC:
        // This CASE gives each id its rank in the date-sorted first query, so the final query
        // keeps that date order. For example, ids [a,b,c] give CASE o.id_objet WHEN 'a' THEN 0
        // WHEN 'b' THEN 1 WHEN 'c' THEN 2 END. If no event matched, the name order stays in place.
        if(idsObjetEVMT.size() > 0) {
          int i = 0;
          StringBuilder sb = new StringBuilder();
          sb.append(" CASE o.id_objet ");
          for (String idObjetEVMT: idsObjetEVMT) {
            sb.append(" WHEN ");
            sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(idObjetEVMT)));
            sb.append(" THEN ");
            sb.append(i);
            i++;
          }
          sb.append(" END ");
          order = sb.toString();
        }

        break;
    }

    /****************************************************************
     * Cas des évènements liés à un objet précis
     ****************************************************************/

    String[] selectionArgs = null;
    if (idObjetLie != null) {
      // The given object may sit on either side of the link, so both columns are matched.
      tables += " JOIN lien_Objets_Objets loo ON (loo.id_objet = o.id_objet OR loo.id_objet_lie = o.id_objet) ";
      selection += " AND (loo.id_objet = ? OR loo.id_objet_lie = ?) ";
      selectionArgs = new String[]{idObjetLie, idObjetLie};
    }

    /****************************************************************
     * Exclusion des objets restreints
     ****************************************************************/

    String tmpTableQuery = "";
    List<String> listIdsRestreints = getListIdsRestreints();
    // Restricted objects are excluded. A null or empty list adds no condition.
    selection += ((listIdsRestreints == null || listIdsRestreints.isEmpty())?"":String.format(" AND o.id_objet NOT IN (%s)", joinQuoted(listIdsRestreints)));

    /****************************************************************
     * Restriction des évènements au programme fourni
     ****************************************************************/

    if(programme != null) {
      // Joining on the "user" database only works after the ATTACH below. Integer.parseInt throws
      // on a non-numeric programme id, and that happens before the lock is taken.
      tables += String.format(" JOIN user.Restrictions res_prog ON o.id_objet = res_prog.id_element AND res_prog.type_element = %d", 3);
      selection += String.format(" AND res_prog.id_programme = %d", Integer.parseInt(programme.getId()));
    }

    /****************************************************************
     * Préparation pour obtention des Id via Cursor
     ****************************************************************/
    aquireLock(DbLock.USER);
    int result = 0;
    try {
      getDb().execSQL(String.format("ATTACH DATABASE '%s' AS user", getDbUserPath().getAbsolutePath()));

      if(tmpTableQuery.length() > 0) {
        getDb().execSQL(tmpTableQuery);
      }

      // A limit of 0 or less means no LIMIT clause.
      cur = getDb().query(tables, columns, selection, selectionArgs, null, null, order, limit > 0 ? Integer.toString(limit) : null);

      if (cur.moveToFirst()) {
        // The array is sized from getCount and filled by cursor position, so it always holds one
        // id per row.
        String[] listIds = new String[cur.getCount()];
        while (!cur.isAfterLast()) {
          listIds[cur.getPosition()] = cur.getString(0);
          cur.moveToNext();
        }

        if (tri == SQLOrderBy.DISTANCE) {
          ArrayList<String> listIDS = new ArrayList<>(Arrays.asList(listIds));
          TreeMap<String, Integer> hm = sortObjectIdsByDistance(listIDS, new GPSPoint(latitude_courante, longitude_courante));
          if (hm != null) {
            // Clearing first matters when the map has fewer keys than there are rows. Slots past
            // its keys stay null, are still added to maBibliotheque and are counted in the result.
            Arrays.fill(listIds, null);
            hm.keySet().toArray(listIds);
          }
        }

        if (listIds != null) {
          for (String s: listIds) {
            maBibliotheque.add(s);
          }
          result = listIds.length;
        }
      }
      cur.close();
    } catch (Exception e) {
      // Exceptions are swallowed here. The caller gets the count reached so far, which is 0 unless
      // the ids were already added.
      return result;
    } finally {
      getDb().execSQL("DETACH DATABASE user");
      releaseLock(DbLock.USER);
    }
    return result;
  }



  public void remplirListeEvenements(List<Objet> maBibliotheque, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, Date dateDebut, Date dateFin, String idObjetLie) {
    if (idRubrique == null) {idRubrique = 0;}

    ArrayList<String> idsObjetEVMT = new ArrayList<String>();
    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US );
    String  stringDateDebut =  null, stringDateFin = null;
    String wa;
    if(dateDebut != null) stringDateDebut = dateFormatter.format(dateDebut);
    if(dateFin != null) stringDateFin = dateFormatter.format(dateFin);
    String critereDateDebut = "", critereDateFin = "";
    if (stringDateFin != null) critereDateDebut = " date_debut < '" + stringDateFin + "' ";
    if(stringDateDebut != null) critereDateFin = " AND date_fin >= '" + stringDateDebut + "' ";

    /****************************************************************
     * Recherche des identifiants des evenements dans la plage de dates fournies
     ****************************************************************/

    String dateOrderString;
    if(tri == SQLOrderBy.DATE_DESC) dateOrderString = "DESC";
    else dateOrderString = "ASC";
    if (stringDateDebut == null && stringDateFin == null) wa = "";
    else wa = "WHERE";

    String sql = "SELECT id_objet,MIN(date_debut) as min_date_debut FROM Affichage_EVMT " + wa + " " + critereDateDebut + " " + critereDateFin + " GROUP BY id_objet ORDER BY min_date_debut " + dateOrderString;
    Cursor cur = getDb().rawQuery(sql, null);
    if (cur.moveToFirst())
    {
      while (!cur.isAfterLast())
      {
        idsObjetEVMT.add(cur.getString(0));
        cur.moveToNext();
      }
    }
    cur.close();

    /****************************************************************
     * Recherche des identifiants des évènements liés à une rubrique
     ****************************************************************/

    String stringIdsObjetEVMT = joinQuoted(idsObjetEVMT);

    String tables = "Objets o JOIN lien_Objets_Rubriques lor ON o.id_objet = lor.id_objet";
    String[] columns = new String[]{"DISTINCT(o.id_objet)"};
    String selection = " o.etape=0 AND o.id_objet IN (" + stringIdsObjetEVMT + ") " + getSQLDatePublicationFilterWithAlias("o", "AND");

    if (idRubrique > 0)
      selection += " AND lor.id_rub = " + Integer.toString(idRubrique);

    String order;
    if (tri == SQLOrderBy.DISTANCE) order = "";
    else order = "o.libelle_objet COLLATE NOCASE ASC"; //Tri des objets de l'ensemble des rubriques visibles

    if (tri == SQLOrderBy.ORDRE_FAVORIS) {
      tables += " JOIN Favoris f ON f.id_objet_full = o.id_objet";
    }
    switch (tri) {
      case NAME:
        order = "o.libelle_objet ASC";
        break;
      case ORDRE_FAVORIS:
        order = "o.libelle_objet ASC";
        break;
      case DATE_ASC:
      case DATE_DESC:
        if(idsObjetEVMT.size() > 0) {
          int i = 0;
          StringBuilder sb = new StringBuilder();
          sb.append(" CASE o.id_objet ");
          for (String idObjetEVMT: idsObjetEVMT) {
            sb.append(" WHEN ");
            sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(idObjetEVMT)));
            sb.append(" THEN ");
            sb.append(i);
            i++;
          }
          sb.append(" END ");
          order = sb.toString();
        }

        break;
    }

    /****************************************************************
     * Cas des évènements liés à un objet précis
     ****************************************************************/

    String[] selectionArgs = null;
    if (idObjetLie != null) {
      tables += " JOIN lien_Objets_Objets loo ON (loo.id_objet = o.id_objet OR loo.id_objet_lie = o.id_objet) ";
      selection += " AND (loo.id_objet = ? OR loo.id_objet_lie = ?) ";
      selectionArgs = new String[]{idObjetLie, idObjetLie};
    }

    /****************************************************************
     * Exclusion des objets restreints
     ****************************************************************/

    String tmpTableQuery = "";
    List<String> listIdsRestreints = getListIdsRestreints();
    selection += ((listIdsRestreints == null || listIdsRestreints.isEmpty())?"":String.format(" AND o.id_objet NOT IN (%s)", joinQuoted(listIdsRestreints)));

    /****************************************************************
     * Préparation pour obtention des Id via Cursor
     ****************************************************************/
    getDb().execSQL(String.format("ATTACH DATABASE '%s' AS user", getDbUserPath().getAbsolutePath()));

    if(tmpTableQuery.length() > 0) {
      getDb().execSQL(tmpTableQuery);
    }

    cur = getDb().query(tables, columns, selection, selectionArgs, null, null, order,limit>0?Integer.toString(limit):null);

    if (cur.moveToFirst()) {

      String [] listIds = new String[cur.getCount()];

      while (!cur.isAfterLast())
      {
        listIds[cur.getPosition()] = cur.getString(0);
        cur.moveToNext();
      }

      Objet o;
      for (int i = 0; i<listIds.length; i++) {
        o = getObjetByID(listIds[i]);
        if (isGeolocalised) {
          float [] r = new float[1];
          r[0] = 0;
          // distanceBetween writes the distance in metres to r[0].
          Location.distanceBetween(latitude_courante, longitude_courante, o.getLatitude(), o.getLongitude(), r);
          o.setDistance(r[0]);
        }
        maBibliotheque.add(o);
      }
      // Objects are sorted only when geolocalised and the sort is DISTANCE or NAME. With DISTANCE
      // and no location they stay in the unspecified SQL order. The sort covers the whole list,
      // including entries already in it.
      if (isGeolocalised && (tri == SQLOrderBy.DISTANCE || tri == SQLOrderBy.NAME)) {
        Collections.sort(maBibliotheque);
      }

    }
    cur.close();
    getDb().execSQL("DETACH DATABASE user");
  }

  public void remplirListeObjetsEtapes(int idVisite, List<Objet> listeObjets, double lat_courante, double lgt_courante, boolean isGeolocalised) {
    String sFiltre = "id_visite='" + idVisite + "'";
    String[] aTableCollonne = new String[]{"id_objet","libelle_etape"};
    Cursor cur = getDb().query("Etapes", aTableCollonne, sFiltre, null, null, null, "ordre_etape");
    // The list is cleared first, so it ends up holding only this tour's steps, in ordre_etape
    // order.
    listeObjets.clear();
    if (cur.moveToFirst())
    {
      while (!cur.isAfterLast())
      {
        String idObjet = cur.getString(0);
        String libelleEtape = cur.getString(1);

        Objet o = getObjetByID(idObjet);
        // The object's label is replaced by the step's label for this tour.
        o.setLibelle(libelleEtape);
        listeObjets.add(o);
        cur.moveToNext();
      }
    }
    cur.close();
  }

  public void remplirListeEtapes(int idVisite, List<Etape> listeEtapes) {
    String sFiltre = "id_visite='" + idVisite + "'";
    String[] aTableCollonne = new String[]{"id_etape","libelle_etape", "ordre_etape", "id_objet"};
    Cursor cur = getDb().query("Etapes", aTableCollonne, sFiltre, null, null, null, "ordre_etape");
    listeEtapes.clear();
    if (cur.moveToFirst())
    {
      while (!cur.isAfterLast())
      {
        int id_etape = cur.getInt(0);
        String titre = cur.getString(1);
        int ordre = cur.getInt(2);
        String id_objet = cur.getString(3);

        listeEtapes.add(new Etape(idVisite, id_etape, titre, ordre, id_objet));
        cur.moveToNext();
      }
    }
    cur.close();
  }

  /**
   * The position and geolocation arguments are ignored.
   */
  public void remplirListeEtapes(int idVisite, List<Etape> listeEtapes, double lat_courante, double lgt_courante, boolean isGeolocalised) {
    remplirListeEtapes(idVisite, listeEtapes);
  }

  public Etape getEtapeById(int idVisite, int idEtape) {
    String sFiltre = "id_visite=" + idVisite + " AND id_etape=" + idEtape;
    String[] aTableCollonne = new String[]{"id_etape","libelle_etape", "ordre_etape", "id_objet"};
    Cursor cur = getDb().query("Etapes", aTableCollonne, sFiltre, null, null, null, "ordre_etape");
    // Returns null when no step matches. Only the first row is read.
    Etape e = null;
    if (cur.moveToFirst())
    {
      int id_etape = cur.getInt(0);
      String titre = cur.getString(1);
      int ordre = cur.getInt(2);
      String id_objet = cur.getString(3);

      e = new Etape(idVisite, id_etape, titre, ordre, id_objet);
    }
    cur.close();
    return e;
  }

  /**
   * Picks the leaf rubrique (no children) with the highest ordre_rub. Under a known root it looks
   * among that root's children, and otherwise among any non-root rubrique. Returns 0 when none is
   * found.
   */
  public Integer getRubriquePrincipaleIDForObjet(Objet objet) {
    String sql;
    String[] args;
    if(objet.getIdRubriqueRacine().equals("")) {
      sql = "SELECT r.id_rub FROM lien_Objets_Rubriques lor JOIN Rubriques r ON lor.id_rub = r.id_rub WHERE lor.id_objet=? AND r.id_rub_pere>0 AND numberOfChildren=0 ORDER BY r.ordre_rub DESC LIMIT 1";
      args = new String[]{String.valueOf(objet.getId())};
    } else {
      sql = "SELECT r.id_rub FROM lien_Objets_Rubriques lor JOIN Rubriques r ON lor.id_rub = r.id_rub WHERE lor.id_objet=? AND r.id_rub_pere=? AND numberOfChildren=0 ORDER BY r.ordre_rub DESC LIMIT 1";
      args = new String[]{String.valueOf(objet.getId()), objet.getIdRubriqueRacine()};
    }

    int ID = 0;

    Cursor cur = getDb().rawQuery(sql, args);
    if (cur.moveToFirst())
    {
      ID = cur.getInt(0);
    }
    cur.close();

    // If no child of the root was found, the search falls back to any non-root leaf.
    if(!objet.getIdRubriqueRacine().equals("") && ID == 0) {
      sql = "SELECT r.id_rub FROM lien_Objets_Rubriques lor JOIN Rubriques r ON lor.id_rub = r.id_rub WHERE lor.id_objet=? AND r.id_rub_pere>0 AND numberOfChildren=0 ORDER BY r.ordre_rub DESC LIMIT 1";

      cur = getDb().rawQuery(sql, new String[]{String.valueOf(objet.getId())});
      if (cur.moveToFirst())
      {
        ID = cur.getInt(0);
      }
      cur.close();
    }

    return ID;
  }

  public Integer getRubriqueRacineIDForObjet(Objet objet) {
    // A root rubrique is one with id_rub_pere=0. If there are several, the one with the highest
    // ordre_rub wins, and 0 means none.
    String sql = "SELECT r.id_rub FROM lien_Objets_Rubriques lor JOIN Rubriques r ON lor.id_rub = r.id_rub WHERE lor.id_objet=? AND r.id_rub_pere=0 ORDER BY r.ordre_rub DESC LIMIT 1";
    int ID = 0;

    Cursor cur = getDb().rawQuery(sql, new String[]{String.valueOf(objet.getId())});
    if (cur.moveToFirst())
    {
      ID = cur.getInt(0);
    }
    cur.close();

    return ID;
  }

  public HashMap<String, Integer> getRubriqueRacineIdsForIdsObjets(ArrayList<String> idsObjet) {
    String ids, sep = ",";
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    HashMap<String, Integer> retour = new HashMap<>(idsObjet.size());

    for(String id_objet : idsObjet) {
      if(!first) {
        sb.append(sep);
      }
      first = false;
      sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(id_objet)));
      // Every requested id is entered with 0 first, so ids with no root rubrique still appear in
      // the map with the value 0.
      retour.put(id_objet, 0);
    }
    ids = first ? "''" : sb.toString();

    // ORDER BY sorts the grouped rows. It does not decide which root is kept for an object with
    // several roots.
    String sql = "SELECT lor.id_objet,r.id_rub FROM lien_Objets_Rubriques lor JOIN Rubriques r ON lor.id_rub = r.id_rub WHERE lor.id_objet IN (" + ids + ") AND r.id_rub_pere=0 GROUP BY lor.id_objet ORDER BY r.ordre_rub DESC ";

    Cursor cur = getDb().rawQuery(sql, null);
    if (cur.moveToFirst())
    {
      while (!cur.isAfterLast())
      {
        retour.put(cur.getString(0), cur.getInt(1));
        cur.moveToNext();
      }
    }
    cur.close();

    return retour;
  }



  public ArrayList<Critere> getCriteresForObjet(Objet objet) {
    String sql = "SELECT c.id_critere,c.libelle_critere,c.picto_critere,c.affichage_critere " +
            "FROM Criteres c JOIN lien_Objets_Criteres loc ON c.id_critere=loc.id_critere " +
            "WHERE loc.id_objet = ? ORDER BY loc.ordre_critere";

    return getListeCritere(sql, new String[]{String.valueOf(objet.getId())});
  }

  public Critere getCritereByID(String ID) {
    String sql = "SELECT c.id_critere,c.libelle_critere,c.picto_critere,c.affichage_critere " +
            "FROM Criteres c WHERE c.id_critere = ?";
    ArrayList<Critere> listeCritere = getListeCritere(sql, new String[]{ID});
    return listeCritere.size() > 0 ? listeCritere.get(0) : null;
  }

  public ArrayList<Critere> getCritereByID(ArrayList<String> IDs) {
    StringBuilder sb = new StringBuilder();
    String v = ",";
    boolean first = true;
    for(String s : IDs) {
      if(!first) {
        sb.append(v);
      }
      // There is one placeholder per id, and the ids are bound in the same order. An empty list
      // gives IN (0) with no arguments.
      sb.append("?");
      first = false;
    }
    String critereIDs = sb.toString();
    if(critereIDs.length() == 0) {
      critereIDs = "0";
    }

    String sql = "SELECT c.id_critere,c.libelle_critere,c.picto_critere,c.affichage_critere " +
            "FROM Criteres c WHERE c.id_critere IN (" + critereIDs + ")";
    return getListeCritere(sql, IDs.toArray(new String[0]));
  }

  private ArrayList<Critere> getListeCritere(String sql) {
    return getListeCritere(sql, null);
  }

  private ArrayList<Critere> getListeCritere(String sql, String[] selectionArgs) {
    ArrayList<Critere> criteres = new ArrayList<Critere>();

    Cursor cur = getDb().rawQuery(sql, selectionArgs);
    if (cur.moveToFirst())
    {
      while (!cur.isAfterLast())
      {
        // The SQL passed in must select id, libelle, picto, affichage in that order. The
        // constructor takes them as id, affichage, libelle, picto blob.
        criteres.add(new Critere(cur.getInt(0), cur.getInt(3), cur.getString(1), cur.getBlob(2)));
        cur.moveToNext();
      }
    }
    cur.close();

    return criteres;
  }

  public ArrayList<Periode> getPeriodesForEvenement(Evenement evenement){
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    String sql = "SELECT date_debut,date_fin FROM Affichage_EVMT " +
    	"WHERE id_objet = ? ";

    ArrayList<Periode> periodes = new ArrayList<Periode>();

    Cursor cur = getDb().rawQuery(sql, new String[]{String.valueOf(evenement.getId())});
    if (cur.moveToFirst())
    {
      while (!cur.isAfterLast())
      {
        try {
          // Rows whose dates don't parse are logged and skipped, so the list may have fewer
          // periods than rows.
          periodes.add(new Periode(df.parse(cur.getString(0)), df.parse(cur.getString(1))));
        } catch (ParseException e) {
          e.printStackTrace();
        }
        cur.moveToNext();
      }
    }
    cur.close();

    // The periods are sorted with Periode's natural order.
    Collections.sort(periodes);

    return periodes;
  }
}
