/*
 * Gathers, as public string constants, the names the app refers to for raw files, strings,
 * integers, view ids, layouts, drawables, booleans and one colour, sorted under block comments by
 * kind. The class has no state and no methods, only fields. Every field is static final and set
 * from a string literal, so Java treats each as a compile-time constant and copies its value into
 * any class that reads it. A changed value therefore takes effect only in classes that are
 * recompiled, while renaming a field changes nothing at run time.
 */
package com.pelverex.cn;

/**
 * Only the value of each field matters at run time. Two blocks, headed STRINGS and STRING, both
 * hold string names; the second one holds the intent names.
 */
public class CNResourcesNames {

	/* RAW */
	public static final String RAW_DB = "cn";
	/**
	 * The values in this group are short lowercase words. Three of them share the prefix "cn", so
	 * a plain-text search for "cn" also matches the other two.
	 */
	public static final String RAW_DB_PUB = "cnpub";
	public static final String RAW_DB_USER = "cnuser";
	public static final String RAW_CNINFO = "cninfo";
	public static final String RAW_MAJ = "maj";
	
	/* STRINGS */
	public static final String STRING_CN_CREDENTIALS = "CNCredentials";
	/**
	 * Java compares strings by exact case, so these values must keep their mixed casing exactly as
	 * written: "versionBdd" is not "versionbdd", and "CNCredentials" is not "cncredentials".
	 */
	public static final String STRING_CN_UPDATE_URL = "CNUpdateURL";
	public static final String STRING_CN_TRACKING_URL = "CNTrackingURL";
	public static final String STRING_USER_AGENT_TRACKING = "userAgentTracking";
	public static final String STRING_GOOGLE_ANALYTICS_ID = "GoogleAnalyticsID";
	public static final String STRING_CURRENT_VERSION = "current_version";
	public static final String STRING_VERSION_BDD = "versionBdd";
	public static final String STRING_ID_PLATEFORME = "idPlateforme";
	public static final String STRING_BASE_URL_FOR_INFORMATION = "base_url_for_information";
	public static final String STRING_APP_NAME = "app_name";


	
	/* INT */
	public static final String INT_ID_APPLICATION = "idApplication";
	/**
	 * The value keeps a leading "CN" that the field name drops. BOOL_UTILISATEURS_ACTIF below
	 * follows the same pattern with "CNUtilisateursActif".
	 */
	public static final String INT_EXCLUDE_RUB_FROM_NMAGIK = "CNExcludeRubFromNMagik";

	
	/* ID */
	public static final String ID_txtAdrUt = "txtAdrUt";	
	/**
	 * In this group the part of each field name after "ID_" equals its value, including case. For
	 * example, ID_txtAdrUt holds "txtAdrUt" and ID_tab_text holds "tab_text".
	 */
	public static final String ID_btnAdrUt = "btnAdrUt";	
	public static final String ID_btnClickN = "btnClickN";	
	public static final String ID_btnFavoris = "btnFavoris";
	public static final String ID_btnMAJ = "btnMAJ";
	public static final String ID_btnNMagik = "btnNMagik";
	public static final String ID_vwSnow = "vwSnow";
	public static final String ID_layGlobalWrapper = "layGlobalWrapper";
	public static final String ID_imgFond = "imgFond";
	public static final String ID_tab_text = "tab_text";
	
	/* LAYOUT */
	public static final String LAYOUT_MAIN= "main";
	/**
	 * Layout field names do not always spell their values. LAYOUT_GAME_ITINERARY holds
	 * "jeu_itineraire", so search by value, not by field name, to find where a layout name is
	 * used.
	 */
	public static final String LAYOUT_MAIN_CASES= "maincases";
	public static final String LAYOUT_FICHE= "fiche";
	public static final String LAYOUT_TAB_FIRST= "tab_first";
	public static final String LAYOUT_TAB_MIDDLE= "tab_middle";
	public static final String LAYOUT_TAB_LAST= "tab_last";
	public static final String LAYOUT_TAB_SINGLE= "tab_single";
	public static final String LAYOUT_GAME_ITINERARY= "jeu_itineraire";
	public static final String LAYOUT_GAME_ITINERARY_VALIDATE_STEP= "jeu_itineraire_valide_etape";
	
	/* DRAWABLE */
	public static final String DRAWABLE_FOND= "fond";
	/**
	 * CnAbstractFormActivity.getSectionDrawable passes the literal "pucefiche" to
	 * ResourceGetter.getDrawable directly and does not use this field. Changing this value alone
	 * would leave that call on the old name.
	 */
	public static final String DRAWABLE_PUCE_FICHE= "pucefiche";
	public static final String DRAWABLE_FOND_NUIT = "fondnuit";
	/**
	 * This value, "creditsn", differs by one letter from DRAWABLE_CASE_CLICKN's "credits". They
	 * are two separate names.
	 */
	public static final String DRAWABLE_CREDITSN = "creditsn";
	public static final String DRAWABLE_BTNMAGIK = "btnmagik";
	public static final String DRAWABLE_COMPTE_UTILISATEUR = "compte_utilisateur";
	public static final String DRAWABLE_COMPTE_INSCRIPTION = "compte_inscription";
	public static final String DRAWABLE_COMPTE_CONNEXION = "compte_connexion";
	public static final String DRAWABLE_COMPTE_DECONNEXION = "compte_deconnexion";
	public static final String DRAWABLE_COMPTE_FLASHEZ = "compte_flashez";
	public static final String DRAWABLE_COMPTE_JEUX = "compte_jeux";
	public static final String DRAWABLE_COMPTE_PROGRAMMES = "compte_programmes";
	public static final String DRAWABLE_COMPTE_FAVORIS = "compte_favoris";
	public static final String DRAWABLE_EPINGLESGRIS = "epinglesgris";
	public static final String DRAWABLE_EPINGLESCIRCUIT = "epinglescircuit";
	public static final String DRAWABLE_NOTESVERSIONS = "notesversions";
	public static final String DRAWABLE_MISEAJOUR = "miseajour";
	/**
	 * Here the value does not follow the field name: DRAWABLE_CASE_CLICKN holds "credits" and
	 * DRAWABLE_CASE_FAVORIS holds "mesfavoris".
	 */
	public static final String DRAWABLE_CASE_CLICKN = "credits";
	public static final String DRAWABLE_CASE_FAVORIS = "mesfavoris";
	public static final String DRAWABLE_AUTRESGUIDES = "autresguides";
	
