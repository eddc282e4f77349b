package com.pelverex.cn;

import android.accounts.OperationCanceledException;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.pelverex.cn.game.Game;
import com.pelverex.cn.game.GameItinerary;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BDAccess
{

	public enum DbLock {NONE,ALL,MAIN,PUB,USER};
	private SQLiteDatabase db = null;
	
	private final Context ctx;
	
	public int getNombreObjetRubrique(Integer idRubrique,boolean geocode,String recherche_mc)
	{
		int ret = 0;
		
		if (idRubrique==null) throw new IllegalArgumentException("idRubrique must not to be null.");
		
		// This pattern sorts as plain text in date order, which the string comparisons with
		// date_deb_pub and date_fin_pub need; Locale.US keeps the digits ASCII.
		String dateAujdhui = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US).format(new Date());
		
		String requete = "SELECT COUNT(DISTINCT(lor.id_objet)) as count,lor.id_rub FROM lien_Objets_Rubriques lor JOIN Rubriques r ON lor.id_rub = r.id_rub";
		requete += " JOIN Objets o ON o.id_objet=lor.id_objet ";		
		// This sits in the JOIN condition, so objects whose latitude and longitude are both 0 drop
		// out of the count.
		if (geocode) requete += " AND NOT (o.lat_objet==o.lgt_objet AND o.lgt_objet == 0) ";
		requete += "LEFT JOIN Evenements e ON e.id_objet = o.id_objet WHERE o.etape=0 ";	
		// An id of 0 or below counts objects across all rubriques; a null id is rejected above.
		requete += idRubrique.intValue()>0 ? " AND lor.id_rub="+idRubrique.toString() : "";	
		requete += " AND ((o.date_deb_pub <= '"+dateAujdhui+"' AND o.date_fin_pub > '"+dateAujdhui+"')"; // les évènements ou objets en cours
		requete += 	" OR (o.date_deb_pub <= '"+dateAujdhui+"' AND o.date_fin_pub IS NULL)"; // les objets dont les évèmenements sont terminés mais qui ont une exposition en cours
		requete += 	" OR (o.date_deb_pub IS NULL AND o.date_fin_pub IS NULL)) ";// les lieux
		
		if (recherche_mc != null)
		{		
			ArrayList<String> mcList = extractWordsInSentence(recherche_mc, 3);
			if (mcList.size() > 0)
			{
				requete += " AND (";
				String orString = "";
				for (String mc : mcList)
				{
					// les apostrophes sont doublées pour rester dans la chaîne SQL
					requete += orString+" o.mc LIKE '%,"+mc.replace("'", "''")+"%'";
					orString = " OR ";					
				}
				requete += ")";	
			}		
		}
		
		Cursor cur = getDb().rawQuery(requete, null);
		
		if (cur.moveToFirst())
		{
			ret = cur.getInt(0);
		}
		
		cur.close();
		
		return ret;
	}
	
	/**
	 * Recuperer les nombre d'objet pour chaque rubrique
	 */
	private void fillObjectsCountForListeRubrique(Map<Integer, Rubrique> listeRubrique)
	{
		String dateAujdhui = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US).format(new Date());
		// Midnight of today, used to keep one-day events whose date_debut and date_fin both equal
		// today at 00:00:00.
		String dateAujdhuiZero = new SimpleDateFormat("yyyy-MM-dd 00:00:00",Locale.US).format(new Date());
		
		String[] colonnes = new String[2];
		colonnes[0] = "COUNT(DISTINCT(lor.id_objet)) as count";
		colonnes[1] = "lor.id_rub";

		String table = " lien_Objets_Rubriques lor LEFT JOIN Affichage_EVMT a ON lor.id_objet = a.id_objet JOIN Rubriques r ON lor.id_rub = r.id_rub JOIN Objets o ON o.id_objet=lor.id_objet ";
		String filtre = String.format(" %s AND (a.id_objet IS NULL OR r.tri_rub = 'DDESC' OR a.date_fin >= '%s' OR (a.date_fin = a.date_debut AND a.date_fin = '%s')) AND lor.id_rub>0 AND lor.id_objet !='' AND lor.rowid>0 ", getSQLDatePublicationFilterWithAlias("o",""), dateAujdhui, dateAujdhuiZero);
		String group_by = " lor.id_rub ";

		String tmpTableQuery ="";
		int currentUserId = 0;
		if (ResourceGetter.getBoolean(ctx, "CNUtilisateursActif"))
		{
			table += String.format( " LEFT JOIN user.Restrictions res ON lor.id_objet = res.id_element AND res.type_element=%d ",3);
			if (UserManager.getInstance(ctx).isLoggedIn())
			{
				currentUserId = UserManager.getInstance(ctx).getCurrentUserId();
				filtre += String.format(" AND (res.id_element IS NULL OR (lor.id_objet = res.id_element AND res.id_programme IN (SELECT id_programme FROM lienProgUser))) ");			
			}
			else
				filtre += " AND res.id_element IS NULL ";
			
			//on doit aussi tenir compte des objets qui sont dans une rubrique qui est interdite. Pour gerer cela, on peut utiliser une table temporaire, sinon creer une vue n'est pas possible car les tables venant de différentes bases de données n'est pas supporté.
			tmpTableQuery = String.format(Locale.US,"CREATE TEMPORARY TABLE IF NOT EXISTS res_objets AS SELECT lor.id_objet as id_element,%d as type_element,res.id_programme FROM main.lien_Objets_Rubriques lor JOIN user.Restrictions res ON res.type_element=%d AND lor.id_rub=res.id_element ",3,5);
			table += String.format(" LEFT JOIN res_objets res1 ON lor.id_objet = res1.id_element AND res1.type_element=%d ",3);
			if (UserManager.getInstance(ctx).isLoggedIn())
			{
				currentUserId = UserManager.getInstance(ctx).getCurrentUserId();
				filtre += String.format(" AND (res1.id_element IS NULL OR (lor.id_objet = res1.id_element AND res1.id_programme IN (SELECT id_programme FROM lienProgUser))) ");
			}
			else
				filtre += " AND res1.id_element IS NULL ";
		}
		
		aquireLock(DbLock.USER);
		getDb().execSQL(String.format("ATTACH DATABASE '%s' AS user",getDbUserPath().getAbsolutePath()));
		
		Log.d("BENCH",""+new Date().getTime());
		
		// The temporary tables read user.Restrictions, so they can only be built after the ATTACH
		// above.
		if (tmpTableQuery.length()>0)
		{
			//on doit la remplir aprèc avoir attaché la base de données user
			if (currentUserId>0)
			{
				getDb().execSQL("CREATE TEMPORARY TABLE lienProgUser AS "+getSQLProgrammeFilterForUtilisateur(currentUserId));
			}
			getDb().execSQL(tmpTableQuery);	
		}
		
		Cursor cur = getDb().query(table, colonnes, filtre, null, group_by, null, null);			

		
		if (cur.moveToFirst())
		{
			while (!cur.isAfterLast())
			{
				// Every id_rub returned must be a key of listeRubrique; a missing key gives null
				// here and the call throws.
				listeRubrique.get(cur.getInt(1)).setNbObjets(cur.getInt(0));
				cur.moveToNext();				
			}					
		}
		
		cur.close();

		Log.d("BENCH",""+new Date().getTime());

		// Detach before releasing the USER lock, so no other holder sees the user alias still
		// attached.
		getDb().execSQL("DETACH DATABASE user");
		releaseLock(DbLock.USER);

	}
	
	/**
	 * Vérifie si l'objet est bien inclus dans la rubrique demandée
	 * 
	 * @return Vrai si l'objet est bien inclu dans la rubrique false sinon.
	 */
	public boolean isObjectInRubrique(String idObjet,String idRubrique)
	{
		String requete = "SELECT COUNT(id_objet) as nb FROM lien_Objets_Rubriques WHERE id_objet=? AND id_rub=?";

		Cursor cur = null;
		int count = 0;
		try
		{
			cur = getDb().rawQuery(requete, new String[] { idObjet, idRubrique });
			if(cur.moveToFirst())
			{
				count = cur.getInt(0);
			}
			else
			{
				count = 0;
			}
			cur.close();
		}
		catch(Exception e)
		{
		}
		finally
		{
			if(cur != null && !cur.isClosed())
			{
				cur.close();
			}
		}
		
		return (count > 0) ? true : false;
		
	}
	
	public Objet getObjetByID(String idObjet)
	{
		Objet objetLie = null;
		
		if (idObjet==null) return objetLie;

		// Ids are a four-letter type, a separator, then the number from index 5, e.g.
		// "LIEU-0000000042" gives 42. A shorter id or a non-numeric tail throws.
		String type = idObjet.substring(0, 4);
		if (type.equals("LIEU"))
			objetLie = getLieuByID(Integer.parseInt(idObjet.substring(5)));
		else if (type.equals("EVMT"))
			objetLie = getEvenementByID(Integer.parseInt(idObjet.substring(5)));
		else if (type.equals("VISI"))
			objetLie = getVisiteByID(Integer.parseInt(idObjet.substring(5)));
		else
			throw new IllegalArgumentException("idObjet n'est pas conforme (idObjet="+idObjet+").");
		
		// The linked object always gets an empty programme list.
		if (objetLie!=null)
		{
			List<String> listeIdsProgrammes = new ArrayList<String>();
			objetLie.setListeIdsProgrammes(listeIdsProgrammes);
		}
		
		return objetLie;
	}
	
	/**
	 * A failed query returns false instead of throwing.
	 */
	public boolean existeObjet(String idObjet)
	{
		String requete = "SELECT COUNT(*) FROM Objets WHERE id_objet = ?";
		Cursor cur = null;
		boolean resultat = false;
		try
		{
			cur = getDb().rawQuery(requete, new String[] { idObjet });
			cur.moveToFirst();
			resultat = (cur.getInt(0) != 0) ? true : false;
			cur.close();
		}
		catch(Exception e)
		{
			return resultat;
		}
		finally
		{
			if(cur != null && !cur.isClosed())
			{
				cur.close();
			}
			
		}
		return resultat;
		
	}
	
	/**
	 * Return null if task is cancelled before it ends.
	 */
	public List<String> getListIdsRestreints()
	{
		return this.getListIdsRestreints(false);
	}
	
	public List<String> getListIdsRestreints(boolean forceRecalculate)
	{
		// Returns the value held by CnCore unless forceRecalculate is set; a null there leads to a
		// fresh query.
		List<String> listeIdsRestreints = null;
		//on voit si on a pas déjà calculé les ids objets à bloquer
		try
		{
			if (!forceRecalculate)
				listeIdsRestreints = CnCore.getInstance(ctx).getListeIdsRestreints();
			if (listeIdsRestreints!=null) return listeIdsRestreints;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		// When CNUtilisateursActif is off, this empty list is returned as is.
		listeIdsRestreints = new ArrayList<String>();
		Date d0 = new Date();
		try
		{
			if (ResourceGetter.getBoolean(ctx, "CNUtilisateursActif"))
			{
				String sqlSelect = "SELECT DISTINCT(o.id_objet) AS id_objet FROM Objets o";
				String sqlFrom = "";
				String sqlWhere = "";
				
				//on récupère tous les objets qui sont restreints et qui n'ont pas de programmes parmi ceux de l'utilisateur
				int currentUserId = UserManager.getInstance(ctx).getCurrentUserId();
				sqlFrom += String.format(" LEFT JOIN user.Restrictions res ON o.id_objet = res.id_element AND res.type_element = %d ", 3);
				
				if (UserManager.getInstance(ctx).isLoggedIn())
				{
					sqlWhere += String.format(" WHERE (res.id_element IS NOT NULL AND (o.id_objet = res.id_element AND res.id_programme NOT IN (%s))) ", getSQLProgrammeFilterForUtilisateur(currentUserId));
				}
				else
					sqlWhere += " WHERE res.id_element IS NOT NULL ";
								
				//on doit aussi tenir compte des objets qui sont dans une rubrique qui est interdite.
				//Pour gerer cela, on peut utiliser une table temporaire, sinon creer une vue n'est pas possible car les tables venant de différentes bases de données n'est pas supporté.
				String tmpTableQuery = String.format(Locale.US,"CREATE TEMPORARY TABLE IF NOT EXISTS res_objets AS SELECT lor.id_objet as id_element,%d as type_element,res.id_programme FROM main.lien_Objets_Rubriques lor JOIN user.Restrictions res ON res.type_element=%d AND lor.id_rub=res.id_element",3,5);
				sqlFrom += String.format(" LEFT JOIN res_objets res1 ON o.id_objet = res1.id_element AND res1.type_element=%d ",3);
				if (UserManager.getInstance(ctx).isLoggedIn())
				{
					sqlWhere += String.format(" OR (res1.id_element IS NOT NULL AND (o.id_objet = res1.id_element AND res1.id_programme NOT IN (%s))) ", getSQLProgrammeFilterForUtilisateur(currentUserId));
				}
				else
					sqlWhere += " OR res1.id_element IS NOT NULL";
				
				String sqlRestr = String.format("%s %s %s",sqlSelect,sqlFrom,sqlWhere);
				
				Cursor cursor  = null;
				
				aquireLock(DbLock.USER);
				
				try
				{
					
					db.execSQL(String.format("ATTACH `%s` as user",getDbUserPath().getAbsolutePath()));

					if (tmpTableQuery!=null) db.execSQL(tmpTableQuery);
					
					cursor = db.rawQuery(sqlRestr, null);
					while (cursor.moveToNext())
					{
						//on annule la requete si la tache courant a été annulée
						if (this.getAttachedTask()!=null&&this.getAttachedTask().isCancelled()==true)
						{
							cursor.close();
							throw new OperationCanceledException();						
						}
						listeIdsRestreints.add(cursor.getString(0));				
					}
					
					cursor.close();
					

				}
				catch(OperationCanceledException e)
				{
					listeIdsRestreints = null;
					PBLog.d(this,"listeIdsRestreints cancelled");
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					// The finally block always detaches user and releases the lock, whether the
					// query ran, failed or was cancelled.
					if (cursor!=null)
						cursor.close();
					db.execSQL("DETACH user");				
					releaseLock(DbLock.USER);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		Date d1 = new Date();
		Log.d("BENCH","getlistidsrestreints : "+(d1.getTime()-d0.getTime()));
		
		return listeIdsRestreints;
	}
	
	public Lieu getLieuByID(int idObjetLieu)
	{
		List<String> listIdsRestreints = getListIdsRestreints();
		String idsObjetsLiesRestreints = "";
		if (listIdsRestreints!=null&&!listIdsRestreints.isEmpty())
		{
			// Restricted ids are quoted and joined, e.g. [EVMT-1, VISI-2] gives NOT IN
			// ('EVMT-1','VISI-2'); an empty or null list adds no filter.
			idsObjetsLiesRestreints = String.format(" AND loo.id_objet_lie NOT IN ('%s')", TextUtils.join("','", listIdsRestreints));
		}

		String idsObjetsRestreints = "";
		if (listIdsRestreints!=null&&!listIdsRestreints.isEmpty())
		{
			idsObjetsRestreints = String.format(" AND loo2.id_objet NOT IN ('%s')", TextUtils.join("','", listIdsRestreints));
		}
		// The id is padded to ten digits to match stored ids, e.g. 42 gives "LIEU-0000000042".
		String lieuAvecPadding = "LIEU-" + String.format("%1$010d", idObjetLieu);
		
		// Cursor reads below depend on this column order; index 19 adds events linked in either
		// direction, and index 14 is not read.
		String colonnes[] = new String[] { "l.id_objet", "l.libelle_objet", "l.description_resumee_objet", "l.description_detaillee_objet", "l.lat_objet", "l.lgt_objet", "l.cp_objet", "l.ville_objet", "l.vignette_objet", "l.email_objet_LIEU", "l.tel_objet_LIEU", "l.adresse_objet", "l.information_objet", "GROUP_CONCAT(DISTINCT(id_rub))", "GROUP_CONCAT(DISTINCT(id_critere))", "COUNT(DISTINCT(mi.id_multimedia))", "COUNT(DISTINCT(ma.id_multimedia))", "COUNT(DISTINCT(mv.id_multimedia))", "COUNT(DISTINCT(mj.id_multimedia))", "(COUNT(DISTINCT(o.id_objet))+COUNT(DISTINCT(o2.id_objet))) as nbO" };
		String table = 		// Lieux
							"Lieux l " +
							// Rubriques
							"LEFT JOIN lien_Objets_Rubriques lor ON l.id_objet = lor.id_objet " +
							// Criteres
							"LEFT JOIN lien_Objets_Criteres loc ON l.id_objet = loc.id_objet " +
							// Images
							"LEFT JOIN Multimedia mi ON l.id_objet = mi.id_objet AND mi.id_type_multimedia='I' " +
							// Fichiers Audio
							"LEFT JOIN Multimedia ma ON l.id_objet = ma.id_objet AND ma.id_type_multimedia='A' " +
							// Vidéos
							"LEFT JOIN Multimedia mv ON l.id_objet = mv.id_objet AND mv.id_type_multimedia='V' " +
							// Jeux
							"LEFT JOIN Multimedia mj ON l.id_objet = mj.id_objet AND mj.id_type_multimedia='J' " +
							// Liaison Lieu - Evenement
							"LEFT JOIN lien_Objets_Objets loo ON l.id_objet=loo.id_objet AND loo.id_objet_lie NOT LIKE 'LIEU-%' AND loo.id_objet_lie != '"+lieuAvecPadding+"' " +
							// Liaison Evenement - Lieu
							"LEFT JOIN lien_Objets_Objets loo2 ON l.id_objet=loo2.id_objet_lie AND loo2.id_objet NOT LIKE 'LIEU-%' AND loo2.id_objet != '"+lieuAvecPadding+"' " +
							// Evenements d'un Lieu
							"LEFT JOIN objets o ON o.id_objet = loo.id_objet_lie " + getSQLDatePublicationFilterWithAlias("o","AND") + " " + idsObjetsLiesRestreints + 
							// Evenements d'un Lieu
							"LEFT JOIN objets o2 ON o2.id_objet = loo2.id_objet " + getSQLDatePublicationFilterWithAlias("o2","AND") + " " + idsObjetsRestreints;
		
		Lieu l = null;
		String selection = "id_objet_LIEU = " + Integer.toString(idObjetLieu);
		Cursor cur = null;
		try
		{
			// Only the first row by libelle_objet is read.
			cur = getDb().query(table, colonnes, selection, null, null, null, "l.libelle_objet", "1");
			
			if (cur.moveToFirst())
			{
				String id = cur.getString(0);
				if (id != null)
				{
					String titre = cur.getString(1);
					String description_resumee = cur.getString(2);
					String description_detaillee = cur.getString(3);
					double lat = cur.getDouble(4);
					double lgt = cur.getDouble(5);
					String cp = cur.getString(6);
					String ville = cur.getString(7);
					byte[] vignette = cur.getBlob(8);
					double distance = 0.000;
					String email = cur.getString(9);
					String tel = cur.getString(10);
					String adresse = cur.getString(11);
					String informations = cur.getString(12);
					int evenementsLies = cur.getInt(19);
					Lieu.OUVERTURE_LIEU ouvert = getLieuOuvert(id);
					l = new Lieu(id, titre, description_detaillee, description_resumee, "", distance, vignette, adresse, cp, ville,
						informations, lat, lgt, tel, email, evenementsLies, ouvert);
					
					
					String sListIdsRubrique = cur.getString(13);
					String[] sIdsRubrique;
					// GROUP_CONCAT returns null when the lieu has no rubrique, which yields an
					// empty id list.
					if (sListIdsRubrique != null && !sListIdsRubrique.equals(""))
						sIdsRubrique = sListIdsRubrique.split(",");
					else
						sIdsRubrique = new String[0];
					
					Integer[] idsRubrique = new Integer[sIdsRubrique.length];
					for (int i = 0; i < sIdsRubrique.length; i++)
					{
						idsRubrique[i] = Integer.parseInt(sIdsRubrique[i]);
					}
					
					l.setIdsRubrique(Arrays.asList(idsRubrique));
					l.setExistsDiapo(cur.getInt(15) > 0);
					l.setExistsAudio(cur.getInt(16) > 0);
					l.setExistsVideo(cur.getInt(17) > 0);
					l.setExistsJeu(cur.getInt(18) > 0);
					
					l.setListeCriteres(getCriteresForObjet(l));
					
					//on cherche si le lieu est inclu dans une visite
					HashMap<String,Object> hm = getVisiteIdForLieuId(id);
					String id_objet = (String)hm.get("id_objet");
					Object id_etape = hm.get("id_etape");
					// id_etape defaults to 0 and is always an Integer, so only a non-null id_objet
					// shows the lieu belongs to a visite.
					if ( id_etape instanceof Integer && id_objet!=null)
					{
						l.setVisiteID(id_objet,(Integer)id_etape);
						l.setGameItineraryId(getItineraryGameIdForVisiteId(Objet.getNumIdFromId(id_objet)));
					}
				}
			}
			cur.close();
		}
		catch(Exception e)
		{
			// l may already hold a partly filled Lieu when a later step throws, so that partial
			// object is returned rather than null.
			return l;
		}
		finally
		{
			if(cur != null && !cur.isClosed())
			{
				cur.close();
			}
		}
		
		return l;
	}
		
	/**
	 * Returns the first multimedia id of the visite only if its first game is a GameItinerary,
	 * otherwise 0.
	 */
	public int getItineraryGameIdForVisiteId(int id)
	{
		//on va chercher si la visite a un itineraire associé. La méthode retourne 0 si aucun itineraire n'existe.
		String sql = String.format(Locale.US, "SELECT id_multimedia FROM Multimedia m JOIN Visites v ON m.id_objet = v.id_objet WHERE v.id_visite=%d", id);
		Cursor cur = getDb().rawQuery(sql, null);
		int id_multimedia = 0;
		if (cur.moveToFirst())
		{
			id_multimedia = cur.getInt(0);
		}
		cur.close();

		int ret = 0;

		if (id_multimedia > 0)
		{
			ArrayList<Game> listeJeux = new ArrayList<Game>();
			remplirListeJeux(Objet.getIdFromTypeAndId(Objet.Type.VISITE, id), listeJeux, 1, true, String.valueOf(id_multimedia));			
			if (listeJeux.size() > 0 && listeJeux.get(0) instanceof GameItinerary)
			{
				ret = id_multimedia;
			}
		}
		
		return ret;
	}
	
	/**
	 * Retourne l'id de la visite et l'etape auxquelles est associé l'objet
	 */
	public HashMap<String,Object> getVisiteIdForLieuId(String idObjet)
	{
		String id_objet = null;
		Integer id_etape = 0;

		String sql = String.format(Locale.US, "SELECT v.id_objet,e.id_etape FROM Etapes e JOIN Visites v ON e.id_visite = v.id_visite JOIN Objets o ON o.id_objet=v.id_objet WHERE e.id_objet=? %s", getSQLDatePublicationFilterWithAlias("o","AND"));
		Cursor cur = getDb().rawQuery(sql, new String[] { idObjet });
		if (cur.moveToFirst())
		{
			id_objet = cur.getString(0);
			id_etape = cur.getInt(1);
		}
		cur.close();
		HashMap<String, Object> ret = new HashMap<String, Object>(1);
		ret.put("id_objet", id_objet);
		ret.put("id_etape", id_etape);
		return ret;
	}
}
