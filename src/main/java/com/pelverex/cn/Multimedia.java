package com.pelverex.cn;

import java.io.Serializable;

/**
 * Cette classe représente un objet multimédia. 
 */
public class Multimedia implements Comparable<Multimedia>, Serializable
{
	/** The serial version UID. */
	public	static			final long 			serialVersionUID					= 1L;
	
	public	static			String				PREFIX_ID_OBJET_BLOCKED				= "B-";
	
	// Constantes représentant les identifiants des types de médias
    public static 			String 				ID_TYPE_MULTIMEDIA_IMAGE 			= "I";
    /**
     * These letters repeat the codes given to Type below. The two must stay equal, or
     * getTypeForStringId and valueOfByCode disagree.
     */
    public static 			String 				ID_TYPE_MULTIMEDIA_AUDIO 			= "A";
    public static 			String 				ID_TYPE_MULTIMEDIA_VIDEO 			= "V";
    public static 			String 				ID_TYPE_MULTIMEDIA_JEU 				= "J";
    public static 			String 				ID_TYPE_MULTIMEDIA_OFFRE 			= "O";
    
    // Conversion de l'ID du type de média vers son identifiant String.
    public static String getStringIdForType(Type type) {
    	// A null type throws in the switch. Every current constant has a case, so a new Type needs
    	// one here too or null comes back.
    	String ret = null;
    	switch(type) {
    	case AUDIO:
    		ret = Multimedia.ID_TYPE_MULTIMEDIA_AUDIO;
    		break;
    		
    	case IMAGE:
    		ret = Multimedia.ID_TYPE_MULTIMEDIA_IMAGE;
    		break;
    		
    	case JEU:
    		ret = Multimedia.ID_TYPE_MULTIMEDIA_JEU;
    		break;
    		
    	case OFFRE:
    		ret = Multimedia.ID_TYPE_MULTIMEDIA_OFFRE;
    		break;
    		
    	case VIDEO:
    		ret = Multimedia.ID_TYPE_MULTIMEDIA_VIDEO;
    		break;
    		
    	}
    	
    	return ret;
    }
    
    // Conversion de l'identifiant String des médias vers l'ID du type de média.
    public static Type getTypeForStringId(String type) {
    	// A null string throws on equals; an unknown code returns null.
    	Type ret = null;
    	if(type.equals(Multimedia.ID_TYPE_MULTIMEDIA_AUDIO))
    		ret = Type.AUDIO;
    	else if(type.equals(Multimedia.ID_TYPE_MULTIMEDIA_IMAGE))
    		ret = Type.IMAGE;
    	else if(type.equals(Multimedia.ID_TYPE_MULTIMEDIA_JEU))
    		ret = Type.JEU;
    	else if(type.equals(Multimedia.ID_TYPE_MULTIMEDIA_OFFRE))
    		ret = Type.OFFRE;
    	else if(type.equals(Multimedia.ID_TYPE_MULTIMEDIA_VIDEO))
    		ret = Type.VIDEO;
    	
    	return ret;
    }
	
	// Enum
	
	/**
	 * État des objets multimédia vis-à-vis des médias proprement dits. En général, si ce n'est pas le média proprement dit, c'est une mini-version du média (sauf pour les médias complets).
	 *
	 */
	public enum MediaState {
		EXISTS_WITHOUT_DATA,
		EXISTS_WITH_DATA,
		DOES_NOT_EXIST
	}
	
	
	public enum DiaporamaState {
		EXISTS_WITHOUT_DATA		(MediaState.EXISTS_WITHOUT_DATA),
		/**
		 * Has no MediaState equivalent, so toMediaState returns null for it and callers must
		 * handle null.
		 */
		EXISTS_WITH_PARTIAL_DATA,
		EXISTS_WITH_DATA			(MediaState.EXISTS_WITH_DATA),
		DOES_NOT_EXIST				(MediaState.DOES_NOT_EXIST);
		
		private final MediaState state;
		
		private DiaporamaState() {
			this.state = null;
		}
		
