/*
 * Builds a horizontal strip of buttons for one Objet (slideshow, audio/video, game, special offer)
 * and decides from database counts which buttons appear, with what badge, size, opacity and icon.
 * The constructor creates the four placeholder elements, all marked empty, and refresh() reads the
 * database, applies the itinerary override and then rebuilds the views through
 * calculateAndUpdateMultimediaStates and preparerGrille. A click either launches the content at
 * once or, when online, asks UpdateManager to check or download it and sets waitingForLaunch. The
 * Observer callback update() later matches the notification to this object and launches the media
 * on the UI thread if that flag is still set, clearing it first. Override parameters can redirect
 * game lookups to another object id, and destroy() must be called to unregister from UpdateManager
 * and stop audio.
 */
package com.pelverex.cn;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.pelverex.cn.game.Game;
import com.pelverex.cn.game.GameItinerary;
import com.pelverex.cn.game.GameItineraryStep;
import com.fenlador.commons.AudioPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Plays three listener roles: AudioPlayer callbacks make the audio/video button glow while sound
 * plays, Observer receives UpdateManager notifications in update(), and the UpdateManager
 * controller interface decides which update codes may be downloaded.
 */
public class MediaBar implements AudioPlayer.AudioPlayerListener, Observer, UpdateManager.UpdateManagerController {
	
	/**
	 * Sizes are in dip and are multiplied by the display density in preparerGrille, so 80 dip at
	 * density 2.0 becomes 160 pixels; the normal size is used for slideshow thumbnails and the
	 * empty size for icons and placeholders.
	 */
	protected static final int MEDIABAR_DIAPO_HEIGHT_NORMAL = 80;
	protected static final int MEDIABAR_DIAPO_WIDTH_NORMAL = 80;
	protected static final int MEDIABAR_DIAPO_HEIGHT_EMPTY = 60;
	protected static final int MEDIABAR_DIAPO_WIDTH_EMPTY = 60;
	/**
	 * Width of the blank spacer view inserted between two visible cells.
	 */
	protected static final int MEDIABAR_ELEMENT_SEPARATOR_WIDTH = 37;

	protected HorizontalScrollView scrollMediaBar = null;
	protected ViewGroup layMediaBar = null;
	protected Activity activity = null;
	protected View rootView = null;
	protected Objet objet = null;
	protected MediaBarDelegate delegate = null;
	
	/**
	 * Display order of the bar; getMediaBarElements fills it as DIAPO, AUDIOVIDEO, JEU, OFFRE and
	 * preparerGrille walks it in that order.
	 */
	protected List<MediaBarElement> elements = new ArrayList<MediaBarElement>();
	/**
	 * Filled by refresh(); launchDiaporama reads the first IMAGE id from it for tracking, so
	 * refresh must have run before a slideshow is launched.
	 */
	protected HashMap<Multimedia.Type, ArrayList<Integer>> idsMultimedia;
	protected AudioPlayer audioPlayer = null;
	/**
	 * Set when the user picks an audio, video, game or offer; update() uses the id to reload the
	 * exact audio or video chosen once its download has been integrated.
	 */
	protected String multimediaClickedId;
	protected Multimedia.Type multimediaClickedType;
	/**
	 * Set to true by every path that may need a download before launching; each launch runnable in
	 * update() tests and clears it on the UI thread, so a click leads to one launch even if
	 * several notifications arrive.
	 */
	private boolean waitingForLaunch = false;
	/**
	 * Created lazily by addOverrideParameter; stays null until the first parameter is added.
	 */
	private HashMap<String, Object> overrideParameters;
	
	/**
	 * Key whose value, when it is a HashMap containing "idObjetVisite", replaces the object id
	 * used for game lookups and game update requests.
	 */
	public static final String OVERRIDE_PARAMETER_NAME_GAME_ITINERARY = "overrideItinerary";
	
	/**
	 * The will/did pairs bracket each launch, the download pair brackets an UpdateManager request,
	 * and mediaBarShouldIncludeBlockedContent is asked before the slideshow and audio/video
	 * queries; with no delegate the bar excludes blocked content.
	 */
	public static interface MediaBarDelegate {
		boolean mediaBarShouldIncludeBlockedContent(MediaBar mediaBar);
		void mediaBarDidLaunchDiaporama(MediaBar mediaBar);
		void mediaBarDidLaunchAudio(MediaBar mediaBar);
		void mediaBarDidLaunchVideo(MediaBar mediaBar);
		void mediaBarDidLaunchJeu(MediaBar mediaBar);
		void mediaBarDidLaunchOffreSpeciale(MediaBar mediaBar);
		void mediaBarDidStartDownloadingContent(MediaBar mediaBar, String msg);
		void mediaBarDidFinishDownloadingContent(MediaBar mediaBar, boolean isError);
		void mediaBarWillLaunchDiaporama(MediaBar mediaBar);
		void mediaBarWillLaunchAudio(MediaBar mediaBar);
		void mediaBarWillLaunchVideo(MediaBar mediaBar);
		void mediaBarWillLaunchJeu(MediaBar mediaBar);
		void mediaBarWillLaunchOffreSpeciale(MediaBar mediaBar);
	}
	
	protected enum MediaBarElementType {
		DIAPO,
		AUDIOVIDEO,
		JEU,
		OFFRE
	}
	
	/**
	 * Représente un élément de la media bar.
	 * @see MediaBarElementType
	 */
	protected static class MediaBarElement {
		/**
		 * Stays null for elements appended by getElementForType; the four built by
		 * getMediaBarElements have a type.
		 */
		public MediaBar.MediaBarElementType type;
		
		public Drawable drawable;
		/**
		 * 255 is fully opaque; the state setters lower it to 178 when some or all of the content
		 * has no stored data, so incomplete content looks dimmed.
		 */
		public Integer alphaDrawable = 255;
		public boolean hasBadge = false;
		/**
		 * When true the badge is shown only for a count of 2 or more, so a single audio shows no
		 * number.
		 */
		public boolean hideBadgeIfZeroOrOne = false;
		
		public int badge = 0;
		/**
		 * Replaces the numeric badge text when set, as refresh() does with a check mark for a
		 * finished itinerary step.
		 */
		public String textBadge;
		public Drawable drawableBadge;
		
		/**
		 * Empty elements get no view from preparerGrille and are left out of
		 * getNonEmptyElementsCount.
		 */
		public boolean empty = false;
		/**
		 * Holds one of the Multimedia state enums matching the element type (DiaporamaState,
		 * AudioVideoState, JeuState or OffreSpecialeState); isOkMedia compares it by identity with
		 * EXISTS_WITH_DATA.
		 */
		public Object availabilityState;
		/**
		 * Set by preparerGrille to the inflated cell; the glow methods and invalidateGrilleButtons
		 * look up the image button inside it.
		 */
		public View rootView;
		
		public Integer widthDip = MEDIABAR_DIAPO_WIDTH_EMPTY;
		public Integer heightDip = MEDIABAR_DIAPO_HEIGHT_EMPTY;
		
		public MediaBarElement() {
			availabilityState = null;
			textBadge = null;
			drawableBadge = null;
			type = null;
			rootView = null;
		}
	}
	
	/**
	 * Layout references are taken before the elements are built, and the bar keeps its empty
	 * placeholders until refresh() is called; registering with UpdateManager here is what makes
	 * destroy() necessary.
	 */
	public MediaBar(Activity activity, View rootView, Objet objet) {
		this.activity = activity;
		this.rootView = rootView;
		this.objet = objet;
		getLayoutElements();
		getMediaBarElements();
		audioPlayer = new AudioPlayer(activity);
		audioPlayer.setListener(this);
        UpdateManager.getInstance(activity).addObserver(this);
	}
	
	/**
	 * Ajoute le paramètre passé en paramètre de surcharge aux paramètres existants.
	 * @param name Nom du paramètre à ajouter.
	 * @param value Valeur du paramètre à ajouter.
	 * @see #clearOverrideParameters()
	 */
	public void addOverrideParameter(String name, Object value) {
		// The map is created on the first call; a later call with the same name overwrites the
		// previous value.
		if (overrideParameters == null) {
			overrideParameters = new HashMap<String, Object>();
		}
		overrideParameters.put(name, value);
	}
	
