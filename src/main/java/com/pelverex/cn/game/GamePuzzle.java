/*
 * Reads the puzzle game from its property list: after the base parsing it takes, under game then
 * parameters, a required background image, a list of regions and a list of piece images. Each
 * region string is turned into a Polygon and each piece kept as raw bytes, both in plist order.
 */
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

public class GamePuzzle extends Game {

	public static final long serialVersionUID = 1L;

	public static final String PLIST_KEY_PUZZLE_REPONSES = "answers";
	public static final String PLIST_KEY_PUZZLE_BACKGROUND = "background";
	public static final String PLIST_KEY_PUZZLE_REGIONS = "regions";
	
	public ArrayList<byte[]> puzzleImages;
	public ArrayList<Polygon> puzzleRegions;
	public byte[] background;
			
	public GamePuzzle(Context context, String id_objet,
			String id_multimedia, byte[] localDataContent, String description, int priorityLevel, String date_dern_mod) {
		super(context, id_objet, id_multimedia, localDataContent, description, priorityLevel, date_dern_mod);
	}
	
	/* (non-Javadoc)
	 * @see com.pelverex.cn.game.Game#parsePListData()
	 */
	@Override
	public void parsePListData() throws Exception {
		super.parsePListData();
		NSDictionary dictPuzzle = (NSDictionary)((NSDictionary)((NSDictionary)PropertyListParser.parse(plistData))
				.objectForKey("game")).objectForKey("parameters");
		if(dictPuzzle == null) {
			throw new Exception("Format du Jeu Puzzle incorrect");
		}
		
		// A missing background, regions list or answers list each stops parsing with an exception,
		// so the method only returns normally once all three fields are set.
		NSData data = (NSData)dictPuzzle.objectForKey(PLIST_KEY_PUZZLE_BACKGROUND);
		if(data == null)
			throw new Exception("Jeu puzzle sans fond");
		background = data.bytes();
		
		NSArray arrRegions = (NSArray)dictPuzzle.objectForKey(PLIST_KEY_PUZZLE_REGIONS);
		if(arrRegions == null)
			throw new Exception("Jeu puzzle sans régions");
		puzzleRegions = new ArrayList<Polygon>();
		for(NSObject o : arrRegions.getArray()) {
			// Every region entry must be a string; its format is whatever Polygon.parse accepts.
			NSString s = (NSString)o;
			String stringPoly = s.toString();
			Polygon poly = Polygon.parse(stringPoly);
			puzzleRegions.add(poly);
		}
		
		NSArray arrReponses = (NSArray)dictPuzzle.objectForKey(PLIST_KEY_PUZZLE_REPONSES);
		if(arrReponses == null) {
			throw new Exception("Jeu puzzle sans pièce");
		}

		puzzleImages = new ArrayList<byte[]>();
		// Unlike the ordering game, each answer entry is the image data itself rather than a
		// dictionary holding it, and none is skipped.
		for(NSObject object : arrReponses.getArray()) {
			data = (NSData)object;
			byte[] image = data.bytes();
			puzzleImages.add(image);
		}
	}

}