		private DiaporamaState(MediaState state) {
			this.state = state;
		}
		
		/**
		 * Convertit un DiaporamaState en MediaState.
		 * @return null si le DiaporamaState n'a pas d'équivalent dans les MediaState ou le MediaState équivalent
		 */
		public MediaState toMediaState() {
			return this.state;
		}
	};
	
	public enum AudioState {
		EXISTS_WITHOUT_DATA		(MediaState.EXISTS_WITHOUT_DATA),
		/**
		 * Has no MediaState equivalent, so toMediaState returns null for it.
		 */
		EXISTS_WITH_PARTIAL_DATA,
		EXISTS_WITH_DATA			(MediaState.EXISTS_WITH_DATA),
		DOES_NOT_EXIST				(MediaState.DOES_NOT_EXIST);
		
		private final MediaState state;
		
		private AudioState() {
			this.state = null;
		}
		
		private AudioState(MediaState state) {
			this.state = state;
		}
		
		/**
		 * Convertit un AudioState en MediaState.
		 * @return null si l'AudioState n'a pas d'équivalent dans les MediaState ou le MediaState équivalent
		 */
		public MediaState toMediaState() {
			return this.state;
		}
	};
	
	public enum AudioVideoState {
		EXISTS_WITHOUT_DATA		(MediaState.EXISTS_WITHOUT_DATA),
		/**
		 * Has no MediaState equivalent, so toMediaState returns null for it.
		 */
		EXISTS_WITH_PARTIAL_DATA,
		EXISTS_WITH_DATA			(MediaState.EXISTS_WITH_DATA),
		DOES_NOT_EXIST				(MediaState.DOES_NOT_EXIST);
		
		private final MediaState state;
		
		private AudioVideoState() {
			this.state = null;
		}
		
		private AudioVideoState(MediaState state) {
			this.state = state;
		}
		
		/**
		 * Convertit un audio-video state en media state.
		 * @return null si l'AudioVideoState n'a pas d'équivalent dans les MediaState ou le MediaState équivalent
		 */
		public MediaState toMediaState() {
			return this.state;
		}
	};
	
	/**
	 * Every constant maps to a MediaState, so toMediaState never returns null here.
	 */
	public enum JeuState {
		EXISTS_WITHOUT_DATA		(MediaState.EXISTS_WITHOUT_DATA),
		EXISTS_WITH_DATA			(MediaState.EXISTS_WITH_DATA),
		DOES_NOT_EXIST				(MediaState.DOES_NOT_EXIST);
		
		private final MediaState state;
		
		private JeuState(MediaState state) {
			this.state = state;
		}
		
		/**
		 * Convertit un JeuState en MediaState.
		 * @return le MediaState équivalent
		 */
		public MediaState toMediaState() {
			return this.state;
		}
	};
	
	/**
	 * Every constant maps to a MediaState, so toMediaState never returns null here.
	 */
	public enum OffreSpecialeState {
		EXISTS_WITHOUT_DATA		(MediaState.EXISTS_WITHOUT_DATA),
		EXISTS_WITH_DATA			(MediaState.EXISTS_WITH_DATA),
		DOES_NOT_EXIST				(MediaState.DOES_NOT_EXIST);
		
		private final MediaState state;
		
		private OffreSpecialeState(MediaState state) {
			this.state = state;
		}
		
		/**
		 * Convertit un OffreSpecialeState en MediaState.
		 * @return le MediaState équivalent
		 */
		public MediaState toMediaState() {
			return this.state;
		}
	};
	
    public enum Type
	{
    	IMAGE ("I"),
		AUDIO ("A"),
		VIDEO ("V"),
		JEU ("J"),
		OFFRE("O");

		private final String name;
		  
		private Type(String s) {
			this.name = s;
		}
			
		/**
		 * Returns the one-letter code, not the constant name, so Type.IMAGE.toString() is "I".
		 * Type.valueOf("I") therefore fails; use valueOfByCode for codes.
		 */
		public String toString() {
			return this.name;
		}

