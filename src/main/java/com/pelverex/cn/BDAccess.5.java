package com.pelverex.cn;

import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Reads the main database, attaching the user database under the alias "user" for each query that
 * needs favourites or restrictions, and holds the matching DbLock while it is attached.
 */
public class BDAccess {

	private final Context ctx;

    public enum SQLOrderBy {
        NONE, // Ne rien faire
        NAME, // Trier par libel
        DISTANCE, // Trier par distance à notre postition ( latitude_courante,longitude_courante)
        ORDRE_FAVORIS, // Trier selon l'ordre défini par l'utilisateurs
        DATE_ASC, // Trier par dates en ordre croissant
        DATE_DESC // Trier par dates en ordre décroissant
    }

    public enum DbLock {
        NONE,
        ALL,
        MAIN,
        PUB,
        USER
    }

	public void remplirListeRubriques(List<Rubrique> liste, Integer idRubriqueParent) {
		String[] c = {"id_rub", "id_rub_pere", "numberOfChildren", "libelle_rub", "img_rub","img_tous_rub", "epingle_rub", "tri_rub", "volatile_rub", "ordre_rub"};
        String pubs = "Rubriques r";
		String where = null;
		String order = "ordre_rub";

		if (idRubriqueParent == null) {
			where = null;
		} else {
			where = "id_rub_pere=" + idRubriqueParent.toString();
		}

		if (ResourceGetter.getBoolean(ctx, "CNUtilisateursActif")) {
	        // Rows with no restriction (res.id_element NULL) are always shown. A logged-in user
	        // also sees restricted rows whose programme is in their filter, and a logged-out user
	        // sees only unrestricted rows.
	        pubs += String.format(" LEFT JOIN user.Restrictions res ON r.id_rub = res.id_element AND res.type_element = %d ", 5);

			// The restriction condition is ANDed onto the parent filter when there is one.
			if (where == null) where = ""; else where += " AND ";
			if (UserManager.getInstance(ctx).isLoggedIn()) {
				int idUtilisateur = UserManager.getInstance(ctx).getCurrentUserId();
				where += String.format(" (res.id_element IS NULL OR (r.id_rub = res.id_element AND res.id_programme IN (%s)))", getSQLProgrammeFilterForUtilisateur(idUtilisateur));
			} else {
				where += " res.id_element IS NULL ";
			}
		}

		// Nothing is added when the attached task is already cancelled.
		if (getAttachedTask() == null || (getAttachedTask() != null && !getAttachedTask().isCancelled())) {
			// Locks are taken MAIN then USER and released in reverse order in finally.
			aquireLock(DbLock.MAIN);
			aquireLock(DbLock.USER);

			Cursor cur = null;
            HashMap<Integer, Rubrique> mapRubrique = null;

			try {
				// The user database's own connection is closed before its file is attached to the
				// main one.
				if (getDbUser() != null && getDbUser().isOpen()) {
					getDbUser().close();
				}
				getDb().execSQL(String.format("ATTACH '%s' AS user", getDbUserPath().getAbsolutePath()));

				cur = getDb().query(pubs, c, where, null, null, null, order, null);
				if (cur != null) {
					mapRubrique = new HashMap<Integer, Rubrique>(cur.getCount());

					int iID = cur.getColumnIndex("id_rub");
					int iIDPere = cur.getColumnIndex("id_rub_pere");
					int iLibelle = cur.getColumnIndex("libelle_rub");
					int iImage = cur.getColumnIndex("img_rub");
					int iImageTous = cur.getColumnIndex("img_tous_rub");
					int iEpingle = cur.getColumnIndex("epingle_rub");
					int iIsVolatile = cur.getColumnIndex("volatile_rub");
					int iNumberOfChildren = cur.getColumnIndex("numberOfChildren");
					int iOrdre = cur.getColumnIndex("ordre_rub");
					int iTri = cur.getColumnIndex("tri_rub");

					cur.moveToFirst();
					while (cur.isAfterLast() == false) {
						// if canceled, we empty the list
						if ((getAttachedTask() != null && getAttachedTask().isCancelled())) {
							// The cursor is closed before throwing, since the catch below does not
							// close it.
							cur.close();
							throw new OperationCanceledException();
						}

						String ID = cur.getString(iID);

						String IDPere = cur.getString(iIDPere);
						// A null parent is stored as "0", which marks a root category (isChild
						// false).
						if (IDPere == null) {
							IDPere = Integer.toString(0);
						}

						String libelle = cur.getString(iLibelle);

						byte[] image = cur.getBlob(iImage);
						byte[] imageTous = cur.getBlob(iImageTous);
						byte[] epingle = cur.getBlob(iEpingle);

						boolean isChild = (IDPere.equalsIgnoreCase(Integer.toString(0)) == false);
						boolean isVolatile = cur.getInt(iIsVolatile) > 0;
						int numberOfChildren = cur.getInt(iNumberOfChildren);
						int nbObjets = 0;
						int ordre = cur.getInt(iOrdre);
						Rubrique.Tri tri = Rubrique.getTriValueForString(cur.getString(iTri));

                        Rubrique r = new Rubrique(ID, IDPere, libelle, image, imageTous, epingle, isChild, isVolatile, numberOfChildren, nbObjets, ordre, tri);
                        // Rows with the same id, as the restriction join can produce, collapse to
                        // the last one read.
                        mapRubrique.put(Integer.decode(ID), r);

						cur.moveToNext();
					}

					cur.close();
				}
			} catch (OperationCanceledException oce) {
				Log.d("CANCEL", "Operation cancelled");
                // After a cancellation nothing is added to the list.
                mapRubrique.clear();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				getDb().execSQL("DETACH DATABASE user");
				releaseLock(DbLock.USER);
				releaseLock(DbLock.MAIN);
			}

            if (mapRubrique != null) {
                fillObjectsCountForListeRubrique(mapRubrique);
                liste.addAll(mapRubrique.values());
                // HashMap order is undefined, so the whole list, including entries already
                // present, is sorted after adding.
                Collections.sort(liste);
            }
		}
	}

