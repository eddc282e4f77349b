/*
 * Reads the ordering game's images out of its property list: after the base parsing, it walks
 * game, then parameters, then answers and keeps the image bytes of each answer in list order. That
 * order is the expected solution, because the activity takes each image's index in reponses as the
 * position it must reach.
 */
package com.pelverex.cn.game;

import android.content.Context;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.Serializable;
import java.util.ArrayList;

public class GameOrderImages extends Game {


	public static final long serialVersionUID = 1L;
	
	public static final String PLIST_KEY_ORDRE_REPONSE_IMAGE = "image";
	public static final String PLIST_KEY_ORDRE_REPONSES = "answers";
	
	/**
	 * One answer of the game; image holds the raw encoded picture bytes copied out of the plist
	 * data.
	 */
	public class JeuOrdreImagesReponse implements Serializable {
		public static final long serialVersionUID = 1L;
		public byte[] image = null;
	}
	
	public ArrayList<JeuOrdreImagesReponse> reponses;
			
	public GameOrderImages(Context context, String id_objet,
			String id_multimedia, byte[] localDataContent, String description, int priorityLevel, String date_dern_mod) {
		super(context, id_objet, id_multimedia, localDataContent, description, priorityLevel, date_dern_mod);
	}
	
	/* (non-Javadoc)
	 * @see com.pelverex.cn.game.Game#parsePListData()
	 */
	@Override
	public void parsePListData() throws Exception {
		super.parsePListData();
		NSDictionary dictOrdre = (NSDictionary)((NSDictionary)((NSDictionary)PropertyListParser.parse(plistData))
				.objectForKey("game")).objectForKey("parameters");
		if(dictOrdre == null) {
			throw new Exception("Format du Jeu Ordre incorrect");
		}
		

		reponses = new ArrayList<JeuOrdreImagesReponse>();

		NSArray arrReponses = (NSArray)dictOrdre.objectForKey(PLIST_KEY_ORDRE_REPONSES);
		if(arrReponses == null) {
			throw new Exception("Jeu Ordre sans réponse");
		}
		// Each answer entry must be a dictionary; one without an image is dropped rather than
		// stored with null, so it shifts the correct positions of every answer after it.
		for(NSObject object : arrReponses.getArray()) {
			NSData data = (NSData)((NSDictionary)object).objectForKey(PLIST_KEY_ORDRE_REPONSE_IMAGE);
			byte[] image = data == null ? null : data.bytes();
			if(image != null) {
				JeuOrdreImagesReponse reponse = new JeuOrdreImagesReponse();
				reponse.image = image;
				reponses.add(reponse);
			}
		}
	}

}
