package com.pelverex.cn;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class BDAccess {

	/**
	 * Keys of the parameter map read by remplirListeIdsObjets(List, HashMap).
	 */
	public enum SearchEngineParameterKey {
		ORDER, FROM_LOCATION, RUBRIQUE, KEYWORD, LIMIT, EXCLUDE_IDS, EXCLUDE_NON_LOCALIZED, EXCLUDE_ZONE, EXCLUDE_RUBRIQUE, LINKED_TO_ID_OBJET, CRITERES, PROGRAMME, WITH_MULTIMEDIA_TYPE
	}

	/**
	 * sort type for database search results
	 */
	public enum SQLOrderBy {
		NONE, // no order
		NAME,
		DISTANCE,
		ORDRE_FAVORIS,
		DATE_ASC,
		DATE_DESC,
	}

	/**
	 * list of locks responsible for preventing concurrent access to the local database file
	 */
	public enum DbLock {
		NONE,
		ALL,
		MAIN,
		PUB,
		USER
	}

	/**
	 * Add (or append) Object ids too matching location, keyword, category and place information.
	 * @param liste list of String to fill
	 * @param idRubrique id of the category field (pass 0 for all categories)
	 * @param latitude_courante current latitude to sort by distance
	 * @param longitude_courante current longitude to sort by distance
	 * @param isGeolocalised TRUE if latitude/longitude given, FALSE if not (sort by name/fav order)
	 * @param tri SQLOrderBy enum constant: sort order
	 * @param limit limit number of results
	 * @return number of results
	 */
	public int remplirListeIdsObjets(List<String> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit) {
		return remplirListeIdsObjets(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, tri, limit, null, null);
	}

	/**
	 * Each shorter overload passes null, false or 0 for the parameters it omits.
	 */
	public int remplirListeIdsObjets(List<String> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, ArrayList<String> excludeIds, String motscles) {
		return remplirListeIdsObjets(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, tri, limit, excludeIds, motscles, false);
	}

	public int remplirListeIdsObjets(List<String> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, ArrayList<String> excludeIds, String motscles, boolean excludeNonLocalised) {
		return remplirListeIdsObjets(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, tri, limit, excludeIds, motscles, excludeNonLocalised, false, null);

	}

	public int remplirListeIdsObjets(List<String> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, ArrayList<String> excludeIds, String motscles, boolean excludeNonLocalised, boolean excludeZone, String idEvenementLie) {
		return remplirListeIdsObjets(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, tri, limit, excludeIds, motscles, excludeNonLocalised, excludeZone, idEvenementLie, null);
	}

	public int remplirListeIdsObjets(List<String> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, ArrayList<String> excludeIds, String motscles, boolean excludeNonLocalised, boolean excludeZone, String idEvenementLie, ArrayList<Critere> criteres) {
		return remplirListeIdsObjets(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, tri, limit, excludeIds, motscles, excludeNonLocalised, excludeZone, idEvenementLie, criteres, null);
	}

	public int remplirListeIdsObjets(List<String> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, ArrayList<String> excludeIds, String motscles, boolean excludeNonLocalised, boolean excludeZone, String idEvenementLie, ArrayList<Critere> criteres, Programme programme) {
		return remplirListeIdsObjets(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, tri, limit, excludeIds, motscles, excludeNonLocalised, excludeZone, idEvenementLie, criteres, programme, 0);
	}

	/**
	 * Packs the arguments into a parameter map. The isGeolocalised argument is not stored; the map
	 * version derives it from the location.
	 */
	public int remplirListeIdsObjets(List<String> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, ArrayList<String> excludeIds, String motscles, boolean excludeNonLocalised, boolean excludeZone, String idEvenementLie, ArrayList<Critere> criteres, Programme programme, Integer excludeRub) {

		HashMap<SearchEngineParameterKey, Object> params = new HashMap<SearchEngineParameterKey, Object>();
		params.put(SearchEngineParameterKey.RUBRIQUE, idRubrique);
		params.put(SearchEngineParameterKey.FROM_LOCATION, new GPSPoint(latitude_courante, longitude_courante));
		params.put(SearchEngineParameterKey.ORDER, tri);
		params.put(SearchEngineParameterKey.LIMIT, limit);
		params.put(SearchEngineParameterKey.EXCLUDE_IDS, excludeIds);
		params.put(SearchEngineParameterKey.KEYWORD, motscles);
		params.put(SearchEngineParameterKey.EXCLUDE_NON_LOCALIZED, excludeNonLocalised);
		params.put(SearchEngineParameterKey.EXCLUDE_ZONE, excludeZone);
		params.put(SearchEngineParameterKey.LINKED_TO_ID_OBJET, idEvenementLie);
		params.put(SearchEngineParameterKey.CRITERES, criteres);
		params.put(SearchEngineParameterKey.PROGRAMME, programme);
		params.put(SearchEngineParameterKey.EXCLUDE_RUBRIQUE, excludeRub);

		return remplirListeIdsObjets(liste, params);

	}

	/**
	 * Fills liste with the ids of objects matching the given parameters and returns the number of
	 * matching rows. Ids are appended, so existing entries in liste are kept.
	 */
	public int remplirListeIdsObjets(List<String> liste, HashMap<SearchEngineParameterKey, Object> params) {
		Object pIdRubrique = params.get(SearchEngineParameterKey.RUBRIQUE);
		Object pFromLocation = params.get(SearchEngineParameterKey.FROM_LOCATION);
		Object pOrder = params.get(SearchEngineParameterKey.ORDER);
		Object pLimit = params.get(SearchEngineParameterKey.LIMIT);
		Object pExcludeIds = params.get(SearchEngineParameterKey.EXCLUDE_IDS);
		Object pKeyword = params.get(SearchEngineParameterKey.KEYWORD);
		Object pExcludeNonLocalized = params.get(SearchEngineParameterKey.EXCLUDE_NON_LOCALIZED);
		Object pExcludeZone = params.get(SearchEngineParameterKey.EXCLUDE_ZONE);
		Object pLinkedToIdObjet = params.get(SearchEngineParameterKey.LINKED_TO_ID_OBJET);
		Object pCriteres = params.get(SearchEngineParameterKey.CRITERES);
		Object pProgramme = params.get(SearchEngineParameterKey.PROGRAMME);
		Object pExcludeRubrique = params.get(SearchEngineParameterKey.EXCLUDE_RUBRIQUE);
		Object pWithMultimediaType = params.get(SearchEngineParameterKey.WITH_MULTIMEDIA_TYPE);

		// Every entry is type-checked. A missing entry or one of the wrong type falls back to 0,
		// false or null, which silently turns that filter off.
		Integer idRubrique = (pIdRubrique != null && pIdRubrique instanceof Integer) ? (Integer) pIdRubrique : 0;
		Double latitude_courante = (pFromLocation != null && pFromLocation instanceof GPSPoint) ? ((GPSPoint) pFromLocation).getLatitude() : 0.0;
		Double longitude_courante = (pFromLocation != null && pFromLocation instanceof GPSPoint) ? ((GPSPoint) pFromLocation).getLongitude() : 0.0;
		// The geolocation flag depends only on whether FROM_LOCATION is present. The overloads
		// above always put a GPSPoint, so calls through them always count as geolocated.
		Boolean isGeolocalised = (pFromLocation != null) ? true : false;
		pOrder = (pOrder != null && pOrder instanceof SQLOrderBy) ? (SQLOrderBy) pOrder : SQLOrderBy.NONE;
		Integer limit = (pLimit != null && pLimit instanceof Integer) ? (Integer) pLimit : 0;
		pExcludeIds = (pExcludeIds != null && pExcludeIds instanceof ArrayList<?>) ? (ArrayList<?>) pExcludeIds : null;
		pKeyword = (pKeyword != null && pKeyword instanceof String) ? (String) pKeyword : null;
		Boolean excludeNonLocalised = (pExcludeNonLocalized != null && pExcludeNonLocalized instanceof Boolean) ? (Boolean) pExcludeNonLocalized : false;
		Boolean excludeZone = (pExcludeZone != null && pExcludeZone instanceof Boolean) ? (Boolean) pExcludeZone : false;
		pLinkedToIdObjet = (pLinkedToIdObjet != null && pLinkedToIdObjet instanceof String) ? (String) pLinkedToIdObjet : null;
		pCriteres = (pCriteres != null && pCriteres instanceof ArrayList<?>) ? (ArrayList<?>) pCriteres : null;
		pProgramme = (pProgramme != null && pProgramme instanceof Programme) ? (Programme) pProgramme : null;
		Integer excludeRub = (pExcludeRubrique != null && pExcludeRubrique instanceof Integer) ? (Integer) pExcludeRubrique : 0;
		pWithMultimediaType = (pWithMultimediaType != null && pWithMultimediaType instanceof String) ? (String) pWithMultimediaType : null;

		ArrayList<String> excludeIds = null;
		if (pExcludeIds != null) {
			excludeIds = new ArrayList<String>();
			for (Object excludeId : (ArrayList<?>) pExcludeIds) {
				if (excludeId instanceof String) {
					excludeIds.add((String) excludeId);
				}
			}
		}

		ArrayList<Critere> criteres = null;
		if (pCriteres != null) {
			criteres = new ArrayList<Critere>();
			for (Object critere : (ArrayList<?>) pCriteres) {
				if (critere instanceof Critere) {
					criteres.add((Critere) critere);
				}
			}
		}

		// An empty list lets the exclusion check below run without a null test.
		if (excludeIds == null) {
			excludeIds = new ArrayList<String>(0);
		}

		int i = 0;
		// Date orders are handed to the event query, which receives only the rubrique, location,
		// order and limit; the other filters are not passed on.
		if (pOrder != SQLOrderBy.DATE_ASC && pOrder != SQLOrderBy.DATE_DESC) {

			String tables = "Objets o JOIN lien_Objets_Rubriques lor ON o.id_objet = lor.id_objet";

			String[] columns;
			// The coordinates are fetched only when a distance sort will need them.
			if (pOrder != SQLOrderBy.DISTANCE) {
				columns = new String[] { "DISTINCT(o.id_objet)" };
			} else {
				columns = new String[] { "DISTINCT(o.id_objet)", "lat_objet", "lgt_objet" };
			}

			ArrayList<String> selectionArgs = new ArrayList<String>();
			String selection = " o.etape=0 " + BDAccess.getSQLDatePublicationFilterWithAlias("o", "AND");
			// A rubrique of 0 or less means all rubriques. The zone exclusion only applies when a
			// rubrique is given.
			if (idRubrique > 0) {
				selection = selection + " AND lor.id_rub = " + Integer.toString(idRubrique);
				if (excludeZone) {
					// Objects linked to any rubrique whose label starts with '#' are dropped.
					selection = selection + " AND lor.id_objet NOT IN (SELECT id_objet FROM Rubriques r1 JOIN lien_Objets_Rubriques lor1 ON r1.id_rub=lor1.id_rub WHERE substr(r1.libelle_rub,1,1) == '#')";
				}
			}
			if (excludeIds.size() > 0) {
				// Example: 3 excluded ids give "?,?,?", bound through selectionArgs.
				String placeholders = TextUtils.join(",", Collections.nCopies(excludeIds.size(), "?"));
				selection = selection + " AND o.id_objet NOT IN (" + placeholders + ")";
				selectionArgs.addAll(excludeIds);
			}
			if (excludeNonLocalised) {
				// An object counts as non-localised when its latitude and longitude are both 0.
				selection = selection + " AND NOT (o.lat_objet==o.lgt_objet AND o.lgt_objet == 0) ";
			}
			if (excludeRub > 0) {
				selection = selection + " AND o.id_objet NOT IN (SELECT id_objet FROM lien_Objets_Rubriques lor2 WHERE lor2.id_rub = " + excludeRub.toString() + ")";
			}
			// Words match only where they follow a comma in o.mc, and any one word is enough.
			if (pKeyword != null) {
				ArrayList<String> mc = extractWordsInSentence((String) pKeyword, 3);
				if (mc.size() > 0) {
					selection = selection + " AND (";
					String or = "";
					for (String mot : mc) {
						// quotes are doubled so the word stays inside the SQL string literal
						selection = selection + or + " o.mc LIKE '%," + mot.replace("'", "''") + "%'";
						or = " OR ";
					}
					selection = selection + ")";
				}
			}

			String tmpTableQuery = "";

			// Restrictions
			List<String> listIdsRestreints = getListIdsRestreints();
			// The restricted ids are inlined as quoted literals, so ["a","b"] becomes NOT IN
			// ('a','b').
			selection += (listIdsRestreints != null && !listIdsRestreints.isEmpty()) ? String.format(" AND o.id_objet NOT IN ('%s')", TextUtils.join("','", listIdsRestreints)) : "";

			// Programme search
			if (pProgramme != null) {
				tables += String.format(" JOIN user.Restrictions res_prog ON o.id_objet = res_prog.id_element AND res_prog.type_element = %d", 3);

				// The programme id is parsed as an int before any lock is taken, so a non-numeric
				// id throws out of this method.
				selection += String.format(" AND res_prog.id_programme = %d", Integer.parseInt(((Programme) pProgramme).getId()));
			}

			// Only with multimedia of a given type
			if (pWithMultimediaType != null) {
				tables += " JOIN Multimedia m ON o.id_objet = m.id_objet ";
				selection += " AND m.id_type_multimedia = ?";
				selectionArgs.add((String) pWithMultimediaType);
			}

			String having = "";
			if (criteres != null && criteres.size() > 0) {

				ArrayList<String> lst = new ArrayList<String>(Arrays.asList(columns));
				lst.add("GROUP_CONCAT(DISTINCT(id_critere)) as ids_critere");
				columns = lst.toArray(new String[lst.size() + 1]);
				columns = columns;
				tables = tables + " JOIN lien_Objets_Criteres loc ON o.id_objet = loc.id_objet ";

				// criteria sharing the same parent are OR-ed, groups are AND-ed
				HashMap<Integer, ArrayList<String>> sortedCriteresIDs = new HashMap<Integer, ArrayList<String>>();
				for (Critere c : criteres) {
					if (c.getIdPere() != 0) {
						Integer idPere = c.getIdPere();
						if (!sortedCriteresIDs.keySet().contains(idPere)) {
							sortedCriteresIDs.put(idPere, new ArrayList<String>());
						}
						// Commas are wrapped around the concatenated ids so that ",5," cannot
						// match inside ",15,". The %% escapes a literal % for String.format.
						sortedCriteresIDs.get(idPere).add(String.format(" ','||ids_critere||',' LIKE '%%,%s,%%' ", c.getID()));
					}
				}

				ArrayList<String> ors = new ArrayList<String>();
				for (ArrayList<String> criteresIDs : sortedCriteresIDs.values()) {
					ors.add(TextUtils.join(" OR ", criteresIDs));
				}
				having += String.format("(%s)", TextUtils.join(") AND (", ors));
			}

			String order;
			// For DISTANCE no SQL order is set, because sorting happens in Java after the query.
			if (pOrder == SQLOrderBy.DISTANCE) {
				order = "";
			} else {
				order = "o.libelle_objet COLLATE NOCASE ASC";
			}

			// This overrides the name order. The inner join also keeps only objects present in
			// Favoris.
			if (pOrder == SQLOrderBy.ORDRE_FAVORIS) {
				order = "f.ordre_favoris ASC";
				tables = tables + " JOIN Favoris f ON f.id_objet_full = o.id_objet";
			}

			if (pLinkedToIdObjet != null) {
				// Objects linked in either direction are kept. The id is bound twice, once for
				// each placeholder.
				tables = tables + " JOIN lien_Objets_Objets loo ON (loo.id_objet = o.id_objet OR loo.id_objet_lie = o.id_objet) ";
				selection = selection + " AND (loo.id_objet = ? OR loo.id_objet_lie = ?) ";
				selectionArgs.add((String) pLinkedToIdObjet);
				selectionArgs.add((String) pLinkedToIdObjet);
			}

			// Both locks are taken before the user database is attached. The finally block
			// detaches it before releasing the locks, so no other holder ever sees the attachment.
			aquireLock(DbLock.USER);
			aquireLock(DbLock.MAIN);
			String[] listIds = {};
			try {
				// PERFORMING SQL QUERY
				this.getDb().execSQL(String.format("ATTACH DATABASE '%s' AS user", getDbUserPath().getAbsolutePath()));

				if (tmpTableQuery.length() > 0) {
					this.getDb().execSQL(tmpTableQuery);
				}

				// Grouping by o.id_objet makes GROUP_CONCAT collect the criteria of each object,
				// and the HAVING clause then filters whole objects.
				Cursor cur = this.getDb().query(tables, columns, selection, selectionArgs.toArray(new String[selectionArgs.size()]), "o.id_objet", having, order, null);

				// BENCHMARKING
				Date dateDebut = new Date();
				cur.moveToFirst();
				Date dateFin = new Date();
				Log.d("BENCH", "moveToFirst remplirListeIdsObjets : " + (dateFin.getTime() - dateDebut.getTime()) + " ms");

				// The array is sized to the full row count. Slots past the limit stay null, and
				// the copy loop stops at the first null.
				listIds = new String[cur.getCount()];
				// The limit stops reading only when the order is not DISTANCE, because a distance
				// sort needs every id first; for DISTANCE the limit is applied in the copy loop
				// further down.
				while (!cur.isAfterLast() && (cur.getPosition() < limit || limit == 0 || pOrder == SQLOrderBy.DISTANCE)) {
					listIds[cur.getPosition()] = cur.getString(0);
					cur.moveToNext();
				}
				cur.moveToLast();
				// The return value is the total row count of the cursor, not the number of ids
				// added to liste. On an empty cursor the position stays at -1, which gives 0.
				i = cur.getPosition() + 1;
				cur.close();
			} catch (Exception e) {

			} finally {
				this.getDb().execSQL("DETACH DATABASE user");

				releaseLock(DbLock.USER);
				releaseLock(DbLock.MAIN);
			}
			// SORT BY DISTANCE WANTED => HASHMAP SORT
			if (pOrder == SQLOrderBy.DISTANCE) {
				TreeMap<String, Integer> hm = sortObjectIdsByDistance(new ArrayList<String>(Arrays.asList(listIds)), new GPSPoint(latitude_courante, longitude_courante));
				// When no map comes back, the SQL order is kept. Otherwise the array is cleared so
				// that slots beyond the returned keys are null and end the copy loop.
				if (hm != null) {
					Arrays.fill(listIds, null);
					hm.keySet().toArray(listIds);
				}
			}

			if (listIds != null) {
				// Here the limit applies to every order, with 0 meaning no limit.
				for (int i1 = 0; i1 < listIds.length && (i1 < limit || limit == 0); i1++) {

					if (listIds[i1] != null) {
						liste.add(listIds[i1]);
					} else {
						break;
					}
				}
			}
		} else {
			i = remplirListeIdsEvenements(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, (SQLOrderBy) pOrder, limit, null, null, null);
		}

		return i;
	}

	/**
	 * Add (or append) Event ids too matching location, keyword, category and excluded ids information and event's time period.
	 * @param maBibliotheque list of String to fill
	 * @param idRubrique id of the category field (pass 0 for all categories)
	 * @param latitude_courante current latitude to sort by distance
	 * @param longitude_courante current longitude to sort by distance
	 * @param isGeolocalised TRUE if latitude/longitude given, FALSE if not (sort by name/fav order)
	 * @param tri SQLOrderBy enum constant: sort order
	 * @param limit limit number of results
	 * @param dateDebut date inferior limit to filter events
	 * @param dateFin date superior limit to filter events
	 * @param idObjetLie id of a linked object
	 * @return number of results
	 */
	public int remplirListeIdsEvenements(List<String> maBibliotheque, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, Date dateDebut, Date dateFin, String idObjetLie) {
		return remplirListeIdsEvenements(maBibliotheque, idRubrique, latitude_courante, longitude_courante, isGeolocalised, tri, limit, dateDebut, dateFin, idObjetLie, null);
	}

}