	@SuppressLint("UseSparseArrays")
	public void remplirListeCritere(List<Critere> liste, Integer idCritereParent) {
		// The parent id is matched against affichage_critere, and a null parent reads every
		// criterion.
		Cursor cur = getDb().query("Criteres", new String[]{"id_critere", "affichage_critere", "libelle_critere","picto_critere"}, idCritereParent == null ? null : "affichage_critere='" + idCritereParent.toString() + "'", null, null, null, null, null);

		if (cur != null) {
			HashMap<Integer, Critere> mapCritere = new HashMap<Integer, Critere>(cur.getCount());

			int iID = cur.getColumnIndex("id_critere");
			int iIDPere = cur.getColumnIndex("affichage_critere");
			int iLibelle = cur.getColumnIndex("libelle_critere");
			int iImage = cur.getColumnIndex("picto_critere");

			cur.moveToFirst();
			while (cur.isAfterLast() == false) {
				int id = cur.getInt(iID);

				int idPere = cur.getInt(iIDPere);
				String libelle = cur.getString(iLibelle);
				byte[] image = cur.getBlob(iImage);

				Critere c = new Critere(id, idPere, libelle, image);
                mapCritere.put(id, c);
                cur.moveToNext();
			}

			cur.close();
            liste.addAll(mapCritere.values());
            Collections.sort(liste);
		}
	}