	/* STRING */
	public static final String STRING_INTENT_FILTER_APP_CATEGORY = "intent_filter_app_category";
	/**
	 * Every value in this block is its field name without the "STRING_" prefix, in lowercase. For
	 * example, STRING_INTENT_ACTION_LOGIN holds "intent_action_login". Keep that pattern when
	 * adding entries so the field name can be derived from the value.
	 */
	public static final String STRING_INTENT_ACTION_SHOW_UPDATE = "intent_action_show_update";
	public static final String STRING_INTENT_ACTION_RETURN_TO_HOME = "intent_action_return_to_home";
	public static final String STRING_INTENT_ACTION_PUB_CLICKED = "intent_action_pub_clicked";
	public static final String STRING_INTENT_ACTION_SHOW_APP_INFO = "intent_action_show_app_info";
	public static final String STRING_INTENT_ACTION_SHOW_CATEGORY_LIST = "intent_action_show_category_list";
	public static final String STRING_INTENT_ACTION_SHOW_FAVORITES_LIST = "intent_action_show_favorites_list";
	public static final String STRING_INTENT_ACTION_SHOW_JEU_PUZZLE = "intent_action_show_jeu_puzzle";
	public static final String STRING_INTENT_ACTION_SHOW_JEU_ITINERAIRE = "intent_action_show_jeu_itineraire";
	public static final String STRING_INTENT_ACTION_SHOW_JEU_QCM = "intent_action_show_jeu_qcm";
	public static final String STRING_INTENT_ACTION_SHOW_JEU_ORDREIMAGES = "intent_action_show_jeu_ordreimages";
	public static final String STRING_INTENT_ACTION_SHOW_JEU_ERREURSIMAGES = "intent_action_show_jeu_erreursimages";
	public static final String STRING_INTENT_ACTION_SHOW_ONGLET_FICHE = "intent_action_show_onglet_fiche";
	public static final String STRING_INTENT_ACTION_SHOW_ONGLET_ETAPES = "intent_action_show_onglet_etapes";
	public static final String STRING_INTENT_ACTION_SHOW_ONGLET_CARTE = "intent_action_show_onglet_carte";
	public static final String STRING_INTENT_ACTION_SHOW_ONGLET_CARTELIGHT = "intent_action_show_onglet_cartelight";
	public static final String STRING_INTENT_ACTION_SHOW_ONGLET_PROCHE = "intent_action_show_onglet_proche";
	public static final String STRING_INTENT_ACTION_SHOW_ONGLET_PRATIQUE = "intent_action_show_onglet_pratique";
	public static final String STRING_INTENT_ACTION_SHOW_GALLERY = "intent_action_show_gallery";
	public static final String STRING_INTENT_ACTION_SHOW_WEBVIEW = "intent_action_show_webview";
	public static final String STRING_INTENT_ACTION_SHOW_OFFRESPECIALE = "intent_action_show_offrespeciale";
	public static final String STRING_INTENT_ACTION_MODIFY_PASSWORD = "intent_action_modify_password";
	public static final String STRING_INTENT_ACTION_LOGIN = "intent_action_login";
	public static final String STRING_INTENT_ACTION_REQUEST_LOGIN = "intent_action_request_login";
	public static final String STRING_INTENT_ACTION_CREATE_PROFILE = "intent_action_create_profile";
	public static final String STRING_INTENT_ACTION_SHOW_PROFILE = "intent_action_show_profile";
	public static final String STRING_INTENT_ACTION_SHOW_PROGRAMS_LIST = "intent_action_show_programs_list";
	public static final String STRING_INTENT_ACTION_ADD_PROGRAM = "intent_action_add_program";
	public static final String STRING_INTENT_ACTION_LOST_PASSWORD = "intent_action_lost_password";
	public static final String STRING_INTENT_ACTION_SHOW_OBJECT_LIST = "intent_action_show_object_list";
	public static final String STRING_INTENT_ACTION_SHOW_OBJECT_DETAILS = "intent_action_show_object_details";
	public static final String STRING_INTENT_ACTION_SHOW_ACCOUNT_LIST = "intent_action_show_account_list";
	
	
	

	
	/* BOOL */
	public static final String BOOL_PRINC_IS_LAST = "princIsLast";
	/**
	 * This value starts with "CN", while BOOL_PRINC_IS_LAST's value "princIsLast" does not. Each
	 * one is matched exactly as written.
	 */
	public static final String BOOL_UTILISATEURS_ACTIF = "CNUtilisateursActif";

	
	/* COLORS */
	public static final String COLOR_NAVBAR = "navBar";





}