	/**
	 * Supprime tous les paramètres de surcharge enregistrés.
	 * @see #addOverrideParameter(String, Object)
	 */
	public void clearOverrideParameters() {
		// Empties the map but keeps the instance, so getOverridingIdObjet returns null afterwards.
		if (overrideParameters != null) {
			overrideParameters.clear();
		}
	}
	
	/**
	 * Enregistre le {@link MediaBarDelegate} spécifié comme délégué de cette media bar.
	 * @param delegate
	 */
	public void setDelegate(MediaBarDelegate delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Retourne l'{@link Objet} auquel est rattachée cette MediaBar.
	 * @return L'objet auquel est rattachée cette MediaBar.
	 */
	public Objet getObjet() {
		return objet;
	}
	
	/**
	 * Arrête le lecteur audio et retire de la liste des {@link Observer} le {@link MediaBar} courant.
	 * ATTENTION : cette méthode doit être appelée lorsque la {@link MediaBar} n'est 
	 * plus d'utilité, afin de garantir la stabilité de l'application.
	 */
	public void destroy() {
        // Removing the observer stops UpdateManager from calling update() on a bar whose screen is
        // gone.
        UpdateManager.getInstance(activity).deleteObserver(this);
		audioPlayer.stopPlaying();
	}
	
	/**
	 * Initialise les variables de référence aux éléments du layout.
	 */
	protected void getLayoutElements() {
		// Both views come from rootView, so the layout passed to the constructor must contain
		// layMediaBar and scrollMediaBar.
		layMediaBar = (ViewGroup)rootView.findViewById(R.id.layMediaBar);
		scrollMediaBar = (HorizontalScrollView)rootView.findViewById(R.id.scrollMediaBar);
	}
	
	/**
	 * Dessine la ressource bitmap spécifiée sur un fond de la couleur donnée.
	 * @param drawableIdentifier Identifiant de la ressource à dessiner
	 * @param newColor Couleur de fond
	 * @return Le Drawable résultant
	 */
	private Drawable getDrawableWithBackgroundColor(int drawableIdentifier, int newColor) 
	{ 
 
	      // Utilise l'activité de contexte pour pouvoir utiliser 
	      // la fonction getResources() 
	      Bitmap oriBitmap = 
	              BitmapFactory.decodeResource(activity.getResources(), drawableIdentifier);
	      
	      // The copy has the source's pixel size and an alpha channel, so the coloured background
	      // fills exactly the icon's area.
	      Bitmap newBitmap = Bitmap.createBitmap(oriBitmap.getWidth(), oriBitmap.getHeight(), Bitmap.Config.ARGB_8888);
	      
	      // Crée un canvas contenant le bitmap 
	      Canvas canvas = new Canvas(newBitmap); 
	
	      // The colour is painted first and the icon drawn over it, so transparent parts of the
	      // icon show the background colour; reversing the two calls would hide the icon.
	      canvas.drawColor(newColor);
	      
	      // Dessine le bitmap sur le canvas 
	      canvas.drawBitmap(oriBitmap, 0, 0, null); 
	 
	      Drawable newDrawable = 
	              new BitmapDrawable(activity.getResources(), newBitmap); 
	      return newDrawable; 
	    } 
	
	/**
	 * Génère les différents boutons de la barre en désactivés.
	 */
	protected void getMediaBarElements() {
		// Clearing first keeps repeated calls from adding a second set of elements.
		elements.clear();
		
		// The slideshow element shows its count even when it is 1 and uses the larger 80 dip size;
		// its drawable is set later by setDiapoState.
		MediaBarElement diapo = new MediaBarElement();
		diapo.type = MediaBarElementType.DIAPO;
		diapo.hasBadge = true;
		diapo.hideBadgeIfZeroOrOne = false;
		diapo.widthDip = MEDIABAR_DIAPO_WIDTH_NORMAL;
		diapo.heightDip = MEDIABAR_DIAPO_HEIGHT_NORMAL;
		diapo.empty = true;
		elements.add(diapo);
		
		// The audio/video icon is chosen later by setAudioVideoState, which also sets its badge
		// count.
		MediaBarElement audioVideo = new MediaBarElement();
		audioVideo.type = MediaBarElementType.AUDIOVIDEO;
		audioVideo.hasBadge = true;
		audioVideo.hideBadgeIfZeroOrOne = true;
		audioVideo.widthDip = MEDIABAR_DIAPO_WIDTH_EMPTY;
		audioVideo.heightDip = MEDIABAR_DIAPO_HEIGHT_EMPTY;
		audioVideo.empty = true;
		elements.add(audioVideo);
		
		MediaBarElement jeu = new MediaBarElement();
		jeu.type = MediaBarElementType.JEU;
		// The game icon is composited once here on the "navBar" colour; refresh() may replace it
		// with another icon and add a check-mark badge.
		jeu.drawable = getDrawableWithBackgroundColor(R.drawable.jouer, ResourceGetter.getColor(activity, "navBar"));
		jeu.hasBadge = false;
		jeu.widthDip = MEDIABAR_DIAPO_WIDTH_EMPTY;
		jeu.heightDip = MEDIABAR_DIAPO_HEIGHT_EMPTY;
		jeu.empty = true;
		elements.add(jeu);
		
		MediaBarElement offre = new MediaBarElement();
		offre.type = MediaBarElementType.OFFRE;
		// Like the game, the offer has no badge and starts empty until setOffreState sees at least
		// one offer.
		offre.drawable = getDrawableWithBackgroundColor(R.drawable.offresspeciales, ResourceGetter.getColor(activity, "navBar"));
		offre.hasBadge = false;
		offre.widthDip = MEDIABAR_DIAPO_WIDTH_EMPTY;
		offre.heightDip = MEDIABAR_DIAPO_HEIGHT_EMPTY;
		offre.empty = true;
		elements.add(offre);
	}
	
	/**
	 * Rafraîchit la liste des éléments actifs de la barre.
	 */
	public void refresh() {
		// On évite tout accès à la MediaBar si celle-ci n'est pas encore affichée
		if (scrollMediaBar.getWidth() < 1) {
			// While the scroll view has not been laid out (width 0) the whole refresh is postponed
			// by 50 ms and retried, so database work and view building wait until the bar is on
			// screen.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			}, 50);
			return;
		}
		// The same BDAccess instance is opened and closed around each group of queries below.
		BDAccess db = new BDAccess(activity);
		db.open();
		boolean inc = delegate == null ? false : delegate.mediaBarShouldIncludeBlockedContent(this);
		// Maps each Multimedia.Type to the ids attached to this object; the itinerary branch below
		// may rewrite the JEU entry.
		idsMultimedia = db.getIdsMultimedia(objet.getId(), inc);
		db.close();
		
		// Traitement spécifique pour l'itinéraire (si présent)
		String idObjetForGame = getOverridingIdObjet();
		// The itinerary branch runs only when an override parameter supplies another object id for
		// the game.
		if (idObjetForGame != null) {
			byte[] jeu = null;
			db.open();
			// A failed read is logged and leaves jeu null, which skips the rest of the itinerary
			// handling.
			try {
				jeu = db.getJeuDataForIdObjet(idObjetForGame);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
			if (jeu != null) {
				// The game type is read from the stored plist bytes; only itinerary games change
				// the bar.
				Game.TypeJeu type = Game.getTypeJeuFromPList(jeu);
				if (type == Game.TypeJeu.ITINERAIRE) {
					int idJeu;
					db.open();
					idJeu = db.getIdJeuForIdObjet(idObjetForGame);
					db.close();
					// An id of 0 is treated as no game, leaving idsMultimedia unchanged.
					if (idJeu != 0) {
						// The JEU list is emptied or created and then holds the itinerary game id
						// alone, whatever ids the object itself had.
						if (idsMultimedia.containsKey(Multimedia.Type.JEU)) {
							idsMultimedia.get(Multimedia.Type.JEU).clear();
						} else {
							ArrayList<Integer> newArray = new ArrayList<Integer>();
							idsMultimedia.put(Multimedia.Type.JEU, newArray);
						}
						idsMultimedia.get(Multimedia.Type.JEU).add(idJeu);

						// On remplace l'icône du jeu
						for (MediaBarElement customJeu : elements) {
							// Only the first JEU element is updated; the break below ends the
							// search.
							if (customJeu.type == MediaBarElementType.JEU) {
								customJeu.drawable = getDrawableWithBackgroundColor(R.drawable.flash, ResourceGetter.getColor(activity, "navBar"));
								// The completion badge is computed only for Lieu objects, by
								// building the itinerary and finding the step whose id equals this
								// place's step id for the visited object.
								if (objet instanceof Lieu) {
									GameItinerary gi = new GameItinerary(activity, idObjetForGame, String.valueOf(idJeu), jeu, null, 0, null);
									GameItineraryStep currentGis = null;
									for (GameItineraryStep gis : gi.getSteps()) {
										if (gis.getIdEtape() == ((Lieu) objet).getIdEtape(idObjetForGame)) {
											currentGis = gis;
											break;
										}
									}
									// A checked step turns the badge into a green check mark shown
									// whatever the count, because hideBadgeIfZeroOrOne is forced
									// to false.
									if (currentGis != null && currentGis.isChecked()) {
										customJeu.drawableBadge = activity.getResources().getDrawable(R.drawable.badge_green);
										customJeu.textBadge = "\u2713"; // u2713: unicode check
										customJeu.hideBadgeIfZeroOrOne = false;
										customJeu.hasBadge = true;
									}
								}
								break;
							}
						}
					}
				}
			}
		}
		// States are recomputed after the override so the game counts use the overriding object
		// id.
		calculateAndUpdateMultimediaStates();
	}
	
	/**
	 * Appelé lorsqu'un &eacute;l&eacute;ment de la grille est appuy&eacute;
	 * et relâché, soit lorsqu'on fait un click.
	 * @param mediaBarElement
	 */
	public void onMediaBarElementClicked(final MediaBarElement mediaBarElement) {
		// Dispatches a click on a cell to the play method of its element type.
		switch (mediaBarElement.type) {
		case DIAPO:
			playDiaporama();
			break;

		case AUDIOVIDEO:
			playAudioVideo();
			break;
			
		case JEU:
			playJeu();
			break;
			
		case OFFRE:
			playOffre();
			break;
		}
	}
	
	/**
	 * Retourne l'état du contenu du type de média précisé.
	 * @param mediaBarElementType
	 * @return L'état du contenu du type de média précisé, <code>null</code> si le type de média est null.
	 */
	protected Object getAvailabilityState(MediaBarElementType mediaBarElementType) {
		// For a non-null type getElementForType returns an element, so null comes back only for a
		// null type.
		MediaBarElement mediaBarElement = getElementForType(mediaBarElementType);
		return mediaBarElement == null ? null : mediaBarElement.availabilityState;
	}
	
	/**
	 * Ce qui suit dans la fonction sert à déterminer si oui ou non
	 * la multimedia est affichée (ou disponible) et également si les données 
	 * de cette dernière doivent être téléchargées (ou téléchargées en entier, dans le cas
	 * du diaporama).
	 * 
	 * Le traitement est différent selon le type de la multimedia, veuillez voir les 
	 * conditions pour le détail du code.
	 */
	protected void calculateAndUpdateMultimediaStates() {
		// Counts are taken in pairs: the call with true gives the total and the call with false
		// gives the count compared against it as "with data"; the second call is skipped when the
		// total is 0, leaving it at 0.
		boolean inc = delegate == null ? false : delegate.mediaBarShouldIncludeBlockedContent(this);
		BDAccess db = new BDAccess(activity);
		db.open();
		String objetId = objet.getId();
		String idObjetForGame = getOverridingIdObjet();
		
	    int nbDiapos = db.getNbDiaposForObjet(objetId, true, inc);
	    int nbDiaposAvecDonnees = 0;
	    if (nbDiapos > 0) {
	    	nbDiaposAvecDonnees = db.getNbDiaposForObjet(objetId, false, inc);
	    }
	    
	    int nbAudios = db.getNbAudiosForObjet(objetId, true, inc);
	    int nbAudiosAvecDonnees = 0;
	    if (nbAudios > 0) {
	    	nbAudiosAvecDonnees = db.getNbAudiosForObjet(objetId, false, inc);
	    }
	    
	    int nbVideos = db.getNbVideosForObjet(objetId, true, inc);
	    int nbVideosAvecDonnees = 0;
	    if (nbVideos > 0) {
	    	nbVideosAvecDonnees = db.getNbVideosForObjet(objetId, false, inc);
	    }
	    
	    // Audio and video share one button, so their counts are summed; 2 audios with 1 stored
	    // plus 1 stored video give 3 in total and 2 with data, which setAudioVideoState turns into
	    // partial data.
	    int nbAudiosVideos = nbAudios+nbVideos;
	    int nbAudiosVideosAvecDonnees = nbAudiosAvecDonnees+nbVideosAvecDonnees;
	    
	    // Games are counted on the overriding object when an itinerary override is set, and on
	    // this object otherwise.
	    int nbJeux = db.getNbJeuxForObjet(idObjetForGame != null ? idObjetForGame : objetId, true);
	    int nbJeuxAvecDonnees = 0;
	    if (nbJeux > 0) {
	    	nbJeuxAvecDonnees = db.getNbJeuxForObjet(idObjetForGame != null ? idObjetForGame : objetId);
	    }
	    
	    // Offers are counted without the blocked-content flag, like games.
	    int nbOffres = db.getNbOffresForObjet(objetId, true);
	    int nbOffresAvecDonnees = 0;
	    if (nbOffres > 0) {
	    	nbOffresAvecDonnees = db.getNbOffresForObjet(objetId);
	    }
	    
	    // The connection is closed before the setters run because setDiapoState opens its own.
	    db.close();
	    
	    setDiapoState(nbDiapos, nbDiaposAvecDonnees);
	    setAudioVideoState(nbAudiosVideos, nbAudiosVideosAvecDonnees, nbAudios, nbVideos);
	    setJeuState(nbJeux, nbJeuxAvecDonnees);
	    setOffreState(nbOffres, nbOffresAvecDonnees);
	    
		// Views are rebuilt from the new states, and the whole scroll view is hidden when no
		// element is visible.
		preparerGrille();
		if (getNonEmptyElementsCount() == 0) {
			scrollMediaBar.setVisibility(View.GONE);
		} else {
			scrollMediaBar.setVisibility(View.VISIBLE);
		}
		invalidateGrilleButtons();
	}
	
	
	/**
	 * setBackground exists from API 16; the JELLY_BEAN check in preparerGrille routes older
	 * devices to the deprecated setBackgroundDrawable below.
	 */
	@TargetApi(16)
	private void setBackgroundDrawableOnView(View v, Drawable d) {
		v.setBackground(d);
	}
	
	private void setBackgroundDrawableOnViewBeforeJellyBean(View v, Drawable d) {
		v.setBackgroundDrawable(d);
	}
	
	/**
	 * Rebuilds the bar from scratch: each non-empty element gets an inflated cell followed by a
	 * spacer, and the trailing spacer is removed at the end.
	 */
	protected void preparerGrille() {
		layMediaBar.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(activity);
		
		for (MediaBarElement element : elements) {
			if (!element.empty) {
				// Final copy of the loop variable so the click listener keeps the element of its
				// own cell.
				final MediaBarElement clicked = element;
				ViewGroup lay = (ViewGroup)inflater.inflate(R.layout.mediabarcell, null);
				ImageButton img = (ImageButton)lay.findViewById(R.id.imgMediaBarCell);
				TextView txt = (TextView)lay.findViewById(R.id.txtMediaBarCell);
				// Pixels per dip, used to convert the element and spacer sizes.
				float factor = activity.getResources().getDisplayMetrics().density;
				
				// Links the element to its new cell; a cell from an earlier rebuild is replaced
				// here.
				element.rootView = lay;
				
				if (element.hasBadge) {
					// With no textBadge the numeric count is shown, for example "3" for three
					// slides.
					if (element.textBadge == null) {
						txt.setText(String.valueOf(element.badge));
					} else {
						txt.setText(element.textBadge);
					}
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					{
						setBackgroundDrawableOnView(txt, element.drawableBadge);
					}
					else
					{
						setBackgroundDrawableOnViewBeforeJellyBean(txt, element.drawableBadge);
					}
					
					// With the flag set a count of 1 hides the badge and a count of 2 shows it.
					if (element.hideBadgeIfZeroOrOne) {
						txt.setVisibility(element.badge >= 2 ? View.VISIBLE : View.GONE);
					} else {
						txt.setVisibility(View.VISIBLE);
					}
				} else {
					txt.setVisibility(View.GONE);
				}
				
				// Example: a 60 dip empty-size icon at density 1.5 gives a 90 by 90 pixel button.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)((float)element.widthDip * factor), (int)((float)element.heightDip * factor));
				img.setLayoutParams(params);
				
				Drawable drawable = null;
				if (element.drawable != null) {
					// mutate() gives the drawable its own state, so the alpha set below does not
					// change other drawables sharing the same resource state.
					drawable = element.drawable.mutate();
				}
				
				if (drawable != null) {
					drawable.setAlpha(element.alphaDrawable);
				}
				img.setImageDrawable(drawable);
				
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onMediaBarElementClicked(clicked);
					}
				});
				layMediaBar.addView(lay);
				
				// Spacer of 37 dip width and 1 pixel height placed after the cell.
				View vue = new View(activity);
				vue.setLayoutParams(new LinearLayout.LayoutParams((int)(((float)MEDIABAR_ELEMENT_SEPARATOR_WIDTH) * factor), 1));
				layMediaBar.addView(vue);
				
			}
		}
		
