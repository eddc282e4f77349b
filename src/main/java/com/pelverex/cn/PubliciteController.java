package com.pelverex.cn;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.json.JSONObject;

/**
 * Classe gérant l'affichage d'une publicité au sein d'une activité
 *
 */
public class PubliciteController extends Observable implements View.OnClickListener {

	/**
	 * Passed as the argument of notifyObservers so observers can tell which transition happened.
	 */
	public static enum PubliciteControllerChange {
		PUBLICITE_AFFICHEE,
		PUBLICITE_MASQUEE,
		PUBLICITE_CLIQUEE
	}

	/**
	 * Publicité à afficher
	 */
	protected Publicite publicite = null;

	/**
	 * Espace dans lequel la publicité sera affichée
	 */
	protected ViewGroup espace = null;

	/**
	 * Délai durant lequel la publicité doit être affichée (en millisecondes). Si négatif, la publicité s'affichera jusqu'à ce que masquerPublicite soit appelée
	 */
	protected int delay = -1;

	/**
	 * Activité englobante
	 */
	protected Activity ctx = null;

	protected View viewPub = null;

	/**
	 * Indique si la publicité a été affichée
	 */
	protected boolean affichee = false;

	/**
	 * Indique si l'action à effectuer au clic sur une pub doit être effectuée (true) ou non (false)
	 */
	protected boolean disableClickAction = false;

	/**
	 * Masquage différé en attente ; seul le dernier programmé peut masquer la publicité
	 */
	private Runnable masquageDiffere = null;

	/**
	 * Constructeur de la classe PubliciteController
	 * @param publicite Une publicité
	 * @param espace L'espace dans lequel la publicité doit être affichée
	 * @param ctx Le Context englobant
	 */
	public PubliciteController(Publicite publicite, ViewGroup espace, Activity ctx) {
		super();
		this.setPublicite(publicite);
		this.setEspace(espace);
		this.setContext(ctx);
	}

	/**
	 * Retourne la publicité à afficher
	 * @return La publicité à afficher
	 */
	public Publicite getPublicite() {
		return this.publicite;
	}

	/**
	 * Définit la publicité à afficher
	 * @param valeur La nouvelle publicité à afficher
	 */
	protected void setPublicite(Publicite valeur) {
		this.publicite = valeur;
	}

	/**
	 * Retourne l'espace dans lequel la publicité sera affichée
	 * @return L'espace dans lequel la publicité sera affichée
	 */
	public ViewGroup getEspace() {
		return this.espace;
	}

	/**
	 * Définit l'espace dans lequel la publicité sera affichée
	 * @param valeur Le nouvel espace dans lequel la publicité sera affichée
	 */
	protected void setEspace(ViewGroup valeur) {
		this.espace = valeur;
	}

	/**
	 * Retourne le délai durant lequel la publicité doit être affichée (en millisecondes). Si négatif, la publicité s'affichera jusqu'à ce que masquerPublicite soit appelée
	 * @return Le délai durant lequel la publicité doit être affichée (en millisecondes). Si négatif, la publicité s'affichera jusqu'à ce que masquerPublicite soit appelée
	 */
	public int getDelay() {
		return this.delay;
	}

	/**
	 * Définit le délai durant lequel la publicité doit être affichée (en millisecondes). Si négatif, la publicité s'affichera jusqu'à ce que masquerPublicite soit appelée
	 * @param valeur Le nouveau délai durant lequel la publicité doit être affichée (en millisecondes). Si négatif, la publicité s'affichera jusqu'à ce que masquerPublicite soit appelée
	 */
	public void setDelay(int valeur) {
		this.delay = valeur;
	}

	/**
	 * Retourne l'activité englobante
	 * @return L'activité englobante
	 */
	public Activity getContext() {
		return this.ctx;
	}

	/**
	 * Définit l'activité englobante
	 * @param valeur La nouvelle activité englobante
	 */
	protected void setContext(Activity valeur) {
		this.ctx = valeur;
	}

	/**
	 * Retourne la vue correspondant à la publicité affichée
	 * @return La vue correspondant à la publicité affichée
	 */
	public View getViewPub() {
		return this.viewPub;
	}

	/**
	 * Définit la vue correspondant à la publicité affichée
	 * @param valeur Nouvelle vue correspondant à la publicité affichée
	 */
	protected void setViewPub(View valeur) {
		this.viewPub = valeur;
	}

	/**
	 * Retourne un booléen indiquant si la publicité a été affichée
	 * @return Un booléen indiquant si la publicité a été affichée
	 */
	public boolean isPubliciteAffichee() {
		return this.affichee;
	}

	/**
	 * Définit la valeur du booléen indiquant si la publicité a été affichée
	 * @param affichee Un booléen indiquant si la publicité a été affichée
	 */
	protected void setPubliciteAffichee(boolean affichee) {
		this.affichee = affichee;
	}

