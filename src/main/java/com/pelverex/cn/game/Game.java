package com.pelverex.cn.game;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.pelverex.cn.BDAccess;
import com.pelverex.cn.Multimedia;
import com.pelverex.cn.RecompenseJeu;
import com.pelverex.cn.wrd;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A game read from a plist held in plistData. Its score is stored per object id in FILE_SCORES.
 * Because the game listens to its own "score" property, any change made through setScore is saved
 * at once.
 */
public class Game extends Multimedia implements Serializable, PropertyChangeListener
{
	public static final long serialVersionUID = 1L;
	
	/**
	 * Source de données pour ce {@link Multimedia}
	 */
	protected byte[]	plistData;
	
	/**
	 * Fichier pour l'enregistrement des scores
	 */
	public static final String FILE_SCORES= "gamescores.plist";
	
	/**
	 * Types de jeux possibles
	 */
	public static enum TypeJeu
	{
		/**
		 * These one-letter codes are matched exactly against the game_type value of the plist.
		 * Changing one makes existing data of that type unreadable.
		 */
		QCM("Q"),
		ORDRE("O"),
		ERREURS("E"),
		PUZZLE("P"),
		ITINERAIRE("I");
		
		private final String name;
		
		TypeJeu(String name)
		{
			this.name = name;
		}
		
		@Override
		public String toString()
		{
			return this.name;
		}
		
		/**
		 * Obtenir un {@link TypeJeu} à partir de son code
		 * @param code Code du type de jeu
		 * @return Le {@link TypeJeu} associé, ou <code>null</code> si aucun n'est trouvé
		 */
		public static TypeJeu valueOfByCode(String code)
		{
			TypeJeu ret = null;
			
			for(TypeJeu value : TypeJeu.values())
			{
				String c = value.toString();
				if(c.equals(code))
				{
					ret = value;
					break;
				}
			}
			
			return ret;
		}
	};
	
	/**
	 * Type de jeu Questions à Choix Multiples 
	 */
	public static final String TYPE_JEU_QCM= TypeJeu.QCM.toString();
	
	/**
	 * Type de jeu Remise en Ordre 
	 */
	public static final String TYPE_JEU_ORDRE= TypeJeu.ORDRE.toString();
	
	/**
	 * Type de jeu Recherche d'erreurs 
	 */
	public static final String TYPE_JEU_ERREURS= TypeJeu.ERREURS.toString();
	
	/**
	 * Type de jeu Puzzle 
	 */
	public static final String TYPE_JEU_PUZZLE= TypeJeu.PUZZLE.toString();
	
	/**
	 * Score du jeu, <code>-1.0f</code> si aucun score n'est renseigné
	 */
	private float	score = -1.0f;
	
	/**
	 * Clé pour le dictionnaire du jeu dans la Plist
	 */
	public static final String PLIST_KEY_JEU= "game";
	
	/**
	 * Clé pour la question dans la Plist
	 */
	public static final String PLIST_KEY_QUESTION_TEXT= "q_text";
	
	/**
	 * Clé pour l'audio de la question dans la Plist
	 */
	public static final String PLIST_KEY_QUESTION_AUDIO= "q_audio";
	
	/**
	 * Clé pour l'image descriptive de la Plist
	 */
	public static final String PLIST_KEY_DESCR_IMAGE= "q_descr_image";
	
	/**
	 * Clé pour l'audio descriptif dans la Plist
	 */
	public static final String PLIST_KEY_DESCR_AUDIO= "q_descr_audio";
	
	/**
	 * Clé pour le type de jeu dans la Plist
	 */
	public static final String PLIST_KEY_TYPE_JEU= "game_type";
	
	/**
	 * Clé pour les paramètres spécifiques du jeu dans la Plist
	 */
	public static final String PLIST_KEY_SPECIFIC_PARAMETERS= "parameters";
	
	/**
	 * Clé pour la liste des récompenses dans la Plist
	 */
	public static final String PLIST_KEY_BONUS= "bonus";
	
	/**
	 * Clé pour le type de récompense dans la Plist
	 */
	public static final String PLIST_KEY_TYPE_BONUS= "type";
	