		/**
		 * Obtient l'instance représentant la valeur de l'objet.
		 * @param code Représentation textuelle
		 * @return Type correspondant (null si pas de correspondance)
		 */
		public static Type valueOfByCode(String code) {
			// A null or unknown code returns null, since equals(null) is false.
			Type ret = null;
			for (Type t : Type.values()) {
				String c = t.toString();
				if (c.equals(code)) {
					ret = t;
					break;
				}
			}

			return ret;
		}
	}

	// Attributs

	private					String 				idObjet;					// Identifiant qui correspond à l'objet par lequel le multimédia est identifié (ex: id d'une rubrique pour un multimédia d'une rubrique)
	private					String 				idMultimedia;				// Identifiant unique
	private					Type 				idTypeMultimedia;			// Type de multimédia
	/**
	 * Written out with the object when serialized, since the field is not transient.
	 */
	private					byte[] 				data;						// Média ou miniature/version avec moins de qualité
	private					String 				desc_lang;					// Description sous forme de chaîne de caractères, dans la langue choisie dans la configuration du terminal.
	/**
	 * compareTo sorts on this value alone; for example, ordre 1 comes before ordre 3 whatever the
	 * ids.
	 */
	private					int 				ordre;						// Ordre du média dans la séquence de médias de l'objet
	
    private					String 				date_dern_mod;				// Date/heure de dernière modification
		
	/**
	 * Constructeur.
	 * @param id_objet Identifiant de l'objet auquel le multimédia est lié.
	 * @param id_multimedia Identifiant du multimédia dans la base de données.
	 * @param id_type Type du multimédia.
	 * @param data Données (ou miniature) du média.
	 * @param desc_lang Description du multimédia dans la langue choisie dans la configuration du terminal.
	 * @param ordre Ordre du média parmi la séquence donnée par tous les autres objets multimédia de l'objet.
	 * @param date_dern_mod Date/heure de dernière modification.
	 */
	public Multimedia(	String id_objet,
						String id_multimedia,
						Type id_type,
						byte[] data,
						String desc_lang,
						int ordre,
						String date_dern_mod)						
	{		
		this.idObjet = id_objet;
		this.idMultimedia = id_multimedia;
		this.idTypeMultimedia = id_type;
		this.data = data;
		this.desc_lang = desc_lang;
		this.ordre = ordre;
		this.date_dern_mod = date_dern_mod;
	}

	//Getters
	/**
	 * @return Identifiant de l'objet auquel le multimédia est lié.
	 */
	public String getIdObjet()			{ return this.idObjet;	}
	
	/**
	 * @return Identifiant du multimédia dans la base de données.
	 */
	public String getIdMultimedia()		{ return this.idMultimedia;	}
	
	/**
	 * @return Type du multimédia.
	 */
	public Type getIdType()						{ return this.idTypeMultimedia;	}
	
	/**
	 * @return Données (ou miniature) du média.
	 */
	public byte[] getData()				{ return this.data;	}
	
	/**
	 * @return Description du multimédia dans la langue choisie dans la configuration du terminal.
	 */
	public String getDescLang()			{ return this.desc_lang;	}
	
	/**
	 * @return Ordre du média parmi la séquence donnée par tous les autres objets multimédia de l'objet.
	 */
	public int getOrdre() 				{ return this.ordre; }
	
	/**
	 * 
	 * @return la date de dernière modification du multimédia.
	 */
	public String getDateDernMod()		{ return this.date_dern_mod;	}
	
	/** 
	 * Permet de comparer 2 médias en terme d'ordre.
	 */
	
	public int compareTo(Multimedia otherObject)
	{
	     // Orders by ordre alone, without subtraction, so extreme values cannot overflow. Two
	     // media with the same ordre compare as 0, so a TreeSet or TreeMap keeps only one of them.
	     Integer valInt1 = this.ordre;
	     Integer valInt2 = otherObject.ordre;
	     return valInt1.compareTo(valInt2);
	}
}
