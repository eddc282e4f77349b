/*
 * Reads a multiple-choice game from its plist: the answers array under game/parameters becomes a
 * list of text and audio entries. Exactly the entry at the good_answer index is then marked as
 * correct. Missing parameters, answers or good_answer raise an exception.
 */
package com.pelverex.cn.game;

import android.content.Context;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.Serializable;
import java.util.ArrayList;

public class GameQCM extends Game {
	public static final long serialVersionUID = 1L;
	
	public static final String PLIST_KEY_QCM_REPONSES = "answers";
	public static final String PLIST_KEY_QCM_REPONSE_TEXT = "answer_text";
	public static final String PLIST_KEY_QCM_REPONSE_AUDIO = "answer_audio";
	public static final String PLIST_KEY_QCM_BONNE_REPONSE = "good_answer";
	
	public ArrayList<JeuQCMReponse> reponses;
	
	public GameQCM(Context context,
			 String id_objet,
			 String id_multimedia,
			 byte[] plistData,
			 String desc_lang,
			 int ordre,
			 String date_dern_mod) {
		super(context, id_objet, id_multimedia, plistData, desc_lang, ordre, date_dern_mod);
	}
	
	@Override
	public void parsePListData() throws Exception {
		super.parsePListData();
		
		NSDictionary root = (NSDictionary) PropertyListParser.parse(this.plistData);
        NSDictionary game = (NSDictionary) root.objectForKey("game");
        NSDictionary parameters = (NSDictionary) game.objectForKey("parameters");
        if(parameters == null)
        	throw new Exception("Format du Jeu QCM incorrect");
        
        this.reponses = new ArrayList<GameQCM.JeuQCMReponse>();
        
        NSArray ansersPLIST = (NSArray) parameters.objectForKey(GameQCM.PLIST_KEY_QCM_REPONSES);
        if(ansersPLIST == null)
        	throw new Exception("Jeu QCM sans réponse");
        
        // Entries that are not dictionaries, or that have neither text nor audio, are skipped.
        // This shifts the positions of later entries in reponses.
        for(NSObject answer : ansersPLIST.getArray()) {
        	NSDictionary answerPLIST = (NSDictionary) answer;
        	if(answerPLIST == null)
        		continue;
        	
        	NSString messagePLIST = (NSString) answerPLIST.objectForKey(GameQCM.PLIST_KEY_QCM_REPONSE_TEXT);
        	NSData audioPLIST = (NSData) answerPLIST.objectForKey(GameQCM.PLIST_KEY_QCM_REPONSE_AUDIO);
			
			if(messagePLIST == null && audioPLIST == null)
				continue;
			
			// Either text or audio may be null, but not both.
			JeuQCMReponse reponse = new JeuQCMReponse();
			reponse.texte = messagePLIST == null ? null : messagePLIST.toString();
			reponse.audio = audioPLIST == null ? null : audioPLIST.bytes();
			reponse.bonne = false;
			this.reponses.add(reponse);
        }
        
        NSNumber bonneReponsePLIST = (NSNumber) parameters.objectForKey(GameQCM.PLIST_KEY_QCM_BONNE_REPONSE);
        if(bonneReponsePLIST == null)
        	throw new Exception("Jeu QCM avec aucune bonne réponse");
        // good_answer indexes reponses after skipping. For example, raw answers [empty, A, B] with
        // good_answer 1 mark B.
        int indexBonneReponse = bonneReponsePLIST.intValue();
        
		// An index outside reponses throws IndexOutOfBoundsException, which makes parsing fail.
		this.reponses.get(indexBonneReponse).bonne = true;
	}
	
	/**
	 * One answer choice. Text or audio may be null, and bonne is true for the single correct
	 * entry.
	 */
	public class JeuQCMReponse implements Serializable {
		public static final long serialVersionUID = 1L;
		
		public String texte = null;
		public byte[] audio = null;
		public boolean bonne = false;
	}
}