	/**
	 * Clé pour la donnée de récompense dans la Plist
	 */
	public static final String PLIST_KEY_DATA_BONUS= "data";
	
	/**
	 * Contexte Android de l'application
	 */
	protected transient Context context = null;
	
	/**
	 * Question du jeu
	 */
	public String questionText;
	
	/**
	 * Son de la question du jeu
	 */
	public byte[] questionAudio;
	
	/**
	 * Image descriptive du jeu
	 */
	public byte[] descrImage;
	
	/**
	 * Audio descriptif du jeu
	 */
	public byte[] descrAudio;
	
	/**
	 * Type de jeu
	 */
	public TypeJeu typeJeu;
	
	/**
	 * Liste des récompenses pour le jeu
	 */
	public ArrayList<RecompenseJeu> recompenses;
	
	
	private PropertyChangeSupport	mPcs = new PropertyChangeSupport(this);
	
	/**
	 * Initialise un élément de jeu dans l'application CN
	 * 
	 * @param	id_objet	  	L'identifiant de l'objet associé, ne pouvant être supérieur à 255 caractères
	 * @param	id_multimedia 	L'identifiant du multimédia, ne pouvant être supérieur à 255 caractères
	 * @param	data		  	Les données binaires associées au multimédia. Pour un {@link Multimedia.Type#TEXT}, 
	 * 							il s'agit d'un texte décorrélé de la langue utilisée (voir {@link #desc_lang})
	 * @param	desc_lang	  	La clé permettant d'identifier la langue de l'objet. Pour un {@link Multimedia#Type#TEXT}, 
	 * 							ce paramètre peut être ignoré. Pour les autres types, ce champ permet d'identifer le 
	 * 							multimédia de façon précise dans le cadre de traductions
	 * @param	ordre		  	L'ordre de positionnement du multimédia. Les multimédias sont triés par ordre croissant
	 * @param	date_dern_mod 	La date de dernière modification au format AAMMJJhhmmss
	 */
	public Game(Context context, String id_objet, String id_multimedia, byte[] data, String desc_lang, int ordre, String date_dern_mod)
	{
		super(id_objet, id_multimedia, Multimedia.Type.JEU, data, desc_lang, ordre, date_dern_mod);
		
		this.context = context;
		
		if( data != null )
		{
			try
			{
				plistData = data;
				// This runs inside the constructor, so a subclass override executes before that
				// subclass's field initializers. Any field it fills must have no initializer, or
				// the parsed value is overwritten afterwards.
				parsePListData();
			}
			catch (Exception ex)
			{
				// A parse failure is only logged. The game is still built, and any field not
				// reached stays null.
				ex.printStackTrace();
			}
		}
		
		// Ajout du réceptionneur de notification de changements
		mPcs.addPropertyChangeListener("score", this);
	}
	
	/**
	 * Obtenir le code associé à un type de jeu
	 * 
	 * @param	typeJeu	  	Le type de jeu
	 * @return	Le code du type de jeu
	 * @deprecated
	 */
	@Deprecated
	public static String getTypeJeuString( TypeJeu typeJeu )
	{
		return typeJeu.toString();
	}
	