	public void remplirListeInformations(List<Information> liste, int idRubriqueParent) {
		String[] c = {"i.id_info", "titre_info", "texte_info", "picto_info", "pos"};
		String pubs = " Informations i JOIN lien_Rubriques_Informations lri ON i.id_info = lri.id_info ";
		String where = " id_rub=" + Integer.toString(idRubriqueParent) + " ";
		String order = " pos,i.id_info ";

		if (ResourceGetter.getBoolean(ctx, "CNUtilisateursActif")) {
			pubs += String.format(" LEFT JOIN user.Restrictions res ON i.id_info = res.id_element AND res.type_element=%d ", 2);

			if (UserManager.getInstance(ctx).isLoggedIn()) {
				int idUtilisateur = UserManager.getInstance(ctx).getCurrentUserId();
				where += String.format(" AND (res.id_element IS NULL OR (i.id_info = res.id_element AND res.id_programme IN (%s))) ", getSQLProgrammeFilterForUtilisateur(idUtilisateur));
			} else {
				where += " AND res.id_element IS NULL ";
			}
		}

		Cursor cur = null;

		aquireLock(DbLock.USER);

		try {
			getDb().execSQL(String.format("ATTACH '%s' AS user", getDbUserPath().getAbsolutePath()));

			cur = getDb().query(pubs, c, where, null, null, null, order, null);
			if (cur != null) {
				cur.moveToFirst();
				while (cur.isAfterLast() == false) {
					// Columns are read by position, so they must stay in the order of c.
					String ID = cur.getString(0);

					String libelle = cur.getString(1);
					String texte = cur.getString(2);
					byte[] image = cur.getBlob(3);
					int pos = cur.getInt(4);

					Information i = new Information(ID, libelle, image, texte, pos);
					liste.add(i);
					cur.moveToNext();
				}
				cur.close();
			}

		} catch (Exception e) {
			// On error the list keeps whatever rows were added before the failure. finally still
			// detaches and unlocks.
			return;
		} finally {
			getDb().execSQL("DETACH DATABASE user");
			releaseLock(DbLock.USER);
		}
	}

	public int remplirListeObjets(List<Objet> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised) {
		// Defaults are distance ordering and a limit of 0 (no limit).
		return remplirListeObjets(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, SQLOrderBy.DISTANCE, 0);
	}

