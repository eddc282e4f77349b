package com.pelverex.cn.game;

import android.content.Context;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.fenlador.commons.Polygon;

import java.util.ArrayList;

/**
 * Spot-the-errors game: a background image plus the polygons of its error zones, read from the
 * game's "parameters" dictionary.
 */
public class GameErrorsImages extends Game
{

	/**
	 * Version de Serialisation
	 */
	public static final long serialVersionUID = 1L;
	
	/**
	 * Clé pour l'image de fond du jeu d'erreurs sur image
	 */
	public static final String PLIST_KEY_ERREURS_BACKGROUND= "background";
	
	/**
	 * Clé pour les bonnes réponses du jeu d'erreurs sur image (tableau de polygones)
	 */
	public static final String PLIST_KEY_ERREURS_REPONSES= "answers";
	
	/**
	 * Bonnes réponses du jeu (zones des erreurs)
	 */
	public ArrayList<Polygon>	reponses;
	/**
	 * These fields must keep no initializer. They are filled during the super constructor, and an
	 * initializer would overwrite them afterwards.
	 */
	public byte[]				background;
	
	public GameErrorsImages(Context context, String id_objet, String id_multimedia, byte[] data, String desc_lang, int ordre, String date_dern_mod)
	{
		super(context, id_objet, id_multimedia, data, desc_lang, ordre, date_dern_mod);
	}
	
	/**
	 * Lecture de la Plist servant à l'initialisation concrète du jeu d'erreurs sur images
	 * @throws Exception 
	 */
	@Override
	public void parsePListData() throws Exception
	{
		// This checks the type and fills the common fields first, so dictJeu below is known to be
		// present.
		super.parsePListData();
		
		NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(plistData);
		NSDictionary dictJeu = (NSDictionary)rootDict.objectForKey(PLIST_KEY_JEU);
		NSDictionary dictErreurs = (NSDictionary)dictJeu.objectForKey(PLIST_KEY_SPECIFIC_PARAMETERS);
		if( dictErreurs == null )
			throw new Exception("Format du Jeu Erreurs incorrect");
		
		reponses = new ArrayList<Polygon>();
		NSArray arrReponses = (NSArray)dictErreurs.objectForKey(PLIST_KEY_ERREURS_REPONSES);
		if( arrReponses == null )
			throw new Exception("Jeu Erreurs sans réponse");
		
		// One polygon is created per string, in plist order, and an entry that is not a string
		// throws.
		for (NSObject run : arrReponses.getArray())
		{
			String polyString = ((NSString)run).toString();
			Polygon poly = Polygon.parse(polyString);
			reponses.add(poly);
		}
		
		// The background is required. Without it parsing fails and the constructor only logs the
		// error.
		NSData dataBackground = (NSData)dictErreurs.objectForKey(PLIST_KEY_ERREURS_BACKGROUND);
		if( dataBackground == null )
			throw new Exception("Jeu Erreurs sans fond");
		
		background = dataBackground.bytes();
	}

}