	/**
	 * Retourne un booléen indiquant si l'action à effectuer au clic sur une pub doit être effectuée (false) ou non (true)
	 * @return Un booléen indiquant si l'action à effectuer au clic sur une pub doit être effectuée (false) ou non (true)
	 */
	public boolean isClickActionDisabled() {
		return this.disableClickAction;
	}

	/**
	 * Définit si l'action à effectuer au clic sur une pub doit être effectuée (false) ou non (true)
	 * @param valeur Le nouveau booléen indiquant si l'action à effectuer au clic sur une pub doit être effectuée (false) ou non (true)
	 */
	public void setClickActionDisabled(boolean valeur) {
		this.disableClickAction = valeur;
	}

	private void setBackgroundDrawableOnView(View v, Drawable d) {

		// setBackground n'existe qu'à partir de Jelly Bean
		if (Build.VERSION.SDK_INT < 16) {
			v.setBackgroundDrawable(d);
		} else {
			this.setBackgroundDrawableOnViewForJellyBean(v, d);
		}

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setBackgroundDrawableOnViewForJellyBean(View v, Drawable d) {
		v.setBackground(d);
	}

	/**
	 * Affiche la publicité dans l'espace défini
	 */
	public void afficherPublicite() {

		// Re-displaying first hides the current ad, so observers receive PUBLICITE_MASQUEE before
		// PUBLICITE_AFFICHEE and the space never holds two ad views.
		if (this.isPubliciteAffichee()) {
			this.masquerPublicite();
		}

		LayoutInflater inflater = (LayoutInflater)((LayoutInflater)ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE));
		// The cast below requires publicite to be a PubliciteImage whenever its type is
		// PUBLICITE_IMAGE, which creerPublicite guarantees.
		if (publicite.getType() == Publicite.PubliciteType.PUBLICITE_IMAGE) {

			ImageView imgPub = (ImageView)inflater.inflate(R.layout.pub_image, null);

			// Définition de l'image
			Drawable drawable = ((PubliciteImage)publicite).getDrawable();
			imgPub.setImageDrawable(drawable);

			// Définition des paramètres de disposition de l'image
			float pubHeight = ((PubliciteImage)publicite).getHeight();
			float pubWidth = ((PubliciteImage)publicite).getWidth();

			int width, height;
			// Wide images are fitted to the space width, the others to its height, keeping the
			// ratio. E.g. a 600x100 ad in a 320 px wide space gives 320x53 (320*100/600 = 53.3,
			// truncated). A 100x200 ad in a 50 px high space gives 25x50.
			if (pubWidth > pubHeight) {
				width = espace.getWidth();
				height = (int)(width * pubHeight / pubWidth);
			} else {
				height = espace.getHeight();
				width = (int)(height * pubWidth / pubHeight);
			}

			// Before layout the space reports 0x0, and 0x0 image sizes give NaN then 0 after the
			// cast. In those cases no layout params are set and the size from the inflated layout
			// is kept.
			if (width > 0 && height > 0) {
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
				imgPub.setLayoutParams(lp);
			}

			imgPub.setOnClickListener(this);

			this.setViewPub(imgPub);

		} else if (publicite.getType() == Publicite.PubliciteType.PUBLICITE_HTML) {

			WebView wvPub = (WebView)inflater.inflate(R.layout.pub_html, null);
			// The XML declaration is prepended to the ad's HTML and the encoding is given both in
			// the MIME type and as the encoding argument.
			wvPub.loadDataWithBaseURL(null, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + ((PubliciteHTML)publicite).getHTML(), "text/html; charset=utf-8", "utf-8", null);
			wvPub.setOnClickListener(this);

			this.setViewPub(wvPub);

		}

		this.espace.addView(this.getViewPub());
		this.espace.setVisibility(View.VISIBLE);
		this.setPubliciteAffichee(true);

		// A negative delay keeps the ad until masquerPublicite is called; zero hides it on the
		// next pass of the message loop. new Handler() binds to the calling thread's Looper, so
		// this must run on a thread that has one, normally the UI thread.
		this.masquageDiffere = null;
		if (this.delay >= 0) {
			this.masquageDiffere = new Runnable() {
				@Override
				public void run() {
					if (this == PubliciteController.this.masquageDiffere) {
						PubliciteController.this.masquerPublicite();
					}
				}
			};
			new Handler().postDelayed(this.masquageDiffere, this.delay);	
		}

		// Observable ignores notifyObservers unless setChanged was called just before.
		this.setChanged();
		this.notifyObservers(PubliciteControllerChange.PUBLICITE_AFFICHEE);
	}