		// With three visible cells the layout holds six children and the spacer at index 5 is
		// removed; with none the index is -1 and nothing is removed.
		int lastIndexOfSeparator = layMediaBar.getChildCount() - 1;
		if (lastIndexOfSeparator >= 0) {
			layMediaBar.removeViewAt(lastIndexOfSeparator);
		}
	}
	
	/**
	 * Invalide tous les boutons pour forcer la vue à se redessiner
	 */
	protected void invalidateGrilleButtons() {
		// Elements that never had a cell are skipped because their rootView is still null.
		for (MediaBarElement element : elements) {
			if (element.rootView != null) {
				ImageButton img = (ImageButton)element.rootView.findViewById(R.id.imgMediaBarCell);
				img.invalidate();
			}
		}
		layMediaBar.invalidate();
	}
	
	/**
	 * Retourne l'élément de grille correspondant au type
	 * et le crée le cas échéant.
	 * @param type
	 * @return L'élément correspondant au type.
	 * @see MediaBarElement
	 */
	protected MediaBarElement getElementForType(MediaBarElementType type) {
		// Linear search by type; for the four types built by getMediaBarElements it returns the
		// existing element, and only an unknown type appends a new element, whose type field is
		// left null.
		MediaBarElement elem = null;
		
		if (type != null) {
			for (MediaBarElement existing : elements) {
				if (existing.type == type) {
					elem = existing;
					break;
				}
			}
			
			if (elem == null) {
				elem = new MediaBarElement();
				elements.add(elem);
			}
		}
		return elem;
	}
	
	
	/**
	 * Retourne le <code>i+1</code>ème élément de la media bar qui 
	 * n'est pas vide.
	 * @param i
	 * @return L'élément dont le numéro est <code>i+1</code> et qui n'est pas vide.
	 */
	protected MediaBarElement getNonEmptyElement(int i) {
		// Counts non-empty elements while walking the list and returns the element whose arrival
		// makes the count exceed i; with [empty, full, full] and i = 1 it returns the third
		// element, and it returns null when fewer than i + 1 are non-empty.
		int ielem = 0;
		for (MediaBarElement element : elements) {
			if (! element.empty) {
				ielem++;
			}
			if (ielem > i) {
				return element;
			}
		}
		
		return null;
	}
	
	/**
	 * Retourne le nombre d'éléments de la media bar qui ne sont pas désactivés.
	 * @return Le nombre d'éléments de la media bar non désactivés.
	 */
	protected int getNonEmptyElementsCount() {
		// Counts elements not marked empty; calculateAndUpdateMultimediaStates hides the bar when
		// this is 0.
		int nbElements = 0;
		
		for (MediaBarElement element : elements) {
			if (! element.empty) {
				nbElements++;
			}
		}
		return nbElements;
	}
	
	/**
	 * Fait "briller" le bouton de la grille passé en paramètre.
	 * Pour un "brillant" infini, utilisez Animation.INFINITE pour <code>repeatCount</code>.
	 * @param btn Bouton faisant l'objet du brillant.
	 * @param repeatCount Nombre de fois où l'animation se répètera.
	 */
	protected void glowButton(final View btn, int repeatCount) {
		// Fades from full to 30% opacity in 700 ms and back, since REVERSE plays alternate repeats
		// backwards; with Animation.INFINITE it runs until unglowButton is called.
		AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.3f);
		animation1.setDuration(700);
		animation1.setRepeatCount(repeatCount);
		animation1.setRepeatMode(Animation.REVERSE);
		btn.startAnimation(animation1);
	}
	
	/**
	 * Fait cesser l'animation du bouton passé en paramètre.
	 * @param btn Bouton faisant l'objet du brillant à stopper.
	 */
	protected void unglowButton(View btn) {
		// Clearing the view's animation is how the infinite glow started by onAudioStart is ended.
		btn.setAnimation(null);
	}
	
	/**
	 * Lance la mise à jour du diaporama de l'objet si une connexion est disponible,
	 * sinon lance directement le diaporama si ses données sont présentes.
	 */
	protected void playDiaporama() {
		// Set before the request so that the completion notification handled by update() opens the
		// slideshow.
		waitingForLaunch = true;
		final boolean isConnected = ConnectivityWatcher.isConnected(activity);
		if (isConnected) {
			// The request id has the form "objectId,type" that update() later matches; the last
			// argument is true unless every slide already has data.
			UpdateManager.getInstance(activity).
				launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.MULTIMEDIA, 
						String.format("%s,%s", objet.getId(), Multimedia.Type.IMAGE.toString()), this, !isOkMedia(Multimedia.Type.IMAGE));
			if (delegate != null) {
				delegate.mediaBarDidStartDownloadingContent(this, wrd.get(activity, "wrd_telechargement_diaporama_en_cours"));
			}
		} else {
			// Offline, the slideshow opens only when all slides have data; otherwise nothing opens
			// and waitingForLaunch stays set.
			if (isOkMedia(Multimedia.Type.IMAGE)) {
				launchDiaporama();
			}
		}
	}
	
	/**
	 * Lance la galerie d'images de l'objet courant.
	 */
	protected void launchDiaporama() {
		// Diffusion de l'intent "doNotTrack"
		Intent intentTrack = new Intent("doNotTrack");
		// The "doNotTrack" broadcast is sent before the gallery starts.
		intentTrack.putExtra("doNotTrack", true);
		activity.sendBroadcast(intentTrack);
		
		if (delegate != null) {
			delegate.mediaBarWillLaunchDiaporama(this);
		}
		// Action and category come from string resources, so the gallery screen is found through
		// an intent filter rather than a class name.
		Intent intent = new Intent(ResourceGetter.getString(activity, "intent_action_show_gallery"));
		intent.addCategory(ResourceGetter.getString(activity, "intent_filter_app_category"));
		Bundle bundle = new Bundle();
		bundle.putString("idObjet", objet.getId());
		bundle.putString("galleryTitle", objet.getLibelle());
		// Tells the gallery whether to load blocked images, using the same delegate answer as the
		// bar's counts.
		bundle.putBoolean("loadBlockedImages", delegate == null ? false : delegate.mediaBarShouldIncludeBlockedContent(this));
		intent.putExtras(bundle);
		activity.startActivity(intent);
		if (delegate != null) {
			delegate.mediaBarDidLaunchDiaporama(this);
		}
		// Tracks the first IMAGE id from idsMultimedia, which refresh() must have filled.
		CnCore.track(CnTrackingCodes.EVENT_CLIC, String.format(CnTrackingCodes.ESPACE_FICHE, objet.getId()), String.format(CnTrackingCodes.ELEMENT_MULTIMEDIA, idsMultimedia.get(Multimedia.Type.IMAGE).get(0)));
	}
	
	/**
	 * Badge is red whenever some slides lack data; 5 slides with 3 having data give
	 * EXISTS_WITH_PARTIAL_DATA and alpha 178, and 0 slides give DOES_NOT_EXIST with the element
	 * hidden.
	 */
	protected void setDiapoState(int nbDiapos, int nbDiaposAvecDonnees) {
		MediaBarElement diapo = getElementForType(MediaBarElementType.DIAPO);
		// Computed even with no slides, where 0 equals 0 and the plain badge is chosen.
		diapo.drawableBadge = activity.getResources().getDrawable(nbDiaposAvecDonnees == nbDiapos ? R.drawable.badge : R.drawable.badge_red);
		
		if (nbDiapos > 0) {
			diapo.empty = false;
			diapo.badge = nbDiapos;
			
			if (nbDiapos == nbDiaposAvecDonnees) {
				diapo.availabilityState = Multimedia.DiaporamaState.EXISTS_WITH_DATA;
				diapo.alphaDrawable = 255;
			} else {
				if (nbDiaposAvecDonnees > 0) {
					diapo.availabilityState = Multimedia.DiaporamaState.EXISTS_WITH_PARTIAL_DATA;
					diapo.alphaDrawable = 178;
				} else {
					diapo.availabilityState = Multimedia.DiaporamaState.EXISTS_WITHOUT_DATA;
					diapo.alphaDrawable = 178;
				}
			}
		} else {
			diapo.availabilityState = Multimedia.DiaporamaState.DOES_NOT_EXIST;
			diapo.empty = true;
		}
		
		// With full or partial data the first slide itself becomes the thumbnail; without data the
		// object's own image or the empty placeholder is shown, the placeholder at the smaller
		// size.
		if (diapo.availabilityState != Multimedia.DiaporamaState.DOES_NOT_EXIST) {
			if (diapo.availabilityState == Multimedia.DiaporamaState.EXISTS_WITH_DATA || diapo.availabilityState == Multimedia.DiaporamaState.EXISTS_WITH_PARTIAL_DATA) {
				ArrayList<Image> listeMultimedia = null;
				boolean inc = delegate == null ? false : delegate.mediaBarShouldIncludeBlockedContent(this);
				listeMultimedia = new ArrayList<Image>(1);
				BDAccess db = new BDAccess(activity);
				db.open();
				// Loads at most one slide, the one shown as the thumbnail.
				db.remplirListeDiapos(objet.getId(), listeMultimedia, 1, inc);
				db.close();
				// Relies on the query returning at least one slide, which the partial or full
				// state implies.
				diapo.drawable = listeMultimedia.get(0).getImageDrawable();
				diapo.widthDip = MEDIABAR_DIAPO_WIDTH_NORMAL;
				diapo.heightDip = MEDIABAR_DIAPO_HEIGHT_NORMAL;
			} else {
				if (objet.getImageDrawable() != null) {
					diapo.drawable = objet.getImageDrawable();
					diapo.widthDip = MEDIABAR_DIAPO_WIDTH_NORMAL;
					diapo.heightDip = MEDIABAR_DIAPO_HEIGHT_NORMAL;
				} else {
					diapo.drawable = activity.getResources().getDrawable(R.drawable.vignette_vide);
					diapo.widthDip = MEDIABAR_DIAPO_WIDTH_EMPTY;
					diapo.heightDip = MEDIABAR_DIAPO_HEIGHT_EMPTY;
				}
			}
		}
	}
	
	/**
	 * The same button toggles playback: a click while audio plays stops it instead of opening
	 * anything.
	 */
	protected void playAudioVideo() {
		if (audioPlayer.isPlaying()) {
			stopAudio();
		} else {
			prelaunchAudioVideo();
		}
	}
	
	/**
	 * Contient les traitements pour lancer toutes les multimedia audio/video.
	 * S'il n'y a qu'une seule multimedia on lance directement, sinon un menu affiche la liste des audios/videos
	 */
	protected void prelaunchAudioVideo() 
	{
		boolean inc = delegate == null ? false : delegate.mediaBarShouldIncludeBlockedContent(this);
		ArrayList<Audio> listeAudio = new ArrayList<Audio>();
		ArrayList<Video> listeVideo = new ArrayList<Video>();
		final ArrayList<Multimedia> listeAudioVideo = new ArrayList<Multimedia>();
		BDAccess db = new BDAccess(activity);
		db.open();
		db.remplirListeAudios(objet.getId(), listeAudio, 0, true, inc);
		db.remplirListeVideos(objet.getId(), listeVideo, 0, true, inc);
		db.close();
		// Audios come first and videos after them, and the dialog item positions follow this
		// order.
		listeAudioVideo.addAll(listeAudio);
		listeAudioVideo.addAll(listeVideo);
		if (listeAudioVideo.size() >= 1)
		{
			// A single item is launched without a dialog; several open a chooser.
			if (listeAudioVideo.size() == 1)
			{
				Multimedia m = listeAudioVideo.get(0);
				multimediaClickedId = m.getIdMultimedia();
				multimediaClickedType = m.getIdType();
				if (multimediaClickedType == Multimedia.Type.AUDIO)
				{
					m = (Audio) m;
					downloadOrLaunchAudio((Audio) m);
				}
				else if (multimediaClickedType == Multimedia.Type.VIDEO)
				{
					m = (Video) m;
					downloadOrLaunchVideo((Video) m);
				}
			}
			else
			{
				// Each item is labelled with its description, or a default word for audio or video
				// when the description is null or empty.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(wrd.get(activity, "wrd_choix_audio"));
				ArrayList<String> itemsList = new ArrayList<String>();
				for (Multimedia m : listeAudioVideo)
				{
					String nomAudioVideo = m.getDescLang();
					if (nomAudioVideo == null || nomAudioVideo.length() == 0) {
						nomAudioVideo = wrd.get(activity, m.getIdType() == Multimedia.Type.AUDIO ? "wrd_defaut_donnee_audio" : "wrd_defaut_donnee_video");
					}
					itemsList.add(nomAudioVideo);
				}
				// AlertDialog.Builder.setItems needs an array, so the labels are copied in the
				// same order.
				String[] items = new String[itemsList.size()];
				for (int i = 0 ; i < itemsList.size() ; i++)
				{
					items[i] = itemsList.get(i);
				}
				builder.setItems(items, new DialogInterface.OnClickListener() 
				{
				    public void onClick(DialogInterface dialog, int choixAudio) 
				    {
						// choixAudio is the tapped position, which indexes listeAudioVideo
						// directly.
						Multimedia m = listeAudioVideo.get(choixAudio);
						multimediaClickedId = m.getIdMultimedia();
						multimediaClickedType = m.getIdType();
						if (multimediaClickedType == Multimedia.Type.AUDIO)
						{
							downloadOrLaunchAudio((Audio) m);
						}
						else if (multimediaClickedType == Multimedia.Type.VIDEO)
						{
							downloadOrLaunchVideo((Video) m);
						}
				    }
				});
				// Cancel simply closes the dialog.
				builder.setNegativeButton(wrd.get(activity, "wrd_annuler"), null);
				builder.show();
			}
		}
	}
	
	/**
	 * Plays stored bytes at once; with no bytes it requests a download when online, and offline it
	 * only sets waitingForLaunch.
	 */
	protected void downloadOrLaunchAudio(Audio audio)
	{
		if (audio.getData() != null && audio.getData().length != 0)
		{
			launchAudio(audio);
		}
		else
		{
			waitingForLaunch = true;
			boolean isConnected = ConnectivityWatcher.isConnected(activity);
			if (isConnected) {
				UpdateManager.getInstance(activity).
					launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.MULTIMEDIA, 
							String.format("%s,%s", objet.getId(), Multimedia.Type.AUDIO.toString()), this, true);
				if (delegate != null) {
					delegate.mediaBarDidStartDownloadingContent(this, wrd.get(activity, "wrd_telechargement_commentaire_audio_en_cours"));
				}
			}
		}
	}
	
	/**
	 * Same logic as downloadOrLaunchAudio but for video and launchVideo.
	 */
	protected void downloadOrLaunchVideo(Video video)
	{
		if (video.getData() != null && video.getData().length != 0)
		{
			launchVideo(video);
		}
		else
		{
			waitingForLaunch = true;
			boolean isConnected = ConnectivityWatcher.isConnected(activity);
			if (isConnected) {
				UpdateManager.getInstance(activity).
					launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.MULTIMEDIA, 
							String.format("%s,%s", objet.getId(), Multimedia.Type.VIDEO.toString()), this, true);
				if (delegate != null) {
					delegate.mediaBarDidStartDownloadingContent(this, wrd.get(activity, "wrd_telechargement_video_en_cours"));
				}
			}
		}
	}
	
	/**
	 * Effectue le traitement pour lire l'audio passé en paramètre.
	 */
	protected void launchAudio(Audio audio) {
		// Any exception while preparing or starting playback is logged, and the did-launch
		// callback below still fires.
		try {
			byte[] mp3SoundByteArray = audio.getData();
			// AudioPlayerData is an inner class, so it is created through this player instance.
			AudioPlayer.AudioPlayerData audioPlayerData = audioPlayer.new AudioPlayerData();
			audioPlayerData.data = mp3SoundByteArray;
			
			if (delegate != null) {
				delegate.mediaBarWillLaunchAudio(this);
			}
			audioPlayer.setAudio(audioPlayerData);
			audioPlayer.startPlaying();
	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (delegate != null) {
			delegate.mediaBarDidLaunchAudio(this);
		}
	}
	
	protected void launchVideo(Video video) {
		byte[] bytes = video.getData();
		boolean isURL = true;
		String test = "http://";
		if (bytes.length > test.length()) {
			for (int i = 0; i < test.length(); i++) {
				if (test.getBytes()[i] != bytes[i]) {
					isURL = false;
				}
			}
		} else {
			isURL = false;
		}
		// The https prefix is checked separately and needs more than 8 bytes.
		isURL = isURL || (bytes.length > 8 && new String(bytes, 0, 8).equals("https://"));

		if (isURL) {
			if (delegate != null) {
				delegate.mediaBarWillLaunchVideo(this);
			}
			// The whole byte array becomes the URL string, decoded with the platform default
			// charset.
			Uri uri = Uri.parse(new String(bytes));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(intent);
			if (delegate != null) {
				delegate.mediaBarDidLaunchVideo(this);
			}
		} else {
			// Data that is not a URL is not played; the user sees an error dialog instead.
			Log.e("LaunchVideo", "Video à contenu direct non supporté actuellement");
			
			AlertDialog.Builder b = new AlertDialog.Builder(activity);
			b.setTitle(wrd.get(activity, "wrd_erreur"));
			b.setMessage("Nous sommes désolés, l'application ne peut pas lire ce type de contenu.");
			b.setPositiveButton(wrd.get(activity, "wrd_ok"), null);
			
			b.show();
		}
	}
	
	/**
	 * The badge holds the combined count even when it is 0; the icon shows sound and film when
	 * both kinds exist, sound alone for audios only, and film otherwise, for example film for 0
	 * audios and 2 videos.
	 */
	protected void setAudioVideoState(int nbAudioVideo, int nbAudioVideoAvecDonnees, int nbAudios, int nbVideos) {
		MediaBarElement audioVideo = getElementForType(MediaBarElementType.AUDIOVIDEO);
		audioVideo.drawableBadge = activity.getResources().getDrawable(nbAudioVideoAvecDonnees == nbAudioVideo ? R.drawable.badge : R.drawable.badge_red);
		
		audioVideo.badge = nbAudioVideo;
		if (nbAudioVideo > 0) {
			audioVideo.empty = false;
			
			if (nbAudioVideo == nbAudioVideoAvecDonnees) {
				audioVideo.availabilityState = Multimedia.AudioVideoState.EXISTS_WITH_DATA;
				audioVideo.alphaDrawable = 255;
			} else {
				if (nbAudioVideoAvecDonnees > 0) {
					audioVideo.availabilityState = Multimedia.AudioVideoState.EXISTS_WITH_PARTIAL_DATA;
					audioVideo.alphaDrawable = 178;
				} else {
					audioVideo.availabilityState = Multimedia.AudioVideoState.EXISTS_WITHOUT_DATA;
					audioVideo.alphaDrawable = 178;
				}
			}
			
			if (nbAudios > 0 && nbVideos > 0) {
				audioVideo.drawable = getDrawableWithBackgroundColor(R.drawable.icofichelieusonfilm, ResourceGetter.getColor(activity, "navBar"));
			} else if (nbAudios > 0) {
				audioVideo.drawable = getDrawableWithBackgroundColor(R.drawable.icofichelieuson, ResourceGetter.getColor(activity, "navBar"));
			} else {
				audioVideo.drawable = getDrawableWithBackgroundColor(R.drawable.icofichelieufilm, ResourceGetter.getColor(activity, "navBar"));
			}
			
		} else {
			audioVideo.availabilityState = Multimedia.AudioVideoState.DOES_NOT_EXIST;
			audioVideo.empty = true;
		}
	}
	
	/**
	 * Reads the games of the object (or of the overriding object) and records the first one as
	 * clicked, so at least one game must exist; online it requests an update, offline it launches
	 * only when all games have data.
	 */
	protected void playJeu() {
		waitingForLaunch = true;
		Multimedia.Type mType = Multimedia.Type.JEU;
		
		String idObj = objet.getId();
		// Surcharge pour le jeu itinéraire
		String idObjetForGame = getOverridingIdObjet();
		if (idObjetForGame != null) {
			idObj = idObjetForGame;
		}
		BDAccess db = new BDAccess(activity);
		db.open();
		ArrayList<Game> listeJeux = new ArrayList<Game>();
		db.remplirListeJeux(idObj, listeJeux, 0, true);
		db.close();
		
		multimediaClickedId = listeJeux.get(0).getIdMultimedia();
		multimediaClickedType = listeJeux.get(0).getIdType();
		
		boolean isConnected = ConnectivityWatcher.isConnected(activity);
		if (isConnected) {
			UpdateManager.getInstance(activity).
				launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.MULTIMEDIA, 
						String.format("%s,%s", idObj, mType.toString()), this, !isOkMedia(mType));
			// With an override, a second request is sent for the same type on the bar's own object
			// id.
			if (getOverridingIdObjet() != null) {
				UpdateManager.getInstance(activity).
					launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.MULTIMEDIA, 
							String.format("%s,%s", objet.getId(), mType.toString()), this, !isOkMedia(mType));
			}
			if (delegate != null) {
				delegate.mediaBarDidStartDownloadingContent(this, wrd.get(activity, "wrd_telechargement_jeu_en_cours"));
			}
		} else {
			if (isOkMedia(mType)) {
				launchJeu();
			}
		}
	}
	
	/**
	 * Opens the first stored game with the screen matching its type; an itinerary game on a Lieu
	 * with an override opens a QR scan instead.
	 */
	protected void launchJeu()
	{
		String idObjetForGame = null;
		String idObj = objet.getId();
		// Surcharge pour le jeu itinéraire
		idObjetForGame = getOverridingIdObjet();
		if (idObjetForGame != null) {
			idObj = idObjetForGame;
		}
		
		BDAccess db = new BDAccess(activity);
		db.open();
		ArrayList<Game> listeJeux = new ArrayList<Game>();
		db.remplirListeJeux(idObj, listeJeux);
		db.close();
		Game jeu = listeJeux.get(0);
		
		if (delegate != null) {
			delegate.mediaBarWillLaunchJeu(this);
		}
		
		Intent intent = null;
		Bundle bundle = new Bundle();
		String intentAction = null;

		// Types not listed here leave intentAction null, in which case nothing starts and no
		// did-launch callback fires, though the will-launch callback already has.
		switch (jeu.typeJeu) {
		case ERREURS:
			intentAction = "intent_action_show_jeu_erreursimages";
			break;
		case ITINERAIRE:
			intentAction = "intent_action_show_jeu_itineraire";
			break;
		case ORDRE:
			intentAction = "intent_action_show_jeu_ordreimages";
			break;
		case PUZZLE:
			intentAction = "intent_action_show_jeu_puzzle";
			break;
		case QCM:
			intentAction = "intent_action_show_jeu_qcm";
			break;
		}
		
		if (intentAction != null) {
			if (objet instanceof Lieu && idObjetForGame != null && intentAction.equals("intent_action_show_jeu_itineraire")) {
				// From API 15 the app's own scan action is used; on older versions the ZXing
				// IntentIntegrator starts the scan itself and intent stays null, so the extras
				// below are skipped.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					// On lance le scan
					intent = new Intent("com.pelverex.cn.SCAN");
					intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
					intent.putExtra("PROMPT_MESSAGE", "Placez le code à scanner dans le cadre");
					intent.putExtra("RESULT_MESSAGE", "Scan réussi, redirection...");
					intent.addCategory(ResourceGetter.getString(activity, "intent_filter_app_category"));
				} else {
					// On lance le scan
					IntentIntegrator scanIntegrator = new IntentIntegrator(activity);
					scanIntegrator.addExtra("PROMPT_MESSAGE", "Placez le code à scanner dans le cadre");
				  
					scanIntegrator.setTitle("Installer \"Barcode Scanner\" ?");
					scanIntegrator.setMessage("Cette fonction nécessite l'installation de l'application gratuite \"Barcode Scanner\". Voulez vous l'installer maintenant ?");
					scanIntegrator.setButtonYes("Oui");
					scanIntegrator.setButtonNo("Non");
					scanIntegrator.initiateScan();
				}
			} else {
				intent = new Intent(ResourceGetter.getString(activity, intentAction));
			}
			
			if (intent != null) {
				// The same extras are sent to the game screen or to the scan screen.
				bundle.putString("idObjet", idObj);
				bundle.putString("titleText", objet.getLibelle());
				bundle.putString("idJeu", jeu.getIdMultimedia());
				intent.putExtras(bundle);
				intent.addCategory(ResourceGetter.getString(activity, "intent_filter_app_category"));
		
				// The result is delivered to the activity's onActivityResult, not to this bar.
				activity.startActivityForResult(intent, 100); // 100 : identifiant de requête quelconque
			}
			// Called on both scan paths as well, including the IntentIntegrator one where this
			// method started no intent.
			if (delegate != null) {
				delegate.mediaBarDidLaunchJeu(this);
			}
		}
	}
	
	/**
	 * Games have no partial state: 2 games with 1 having data give EXISTS_WITHOUT_DATA and alpha
	 * 178; the badge is left untouched.
	 */
	protected void setJeuState(int nbJeux, int nbJeuxAvecDonnees) {
		MediaBarElement jeu = getElementForType(MediaBarElementType.JEU);
		
		if (nbJeux > 0) {
			jeu.empty = false;
			
			if (nbJeux == nbJeuxAvecDonnees) {
				jeu.availabilityState = Multimedia.JeuState.EXISTS_WITH_DATA;
				jeu.alphaDrawable = 255;
			} else {
				jeu.availabilityState = Multimedia.JeuState.EXISTS_WITHOUT_DATA;
				jeu.alphaDrawable = 178;
			}
		} else {
			jeu.availabilityState = Multimedia.JeuState.DOES_NOT_EXIST;
			jeu.empty = true;
		}
	}
	
	/**
	 * Stores the offer id as the clicked media, then requests an update when online or launches
	 * directly when offline and all offers have data.
	 */
	protected void playOffre()
	{
		waitingForLaunch = true;
		BDAccess db = new BDAccess(activity);
		db.open();
		String idMultimedia = db.getOffreSpecialeID(objet.getId());
		db.close();
		
		multimediaClickedId = idMultimedia;
		multimediaClickedType = Multimedia.Type.OFFRE;
		
		boolean isConnected = ConnectivityWatcher.isConnected(activity);
		if (isConnected) {
			// The last argument is false only when the offer state is EXISTS_WITH_DATA, matching
			// !isOkMedia for the other types.
			UpdateManager.getInstance(activity).launchUpdateProcessWithUpdateCodeAndIdOnContext(UpdateManager.CNUpdateCode.MULTIMEDIA, String.format("%s,%s", objet.getId(), Multimedia.Type.OFFRE.toString()), this, getAvailabilityState(MediaBarElementType.OFFRE) == Multimedia.OffreSpecialeState.EXISTS_WITH_DATA ? false : true);
			if (delegate != null) {
				delegate.mediaBarDidStartDownloadingContent(this, wrd.get(activity, "wrd_telechargement_offre_en_cours"));
			}
		} else if (getElementForType(MediaBarElementType.OFFRE).availabilityState == Multimedia.OffreSpecialeState.EXISTS_WITH_DATA) {
			launchOffre();
		}
	}
	
	/**
	 * Opens the special-offer screen for this object through a resource-defined action and
	 * category.
	 */
	protected void launchOffre() {
		if (delegate != null) {
			delegate.mediaBarWillLaunchOffreSpeciale(this);
		}
		Intent intent = new Intent(ResourceGetter.getString(activity, "intent_action_show_offrespeciale"));
		Bundle bundle = new Bundle();
		bundle.putString("idObjet", objet.getId());
		intent.putExtras(bundle);
		intent.addCategory(ResourceGetter.getString(activity, "intent_filter_app_category"));
		activity.startActivity(intent);
		if (delegate != null) {
			delegate.mediaBarDidLaunchOffreSpeciale(this);
		}
	}
	
	/**
	 * Offers, like games, are either complete (EXISTS_WITH_DATA) or not (EXISTS_WITHOUT_DATA),
	 * with no partial state.
	 */
	protected void setOffreState(int nbOffres, int nbOffresAvecDonnees) {
		MediaBarElement offre = getElementForType(MediaBarElementType.OFFRE);
		
		if (nbOffres > 0) {
			offre.empty = false;
			
			if (nbOffres == nbOffresAvecDonnees) {
				offre.availabilityState = Multimedia.OffreSpecialeState.EXISTS_WITH_DATA;
				offre.alphaDrawable = 255;
			} else {
				offre.availabilityState = Multimedia.OffreSpecialeState.EXISTS_WITHOUT_DATA;
				offre.alphaDrawable = 178;
			}
		} else {
			offre.availabilityState = Multimedia.OffreSpecialeState.DOES_NOT_EXIST;
			offre.empty = true;
		}
	}
	
	/**
	 * Used by update() after a download; AUDIO and VIDEO reopen the chooser instead of a specific
	 * item, and types not listed do nothing.
	 */
	private void launchMedia(Multimedia.Type type) {
		switch (type) {
		case IMAGE:
			launchDiaporama();
			break;
			
		case AUDIO:
		case VIDEO:
			prelaunchAudioVideo();
			break;
			
		case OFFRE:
			launchOffre();
			break;
			
		case JEU:
			launchJeu();
			break;
		}
	}
	
	/**
	 * Only EXISTS_WITH_DATA counts as ready, so a partial slideshow is not ok; AUDIO and VIDEO
	 * share the combined button's state, so one missing audio makes video not ok as well.
	 */
	private boolean isOkMedia(Multimedia.Type mType) {
		boolean res = false;
		switch (mType) {
		case IMAGE:
			if (getAvailabilityState(MediaBarElementType.DIAPO) == Multimedia.DiaporamaState.EXISTS_WITH_DATA) {
				res = true;
			}
			break;
			
		case AUDIO:
		case VIDEO:
			if (getAvailabilityState(MediaBarElementType.AUDIOVIDEO) == Multimedia.AudioVideoState.EXISTS_WITH_DATA) {
				res = true;
			}
			break;
			
		case OFFRE:
			if (getAvailabilityState(MediaBarElementType.OFFRE) == Multimedia.OffreSpecialeState.EXISTS_WITH_DATA) {
				res = true;
			}
			break;
			
		case JEU:
			if (getAvailabilityState(MediaBarElementType.JEU) == Multimedia.JeuState.EXISTS_WITH_DATA) {
				res = true;
			}
			break;
		}
		return res;
	}
	
	/*
	 * MISE A JOUR
	 */
	@Override
	public boolean updateManagerShouldDownloadUpdateCodeWithId(
			UpdateManager.CNUpdateCode updateCode, String ID) {
		// Only MULTIMEDIA updates are accepted; other update codes are declined.
		Log.i("CNUpdateManager", "updateManagerShouldDownloadUpdateCodeWithId");
		if (updateCode == UpdateManager.CNUpdateCode.MULTIMEDIA) {
			return true;
		} else {
			return false;
		}
	}
	
	public void stopAudio() {
		audioPlayer.stopPlaying();
	}
	
	/**
	 * Starts an endless glow on the audio/video image button; nothing happens while the cell has
	 * not yet been built.
	 */
	@Override
	public void onAudioStart(AudioPlayer audioPlayer, AudioPlayer.AudioPlayerData content) {
		MediaBarElement audioVideo = getElementForType(MediaBarElementType.AUDIOVIDEO);
		if (audioVideo.rootView != null && audioVideo.rootView instanceof View) {
			glowButton(audioVideo.rootView.findViewById(R.id.imgMediaBarCell), Animation.INFINITE);
		}
	}

	/**
	 * Ends the glow started by onAudioStart.
	 */
	@Override
	public void onAudioStop(AudioPlayer audioPlayer, AudioPlayer.AudioPlayerData content) {
		MediaBarElement audioVideo = getElementForType(MediaBarElementType.AUDIOVIDEO);
		if (audioVideo.rootView != null && audioVideo.rootView instanceof View) {
			unglowButton(audioVideo.rootView.findViewById(R.id.imgMediaBarCell));
		}
	}

	@Override
	public void onAudioFinish(AudioPlayer audioPlayer, AudioPlayer.AudioPlayerData content) {
		// Finishing playback is handled the same way as stopping it.
		onAudioStop(audioPlayer, content);
	}
	
	/**
	 * Handles UpdateManager notifications as HashMaps: only check-finished or integration-finished
	 * notifications whose ID is "objectId,type" for this bar go further; errors and up-to-date
	 * checks report to the delegate and launch stored media if ready, and integration refreshes
	 * the bar then launches the downloaded media.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof HashMap) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> hashMap = (HashMap<String, Object>)data;
			final String idObjet = objet.getId();
			String idObjetForGame = null;
			if (hashMap.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerCheckFinishedNotification") || hashMap.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerIntegrationFinishedNotification")) {
				// Faut-il continuer le firing (est-ce pour nous) ?
				idObjetForGame = getOverridingIdObjet();
				// JEU is matched against the overriding object id when one is set, other types
				// against this object's id.
				if ((hashMap.get("updateManagerNotificationInfoKeyID").equals(String.format("%s,%s", idObjet, Multimedia.Type.IMAGE.toString())) ||
					   hashMap.get("updateManagerNotificationInfoKeyID").equals(String.format("%s,%s", idObjet, Multimedia.Type.AUDIO.toString())) ||
					   hashMap.get("updateManagerNotificationInfoKeyID").equals(String.format("%s,%s", idObjet, Multimedia.Type.VIDEO.toString())) ||
					   hashMap.get("updateManagerNotificationInfoKeyID").equals(String.format("%s,%s", idObjet, Multimedia.Type.OFFRE.toString())) ||
					   hashMap.get("updateManagerNotificationInfoKeyID").equals(String.format("%s,%s", idObjetForGame != null ? idObjetForGame : idObjet, Multimedia.Type.JEU.toString()))
					   )) {
					
					Log.i("CNUpdateManager", "CN : " + hashMap.get("updateManagerNotificationInfoKeyNotification") + " - terminé");
					// An error still lets the clicked media open if its stored data is complete.
					if (hashMap.get("updateManagerNotificationInfoKeyError") != null)
					{
						Log.e("CNUpdateManager", (String) hashMap.get("updateManagerNotificationInfoKeyError"));
						if (delegate != null) {
							// Snapshot of the delegate taken now, used by the runnable when it
							// runs on the UI thread.
							final MediaBarDelegate callback = delegate;
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									callback.mediaBarDidFinishDownloadingContent(MediaBar.this, true);
								}
							});
						}
						// Si l'utilisateur a cliqué sur le bouton, on lance immédiatement la multimédia si elle fonctionne
                		String str = (String) hashMap.get("updateManagerNotificationInfoKeyID");
                		// The type is read from the text after the last comma of the ID, the same
                		// text that the requests built from Multimedia.Type.toString.
                		final Multimedia.Type type = Multimedia.Type.valueOfByCode(str.substring(str.lastIndexOf(',') + 1));
						if (type != null && isOkMedia(type)) {
                			activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
		                			// Testing and clearing the flag in the same UI-thread runnable
		                			// means a second notification for the same click finds it
		                			// false and launches nothing.
		                			if (waitingForLaunch) {
		                				waitingForLaunch = false;
		                				launchMedia(type);
		                			}
								}
							});
	                	}
					}
					// Vérification automatique réussie et les données sont à jour : on ouvre directement la multimédia
					else if (hashMap.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerCheckFinishedNotification") && hashMap.get("updateManagerNotificationInfoKeyIsUpToDate").equals(Boolean.TRUE))
                	{
						if (delegate != null) {
							final MediaBarDelegate callback = delegate;
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									callback.mediaBarDidFinishDownloadingContent(MediaBar.this, false);
								}
							});
						}
						// Si l'utilisateur a cliqué sur le bouton, on lance immédiatement la multimédia si elle fonctionne
                		String str = (String) hashMap.get("updateManagerNotificationInfoKeyID");
                		final Multimedia.Type type = Multimedia.Type.valueOfByCode(str.substring(str.lastIndexOf(',') + 1));
						if (type != null && isOkMedia(type)) {
                			activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
		                			if (waitingForLaunch) {
		                				waitingForLaunch = false;
		                				launchMedia(type);
		                			}
								}
							});
	                	}
		    		} 
					// Fin du téléchargement et de l'intégration : on ouvre directement la multimédia
					else if (hashMap.get("updateManagerNotificationInfoKeyNotification").equals("updateManagerIntegrationFinishedNotification")) {
						String idMultimedia = hashMap.get("updateManagerNotificationInfoKeyID").toString();
						// The second comma-separated field of the ID names the media type.
						final Multimedia.Type typeMultimedia = Multimedia.Type.valueOfByCode(idMultimedia.split(",")[1]);
						
						final MediaBarDelegate callback = delegate;
						// refresh() is posted before any launch runnable below, so the bar's
						// states are recomputed first.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refresh();
								if (callback != null) {
									callback.mediaBarDidFinishDownloadingContent(MediaBar.this, false);
								}
							}
						});
						
						// On ouvre cette multimedia téléchargée
			    		BDAccess db = new BDAccess(activity);
			    		// Images, games and offers go through launchMedia and the waitingForLaunch
			    		// guard. Audio and video are read again from the database by
			    		// multimediaClickedId and launched under the same guard.
			    		if (typeMultimedia == Multimedia.Type.IMAGE) {
			    			activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
				                	if (waitingForLaunch) {
				                		waitingForLaunch = false;
				                		launchMedia(Multimedia.Type.IMAGE);
				                	}
								}
							});
			    		} else {
			    			boolean inc = delegate == null ? false : delegate.mediaBarShouldIncludeBlockedContent(this);
							if (typeMultimedia == Multimedia.Type.AUDIO) {
				    			ArrayList<Audio> listeAudio = new ArrayList<Audio>();
				    			db.open();
								// Loads at most one audio, filtered by multimediaClickedId so the
								// item the user picked is played.
								db.remplirListeAudios(idObjet, listeAudio, 1, false, inc, multimediaClickedId);
								db.close();
								// With no matching audio nothing is launched and waitingForLaunch
								// stays set.
								if (listeAudio.size() > 0) {
									final Audio audio = listeAudio.get(0);
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (waitingForLaunch) {
												waitingForLaunch = false;
												launchAudio(audio);
											}
										}
									});
								}
							} else if (typeMultimedia == Multimedia.Type.JEU) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (waitingForLaunch) {
											waitingForLaunch = false;
											launchMedia(Multimedia.Type.JEU);
										}
									}
								});
							} else if (typeMultimedia == Multimedia.Type.OFFRE) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
					                	if (waitingForLaunch) {
					                		waitingForLaunch = false;
					                		launchMedia(Multimedia.Type.OFFRE);
					                	}
									}
								});
							} else if (typeMultimedia == Multimedia.Type.VIDEO) {
				    			ArrayList<Video> listeVideo = new ArrayList<Video>();
				    			db.open();
				    			// Same reload as for audio, filtered by multimediaClickedId.
				    			db.remplirListeVideos(idObjet, listeVideo, 1, false, inc, multimediaClickedId);
								db.close();
								if (listeVideo.size() > 0) {
									final Video video = listeVideo.get(0);
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (waitingForLaunch) {
												waitingForLaunch = false;
												launchVideo(video);
											}
										}
									});
								}
							}
			    		}
			    	}
				}
			}
		}
	}
	
	/**
	 * Returns the "idObjetVisite" entry of the itinerary HashMap stored under
	 * OVERRIDE_PARAMETER_NAME_GAME_ITINERARY, or null when there is no map, no such key or a value
	 * of another type; for example a map with "idObjetVisite" set to "17" yields "17".
	 */
	private String getOverridingIdObjet() {
		String res = null;
		if (overrideParameters != null) {
			if (overrideParameters.get(OVERRIDE_PARAMETER_NAME_GAME_ITINERARY) != null) {
				Object test = overrideParameters.get(OVERRIDE_PARAMETER_NAME_GAME_ITINERARY);
				if (test instanceof HashMap<?, ?>) {
					HashMap<?, ?> itinerary = (HashMap<?, ?>)test;
					if (itinerary.containsKey("idObjetVisite")) {
						res = (String)itinerary.get("idObjetVisite");
					}
				}
			}
		}
		// Logs an empty string between the quotes when there is no override.
		Log.d("CN-DEBUG", "overridingId='" + (res == null ? "" : res) + "'");
		return res;
	}
}
