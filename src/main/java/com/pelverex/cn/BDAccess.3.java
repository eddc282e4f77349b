package com.pelverex.cn;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelverex.cn.game.Game;
import com.fenlador.commons.CommonUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BDAccess {

    // Database (SQLite)
    private SQLiteDatabase db = null;
    
    public Evenement getEvenementByID(int idObjetEvenement) {
    	// The event id is zero-padded to ten digits. For example, 42 gives "EVMT-0000000042". It
    	// is used to leave the event's own links out of lien_Objets_Objets in either direction.
    	String evenementAvecPadding = "EVMT-" + String.format("%1$010d", idObjetEvenement);
    	
        // The joins multiply rows, so each count uses DISTINCT to count every multimedia item or
        // linked object once. nbO adds the objects linked in both directions.
        String[] aTableCollonne = {"e.id_objet", "e.libelle_objet", "e.description_resumee_objet", "e.description_detaillee_objet", "e.lat_objet", "e.lgt_objet", "e.cp_objet", "e.ville_objet", "e.vignette_objet", "e.email_objet_EVMT", "e.tel_objet_EVMT", "e.information_objet", 
        							"GROUP_CONCAT(DISTINCT(id_rub))", "COUNT(DISTINCT(mi.id_multimedia))", "COUNT(DISTINCT(ma.id_multimedia))", "COUNT(DISTINCT(mv.id_multimedia))","(COUNT(DISTINCT(o.id_objet))+COUNT(DISTINCT(o2.id_objet))) as nbO"};
        
        String query = "Evenements e " +
        				"LEFT JOIN lien_Objets_Rubriques lor " +
        				"ON e.id_objet = lor.id_objet " +
        				"LEFT JOIN Multimedia mi " +
        				"ON e.id_objet = mi.id_objet " +
        				"AND mi.id_type_multimedia='I' " +
        				"LEFT JOIN Multimedia ma " +
        				"ON e.id_objet = ma.id_objet " +
        				"AND ma.id_type_multimedia='A' " +
        				"LEFT JOIN Multimedia mv " +
        				"ON e.id_objet = mv.id_objet AND mv.id_type_multimedia='V'" +
        		//Ajout des liens objets vers objets
        		    		"LEFT JOIN lien_Objets_Objets loo " +
            				"ON e.id_objet=loo.id_objet " +
            				"AND loo.id_objet_lie != '"+evenementAvecPadding+"' "+
            				
            				"LEFT JOIN lien_Objets_Objets loo2 " +
            				"ON e.id_objet=loo2.id_objet_lie " +
            				" AND loo2.id_objet != '"+evenementAvecPadding+"' "+
            				
            				"LEFT JOIN objets o " +
            				"ON o.id_objet = loo.id_objet_lie "+getSQLDatePublicationFilterWithAlias("o", "AND") +" "+
            				
            				"LEFT JOIN objets o2 " +
            				"ON o2.id_objet = loo2.id_objet "+getSQLDatePublicationFilterWithAlias("o2", "AND") +" "
        		;

        //Récupérer de la base
        Evenement e = null;
        
        String sFiltre = "id_objet_EVMT = " + Integer.toString(idObjetEvenement);
        Cursor cur = null;
        try {
        	// The table argument holds the whole join. The result is ordered by title and limited
        	// to one row.
        	cur = getDb().query(query, aTableCollonne, sFiltre, null, null, null, "e.libelle_objet", "1");
        
	        if (cur.moveToFirst())
	        {
				// Récupération des données
				String id   = cur.getString(0);
	            // An aggregate query with no GROUP BY always returns one row. When no event
	            // matches, e.id_objet is null, so a null id means "not found" and the method
	            // returns null.
	            if(id!=null) {
		            String titre = cur.getString(1);
		            String description_resumee = cur.getString(2);
		            String description_detaillee = cur.getString(3);
		            double lat = cur.getDouble(4);
		            double lgt = cur.getDouble(5);
		            String cp = cur.getString(6);
		            String ville = cur.getString(7);
		            byte[] vignette = cur.getBlob(8);
		            double distance = 0;
		            String email = cur.getString(9);
		            String tel = cur.getString(10);
		            String information = cur.getString(11);
		           
		            // The linked-object count is only used as a flag: 1 if at least one linked
		            // object exists, 0 otherwise.
		            int nombreObjetsLies = cur.getInt(16)>0 ? 1 : 0;
		            
		            e = new Evenement(id, titre, description_detaillee, description_resumee, "Evènements", distance, vignette, "", cp, ville, information, lat, lgt, tel, email, nombreObjetsLies);
		            
		            //Rubriques de l'objet
		    		String sListIdsRubrique  = cur.getString(12);
	        		String[] sIdsRubrique;
		            if (sListIdsRubrique!=null) {
		            	sIdsRubrique = sListIdsRubrique.split(",");
		        	} else {
	        			sIdsRubrique = new String[0];
		        	}

	        		Integer[] idsRubrique = new Integer[sIdsRubrique.length];
	        		for(int i=0;i<sIdsRubrique.length;i++) {
	        			// A non-numeric id throws here. The outer catch swallows it, so e is
	        			// returned already built but without rubriques, periods or media flags.
	        			idsRubrique[i] = Integer.parseInt(sIdsRubrique[i]);
	        		}
	        		e.setIdsRubrique(Arrays.asList(idsRubrique));

		            e.setPeriodes(getPeriodesForEvenement(e));
		            // Columns 13 to 15 are the distinct image, audio and video counts. Any count
		            // above zero sets the flag.
		            e.setExistsDiapo(cur.getInt(13)>0);
		            e.setExistsAudio(cur.getInt(14)>0);
		            e.setExistsVideo(cur.getInt(15)>0);	
	            }
	            
	        }
	        // The cursor is closed on the normal path, and the finally block closes it only if it
	        // is still open, which covers early exceptions.
	        cur.close();
        } catch(Exception ignored) {
		} finally {
        	if (cur!=null && !cur.isClosed()) {
			    cur.close();
			}
        }
		
        return e;
    }
    
       
    public Visite getVisiteByID(int idObjetVisite) {
        String[] aTableCollonne = {"v.id_objet", "libelle_visite", "description_visite", "description_detaillee_visite", "information_visite", "vignette_visite", "email_visite", "tel_visite", "trace_objet_VISI", "adresse_objet", "lat_objet", "lgt_objet", "cp_objet", "ville_objet",
										"GROUP_CONCAT(DISTINCT(id_rub))", "COUNT(DISTINCT(mi.id_multimedia))", "COUNT(DISTINCT(ma.id_multimedia))", "COUNT(DISTINCT(mv.id_multimedia))"};

        String query = "Visites v "+
				        				"LEFT JOIN lien_Objets_Rubriques lor "+
						        			"ON v.id_objet = lor.id_objet "+
						        		"LEFT JOIN Multimedia mi "+
						        			"ON v.id_objet = mi.id_objet "+
						        			"AND mi.id_type_multimedia='I' "+
						        		"LEFT JOIN Multimedia ma "+
						        			"ON v.id_objet = ma.id_objet "+
						        			"AND ma.id_type_multimedia='A' "+
						        		"LEFT JOIN Multimedia mv "+
						        			"ON v.id_objet = mv.id_objet "+
						        			"AND mv.id_type_multimedia='V'"
						        			;
        		
        //Récupérer de la base
        Visite v = null;
        
        String sFiltre = "id_visite = " + Integer.toString(idObjetVisite);
        Cursor cur = null;
        try {
        	// The table argument holds the whole join. The result is ordered by visit title and
        	// limited to one row.
        	cur = getDb().query(query, aTableCollonne, sFiltre, null, null, null, "libelle_visite", "1");
	        
	        if (cur.moveToFirst())
	        {
				// Récupération des données
				String id   = cur.getString(0);
	            if(id!=null) {
		            String titre = cur.getString(1);
		            String description_resumee = cur.getString(2);
		            String description_detaillee = cur.getString(3);
		            String information = cur.getString(4);
		            byte[] vignette = cur.getBlob(5);
		            String email = cur.getString(6);
		            String tel = cur.getString(7);
		            byte[] blob = cur.getBlob(8);
		            String trace = null;
		            // The trace blob is decoded with the platform default charset.
		            if(blob!=null){trace=new String(blob);}
		            String adresse = cur.getString(9);
		            double lat = cur.getDouble(10);
		            double lgt = cur.getDouble(11);
		            String cp = cur.getString(12);
		            String ville = cur.getString(13);
		            
		    		// Like an event, a visit with no match comes back as one row with a null id,
		    		// and the method returns null. Any exception after this point returns v partly
		    		// filled.
		    		v = new Visite(id, titre, description_detaillee, description_resumee, "", 0, vignette, adresse, cp, ville, information, lat, lgt, tel, email, trace);
		            
		            //Rubriques de l'objet
		    		String sListIdsRubrique  = cur.getString(14);
	        		String[] sIdsRubrique;
		            if (sListIdsRubrique!=null) {
		            	sIdsRubrique = sListIdsRubrique.split(",");
		        	} else {
	        			sIdsRubrique = new String[0];
		        	}

	        		Integer[] idsRubrique = new Integer[sIdsRubrique.length];
	        		for(int i=0;i<sIdsRubrique.length;i++) {
	        			idsRubrique[i] = Integer.parseInt(sIdsRubrique[i]);
	        		}
	        		v.setIdsRubrique(Arrays.asList(idsRubrique));

		            v.setExistsDiapo(cur.getInt(15)>0);
		            v.setExistsAudio(cur.getInt(16)>0);
		            v.setExistsVideo(cur.getInt(17)>0);	
		            
	            }
        	 }
	        
	        cur.close();
        } catch(Exception ignored) {
		} finally {
        	if (cur!=null && !cur.isClosed()) {
			    cur.close();
			}
        }

        return v;
    }

	private boolean existsMultimediaTypeForObjet(String idTypeMultimedia, Objet objet) {
		String sql = "SELECT COUNT(id_multimedia) FROM Multimedia WHERE id_objet=? AND id_type_multimedia=? LIMIT 1";
		Cursor cur = getDb().rawQuery(sql, new String[]{objet.getId(), idTypeMultimedia});

		boolean exists = false;
		if(cur.moveToFirst()) {
			// COUNT returns a single row, so LIMIT 1 does not cap the count. Any value above zero
			// means the type exists.
			exists = (cur.getInt(0)>0);
		}
		cur.close();

		return exists;
	}

	public boolean existsDiapoForObjet(Objet objet) {
		return this.existsMultimediaTypeForObjet(Multimedia.Type.IMAGE.toString(), objet);
	}

	public boolean existsAudioForObjet(Objet objet) {
		return this.existsMultimediaTypeForObjet(Multimedia.Type.AUDIO.toString(), objet);
	}

	public boolean existsVideoForObjet(Objet objet) {
		return this.existsMultimediaTypeForObjet(Multimedia.Type.VIDEO.toString(), objet);
	}

	private boolean isNullMultimediaTypeForObjet(String idTypeMultimedia, Objet objet) {
		String sql = "SELECT COUNT(id_multimedia) FROM Multimedia WHERE id_objet=? AND id_type_multimedia=? AND data_multimedia IS NULL LIMIT 1";

		boolean isNull = false;
		Cursor cur = null;
		try {
			cur = getDb().rawQuery(sql, new String[]{objet.getId(), idTypeMultimedia});

			if(cur.moveToFirst()) {
				// This is true when at least one row of this type has null data. Any exception
				// gives false.
				isNull = (cur.getInt(0) > 0);
			}
			cur.close();
		} catch (Exception e) {
			return isNull;
		} finally {
			if(cur!=null && !cur.isClosed())
				cur.close();
		}

		return isNull;
	}

	public boolean isNullAudioForObjet(Objet objet) {
		return this.isNullMultimediaTypeForObjet(Multimedia.Type.AUDIO.toString(), objet);
	}

	public boolean isNullVideoForObjet(Objet objet) {
		return this.isNullMultimediaTypeForObjet(Multimedia.Type.VIDEO.toString(), objet);
	}

	private int getIdMultimediaForIdObjet(Multimedia.Type typeMultimedia, String idObjet) {
		String selectQuery = "SELECT id_multimedia FROM Multimedia WHERE id_objet=? AND id_type_multimedia=? LIMIT 1";
		// 0 is returned when the object has no multimedia of this type.
		int ret = 0;
		Cursor cursor = db.rawQuery(selectQuery, new String[]{idObjet, typeMultimedia.toString()});
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ret = cursor.getInt(0);
			}
			cursor.close();
		}
		return ret;
	}

	private byte[] getMultimediaDataForIdObjet(String idTypeMultimedia, String idObjet) throws Exception {
		// If the length query fails, size stays 0, the loop never runs, and an empty array is
		// returned.
		int size = 0;
		Cursor cursor = null;
		try {
			String selectQuery = "SELECT LENGTH(data_multimedia) FROM Multimedia WHERE id_objet=? AND id_type_multimedia=? LIMIT 1";
			cursor = db.rawQuery(selectQuery, new String[]{idObjet, idTypeMultimedia});
			if(cursor != null && cursor.moveToFirst()) {
				size = cursor.getInt(0);
				cursor.close();
			}
			else {
				throw new Exception("failed to get data length");
			}
		}
		catch (Exception ignored) {
		}
		finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		byte [] full = new byte[0];

		// Lecture du blob par morceaux
		int begin = 0;
		int divisor = 500000;
		int i = 0;
		// The blob is read in chunks of divisor bytes so that no single cursor row has to carry
		// the whole blob. For example, a size of 1200000 gives three reads, starting at 0, 500000
		// and 1000000.
		while( begin < size ) {
			try {
				String selectQuery = String.format("SELECT SUBSTR(data_multimedia,%d,%d) FROM Multimedia WHERE id_objet=? AND id_type_multimedia=? LIMIT 1", begin, divisor);
				cursor = db.rawQuery(selectQuery, new String[]{idObjet, idTypeMultimedia});
				if(cursor != null && cursor.moveToFirst()) {
					byte[] partial = cursor.getBlob(0);
					full = CommonUtils.concat(full, partial);
					cursor.close();
				}
				else {
					throw new Exception("failed to get partial data");
				}
			}
			catch (Exception ignored) {
				// le même morceau est relu
				continue;
			}
			finally {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}
			i++;
			begin = i*divisor;
		}

		return full;
	}

	private byte[] getMultimediaTypeForObjet(String idTypeMultimedia, Objet objet) throws Exception {
		return this.getMultimediaDataForIdObjet(idTypeMultimedia, objet.getId());
	}

	public byte[] getAudioForObjet(Objet objet) throws Exception {
		return this.getMultimediaTypeForObjet(Multimedia.Type.AUDIO.toString(), objet);
	}

	public void remplirListeAudios(String idObjet, List<Audio> listeAudios)
	{
		this.remplirListeAudios(idObjet, listeAudios, 0);
	}

	public void remplirListeAudios(String idObjet, List<Audio> listeAudios, int limit)
	{
		this.remplirListeAudios(idObjet, listeAudios, limit, false);
	}

	public void remplirListeAudios(String idObjet, List<Audio> listeAudios, int limit, boolean withEmpties)
	{
		this.remplirListeAudios(idObjet, listeAudios, limit, withEmpties, false);
	}

	public void remplirListeAudios(String idObjet, List<Audio> listeAudios, int limit, boolean withEmpties, boolean withBlocked)
	{
		this.remplirListeAudios(idObjet, listeAudios, limit, withEmpties, withBlocked, null);
	}

	public void remplirListeAudios(String idObjet, List<Audio> listeAudios, int limit, boolean withEmpties, boolean withBlocked, String idMultimedia)
	{
		// Audios du POI
		String[] aTableCollonne = {"id_multimedia", "id_type_multimedia", "data_multimedia", "ordre_multimedia", "desc_lang_multimedia"};
		List<String> args = new ArrayList<String>();
		// The parentheses keep the OR on the blocked id from escaping the type and data filters
		// that are appended next.
		String sFiltre = "(id_objet=?";
		args.add(idObjet);
		if (withBlocked) {
			sFiltre += " OR id_objet=?)";
			// With withBlocked, rows stored under the prefixed id are also returned, but each
			// Audio is still built with the unprefixed idObjet.
			args.add(Multimedia.PREFIX_ID_OBJET_BLOCKED + idObjet);
		} else {
			sFiltre += ")";
		}
		sFiltre += " AND id_type_multimedia='"+Multimedia.Type.AUDIO.toString()+"'";
		if(!withEmpties) {
			sFiltre += " AND data_multimedia IS NOT NULL";
		}
		if (idMultimedia!=null) {
			sFiltre += " AND id_multimedia = ?";
			args.add(idMultimedia);
		}
		Cursor cur = null;
		try {
			cur = getDb().query("Multimedia" /* nom de la table  */,
					aTableCollonne                /* nom des colonnes */,
					sFiltre                     /* WHERE */,
					args.toArray(new String[0])			/*value of WHERE's '?'*/,
					null                  /* GROUP BY */,
					null                 /* HAVING */,
					null       /* ORDER BY */,
					null);
			// i counts the rows added. A limit of 0 or less reads every row.
			int i = 0;
			if (cur.moveToFirst()) {
				while (!cur.isAfterLast()) {
					// Récupération des données
					i++;
					String resultId = cur.getString(0);
					byte[] resultData = cur.getBlob(2);
					int ordre = cur.getInt(3);
					String resultDescLang = cur.getString(4);
					listeAudios.add(new Audio(idObjet, resultId, resultData, resultDescLang, ordre, ""));

					if (limit > 0 && limit == i) {
						break;
					}
					cur.moveToNext();
				}
			}
			cur.close();
		} catch(Exception ignored) {
		} finally {
			if (cur!=null && !cur.isClosed()) {
				cur.close();
			}
		}
		// The query has no ORDER BY, so order comes from this sort. The sort covers the whole
		// list, including entries that were in it before the call and rows added before an
		// exception was swallowed.
		Collections.sort(listeAudios);
	}

    public int getNbAudiosForObjet(String idObjet) {
    	return this.getNbAudiosForObjet(idObjet, false);
    }

    public int getNbAudiosForObjet(String idObjet, boolean withEmpties) {
    	return this.getNbAudiosForObjet(idObjet, withEmpties,false);
    }

    public int getNbAudiosForObjet(String idObjet, boolean withEmpties, boolean withBlocked) {
        String[] aTableCollonne = {"COUNT(id_multimedia)"};
        // Only rows with data are counted unless withEmpties is set.
        String sFiltre = "id_objet=? AND id_type_multimedia='A'" + (withEmpties?"":" AND data_multimedia IS NOT NULL");
        int nbDiapos  = 0;
        Cursor cur = null;
        try {
        	cur = getDb().query("Multimedia" /* nom de la table  */,
    						aTableCollonne                /* nom des colonnes */,
    						sFiltre                     /* WHERE */,   
    						new String[]{idObjet}			/*value of WHERE's '?'*/,
    						null                  /* GROUP BY */, 
    						null                 /* HAVING */, 
    						null       /* ORDER BY */,
    						null);
    		if (cur.moveToFirst()) {
    			nbDiapos = cur.getInt(0);
    		}
    		cur.close();
    		
    		// Blocked audios are counted by a second query on the prefixed id and added to the
    		// first count.
    		if(withBlocked) {
    			sFiltre = "id_objet=? AND id_type_multimedia='A'" + (withEmpties?"":" AND data_multimedia IS NOT NULL");
    			
    			cur = getDb().query("Multimedia" /* nom de la table  */,
    						aTableCollonne                /* nom des colonnes */,
    						sFiltre                     /* WHERE */,   
    						new String[]{Multimedia.PREFIX_ID_OBJET_BLOCKED + idObjet}			/*value of WHERE's '?'*/,
    						null                  /* GROUP BY */, 
    						null                 /* HAVING */, 
    						null       /* ORDER BY */,
    						null);
    			if (cur.moveToFirst()) {
    				nbDiapos += cur.getInt(0);
    			}
    			cur.close();
    		}
        } catch (Exception ignored) {
		} finally {
        	if (cur!=null && !cur.isClosed()) {
			    cur.close();
			}
        }
        return nbDiapos;
    }
    
	public void remplirListeVideos(String idObjet, List<Video> listeVideos)
	{
		this.remplirListeVideos(idObjet, listeVideos, 0);
	}

	public void remplirListeVideos(String idObjet, List<Video> listeVideos, int limit)
	{
		this.remplirListeVideos(idObjet, listeVideos, limit, false);
	}

	public void remplirListeVideos(String idObjet, List<Video> listeVideos, int limit, boolean withEmpties)
	{
		this.remplirListeVideos(idObjet, listeVideos, limit, withEmpties, false);
	}

	public void remplirListeVideos(String idObjet, List<Video> listeVideos, int limit, boolean withEmpties, boolean withBlocked)
	{
		this.remplirListeVideos(idObjet, listeVideos, limit, withEmpties, withBlocked, null);
	}

	public void remplirListeVideos(String idObjet, List<Video> listeVideos, int limit, boolean withEmpties, boolean withBlocked, String idMultimedia)
	{
		String[] aTableCollonne = {"id_multimedia", "id_type_multimedia", "data_multimedia", "ordre_multimedia", "desc_lang_multimedia"};
		List<String> args = new ArrayList<String>();
		String sFiltre = "(id_objet=?";
		args.add(idObjet);
		if (withBlocked) {
			sFiltre += " OR id_objet=?)";
			args.add(Multimedia.PREFIX_ID_OBJET_BLOCKED + idObjet);
		} else {
			sFiltre += ")";
		}
		sFiltre += " AND id_type_multimedia='"+Multimedia.Type.VIDEO.toString()+"'";
		if(!withEmpties) {
			sFiltre += " AND data_multimedia IS NOT NULL";
		}
		if (idMultimedia!=null) {
			sFiltre += " AND id_multimedia = ?";
			args.add(idMultimedia);
		}

		// Unlike the audio version, this method catches nothing, so query and cursor exceptions
		// reach the caller.
		Cursor cur = getDb().query("Multimedia" /* nom de la table  */,
				aTableCollonne                /* nom des colonnes */,
				sFiltre                     /* WHERE */,
				args.toArray(new String[0])			/*value of WHERE's '?'*/,
				null                  /* GROUP BY */,
				null                 /* HAVING */,
				null       /* ORDER BY */,
				null);
		int i = 0;
		if (cur.moveToFirst()) {
			while (!cur.isAfterLast()) {
				// Récupération des données
				i++;
				String resultId = cur.getString(0);
				byte[] resultData = cur.getBlob(2);
				int ordre = cur.getInt(3);
				String resultDescLang = cur.getString(4);
				listeVideos.add(new Video(idObjet, resultId, resultData, resultDescLang, ordre, ""));

				// A limit of 0 or less reads every row. Otherwise reading stops after limit
				// videos.
				if (limit > 0 && limit == i) {
					break;
				}
				cur.moveToNext();
			}
		}
		cur.close();
		// Order comes from Video's natural ordering applied to the whole list, since the query has
		// no ORDER BY.
		Collections.sort(listeVideos);
	}

    public int getNbVideosForObjet(String idObjet) {
    	return this.getNbVideosForObjet(idObjet, false);
    }

    public int getNbVideosForObjet(String idObjet, boolean withEmpties) {
    	return this.getNbVideosForObjet(idObjet, withEmpties,false);
    }

	public int getNbVideosForObjet(String idObjet, boolean withEmpties , boolean withBlocked) {
        String[] aTableCollonne = {"COUNT(id_multimedia)"};
		String sFiltre = "id_objet=? AND id_type_multimedia='V'" + (withEmpties?"":" AND data_multimedia IS NOT NULL");
		int nbDiapos  = 0;
		
        Cursor cur = getDb().query("Multimedia" /* nom de la table  */,
						aTableCollonne                /* nom des colonnes */,
						sFiltre                     /* WHERE */,   
						new String[]{idObjet}			/*value of WHERE's '?'*/,
						null                  /* GROUP BY */, 
						null                 /* HAVING */, 
						null       /* ORDER BY */,
						null);
		if (cur.moveToFirst()) {
			nbDiapos = cur.getInt(0);
		}
		cur.close();
		// Blocked videos are counted by a second query on the prefixed id and added to the first
		// count. Exceptions are not caught here.
		if(withBlocked) {
			sFiltre = "id_objet=? AND id_type_multimedia='V'" + (withEmpties?"":" AND data_multimedia IS NOT NULL");
			
			 cur = getDb().query("Multimedia" /* nom de la table  */,
						aTableCollonne                /* nom des colonnes */,
						sFiltre                     /* WHERE */,   
						new String[]{Multimedia.PREFIX_ID_OBJET_BLOCKED + idObjet}			/*value of WHERE's '?'*/,
						null                  /* GROUP BY */, 
						null                 /* HAVING */, 
						null       /* ORDER BY */,
						null);
			if (cur.moveToFirst()) {
				nbDiapos += cur.getInt(0);
			}
			cur.close();
		}
        return nbDiapos;
    }

	public byte[] getVideoForObjet(Objet objet) throws Exception {
		return this.getMultimediaTypeForObjet(Multimedia.Type.VIDEO.toString(), objet);
	}

	public void remplirListeJeux(String idObjet, List<Game> listeJeux) {
		this.remplirListeJeux(idObjet, listeJeux, 0);
	}

}