	/**
	 * Masque la publicité précédemment affichée
	 */
	public void masquerPublicite() {
		// Removing the view is posted to the UI thread so this can be called from the timer or any
		// other thread. The flag and the PUBLICITE_MASQUEE notification happen immediately,
		// possibly before the view is actually removed.
		if (this.isPubliciteAffichee()) {
			this.ctx.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					PubliciteController.this.espace.removeView(PubliciteController.this.viewPub);
					PubliciteController.this.espace.setVisibility(View.GONE);
				}
			});
			this.setPubliciteAffichee(false);
			this.setChanged();
			this.notifyObservers(PubliciteControllerChange.PUBLICITE_MASQUEE);
		}
	}

	/**
	 * Simule un clic sur la publicité affichée
	 */
	public void simulateClick() {
		// Passing viewPub itself makes the identity check in onClick succeed.
		this.onClick(this.viewPub);
	}

	@Override
	public void onClick(View view) {

		// Clicks from any other view are ignored. Observers get PUBLICITE_CLIQUEE even when the
		// click action is disabled.
		if (view == this.viewPub) {

			this.setChanged();
			this.notifyObservers(PubliciteControllerChange.PUBLICITE_CLIQUEE);

			if (!this.disableClickAction) {
				try {
					if (this.publicite.getUrlAction() != null && this.publicite.getUrlAction().length() > 0) {

						String url = this.publicite.getUrlAction();
						Uri uri = Uri.parse(url);
						String scheme = uri.getScheme();
						String host = uri.getHost();
						List<String> pathSegments = uri.getPathSegments();
						// A URL without a path makes get(0) throw; the outer catch swallows it and
						// nothing happens.
						String module = pathSegments.get(0);
						if (Publicite.JSON_LIST_OBJETS.equals(module)) {		

							List<String> listIds = pathSegments.subList(1, pathSegments.size());

							if (listIds.size() > 0) {
								// Only the segment right after list_objets is read; further
								// segments are ignored.
								String strListIds = listIds.get(0);

								// Ids are split on commas without trimming. An empty segment gives
								// an empty array and so no verified ids.
								String[] arrIds = TextUtils.split(strListIds, ",");
								List<String> listIdsToCheck = Arrays.asList(arrIds);
								ArrayList<String> objetsVerifies = this.checkListeIdsObjet(listIdsToCheck);


								if (objetsVerifies.size() > 0) {

									String uristring = scheme + "://" + host + "/" + module;
									Bundle bundle = new Bundle();
									if (objetsVerifies.size() == 1) {
										uristring += "_fiche";
										bundle.putString("idObjet", objetsVerifies.get(0));
									} else {
										bundle.putStringArrayList("idObjets", objetsVerifies);

										bundle.putString("backButtonText", wrd.get(this.ctx,"wrd_precedent"));
									}

									Intent intent = new Intent(ResourceGetter.getString(this.ctx, "intent_action_pub_clicked"), Uri.parse(uristring));
									intent.putExtras(bundle);
									this.ctx.startActivity(intent);
								}

							}
						} else if ("html".equals(module)) {
							try {
								JSONObject jsonAction = this.publicite.getJsonActionAsJson();
								// The action JSON must hold exactly one member. That member's
								// object must have type "html", and its "value" is the page shown.
								if (jsonAction != null && jsonAction.length() == 1) {

									String firstKey = null;
									if (jsonAction.keys().hasNext()) {
										// keys() returns a fresh iterator each call; with exactly
										// one member the first key is always found.
										firstKey = jsonAction.keys().next().toString();
									}
									if ("html".equals(jsonAction.getJSONObject(firstKey).getString("type"))) {
										String html = jsonAction.getJSONObject(firstKey).getString("value");

										// On créé une activité contenant la WebView
										Intent intent = new Intent(this.ctx, WebViewActivity.class);
										intent.putExtra("html", html);
										intent.putExtra("titleText", wrd.get(this.ctx,"wrd_publicite"));
										// The ad id is formatted into the ESPACE_PUB tracking code
										// so the opened page knows which ad led to it.
										intent.putExtra("trckFromEspace", String.format(CnTrackingCodes.ESPACE_PUB, Integer.valueOf(this.publicite.getIdPub()).toString()));

										this.ctx.startActivity(intent);
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}					
					}	
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Opens the database for this check only and closes it afterwards. Ids are kept in input
	 * order, and duplicates are kept.
	 */
	private ArrayList<String> checkListeIdsObjet(List<String> listeIds) {
		ArrayList<String> retour = new ArrayList<String>();

		BDAccess db = new BDAccess(this.ctx);
		db.open();

		for (String id: listeIds) {
			if (db.existeObjet(id)) {
				retour.add(id);
			}
		}

		db.close();

		return retour;
	}
}