	public int remplirListeObjets(List<Objet> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit) {
		return remplirListeObjets(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, tri, limit, null, null);
	}
    public int remplirListeObjets(List<Objet> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, ArrayList<String> excludeIds, String motscles) {
        return remplirListeObjets(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, tri, limit, excludeIds, motscles, false);
    }
    public int remplirListeObjets(List<Objet> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, ArrayList<String> excludeIds, String motscles, boolean excludeNonLocalised) {
        return remplirListeObjets(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, tri, limit, excludeIds, motscles, excludeNonLocalised, false, null);
    }
    public int remplirListeObjets(List<Objet> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, ArrayList<String> excludeIds, String motscles, boolean excludeNonLocalised, boolean excludeZone, String idEvenementLie) {
        return remplirListeObjets(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, tri, limit, excludeIds, motscles, excludeNonLocalised, excludeZone, idEvenementLie, null);
    }
    public int remplirListeObjets(List<Objet> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, ArrayList<String> excludeIds, String motscles, boolean excludeNonLocalised, boolean excludeZone, String idEvenementLie, ArrayList<Critere> criteres) {
        return remplirListeObjets(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, tri, limit, excludeIds, motscles, excludeNonLocalised, excludeZone, idEvenementLie, criteres, null);
    }
	@SuppressLint("UseSparseArrays")
	public int remplirListeObjets(List<Objet> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised, SQLOrderBy tri, int limit, ArrayList<String> excludeIds, String motscles, boolean excludeNonLocalised, boolean excludeZone, String idEvenementLie, ArrayList<Critere> criteres, Programme programme) {
		int totalCount = 0;

        // Filtrer sur la rubrique id RubriqueParent
        if (idRubrique == null) {
            idRubrique = 0;
        }

        if (excludeIds == null) {
            excludeIds = new ArrayList<String>(0);
        }

        // Date orderings go to remplirListeEvenements without the exclusion, keyword, criteria or
        // programme arguments, and the returned count stays 0.
        if (tri == SQLOrderBy.DATE_ASC || tri == SQLOrderBy.DATE_DESC) {
            remplirListeEvenements(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, tri, limit, null, null, null);

        } else {
            String[] c;
            String pubs = "Objets o JOIN lien_Objets_Rubriques lor ON o.id_objet = lor.id_objet";
            String where = " o.etape=0 " + getSQLDatePublicationFilterWithAlias("o", "AND");
            String having = "";
            String order = null;
            // Values bound to the ? placeholders: excluded ids, then restricted ids, then the
            // linked event id twice. They must be added in the same order as their placeholders
            // appear in where.
            ArrayList<String> whereArgs = new ArrayList<String>();

            if (tri != SQLOrderBy.DISTANCE) {
                c = new String[]{"DISTINCT(o.id_objet)"};
            } else {
                c = new String[]{"DISTINCT(o.id_objet)", "lat_objet", "lgt_objet"};
            }

            // An idRubrique of 0, which is also what null becomes, means no category filter.
            if (idRubrique > 0) {
                where += " AND lor.id_rub = " + Integer.toString(idRubrique);
                if (excludeZone) {
                    where += " AND lor.id_objet NOT IN (SELECT id_objet FROM Rubriques r1 JOIN lien_Objets_Rubriques lor1 ON r1.id_rub=lor1.id_rub WHERE substr(r1.libelle_rub,1,1) == '#')";
                }
            }

            if (excludeIds.size() > 0) {
                String ids = TextUtils.join(",", Collections.nCopies(excludeIds.size(), "?"));
                where += " AND o.id_objet NOT IN (" + ids + ")";
                whereArgs.addAll(excludeIds);
            }

            if (excludeNonLocalised) {
                where += " AND NOT (o.lat_objet==o.lgt_objet AND o.lgt_objet == 0) ";
            }

            if (tri == SQLOrderBy.ORDRE_FAVORIS) {
                pubs += " JOIN user.Favoris f ON f.id_objet = o.id_objet ";

                // The inner join keeps only the current user's favourites. They are still ordered
                // by name below, since only DISTANCE is special-cased.
                int idUtilisateur = UserManager.getInstance(ctx).getCurrentUserId();
                where += String.format(" AND f.id_utilisateur = %d", idUtilisateur);
            }

            if (motscles != null) {
                ArrayList<String> mc = extractWordsInSentence(motscles, 3);
                if (mc.size() > 0) {
                    where += " AND (";
                    String or = "";
                    for (String mot : mc) {
                        where += or + " o.mc LIKE '%," + mot.replace("'", "''") + "%'";
                        or = " OR ";
                    }
                    where += ")";
                }
            }

            String tmpTableQuery = "";

            List<String> listIdsRestreints = getListIdsRestreints();
            if (listIdsRestreints != null && !listIdsRestreints.isEmpty()) {
                where += String.format(" AND o.id_objet NOT IN (%s)", TextUtils.join(",", Collections.nCopies(listIdsRestreints.size(), "?")));
                whereArgs.addAll(listIdsRestreints);
            }

            if (programme != null) {
                // The inner join keeps only objects restricted to this programme. A non-numeric
                // programme id throws here, before any lock is taken.
                pubs += String.format(" JOIN user.Restrictions res_prog ON o.id_objet = res_prog.id_element AND res_prog.type_element = %d", 3);
                where += String.format(" AND res_prog.id_programme = %d", Integer.parseInt(programme.getId()));
            }

            if (criteres != null && criteres.size() > 0) {
                ArrayList<String> columnList = new ArrayList<String>(Arrays.asList(c));
                columnList.add("GROUP_CONCAT(DISTINCT(id_critere)) as ids_critere");
                c = columnList.toArray(new String[columnList.size()+1]);

                pubs += " JOIN lien_Objets_Criteres loc ON o.id_objet = loc.id_objet ";

                // Criteres regroupes par parent : OR au sein d'un groupe, AND entre les groupes
                HashMap<Integer, ArrayList<String>> sortedCriteresIDs = new HashMap<Integer, ArrayList<String>>();
                for (Critere c1 : criteres) {
                    // Criteria whose parent is 0 add no condition.
                    if (c1.getIdPere() != 0) {
                        Integer idPere = c1.getIdPere();
                        if (!sortedCriteresIDs.keySet().contains(idPere)) {
                            sortedCriteresIDs.put(idPere, new ArrayList<String>());
                        }
                        // The concatenated criteria ids are wrapped in commas so that whole ids
                        // match. For example "3,12" becomes ",3,12,", which matches '%,12,%' but
                        // not '%,1,%'. The %% escapes % for String.format.
                        sortedCriteresIDs.get(idPere).add(String.format(" ','||ids_critere||',' LIKE '%%,%s,%%' ", c1.getID()));
                    }
                }
                ArrayList<String> ors = new ArrayList<String>();
                for (ArrayList<String> criteresIDs : sortedCriteresIDs.values()) {
                    ors.add(TextUtils.join(" OR ", criteresIDs));
                }

                // HAVING is used because ids_critere is an aggregate per object. Criteria A and B
                // under parent 1 and C under parent 2 give "(A OR B) AND (C)".
                having += String.format("(%s)", TextUtils.join(") AND (", ors));
            }

            if (tri == SQLOrderBy.DISTANCE) {
                // An empty order leaves SQL ordering unset. The distance order is computed after
                // the query.
                order = "";
            } else {
                order = "o.libelle_objet COLLATE NOCASE ASC";
            }

            if (idEvenementLie != null) {
                pubs += " JOIN lien_Objets_Objets loo ON (loo.id_objet = o.id_objet OR loo.id_objet_lie = o.id_objet) ";
                where += " AND (loo.id_objet = ? OR loo.id_objet_lie = ?) ";
                whereArgs.add(idEvenementLie);
                whereArgs.add(idEvenementLie);
            }

            String[] listIds = {};

            aquireLock(DbLock.USER);
            try {
                // The DETACH in finally lets the next ATTACH reuse the alias "user". SQLite
                // refuses to attach a name that is already attached.
                getDb().execSQL(String.format("ATTACH DATABASE '%s' AS user", getDbUserPath().getAbsolutePath()));
                if (tmpTableQuery.length() > 0) {
                    getDb().execSQL(tmpTableQuery);
                }

                // Grouping by o.id_objet keeps one row per object despite the category, criteria
                // and link joins, and gives GROUP_CONCAT one object's criteria.
                Cursor cur = getDb().query(pubs, c, where, whereArgs.toArray(new String[whereArgs.size()]), "o.id_objet", having, order, null);
                cur.moveToFirst();

                listIds = new String[cur.getCount()];

                // With DISTANCE ordering every id is read whatever the limit, because the order is
                // only known after sortObjectIdsByDistance. The limit is then applied in the loop
                // below.
                while (cur.isAfterLast() == false && (cur.getPosition() < limit || limit == 0 || tri == SQLOrderBy.DISTANCE)) {
                    listIds[cur.getPosition()] = cur.getString(0);
                    cur.moveToNext();
                }

                // totalCount counts every matching row, not just those kept under the limit. With
                // no rows moveToLast leaves the position at -1, so the count is 0.
                cur.moveToLast();
                totalCount = cur.getPosition() + 1;

                cur.close();

            } catch (Exception e) {
            } finally {
                getDb().execSQL("DETACH DATABASE user");
                releaseLock(DbLock.USER);
            }

            TreeMap<String,Integer> hm = null;
            if (tri == SQLOrderBy.DISTANCE) {
                hm = sortObjectIdsByDistance(new ArrayList<String>(Arrays.asList(listIds)), new GPSPoint(latitude_courante, longitude_courante));

                if (hm != null) {
                    // The array is cleared first so that slots beyond the map's keys stay null.
                    // The loop below stops at the first null slot.
                    Arrays.fill(listIds, null);
                    hm.keySet().toArray(listIds);
                }
            }

            if (listIds != null) {
                // A limit of 0 means no limit.
                for (int i = 0; (i < listIds.length && (i < limit || limit == 0) && listIds[i] != null); i++) {
                    // Calculer la distance
                    Objet o = getObjetByID(listIds[i]);
                    if (isGeolocalised) {
                        float[] results = {0};
                        if (hm == null) {
                            if (o.getType() == Objet.Type.VISITE) {
                                setPositionDistanceVisite((Visite) o, new GPSPoint(latitude_courante, longitude_courante));
                            } else {
                                // distanceBetween writes the distance in metres into results[0].
                                Location.distanceBetween(latitude_courante, longitude_courante, o.getLatitude(), o.getLongitude(), results);
                                o.setDistance(results[0]);
                            }
                        } else {
                            // When the ids were sorted by distance, the distance comes from the
                            // map instead of being recomputed.
                            o.setDistance(hm.get(o.getId()));
                        }
                    }
                    liste.add(o);
                }
            }
        }

        return totalCount;
    }

	/**
	 * Defaults are distance ordering and a limit of 0 (no limit).
	 */
	public int remplirListeIdsObjets(List<String> liste, Integer idRubrique, double latitude_courante, double longitude_courante, boolean isGeolocalised) {
		return remplirListeIdsObjets(liste, idRubrique, latitude_courante, longitude_courante, isGeolocalised, SQLOrderBy.DISTANCE, 0);
	}
}