	/**
	 * Rechercher le type de jeu associé à son identifiant
	 * 
	 * @param	typeJeu	  	L'identifiant du type de jeu
	 * @return	Le {@link TypeJeu} associé au paramètre ou <code>null</code> s'il n'est pas trouvé
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static TypeJeu getTypeJeuType( String typeJeu )
	{
		return TypeJeu.valueOfByCode(typeJeu);
	}
	
	/**
	 * Obtenir le type de jeu Plist
	 * 
	 * @param 	plist Format de jeu Plist
	 * @return	Le type de jeu associé à la Plist, ou <code>null</code> si le type de jeu n'est pas reconnu
	 */
	public static TypeJeu getTypeJeuFromPList( byte[] plist )
	{
		NSDictionary dictJeu = null;
		TypeJeu ret = null;
		
		try
		{
			// Any parse error, a root that is not a dictionary, or a missing "game" entry ends
			// with null.
			NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(plist);
			dictJeu = (NSDictionary)rootDict.objectForKey(Game.PLIST_KEY_JEU);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if( dictJeu != null )
		{
			// Lecture du type de jeu
			NSObject typeObj = dictJeu.objectForKey(Game.PLIST_KEY_TYPE_JEU);
			String type = typeObj == null ? null : typeObj.toString();
			ret = TypeJeu.valueOfByCode(type);
		}
		
		return ret;
	}
	
	/**
	 * Lecture du Format Jeu CN à partir de l'objet Plist 
	 * @throws Exception 
	 */
	public void parsePListData() throws Exception
	{
		// The plist is parsed twice, once for the type and again below. An unknown type stops
		// parsing before any other field is read.
		typeJeu = getTypeJeuFromPList(plistData);
		if( typeJeu == null )
			throw new Exception("Type de jeu inconnu");
		
		NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(plistData);
		NSDictionary dictJeu = (NSDictionary)rootDict.objectForKey(PLIST_KEY_JEU);
		if( dictJeu == null )
			throw new Exception("Format du jeu incorrect");
		
		// Lecture du texte de question
		NSString questionString = (NSString)dictJeu.objectForKey(PLIST_KEY_QUESTION_TEXT);
		questionText = questionString == null ? null : questionString.toString();
		
		// Lecture de l'audio de question
		NSObject	sonQuestionObj = dictJeu.objectForKey(PLIST_KEY_QUESTION_AUDIO);
		// Empty data counts as absent, and GameActivity hides the matching button when this is
		// null.
		questionAudio = sonQuestionObj instanceof NSData && ((NSData) sonQuestionObj).length() > 0 ? ((NSData)sonQuestionObj).bytes() : null;
		
		// Lecture de l'image descriptive du jeu
		NSObject	descrImageObj = dictJeu.objectForKey(PLIST_KEY_DESCR_IMAGE);
		descrImage = descrImageObj instanceof NSData && ((NSData) descrImageObj).length() > 0 ? ((NSData)descrImageObj).bytes() : null;
		
		// Lecture de l'audio descriptif
		NSObject	descrAudioObj = dictJeu.objectForKey(PLIST_KEY_DESCR_AUDIO);
		descrAudio = descrAudioObj instanceof NSData && ((NSData) descrAudioObj).length() > 0 ? ((NSData)descrAudioObj).bytes() : null;
		
		// Lecture de la liste des récompenses pour ce jeu
		recompenses = new ArrayList<RecompenseJeu>();
		// recompenses is rebuilt on every parse, so reparsing replaces the rewards, and a missing
		// "bonus" key leaves the list empty rather than null.
		NSArray arrBonus = (NSArray)dictJeu.objectForKey(PLIST_KEY_BONUS);
		if( arrBonus != null ) // Récompenses optionnelles
		{		
			// Entries with an unknown type, with no data, or with data of the wrong kind are
			// skipped silently. The rest keep their plist order.
			for (NSObject dictRun : arrBonus.getArray())
			{
				NSDictionary dictRecompense = (NSDictionary)dictRun;
				if( dictRecompense != null )
				{
					NSString typeRecompenseString = (NSString)dictRecompense.objectForKey(PLIST_KEY_TYPE_BONUS);
					NSObject dataBonus = dictRecompense.objectForKey(PLIST_KEY_DATA_BONUS);
					if( typeRecompenseString != null && dataBonus != null )
					{
						RecompenseJeu.TypeRecompenseJeu typeRecompense = RecompenseJeu.getTypeRecompenseJeuType(typeRecompenseString.toString());
						if( typeRecompense != null )
						{
							/**
							 * Ceci fonctionne parce que la donnée est String pour un RECOMPENSE_TEXTE 
							 * et un int pour un RECOMPENSE_MULTIMEDIA
							 */
							String dataRecompense = null;
							switch(typeRecompense)
							{
							// The break after the if runs whether or not the data was a string, so
							// a text reward never falls through to the multimedia case.
							case RECOMPENSE_TEXTE:
								if( dataBonus instanceof NSString )
									dataRecompense = dataBonus.toString(); break;
							case RECOMPENSE_MULTIMEDIA:
								// A number is truncated to int before becoming text, so 3.7
								// becomes "3". A string is passed as is.
								if( dataBonus instanceof NSNumber )
									dataRecompense = String.valueOf(((NSNumber)dataBonus).intValue());
								else if( dataBonus instanceof NSString )
									dataRecompense = dataBonus.toString();
								break;
							}
							
							if( dataRecompense != null )
								recompenses.add( new RecompenseJeu(typeRecompense, dataRecompense) );
						}
					}
				}
			}
		}
	}
	
	/**
	 * Initialiser les données du quiz (score par exemple)
	 */
	public void initialiseGame()
	{
		// This assigns the field directly rather than through setScore, so loading fires no change
		// event and writes nothing. It needs a context, which is null after deserialization until
		// setContext is called.
		this.score = getScoreForJeu(context, getIdObjet());
	}
	
	/**
	 * Obtenir un libellé traduit correspondant à la liste des récompenses pour le jeu courant
	 * @param context
	 * @param	idObjetAssocie	Id de l'objet associé au jeu 
	 * @return	Une chaîne de caractères correspondant aux récompenses pour le jeu courant
	 */
	public static String getJeuRecompensesString( Context context, String idObjetAssocie )
	{
		// Récupérer le nombre de multimédias verrouillés de cet objet
		BDAccess db = new BDAccess(context);
		db.open();
		// The map must hold an entry for all three types below, because unboxing a missing entry
		// throws.
		HashMap<Multimedia.Type, Integer> blockedCounts = db.getLockedMultimediasCountForIdObjet( idObjetAssocie );
		db.close();
		
		// One line is written per type with a non-zero count, joined by "\n". For example, 2
		// videos, 0 audio and 1 image give two lines. An empty string means nothing is locked.
		String result = "";
		// Vidéos
		int nb = blockedCounts.get(Multimedia.Type.VIDEO);
		if( nb > 0 )
		{
			result += ( result.length() > 0 ? "\n" : "" ) + nb + " " + wrd.get(context, "wrd_recompense_videos");
		}
		
		// Commentaires audio
		nb = blockedCounts.get(Multimedia.Type.AUDIO);
		if( nb > 0 )
		{
			result += ( result.length() > 0 ? "\n" : "" ) + nb + " " + wrd.get(context, "wrd_recompense_commentaires_audio");
		}
		
		// Images
		nb = blockedCounts.get(Multimedia.Type.IMAGE);
		if( nb > 0 )
		{
			result += ( result.length() > 0 ? "\n" : "" ) + nb + " " + wrd.get(context, "wrd_recompense_images");
		}
		
		return result;
	}
	
	/**
	 * Savoir si le jeu a été gagné ou non
	 * @param context	
	 * @param	idObjetAssocie	Id de l'objet associé au jeu
	 * @return	<code>true</code> si le jeu est gagné, <code>false</code> sinon
	 */
	public static boolean isJeuGagne(Context context, String idObjetAssocie)
	{
		// Only an exact 1.0 counts as won. No score (-1.0) or any partial score gives false.
		return getScoreForJeu(context, idObjetAssocie) == 1.0f;
	}
	
	/**
	 * Obtenir le score associé à un jeu
	 * @param 	context			Le contexte Android liée à l'activité consommatrice
	 * @param	idObjetAssocie	Id de l'objet associé au jeu
	 * @return	Le score associé au jeu ou <code>-1.0f</code> si le jeu est : pas encore visité, n'a pas de score associé
	 */
	public static float getScoreForJeu( Context context, String idObjetAssocie )
	{
		float result = -1.0f;
		
		File file = new File(context.getFilesDir(), FILE_SCORES);
		if( file.exists() )
		{
			try
			{
				// A missing file, a missing key or an unreadable file all yield -1.0. The stored
				// double is narrowed to float.
				NSDictionary dico = (NSDictionary)PropertyListParser.parse( file );
				NSObject object = dico.objectForKey(idObjetAssocie);
				if( object != null )
				{
					result = (float)((NSNumber)object).doubleValue();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Enregistrer un score pour un jeu donné
	 * @param 	context			Le contexte Android lié à l'activité consommatrice
	 * @param	idObjetAssocie	L'identifiant de l'objet associé au jeu
	 * @param	score			Le score à associer
	 * @return	Toujours <code>-1.0f</code>
	 */
	public static float setScoreForJeu(Context context, String idObjetAssocie, float score)
	{
		float result = -1.0f;
		
		File file = new File(context.getFilesDir(), FILE_SCORES);
		try
		{
			NSDictionary dico;
			// The whole file is read, modified and written back. Other games' scores are kept and
			// this id's score is replaced. If the existing file cannot be parsed, the exception
			// skips the save and the file is left unchanged.
			if( file.exists() )
				dico = (NSDictionary)PropertyListParser.parse( file );
			else
				dico = new NSDictionary();
			
			dico.put(idObjetAssocie, new NSNumber(score));
			PropertyListParser.saveAsBinary(dico, file);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Enregistrer les données de ce jeu
	 */
	public void saveGame()
	{
		Log.d("CN-Save-game", "saving game " + this.getClass().getSimpleName());
		// Scores are keyed by the object id, not the multimedia id, so two games on the same
		// object share one score.
		setScoreForJeu(context, getIdObjet(), getScore());
	}
	
	/**
	 * Obtenir le score de ce quiz
	 * @return
	 */
	public float getScore()
	{
		return score;
	}
	
	/**
	 * Mutateur du score
	 * @param score
	 */
	protected void setScore(float score)
	{		
		final float oldScore = this.score;
		this.score = score;
		
		// PropertyChangeSupport fires nothing when the old and new values are equal and non-null,
		// so setting the same score again does not save.
		mPcs.firePropertyChange("score", oldScore, score);
	}
	
	/**
	 * Ajouter un réceptionneur d'écouteurs de propriétés
	 * 
	 * @param property
	 * @param listener
	 * @param triggerInitial
	 */
	public void addPropertyChangeListener(String property, PropertyChangeListener listener, boolean triggerInitial)
	{		
		mPcs.addPropertyChangeListener(property, listener);
		
		if( triggerInitial )
		{
			Object initialValue = null; 
			try
			{
				Class<?> cls = this.getClass();
				// getDeclaredField searches only one class, so the hierarchy is walked up until a
				// field declared in Game, such as score, is found on a subclass instance.
				Field prop = null;
				while( prop == null && cls != null )
				{
					try
					{
						prop = cls.getDeclaredField(property);
					}
					catch (NoSuchFieldException x)
					{
						cls = cls.getSuperclass();
					}
				}
				if( prop == null )
					throw new NoSuchFieldException(property);
				initialValue = prop.get(this);
			}
			catch (NoSuchFieldException x)
			{
				x.printStackTrace();
			}
			catch (IllegalAccessException x)
			{
				x.printStackTrace();
			}
			
			// With a null old value the event always fires and reaches every listener of the
			// property. For "score" this includes the game itself, which then saves.
			mPcs.firePropertyChange(property, null, initialValue);
		}
	}
	
	public void removePropertyChangeListener(String property, PropertyChangeListener listener)
	{
		mPcs.removePropertyChangeListener(property, listener);
	}
	
	/**
	 * This must be called after deserialization, because context is transient and both
	 * initialiseGame and saveGame need it.
	 */
	public void setContext(Context context)
	{
		this.context =  context;
	}
	
	/**
	 * Réception d'une notification de changement d'une propriété du jeu.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		
		// Si l'objet changé est ce jeu et que c'est le score qui a changé
		if( "score".equals(evt.getPropertyName()) && this == evt.getSource())
		{
			// Sauvegarder si la valeur a effectivement changé après le préchargement initial de la réception de l'écouteur de changements.
			//   Il y a lieu de faire attention si le nombre de qcms devait changer.
			if( evt.getOldValue() == null || !evt.getOldValue().equals(evt.getNewValue()) )
				saveGame();
		}
	}
	
}
