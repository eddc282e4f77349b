/*
 * Manages the app's user session against one login URL. It covers account creation, login and
 * logout, password change and reset, adding program codes, special-offer consumption and
 * synchronisation, and sending data. Each request posts a form whose "mode" field picks the
 * operation, adding a basic Authorization header when the CNCredentials resource is non-empty and,
 * for session calls, the stored cookie. Replies are JSON, and a non-empty "errors" object is
 * copied into maps supplied by the caller. The logged-in flag is mirrored to login.plist,
 * credentials and cookie go to keychain.plist, and state changes are broadcast as the DTrigger
 * messages "loggedUser", "updatingUsers" and "updatedUsers". getInstance(Context) must run before
 * getInstance().
 */
package com.pelverex.cn;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.fenlador.commons.Base64;
import com.fenlador.commons.util.DTrigger;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager implements UpdateManager.UpdateManagerController, Observer, DTrigger.DTriggerReceiver {

	/**
	 * Integer codes with the same numbers as the CnUserRestriction values below, FUN=1 through
	 * RUB=5.
	 */
	public static final int CN_USER_RESTRICTION_FUN = 1;
	public static final int CN_USER_RESTRICTION_INF = 2;
	public static final int CN_USER_RESTRICTION_OBJ = 3;
	public static final int CN_USER_RESTRICTION_PUB = 4;
	public static final int CN_USER_RESTRICTION_RUB = 5;
	
	public static final String NOTIFICATION_NAME = "name";
	public static final String NOTIFICATION_VALUE = "value";
	public static final String NOTIFICATION_CONNECTED_NAME = "connected";
	
	/**
	 * Both plist files live under the app's files directory: keychain.plist holds login, password
	 * and cookie, and login.plist holds only the isLoggedIn boolean.
	 */
	public static final String FILE_KEYCHAIN_PLIST = "keychain.plist";
	public static final String FILE_LOGIN_PLIST = "login.plist";
	
	public static final String PLIST_KEY_ISLOGGEDIN = "isLoggedIn";
	
	/**
	 * Registration errors are read along the path errors → create_user → exception → errors, and
	 * each leaf is a field name mapped to a message.
	 */
	public static final String JSON_ERRORS = "errors";
	public static final String JSON_ERRORS_CREATEUSER = "create_user";
	public static final String JSON_ERRORS_CREATEUSER_EXCEPTION = "exception";
	public static final String JSON_ERRORS_CREATEUSER_EXCEPTION_ERRORS = "errors";
	
	/**
	 * Registration counts as accepted only when result → create_user is the string "true".
	 */
	public static final String JSON_RESULT = "result";
	public static final String JSON_RESULT_CREATEUSER = "create_user";
	public static final String JSON_RESULT_CREATEUSER_VALUE_OK = "true";
	
	/**
	 * Form-field and error-map keys; KEY_LOGIN, KEY_PASSWORD and KEY_COOKIE are also the keys used
	 * in keychain.plist and in pendingLoginRequest.
	 */
	public static final String KEY_EMAIL = "email";
	public static final String KEY_CONFIRMPASSWORD = "confirmpass";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_NOM = "nom";
	public static final String KEY_PRENOM = "prenom";
	public static final String KEY_ADRESSE = "adresse";
	public static final String KEY_VILLE = "ville";
	public static final String KEY_CIVILITE = "civilite";
	public static final String KEY_CODE_POSTAL = "cp";
	public static final String KEY_UUID = "uuid";
	public static final String KEY_MODE = "mode";
	public static final String KEY_LOGIN = "login";
	public static final String KEY_COOKIE = "cookie";
	public static final String KEY_DATA = "data";
	public static final String KEY_OLDPASSWORD = "old_password";
	public static final String KEY_NEWPASSWORD = "newpassword";
	public static final String KEY_ERROR_DESCRIPTION = "error";
	public static final String KEY_ERROR_EMPTYDICT = "emptyDict";
	public static final String KEY_ID_OFFRE_SPECIALE = "id_offre_speciale";
	public static final String KEY_TOKEN_UTILISATION_OFFRE_SPECIALE = "token_utilisation_offre_speciale";
	public static final String KEY_SPECIAL_OFFER_STATE = "specialoffer-state";
	
	/**
	 * Values for the "mode" form field; several also name the sub-object under "result" or
	 * "errors" where that mode's reply is read.
	 */
	public static final String MODE_CREATE_USER = "create_user";
	public static final String MODE_LOGIN_USER = "login_user";
	public static final String MODE_CHANGE_PASSWORD = "change_password";
	public static final String MODE_ADD_PROGRAM = "add_program_user";
	public static final String MODE_RESET_PASSWORD = "reinit_password";
	public static final String MODE_LOGOUT_USER = "logout_user";
	public static final String MODE_SEND_DATA = "send_data";
	public static final String MODE_SYNC_SPECIAL_OFFER = "sync_special_offer";
	public static final String MODE_CONSUME_SPECIAL_OFFER = "consume_special_offer";
	
	/**
	 * List of backend userprivs.
	 */
	public enum CnUserRestriction {
	    /**
	     * Each constant carries the same number as its CN_USER_RESTRICTION_* counterpart, exposed
	     * through getValue.
	     */
	    FONCTION(1),
	    INFORMATION(2),
	    OBJET(3),
	    PUBLICITE(4),
	    RUBRIQUE(5);

	    private int value;

	    private CnUserRestriction(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }
	}
	
	/*
	 * SINGLETON
	 */
	private static UserManager instance = null;
	/**
	 * In-memory login flag, written only through setLoggedIn; the copy in login.plist is updated
	 * separately and only at the points that save it.
	 */
	private boolean loggedIn;
	/**
	 * Null until loadLoggedUser finds a user, and null again after a logout.
	 */
	public Utilisateur getLoggedUser() {
		return loggedUser;
	}

	/**
	 * The first call builds the instance with this Context and runs the startup login; later calls
	 * return that instance and ignore the argument.
	 */
	public static UserManager getInstance(Context context) {
		if(instance == null) {
			instance = new UserManager(context);
		}
		return instance;
	}
	/**
	 * For callers without a Context; it throws until getInstance(Context) has run once.
	 */
	public static UserManager getInstance() throws Exception {
		if(instance == null) {
			throw new Exception("Please create an instance with UserManager.getInstance(Context context) first");
		}
		return instance;
	}

	/**
	 * Ensures that this object is no longer listening for triggers, in order for its resources to be freed.
	 * It is crucial this method is called after removing the last reference to this object.
	 */
	public void destroy() {
		// Undoes the two registrations made in the constructor.
		DTrigger.main().deleteListener(this);
		updateManager.deleteObserver(this);
	}

	protected UpdateManager updateManager = null;
	/**
	 * Built once in the constructor; every request in this class posts to this URL, and the mode
	 * parameter selects the operation.
	 */
	protected String loginURL;
	/**
	 * Taken from the response headers of registration and login, and sent back as the Cookie
	 * header by the other session calls; logoutUser sets it to null.
	 */
	protected String sessionCookie = null;
	/**
	 * Email that loadLoggedUser uses as the database key; set by a successful offline check, by
	 * any online login reply, and by a successful load.
	 */
	protected String loginEmail = null;
	protected Utilisateur loggedUser = null;
	protected Context context;

	/**
	 * Initializes a UserManager.
	 * If a valid login/password/cookie set is found in the keychain file (saved previously if a user was logged in),
	 * it is tested to the server using {@link #loginUser(String, String, boolean, HashMap, HashMap)}
	 */
	private UserManager(Context context) {
		this.context = context;
		
		// The CNLoginURL string resource is a format pattern filled with the idApplication integer
		// and the versionBdd string.
		loginURL = String.format(
				context.getResources().getString(R.string.CNLoginURL),
				ResourceGetter.getInteger(context, "idApplication"),
				ResourceGetter.getString(context, "versionBdd"));
		
		// The observer is registered before the startup login so that an update launched by that
		// login reaches update().
		updateManager = UpdateManager.getInstance(context);
		updateManager.addObserver(this);
		// The DTrigger listener is what receives "connectivity" messages, which replay
		// pendingLoginRequest.
		DTrigger.main().addListener(this);

		HashMap<String,String> logins = loadLoginAndPassword();
		// The startup login is attempted only when the keychain could be read and login.plist
		// records a logged-in user.
		if(logins != null && wasUserLoggedIn()) {
			String login = logins.get(KEY_LOGIN);
			String password = logins.get(KEY_PASSWORD);
			String cookie = logins.get(KEY_COOKIE);
			// All three stored values must be non-empty, so after resetLoginAndPassword, or a save
			// made while the cookie was null (stored as ""), no startup login happens.
			if(login != null && password != null && cookie != null && login.length() > 0 && password.length() > 0 && cookie.length() > 0) {
				// attempt the login
				sessionCookie = cookie;
				Log.i("PageChargementActivity", "Tentative de login de démarrage");
				// Passing update=true makes a successful online login launch a user update instead
				// of firing "loggedUser" immediately.
				loginUser(login, password, true, new HashMap<String,String>(), new HashMap<String, String>());
			}
			// This check uses ConnectivityWatcher, while loginUser uses CnCore. Offline, the user
			// is read from the local database using the loginEmail that the offline branch set
			// when the keychain credentials matched.
			if(!ConnectivityWatcher.isConnected(context)) {
				Log.i("PageChargementActivity", "Non connecté, chargement de l'utilisateur enregistré");
				loadLoggedUser();
			}
		}
	}

	/**
	 * Uses the error map "errorsPerField" to report all the errors in each field, 
	 * and uses the "errorsGlobal" map to report errors not attached to a single input field.
	 * 
	 * @param user the Utilisateur to send to the server
	 * @param errorsPerField a HashMap for storing all the errors assigned to specific fields of the Utilisateur. If no error is added to this HashMap, the process was successful.
	 * @param errorsGlobal a HashMap for storing any other errors
	 * @return true if success, false if error
	 */
	public boolean createUser(Utilisateur user, HashMap<String,String> errorsPerField, HashMap<String,String> errorsGlobal) {
		// The user's map must supply the email, password, confirmpass, nom and prenom keys read
		// below.
		return createUserWithMap(user.getMap(context), errorsPerField, errorsGlobal);
	}

	/**
	 * Validates the fields locally, then posts the registration. It returns true only when the
	 * server accepts it, and in that case it also logs in with update=true; errors from that login
	 * go to fresh maps, not to the caller's.
	 */
	public boolean createUserWithMap(HashMap<String,Object> dict, HashMap<String,String> errorsPerField, HashMap<String,String> errorsGlobal) {
		boolean retour = false;

		CnCore core = CnCore.getInstance(context);

		// A null map records one global error and skips both validation and the request.
		if(dict == null) {
			errorsGlobal.put(KEY_ERROR_EMPTYDICT, "Info dictionary is empty");
			retour = false;
		} else {

			// Precondition: the five values must be present and non-null, because each is read
			// with toString outside any try block.
			String email = dict.get(KEY_EMAIL).toString();
			String password = dict.get(KEY_PASSWORD).toString();
			String confirmPass = dict.get(KEY_CONFIRMPASSWORD).toString();
			String nom = dict.get(KEY_NOM).toString();
			String prenom = dict.get(KEY_PRENOM).toString();

			// check user informations

			if(!StringUtilities.isEmailValid(email)) {
				errorsPerField.put(KEY_EMAIL, wrd.get(context, "wrd_email_est_incorrect"));
			}

			if(password.length()==0){
				errorsPerField.put(KEY_PASSWORD, wrd.get(context, "wrd_mot_de_passe_est_vide"));
			}

			if(!password.equals(confirmPass)){
				errorsPerField.put(KEY_PASSWORD, wrd.get(context, "wrd_deux_mots_de_passe_differents"));
				errorsPerField.put(KEY_CONFIRMPASSWORD, wrd.get(context, "wrd_deux_mots_de_passe_differents"));
			}

			if (nom.length()==0){
				errorsPerField.put(KEY_NOM, wrd.get(context, "wrd_nom_est_vide"));
			}

			if(prenom.length()==0){
				errorsPerField.put(KEY_PRENOM,wrd.get(context, "wrd_prenom_est_vide"));
			}

			// errorsGlobal is checked too, so entries already left in the caller's map also block
			// the request.
			if((errorsPerField.size()>0) || (errorsGlobal.size()>0)) {
				retour = false;
			} else {

				// The shallow clone keeps the caller's map unchanged: confirmpass is dropped only
				// from the copy, and mode and uuid are added only to it.
				HashMap<String,Object> parameters = (HashMap<String,Object>) dict.clone();
				parameters.remove(KEY_CONFIRMPASSWORD);
				parameters.put(KEY_MODE, UserManager.MODE_CREATE_USER);
				parameters.put(KEY_UUID, core.getUUID());

				try {
					ArrayList<NameValuePair> receivedHeaders = new ArrayList<NameValuePair>();
					ArrayList<NameValuePair> sendHeaders = new ArrayList<NameValuePair>();
					// When non-empty, the CNCredentials resource is Base64-encoded and sent after
					// the word "basic"; every request below builds this header the same way.
					String auth = ResourceGetter.getString(context, "CNCredentials");
					if(auth != null && auth.length() > 0) {
						sendHeaders.add(new BasicNameValuePair("Authorization", "basic " + Base64.encodeBytes(auth.getBytes())));
					}
					// The same literal is passed to the body encoder here and to doHttpPost.
					byte[] postData = WebUtil.getDataForPostWithMap(parameters, null, "0xKhTmLbOuNdArY");
					String result = WebUtil.doHttpPost(loginURL, postData, sendHeaders, receivedHeaders, "0xKhTmLbOuNdArY");
					// The cookie is taken from the registration reply, so a session cookie exists
					// before the follow-up login replaces it.
					sessionCookie  = WebUtil.getCookieStringFromReceivedHeaders(receivedHeaders);
					
					JSONObject json = new JSONObject(result);
					JSONObject jsonErrors = json.optJSONObject(JSON_ERRORS);
					// An empty "errors" object is treated the same as no errors at all; every
					// later request applies the same rule.
					if(jsonErrors != null && jsonErrors.length()==0 ) jsonErrors = null;
					if(jsonErrors == null) {
						Log.i(this.getClass().getSimpleName(), "Server returned no error in registration JSON");
						// no errors, we launch a login if the registration was a success
						JSONObject jsonResult = json.getJSONObject(JSON_RESULT);
						String resultString = jsonResult.getString(JSON_RESULT_CREATEUSER);
						retour = resultString.equals(JSON_RESULT_CREATEUSER_VALUE_OK);
						if(retour) {
							// registration was valid, log user in
							this.loginUser(email, password, true, new HashMap<String, String>(), new HashMap<String, String>());
						} else {
							// registration wasn't accepted, but at least it was a valid request
							// report an unknown error on the first name field
							errorsPerField.put("prenom", wrd.get(context,"wrd_erreur_inconnue"));
						}
					} else {
						// errors
						Log.e(this.getClass().getSimpleName(), "Server returned errors in registration JSON : "+jsonErrors);
						JSONObject jsonErrorsCreateUser = jsonErrors.getJSONObject(JSON_ERRORS_CREATEUSER);
						JSONObject jsonErrorsCreateUserException = jsonErrorsCreateUser.getJSONObject(JSON_ERRORS_CREATEUSER_EXCEPTION);
						JSONObject jsonErrorsCreateUserExceptionError = jsonErrorsCreateUserException.getJSONObject(JSON_ERRORS_CREATEUSER_EXCEPTION_ERRORS);
						JSONArray props = jsonErrorsCreateUserExceptionError.names();
						// Each property under errors.create_user.exception.errors becomes a field
						// entry; for example, {"email": "..."} puts that message under
						// errorsPerField["email"].
						for(int i=0; i<props.length(); i++) {
							String prop = (String) props.get(i);
							errorsPerField.put(prop, jsonErrorsCreateUserExceptionError.getString(prop));
						}
						retour = false;
					}
				} catch (Exception ex) {
					// Any network or JSON failure adds one global entry, keyed by the localized
					// "wrd_erreur" text. retour keeps whatever value it had when the exception was
					// raised.
					ex.printStackTrace();
					errorsGlobal.put(wrd.get(context, "wrd_erreur"), wrd.get(context, "wrd_erreur_inconnue"));
				}
			}
		}

		return retour;
	}

	public boolean loginUser(String email, String password) {
		// Uses update=false, so an online success fires "loggedUser" at once and launches no
		// update; the validation and server errors are discarded.
		return loginUser(email, password, false, new HashMap<String,String>(), new HashMap<String,String>());
	}

	/**
	 * Notifies the listeners of the login result via the "loggedUser" trigger;
	 * sets the logged-in state accordingly.
	 * @param email
	 * @param password
	 * @return true if success, false if error
	 */
	public boolean loginUser(String email, String password, boolean update, HashMap<String,String> errorsPerField, HashMap<String,String> errorsGlobal) {
		boolean retour;
		// check params
		
		if(!StringUtilities.isEmailValid(email)) {
			errorsPerField.put(KEY_LOGIN, wrd.get(context, "wrd_email_est_incorrect"));
		}
		if(password.length() < 1) {
			errorsPerField.put(KEY_PASSWORD, wrd.get(context, "wrd_mot_de_passe_est_vide"));
		}
		
		// Unlike createUserWithMap, only errorsPerField blocks the request here.
		if(errorsPerField.size()>0) {
			
			retour = false;
			
		} else {
			
			// validated, send HTTP request
			CnCore core = CnCore.getInstance(context);

			if( ! core.isConnected()) {
				// not connected: the login is tested against the server when a connection is detected
				
				// store the request in case where a connection is detected and we can retry the login
				pendingLoginRequest = new HashMap<String, String>();
				pendingLoginRequest.put(KEY_LOGIN, email);
				pendingLoginRequest.put(KEY_PASSWORD, password);
				
				File path = new File(this.context.getFilesDir(), FILE_LOGIN_PLIST);
				boolean connected = false;
				try {
					// A missing file or key makes this line throw; the throw is caught and
					// connected stays false.
					connected = ((NSNumber)((NSDictionary)PropertyListParser.parse(path)).objectForKey(PLIST_KEY_ISLOGGEDIN)).boolValue();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				HashMap<String,String> storedLogins = loadLoginAndPassword();
				// Offline acceptance needs the stored logged-in flag plus an exact match of both
				// email and password with the keychain.
				if(connected && storedLogins != null
						&& email.equals(storedLogins.get(KEY_LOGIN))
						&& password.equals(storedLogins.get(KEY_PASSWORD))) {
					// the stored state says we were logged-in with these credentials; allow it 
					setLoggedIn(true);
					loginEmail = email;
				}
				// Offline, "loggedUser" fires whether or not the check passed, and regardless of
				// update.
				DTrigger.main().trigger("loggedUser");
				retour = isLoggedIn(); // return true if connection was made off the servers
				
			} else {
			
				// connected
				
				HashMap<String,Object> parameters = new HashMap<String, Object>();
				parameters.put(KEY_MODE, MODE_LOGIN_USER);
				parameters.put(KEY_LOGIN, email);
				parameters.put(KEY_PASSWORD, password);
				parameters.put(KEY_UUID, core.getUUID());

				try {
					byte[] postData = WebUtil.getDataForPostWithMap(parameters, null, "0xKhTmLbOuNdArY");
					ArrayList<NameValuePair> receivedHeaders = new ArrayList<NameValuePair>();
					ArrayList<NameValuePair> sendHeaders = new ArrayList<NameValuePair>();
					String auth = ResourceGetter.getString(context, "CNCredentials");
					if(auth != null && auth.length() > 0) {
						sendHeaders.add(new BasicNameValuePair("Authorization", "basic " + Base64.encodeBytes(auth.getBytes())));
					}
					String result = WebUtil.doHttpPost(loginURL, postData, sendHeaders, receivedHeaders, "0xKhTmLbOuNdArY");
					// The reply's cookie replaces the old one, and saveLoginAndPassword below
					// stores it.
					sessionCookie  = WebUtil.getCookieStringFromReceivedHeaders(receivedHeaders);
					JSONObject json = new JSONObject(result);
					JSONObject jsonErrors = json.optJSONObject(JSON_ERRORS);
					if(jsonErrors != null && jsonErrors.length()<1) jsonErrors = null;
					if(jsonErrors == null) {
						Log.i(this.getClass().getSimpleName(), "Server returned no error in login JSON");
						Log.i(this.getClass().getSimpleName(), ""+json.getJSONObject(JSON_RESULT));
						// The boolean result → login_user sets the flag, so wrong credentials can
						// turn a previous login off.
						boolean connected = json.getJSONObject(JSON_RESULT).getBoolean(MODE_LOGIN_USER);
						setLoggedIn(connected);
						loginEmail = email;
						// With update=true, no trigger fires here; loadLoggedUser fires
						// "loggedUser" later, once update() handles the UTILISATEUR notification.
						if(!update) {
							DTrigger.main().trigger("loggedUser");
						}
					
						if(isLoggedIn()) {
							
							// store login and password
							saveLoginAndPassword(email, password);
							
							if(update) {
								DTrigger.main().trigger("updatingUsers");
								// The update runs for this email with this object as controller;
								// its completion notifications arrive in update().
								UpdateManager.getInstance(context).launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.UTILISATEUR,email,this,true);
							}
							// Every successful online login also synchronises the special-offer
							// status, and its errors go into errorsGlobal.
							synchronizeSpecialOfferFileGetErrors(errorsGlobal);
							
						} else {
							// unsucessful login
							errorsPerField.put(KEY_LOGIN, wrd.get(context, "wrd_login_ou_password_incorrect"));
							errorsPerField.put(KEY_PASSWORD, wrd.get(context, "wrd_login_ou_password_incorrect"));
						}
				
					} else {
						// Server-level errors leave the flag and the field error map unchanged.
						Log.e(this.getClass().getSimpleName(), "Server returned errors in login JSON : "+jsonErrors);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				// The flag is saved after every online attempt, including failed ones and those
				// ended by an exception; other keys already in login.plist are kept.
				try {
					File path = new File(this.context.getFilesDir(), FILE_LOGIN_PLIST);
					NSDictionary connected = path.exists() ? (NSDictionary) PropertyListParser.parse(path) : new NSDictionary();
					connected.put(PLIST_KEY_ISLOGGEDIN,isLoggedIn());
					PropertyListParser.saveAsBinary(connected, path);
				} catch (Exception ex) {
					ex.printStackTrace();
					Log.e(this.getClass().getSimpleName(), "Error while saving logged-in state");
				}
				
				retour = isLoggedIn();
				
			}
		}
		
		return retour;
	}
	
	/**
	 * Set when a login request was made without an internet connection.
	 * The "login" and "password" keys contain the login/password provided, so the request may be made again when the connectivity is restored
	 */
	protected HashMap<String,String> pendingLoginRequest;
	
	/**
	 * Saves the user login & password combination, making sure the user doesn't have to log in the next time he opens the application.
	 * @param login
	 * @param password
	 */
	protected void saveLoginAndPassword(String login, String password) {
		try {
			File path = new File(this.context.getFilesDir(), FILE_KEYCHAIN_PLIST);
			// Merges into the existing keychain dictionary. A null cookie is stored as "", which
			// later makes the startup login skip.
			NSDictionary dict = path.exists() ? (NSDictionary) PropertyListParser.parse(path) : new NSDictionary();
			dict.put(KEY_LOGIN, login);
			dict.put(KEY_PASSWORD, password);
			if(sessionCookie != null) {
				dict.put(KEY_COOKIE, sessionCookie);
			} else {
				dict.put(KEY_COOKIE,"");
			}
			PropertyListParser.saveAsBinary(dict, path);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(this.getClass().getSimpleName(), "Error while saving login and password");
		}
	}
	
	/**
	 * Reads out the keychain to retrieve the stored login and password combination.
	 * @return a map containing the "login", "password" and "cookie" keys, or null if nothing was saved or the file could not be read
	 */
	protected HashMap<String,String> loadLoginAndPassword() {
		HashMap<String,String> map = null;
		try {
			File path = new File(this.context.getFilesDir(), FILE_KEYCHAIN_PLIST);
			if(!path.exists()) {
				map = null;
			} else {
				map = new HashMap<String,String>();
				NSDictionary dict = (NSDictionary) PropertyListParser.parse(path);
				// Each key must hold an NSString. A missing key throws here, and the catch returns
				// null rather than a partial map.
				map.put(KEY_LOGIN, ((NSString) dict.objectForKey(KEY_LOGIN)).toString());
				map.put(KEY_PASSWORD, ((NSString) dict.objectForKey(KEY_PASSWORD)).toString());
				map.put(KEY_COOKIE, ((NSString) dict.objectForKey(KEY_COOKIE)).toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(this.getClass().getSimpleName(), "Error while loading login and password");
			map = null;
		}
		return map;
	}
	
	/**
	 * Resets the login & password combination (only empty strings are stored from now on), making later calls to {@link #loadLoginAndPassword} return empty strings.
	 */
	protected void resetLoginAndPassword() {
		// Blank values make the constructor's startup check fail, so the app no longer logs in by
		// itself at launch.
		saveLoginAndPassword("","");
	}

	/**
	 * Checks whether any user was logged in when the application launched.
	 * The user state may not wait for the connection verification to return TRUE.
	 * @return TRUE if a user is supposed to be logged in (local), FALSE otherwise
	 */
	public boolean wasUserLoggedIn() {
		boolean connected = false;
		try {
			File path = new File(this.context.getFilesDir(), FILE_LOGIN_PLIST);
			// A missing file, a missing key or a value of the wrong type all give false.
			NSDictionary dict = path.exists() ? (NSDictionary) PropertyListParser.parse(path) : new NSDictionary();
			NSObject object = dict.objectForKey(PLIST_KEY_ISLOGGEDIN);
			if(object != null) {
				connected = ((NSNumber) object).boolValue();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(this.getClass().getSimpleName(), "Error while reading logged-in state");
		}
		return connected;
	}
	
	/**
	 * Destroys the current user session and stores the resulting logged-in state.
	 */
	public void logoutUser() {
		try {
			
			HashMap<String,Object> parameters = new HashMap<String, Object>();
			parameters.put(KEY_MODE, MODE_LOGOUT_USER);
			byte[] postData = WebUtil.getDataForPostWithMap(parameters, null, "0xKhTmLbOuNdArY");
			ArrayList<NameValuePair> sendHeaders = new ArrayList<NameValuePair>();
			// Uses the current cookie, which may be null.
			sendHeaders.add(new BasicNameValuePair("Cookie", this.sessionCookie));
			String auth = ResourceGetter.getString(context, "CNCredentials");
			if(auth != null && auth.length() > 0) {
				sendHeaders.add(new BasicNameValuePair("Authorization", "basic " + Base64.encodeBytes(auth.getBytes())));
			}
			String result = WebUtil.doHttpPost(loginURL, postData, sendHeaders);
			// The cookie is dropped once any reply arrives, even one reporting errors.
			sessionCookie = null;
			JSONObject json = new JSONObject(result);
			JSONObject jsonErrors = json.optJSONObject(JSON_ERRORS);
			if(jsonErrors != null && jsonErrors.length()<1) jsonErrors = null;
			if(jsonErrors == null) {
				Log.i(this.getClass().getSimpleName(), "Server returned no error in logout JSON : "+json);
				// Only an error-free reply clears the flag and the user; a reply with errors keeps
				// the local session apart from the cookie.
				setLoggedIn(false);
				loggedUser = null;
			} else {
				Log.e(this.getClass().getSimpleName(), "Server returned errors in logout JSON : "+jsonErrors);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			// A failed request, for example with no network, still logs out locally.
			sessionCookie = null;
			setLoggedIn(false);
			loggedUser = null;
		}
		
		// The resulting flag is saved after either outcome, then "loggedUser" fires.
		try {
			File path = new File(this.context.getFilesDir(), FILE_LOGIN_PLIST);
			NSDictionary connected = path.exists() ? (NSDictionary) PropertyListParser.parse(path) : new NSDictionary();
			connected.put(PLIST_KEY_ISLOGGEDIN,isLoggedIn());
			PropertyListParser.saveAsBinary(connected, path);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(this.getClass().getSimpleName(), "Error while saving logged-in state");
		}
		
		DTrigger.main().trigger("loggedUser");
	}

	
	
	/**
	 * Sends a change password request to the server, using the session cookie of the logged-in user.
	 * @param newPassword
	 * @param confirmPassword
	 * @param oldPassword
	 * @return TRUE if success, FALSE if error
	 */
	public boolean changePassword(String newPassword, String confirmPassword, String oldPassword, HashMap<String,String> errorsPerField, HashMap<String,String> errorsGlobal) {
		boolean retour = false;

		if(oldPassword.length()<1) {
			errorsPerField.put(KEY_OLDPASSWORD, wrd.get(context, "wrd_ancien_mot_de_passe_est_vide"));
		}
		
		if(newPassword.length()<1) {
			errorsPerField.put(KEY_NEWPASSWORD, wrd.get(context, "wrd_nouveau_mot_de_passe_est_vide"));
		}

		// A mismatch overwrites the empty-new-password message on the same key.
		if(!newPassword.equals(confirmPassword)){
			errorsPerField.put(KEY_NEWPASSWORD, wrd.get(context, "wrd_deux_mots_de_passe_differents"));
			errorsPerField.put(KEY_CONFIRMPASSWORD, wrd.get(context, "wrd_deux_mots_de_passe_differents"));
		}

		if(errorsPerField.size()>0) {

			retour = false;

		} else {

			HashMap<String,Object> parameters = new HashMap<String, Object>();
			parameters.put(KEY_MODE, MODE_CHANGE_PASSWORD);
			parameters.put(KEY_PASSWORD, newPassword);
			// The server field name is the literal confirm_password, while KEY_CONFIRMPASSWORD is
			// used for the error map.
			parameters.put("confirm_password", confirmPassword);
			parameters.put(KEY_OLDPASSWORD, oldPassword);

			try {
				ArrayList<NameValuePair> sentHeaders = new ArrayList<NameValuePair>();
				sentHeaders.add(new BasicNameValuePair("Cookie", this.sessionCookie));
				String auth = ResourceGetter.getString(context, "CNCredentials");
				if(auth != null && auth.length() > 0) {
					sentHeaders.add(new BasicNameValuePair("Authorization", "basic " + Base64.encodeBytes(auth.getBytes())));
				}
				byte[] postData = WebUtil.getDataForPostWithMap(parameters, null, "0xKhTmLbOuNdArY");
				String result = WebUtil.doHttpPost(loginURL, postData, sentHeaders);
				JSONObject json = new JSONObject(result);
				JSONObject jsonErrors = json.optJSONObject(JSON_ERRORS);
				if(jsonErrors != null && jsonErrors.length()<1) jsonErrors = null;
				if(jsonErrors == null) {
					Log.i(this.getClass().getSimpleName(), ""+json.getJSONObject(JSON_RESULT));
					// optBoolean gives false when the key is missing or not a boolean.
					retour = json.getJSONObject(JSON_RESULT).optBoolean(MODE_CHANGE_PASSWORD);
					// Any error-free reply blanks the keychain credentials, even when the result
					// is false, so the next launch does not log in by itself.
					resetLoginAndPassword();
					DTrigger.main().trigger("loggedUser");
				} else {
					Log.e(this.getClass().getSimpleName(),"Server returned errors in changePassword JSON : "+jsonErrors);
					// If any level of the error path is missing, keys() below throws and the catch
					// only logs it, leaving retour false.
					jsonErrors = jsonErrors.optJSONObject(MODE_CHANGE_PASSWORD).optJSONObject("exception").optJSONObject("errors");
					Iterator<String> iterator = jsonErrors.keys();
					while(iterator.hasNext()) {
						String key = iterator.next();
						String value = jsonErrors.getString(key);
						errorsPerField.put(key, value);
					}
					retour = false;
				}
			} catch (Exception ex) {
				// Exceptions are only logged here; neither error map receives an entry.
				ex.printStackTrace();
				Log.e(this.getClass().getSimpleName(),"An error occured while contacting the server for changePassword : "+ex);
			}
		}
		return retour;
	}

	/**
	 * Works without a session cookie. Success blanks the stored credentials, as changePassword
	 * does.
	 */
	public boolean requestNewPasswordWithEmail(String email, HashMap<String,String> errorsPerField, HashMap<String,String> errorsGlobal) {
		boolean retour = false;

		if(!StringUtilities.isEmailValid(email)) {
			errorsPerField.put(KEY_EMAIL, wrd.get(context, "wrd_email_est_incorrect"));
		}
		

		// Only the local email check can block the request.
		if(!errorsPerField.isEmpty()) {

			retour = false;

		} else {

			HashMap<String,Object> parameters = new HashMap<String, Object>();
			parameters.put(KEY_MODE, MODE_RESET_PASSWORD);
			parameters.put(KEY_EMAIL, email);

			try {
				byte[] postData = WebUtil.getDataForPostWithMap(parameters, null, "0xKhTmLbOuNdArY");
				ArrayList<NameValuePair> sendHeaders = new ArrayList<NameValuePair>();
				String auth = ResourceGetter.getString(context, "CNCredentials");
				if(auth != null && auth.length() > 0) {
					sendHeaders.add(new BasicNameValuePair("Authorization", "basic " + Base64.encodeBytes(auth.getBytes())));
				}
				String result = WebUtil.doHttpPost(loginURL, postData, sendHeaders);
				JSONObject json = new JSONObject(result);
				JSONObject jsonErrors = json.optJSONObject(JSON_ERRORS);
				if(jsonErrors != null && jsonErrors.length()<1) jsonErrors = null;
				if(jsonErrors == null) {
					retour = true;
					resetLoginAndPassword();
				} else {
					// Server errors for a reset go to errorsGlobal, not to the per-field map.
					jsonErrors = jsonErrors.optJSONObject(MODE_RESET_PASSWORD).optJSONObject("exception").optJSONObject("errors");
					Iterator<String> iterator = jsonErrors.keys();
					while(iterator.hasNext()) {
						String key = iterator.next();
						String value = jsonErrors.getString(key);
						errorsGlobal.put(key, value);
					}
					retour = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				errorsGlobal.put(wrd.get(context, "wrd_erreur"),wrd.get(context, "wrd_erreur_inconnue"));
			}
		}
		return retour;
	}
	
	
	/**
	 * Sends a request to the server to add the code to this user.
	 * If the server accepts it, an update of the user data is launched.
	 * @param codeProgramme the user activation code provided by the client and not associated to any user yet
	 * @param errorsGlobal a HashMap receiving the errors returned by the server
	 */
	public void addProgramWithCode(String codeProgramme, HashMap<String,String> errorsGlobal) {
		
		// Returns nothing; success is visible only through the "updatingUsers" trigger and the
		// update that follows it.
		try {
			HashMap<String,Object> parameters = new HashMap<String, Object>();
			parameters.put(KEY_MODE, MODE_ADD_PROGRAM);
			parameters.put("codes_programme", codeProgramme);
			byte[] postData = WebUtil.getDataForPostWithMap(parameters, null, "0xKhTmLbOuNdArY");
			ArrayList<NameValuePair> sendHeaders = new ArrayList<NameValuePair>();
			sendHeaders.add(new BasicNameValuePair("Cookie", this.sessionCookie));
			String auth = ResourceGetter.getString(context, "CNCredentials");
			if(auth != null && auth.length() > 0) {
				sendHeaders.add(new BasicNameValuePair("Authorization", "basic " + Base64.encodeBytes(auth.getBytes())));
			}
			String result = WebUtil.doHttpPost(loginURL, postData, sendHeaders);
			JSONObject json = new JSONObject(result);
			JSONObject jsonErrors = json.optJSONObject(JSON_ERRORS);
			if(jsonErrors != null && jsonErrors.length()<1) jsonErrors = null;
			if(jsonErrors == null) {
				// A missing result object throws, which ends in the generic global error. The
				// update starts only when result → add_program_user is a non-empty array; any
				// other value does nothing.
				Object jO = json.optJSONObject(JSON_RESULT).opt(MODE_ADD_PROGRAM);
				if(jO != null && jO instanceof JSONArray && ((JSONArray)jO).length() > 0) {
					DTrigger.main().trigger("updatingUsers");
					// Requires loggedUser to be set; otherwise the exception also ends in the
					// generic global error.
					UpdateManager.getInstance(context).launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.UTILISATEUR,loggedUser.emailUtilisateur,this,true);
				}
			} else {
				jsonErrors = jsonErrors.optJSONObject(MODE_ADD_PROGRAM).optJSONObject("exception").optJSONObject("errors");
				for(int i=0; i<jsonErrors.names().length(); i++) {
					errorsGlobal.put(jsonErrors.names().getString(i), jsonErrors.getString(jsonErrors.names().getString(i)));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			errorsGlobal.put(wrd.get(context, "wrd_erreur"), wrd.get(context, "wrd_erreur_inconnue"));
		}
	}
	
	/**
	 * Sends the consumption of a special offer to the server. If this consumption is sent, 
	 * calls the special offer synchronization process and registers the result (server response).
	 * 
	 * @param specialOffer
	 */
	public void consumeSpecialOffer(OffreSpeciale specialOffer, Map<String,String> errorsSend, Map<String,String> errorsReceive) {
		
		byte[] postData = null;
		// The offer is consumed locally first, and the returned token is sent. This happens even
		// if encoding or sending fails later.
		String uuid = specialOffer.consumeForUtilisateur(this.loggedUser, context);
		
		HashMap<String,Object> parameters = new HashMap<String, Object>();
		parameters.put(KEY_MODE, MODE_CONSUME_SPECIAL_OFFER);
		parameters.put(KEY_ID_OFFRE_SPECIALE, specialOffer.idOffreSpeciale);
		parameters.put(KEY_TOKEN_UTILISATION_OFFRE_SPECIALE, uuid);
		parameters.put(KEY_UUID, CnCore.getInstance(context).getUUID());
		
		try {
			// Encoding failure records an error in errorsSend and nothing is sent.
			postData = WebUtil.getDataForPostWithMap(parameters, null, "0xKhTmLbOuNdArY");
		} catch (Exception ex) {
			Log.e("UserManager","Erreur à la consommation d'une offre spéciale : "+ex);
			ex.printStackTrace();
			errorsSend.put(wrd.get(context, "wrd_erreur"), wrd.get(context, "wrd_erreur_inconnue"));
		}
		
		if(postData != null) {
			boolean envoye = false;
			ArrayList<NameValuePair> sendHeaders = new ArrayList<NameValuePair>();
			sendHeaders.add(new BasicNameValuePair("Cookie", this.sessionCookie));
			String auth = ResourceGetter.getString(context, "CNCredentials");
			if(auth != null && auth.length() > 0) {
				sendHeaders.add(new BasicNameValuePair("Authorization", "basic " + Base64.encodeBytes(auth.getBytes())));
			}
			try {
				// The reply body is ignored; the request counts as sent whenever no exception is
				// thrown.
				WebUtil.doHttpPost(loginURL, postData, sendHeaders);
				envoye = true;
			} catch (Exception ex) {
				Log.e("UserManager","Erreur à l'envoi de la consommation d'une offre spéciale : "+ex);
				errorsSend.put(wrd.get(context, "wrd_erreur"), wrd.get(context, "wrd_erreur_de_connexion"));
			}
			if(envoye) {
				// The follow-up sync pulls the server's status and reports into errorsReceive.
				synchronizeSpecialOfferFileGetErrors(errorsReceive);
			}
		}
		
		
		
	}
	
	/**
	 * Sends the current state of the NSDicitonary to the server, a new NSDictionary 
	 * is built according to the result and stored locally
	 */
	@SuppressWarnings("unchecked")
	public void synchronizeSpecialOfferFileGetErrors(Map<String, String> errors) {
		
		try {
			OffreSpeciale.getSpecialOfferStatus(context);
			File plist = OffreSpeciale.getSpecialOfferStatusFile(context);
		
			HashMap<String,Object> parameters = new HashMap<String, Object>();
			parameters.put(KEY_MODE, MODE_SYNC_SPECIAL_OFFER);
			// The status File object itself is passed as the specialoffer-state parameter.
			parameters.put(KEY_SPECIAL_OFFER_STATE, plist);
			parameters.put(KEY_UUID, CnCore.getInstance(context).getUUID());
			
			byte[] postData = WebUtil.getDataForPostWithMap(parameters, null, "0xKhTmLbOuNdArY");
			
			ArrayList<NameValuePair> sendHeaders = new ArrayList<NameValuePair>();
			sendHeaders.add(new BasicNameValuePair("Cookie", this.sessionCookie));
			String auth = ResourceGetter.getString(context, "CNCredentials");
			if(auth != null && auth.length() > 0) {
				sendHeaders.add(new BasicNameValuePair("Authorization", "basic " + Base64.encodeBytes(auth.getBytes())));
			}
			List<NameValuePair> receivedHeaders = new ArrayList<NameValuePair>();
			
			String result = null;
			try {
				result = WebUtil.doHttpPost(loginURL, postData, sendHeaders, receivedHeaders);
			} catch (Exception ex) {
				Log.e("UserManager","Erreur à la synchronisation du status d'offre spéciale (connexion) : "+ex);
				ex.printStackTrace();
				errors.put(wrd.get(context, "wrd_erreur"), wrd.get(context, "wrd_erreur_de_connexion"));
			}
			
			if(result != null) {
				// The body is parsed only when the CONNECTION_RESULT_CODE header is exactly "200";
				// otherwise the failure is only logged and errors gets no entry.
				if(!"200".equals(WebUtil.getValueFromHeaders("CONNECTION_RESULT_CODE", receivedHeaders))) {
					// error
					Log.e("UserManager","Erreur à la synchronisation du status d'offre spéciale (connexion)");
				} else {
				
					JSONObject json = new JSONObject(result);
					JSONObject jsonErrors = json.optJSONObject(JSON_ERRORS);
					if(jsonErrors != null && jsonErrors.length()<1) jsonErrors = null;
					if(jsonErrors == null) {
						// get throws if the key is missing. A value that is not an array leaves
						// the local status unwritten.
						Object jO = json.getJSONObject(JSON_RESULT).get(MODE_SYNC_SPECIAL_OFFER);
						if(jO != null && jO instanceof JSONArray) {
							JSONArray jsonArray = (JSONArray) jO;
							NSDictionary specialOfferStatus1 = OffreSpeciale.getSpecialOfferStatus(context);
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
							
							// The tokens label lets a duplicate token abandon the current entry
							// and move to the next one.
							tokens: for(int i=0; i<jsonArray.length(); i++) {
								
								JSONObject jsonOffre = jsonArray.optJSONObject(i);

								if(jsonOffre != null) {
									
									// Entries missing any of the four fields are skipped.
									String idUtilisateurApp = jsonOffre.optString("id_utilisateur_app",null);
									String idOffreSpeciale = jsonOffre.optString("id_offre_speciale",null);
									String token = jsonOffre.optString("token", null);
									String dateString = jsonOffre.optString("date", null);
									
									if(	idUtilisateurApp != null  && idOffreSpeciale != null && token != null && dateString != null
										&& idUtilisateurApp instanceof String
										&& idOffreSpeciale instanceof String
										&& token instanceof String
										&& dateString instanceof String) {
										
										boolean parseOK = true;
										// On vérifie que l'id utilisateur est bien un entier >= 1, ou un identifiant hexadécimal de 32 caractères
										if(idUtilisateurApp.length() != 32){
											if (Integer.parseInt(idUtilisateurApp) < 1) {
												parseOK = false;
											} else {
												parseOK = true;
											}
										} else {
											try {
												new BigInteger(idUtilisateurApp, 16);

											} catch (NumberFormatException ex) {
												parseOK = false;
											}
										}
										if(!parseOK) { continue; }
										
										// On vérifie que l'id d'offre spéciale est bien un int >= 1
										if(Integer.parseInt(idOffreSpeciale) >= 1) {
										
											// Dates use the pattern yyyy-MM-dd HH:mm:ss with
											// Locale.US; a parse failure reaches the outer catch.
											NSDate date = new NSDate( df.parse(dateString) );
											
											// --- Ajout ---
											
											if(specialOfferStatus1.objectForKey(idUtilisateurApp) == null) {
												// Premier accès au dictionaire de cet utilisateur
												specialOfferStatus1.put(idUtilisateurApp,new NSDictionary());
											}
											NSDictionary dict = (NSDictionary) specialOfferStatus1.objectForKey(idUtilisateurApp);
											
											if(dict.objectForKey(idOffreSpeciale) == null) {
												// Premier accès à la liste de cette offre pour cet utilisateur
												dict.put(idOffreSpeciale,new NSArray());
											}
											NSArray oldArray = (NSArray) dict.objectForKey(idOffreSpeciale);
											

											// A new array one slot longer is built, old entries
											// are copied in order, and the new entry goes last.
											NSArray newArray = new NSArray(oldArray.count() + 1);
											NSDictionary subdict = new NSDictionary();
											subdict.put("token", new NSString(token));
											subdict.put("date", date);
											
											// Copie des anciens token en s'assurant qu'aucun n'est déjà présent
											for (int j=0; j<oldArray.count(); j++) {
												boolean insert = true;
												NSDictionary oldSubdict = (NSDictionary) oldArray.objectAtIndex(j);
												// On s'assure que ce token n'est pas déjà présent avant de l'ajouter
												if(((NSString)oldSubdict.objectForKey("token")).toString().equals(token)) {
													continue tokens;
												}
												if(insert) {
													newArray.setValue(j, oldSubdict);
												}
											}
											
											newArray.setValue(oldArray.count(), subdict);
											
											// Replaces the stored array for this offer.
											dict.put(idOffreSpeciale,newArray);
										}
										
									}
								}
															
							}
							
							// The status is written once after the loop, and only when the result
							// held an array.
							OffreSpeciale.writeSpecialOfferStatus(context);
						}
						
					} else {
						// errors
						jsonErrors = jsonErrors.optJSONObject(MODE_SYNC_SPECIAL_OFFER).optJSONObject("exception").optJSONObject("errors");
						// names() is evaluated on each pass. Every error under sync_special_offer
						// → exception → errors is copied into the caller's map.
						for(int i=0; i<jsonErrors.names().length(); i++) {
							errors.put(jsonErrors.names().getString(i), jsonErrors.getString(jsonErrors.names().getString(i)));
						}
					}
				}
			}
		} catch (Exception ex) {
			// Any other failure, including a missing error path, adds the generic unknown error.
			Log.e("UserManager","Erreur à la synchronisation des offres spéciales : "+ex);
			ex.printStackTrace();
			errors.put(wrd.get(context, "wrd_erreur"), wrd.get(context, "wrd_erreur_inconnue"));
		}
	}
	
	
	/**
	 * Returns the current user ID, or 0 if no user is logged-in.
	 * @return an int user ID or 0 (0 representing the case of anonymous users)
	 */
	public int getCurrentUserId() {
		
		// Returns 0 when the CNUtilisateursActif resource is false, when no user is logged in,
		// when no user can be loaded, or when an exception is raised.
		int result = 0;
		
		try {
			
			if(ResourceGetter.getBoolean(context, "CNUtilisateursActif") && isLoggedIn()) {
				
				if(loggedUser == null) {
					// A lazy load here also fires "loggedUser" as a side effect.
					loadLoggedUser();
				}
				if(loggedUser != null) {
					// The id is taken from the first entry of the loaded Utilisateur.
					result = loggedUser.getValueAt(0).idUtilisateur;
				} else {
					result = 0;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	
	
	/**
	 * Looks up the user by loginEmail, opening and closing the user database around the call. It
	 * may set loggedUser to null, and it fires "loggedUser" in every case.
	 */
	public void loadLoggedUser() {
		BDAccess db = new BDAccess(context);
		
		db.openDbUser();
		Utilisateur utilisateur = db.loadUtilisateur(loginEmail);
		db.closeDbUser();
		
		loggedUser = utilisateur;
		if(utilisateur != null) {
			// keep the email of the user actually loaded
			loginEmail = utilisateur.emailUtilisateur;
		}
		DTrigger.main().trigger("loggedUser");
		
	}
	
	/**
	 * Sends a dictionary of data to the server as a binary plist file.
	 * @param data the data to send
	 * @param errors a map receiving the connection or server errors
	 */
	public void sendData(NSDictionary data, Map<String, String> errors) {
		Log.e("UserManager", "sending data to server");
		File f = null;
		try {
			// The data is written as a binary plist to a temporary file in the cache directory; if
			// the file cannot be created, f stays null and nothing is sent.
			f = File.createTempFile("send_data_", ".plist", context.getCacheDir());
			PropertyListParser.saveAsBinary(data, f);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		if(f != null) {
			HashMap<String,Object> parameters = new HashMap<String, Object>();
			parameters.put(KEY_MODE, MODE_SEND_DATA);
			parameters.put(KEY_DATA, f);
			parameters.put(KEY_UUID, CnCore.getInstance(context).getUUID());
			
			byte[] postData = null;
			try {
				postData = WebUtil.getDataForPostWithMap(parameters, null, "0xKhTmLbOuNdArY");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// The temporary file is deleted right after the body is built, whether or not encoding
			// succeeded.
			f.delete();
			
			if(postData != null) {
				ArrayList<NameValuePair> sendHeaders = new ArrayList<NameValuePair>();
				sendHeaders.add(new BasicNameValuePair("Cookie", this.sessionCookie));
				String auth = ResourceGetter.getString(context, "CNCredentials");
				if(auth != null && auth.length() > 0) {
					sendHeaders.add(new BasicNameValuePair("Authorization", "basic " + Base64.encodeBytes(auth.getBytes())));
				}
				List<NameValuePair> receivedHeaders = new ArrayList<NameValuePair>();
				
				String result = null;
				try {
					result = WebUtil.doHttpPost(loginURL, postData, sendHeaders, receivedHeaders);
				} catch (Exception ex) {
					Log.e("UserManager","Erreur à l'envoi des données (connexion) : "+ex);
					ex.printStackTrace();
					errors.put(wrd.get(context, "wrd_erreur"), wrd.get(context, "wrd_erreur_de_connexion"));
				}
				
				if(result != null) {
					// Same "200" rule as the special-offer sync.
					if(!"200".equals(WebUtil.getValueFromHeaders("CONNECTION_RESULT_CODE", receivedHeaders))) {
						// error
						Log.e("UserManager","Erreur à l'envoi des données (connexion)");
					} else {
						JSONObject json = null;
						try {
							json = new JSONObject(result);
						} catch (JSONException ex) {
							ex.printStackTrace();
						}
						if(json != null) {
							JSONObject jsonErrors = json.optJSONObject(JSON_ERRORS);
							if(jsonErrors != null && jsonErrors.length()<1) jsonErrors = null;
							// Only errors are reported; a successful reply produces no signal.
							if(jsonErrors != null) {
								// errors
								jsonErrors = jsonErrors.optJSONObject(MODE_SEND_DATA).optJSONObject("exception").optJSONObject("errors");
								for(int i=0; i<jsonErrors.names().length(); i++) {
									// Each entry has its own catch, so one bad value does not stop
									// the rest from being copied.
									try {
										errors.put(jsonErrors.names().getString(i), jsonErrors.getString(jsonErrors.names().getString(i)));
									} catch (JSONException ex) {
										ex.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	
	@Override
	public void onTriggerMessage(DTrigger trigger, String message, Object... args) {
		if("connectivity".equals(message)) {
			// Only a "connectivity" message whose first argument is true triggers the retry, and
			// only while a request is pending.
			if(((Boolean)args[0]) && this.pendingLoginRequest != null) {
				// connected & a login request was pending
				String login = this.pendingLoginRequest.get(KEY_LOGIN);
				String password = this.pendingLoginRequest.get(KEY_PASSWORD);
				// The request is cleared before retrying; if the retry still finds no connection,
				// the offline branch stores it again.
				this.pendingLoginRequest = null;
				if(login != null && password != null && login.length()>0 && password.length()>0)
					this.loginUser(login, password, true, new HashMap<String,String>(), new HashMap<String,String>());
			}
		}
	}

	/*
	 * UPDATE MANAGER
	 */
	@Override
	public boolean updateManagerShouldDownloadUpdateCodeWithId(UpdateManager.CNUpdateCode updateCode, String ID) {
		// Every update requested by this class is accepted.
		return true;
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only HashMap notifications from the update manager for the UTILISATEUR code are handled.
		if(observable == updateManager && data instanceof HashMap) {
			HashMap<?,?> hm = (HashMap<?,?>)data;
			if(hm.get("updateManagerNotificationInfoKeyUpdateCode") == UpdateManager.CNUpdateCode.UTILISATEUR) {
				if(hm.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerCheckFinishedNotification")) {
					// A check that ends with an error still reloads the user from the local
					// database and announces "updatedUsers".
					if(hm.get("updateManagerNotificationInfoKeyError") != null) {
						String error = (String) hm.get("updateManagerNotificationInfoKeyError");
						Log.i(this.getClass().getSimpleName(), error);
						this.loadLoggedUser();
						DTrigger.main().trigger("updatedUsers");
					} else {
						Boolean upToDate = (Boolean) hm.get("updateManagerNotificationInfoKeyIsUpToDate");
						// A missing up-to-date value counts as false. An out-of-date check does
						// nothing here and waits for the integration-finished notification.
						if(upToDate == null) upToDate = false;
						if(upToDate) {
							this.loadLoggedUser();
							this.migrateAnonymousFavourites();
							DTrigger.main().trigger("updatedUsers");
						}
					}
				} else if(hm.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerIntegrationFinishedNotification")) {
					// After integration, the user is reloaded before the favourites migration,
					// which needs getLoggedUser().
					this.loadLoggedUser();
					this.migrateAnonymousFavourites();
					DTrigger.main().trigger("updatedUsers");
				}
			}
		}
	}

	// Migration (si nécessaire) des favoris anonymes de l'anonyme vers l'utilisateur
	private void migrateAnonymousFavourites() {
		BDAccess db = new BDAccess(this.context);
		db.openDbUser();
		// The count is read first; the database is closed and reopened around the upload check-in.
		int count = db.getAnonymousFavouritesCount();
		db.closeDbUser();
		if(count > 0) {
			// Check-in and check-out bracket the migration under the logged user's email, so
			// loggedUser must be set.
			UpdateUploader uu = new UpdateUploader(this.context);
			uu.checkInForUpdateCode(UpdateManager.CNUpdateCode.UTILISATEUR, this.getLoggedUser().emailUtilisateur);
			db.openDbUser();
			// Favourites move to getCurrentUserId(), which can be 0 when the user is missing or
			// the feature resource is off.
			db.migrateFavoritesToUser(this.getCurrentUserId());
			db.closeDbUser();
			uu.checkOutForUpdateCode(UpdateManager.CNUpdateCode.UTILISATEUR, this.getLoggedUser().emailUtilisateur);
		}
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	/**
	 * The only writer of loggedIn; callers save login.plist separately.
	 */
	private void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

}
