/*
 * Base screen for every game type: a subclass calls onCreate(Bundle, int) with its own layout, and
 * the base class reads the intent extras, inflates the layout, binds the shared views, loads the
 * Game from the database by its idJeu extra and shows the question with optional description
 * image, description audio and question audio buttons. The order inside onCreate matters: extras
 * must be read before chargerJeu uses idJeu, and views can only be found after setContentView. One
 * AudioPlayer plays every clip; each clip carries an AudioType tag, so onAudioStart knows which
 * button to pulse and onAudioStop clears both.
 */
package com.pelverex.cn.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelverex.cn.BDAccess;
import com.pelverex.cn.CnActivity;
import com.pelverex.cn.CnHomeActivity;
import com.pelverex.cn.Image;
import com.pelverex.cn.R;
import com.pelverex.cn.ResourceGetter;
import com.fenlador.commons.AudioPlayer;

import java.util.ArrayList;

public class GameActivity extends CnActivity implements View.OnClickListener, AudioPlayer.AudioPlayerListener
{
	public static final String	BUNDLE_KEY_TITLEBAR_TEXT			= "titleBarText";
	public static final String	BUNDLE_KEY_BACK_BUTTON_TEXT			= "backButtonText";
	public static final String	BUNDLE_KEY_TITLE_TEXT 				= "titleText";
	public static final String	BUNDLE_KEY_ID_OBJET					= "idObjet";
	public static final String	BUNDLE_KEY_ID_JEU					= "idJeu";
	public static final String	RESULT_BUNDLE_KEY_SCORE 			= "score";
	public static final int		JEU_RESULTAT_GAGNE 					= 1;
	public static final int		JEU_RESULTAT_PERDU 					= 0;
	public static final int		JEU_RESULTAT_INCONNU 				= -1;
	
	public static final int		ACTIVITY_JEU_REQUEST_CODE = 100;
	
	protected Button 		btnRetour 	= null;
	protected ImageButton	btnAccueil 	= null;
	protected TextView  	txtBarreTitre	= null;
	protected TextView		txtTitre 	= null;
	protected ImageButton imgDescrImage	= null;
	protected ImageButton imgDescrAudio	= null;
	protected ImageButton imgAudioQuestion	= null;
	protected TextView tvQuestion = null;
	
	protected String titleBarText		= null;
	protected String titleText			= null;
	protected String backButtonText		= null;
	protected String idObjet 			= null;
	protected String idJeu 				= null;
	
	/**
	 * Filled by chargerJeu during onCreate, which then copies its media into the fields below;
	 * onClick reads it again for the gallery image.
	 */
	protected Game	jeu					= null;
	
	protected AudioPlayer player		= null;
	
	protected String question			= null;
	/**
	 * Each of these media fields being null hides its matching button in onCreate.
	 */
	protected byte[] sonQuestion		= null;
	protected byte[] descrAudio			= null;
	protected Drawable descrImage		= null;
	
	
	/**
	 * Type d'audio pour un son multimédia
	 */
	public static enum	AudioType{
		AudioQuestion,
		AudioDescr
	}
	
	/* Setup
	 *******************************************************************************************/
	public void onCreate(Bundle savedInstanceState, int layoutId)
	{
		// Only the bundle goes to the parent, because the layout comes from the subclass through
		// layoutId and is set a few lines later.
		super.onCreate(savedInstanceState);
		
		// Must run before chargerJeu, which looks the game up with the idJeu read here.
		getIntentParameters();
		
		setContentView( layoutId );
		
		// findViewById only finds views once setContentView has inflated the layout, so this call
		// has to follow it.
		getLayoutElements();
		
		// Set Result code
		this.setResult( RESULT_OK );
		
		// Set the UI elements 
		if( backButtonText != null )
			btnRetour.setText(backButtonText);
		// A missing extra is null here, so the view keeps the text from its layout.
		if( titleBarText != null )
			txtBarreTitre.setText(titleBarText);
		if( titleText != null )
			txtTitre.setText(titleText);
		
		
		//Media Player
		player = new AudioPlayer(this);
		// Registering this activity routes start, stop and finish events to the onAudio* callbacks
		// that animate the buttons.
		player.setListener(this);
		
		chargerJeu();
	
		question = jeu.questionText;
		sonQuestion = jeu.questionAudio;
		descrAudio = jeu.descrAudio;
		if( jeu.descrImage != null )
		{
			// decodeByteArray returns null for bytes it cannot decode, and descrImage then stays
			// null, which hides the image button.
			Bitmap bm = BitmapFactory.decodeByteArray(jeu.descrImage, 0, jeu.descrImage.length);
			if( bm != null )
			{
				// The bitmap is marked as 240 dpi, so BitmapDrawable scales it to the screen
				// density; on a 480 dpi screen a 100-pixel-wide image is drawn 200 pixels wide.
				bm.setDensity(240);
				descrImage = new BitmapDrawable(getResources(), bm);
			}
		}
		
		tvQuestion.setText(question);
		imgAudioQuestion.setVisibility(sonQuestion == null ? View.GONE : View.VISIBLE);
		
		imgDescrImage.setImageDrawable(descrImage);
		imgDescrImage.setVisibility(descrImage == null ? View.GONE : View.VISIBLE);
		
		imgDescrAudio.setVisibility(descrAudio == null ? View.GONE : View.VISIBLE);
		
	}
	
	protected void getLayoutElements()
	{
		this.btnRetour 					=  (Button)findViewById(R.id.btnRetour);
		this.txtBarreTitre 				= (TextView) findViewById(R.id.txtBarreTitre);
		this.txtTitre 					= (TextView) findViewById(R.id.txtTitre);
		this.btnAccueil 				= (ImageButton) findViewById(R.id.btnAccueil);
		this.imgDescrImage				= (ImageButton) findViewById(R.id.imgDescrImage);
		this.imgDescrAudio				= (ImageButton) findViewById(R.id.imgDescrAudio);
		this.tvQuestion					= (TextView) findViewById(R.id.tvQuestion);
		// The question audio button uses the view id imgAudio, not a name matching the field.
		this.imgAudioQuestion			= (ImageButton) findViewById(R.id.imgAudio);
	}
	
	protected void getIntentParameters()
	{
		// Get back the intend parameter
		Bundle extras = getIntent().getExtras();
		// getString returns null for an absent key, which leaves the related text or id null.
		backButtonText = extras.getString(BUNDLE_KEY_BACK_BUTTON_TEXT);
		titleBarText = extras.getString(BUNDLE_KEY_TITLEBAR_TEXT);
		titleText = extras.getString(BUNDLE_KEY_TITLE_TEXT);
		idObjet = extras.getString(BUNDLE_KEY_ID_OBJET);
		idJeu = extras.getString(BUNDLE_KEY_ID_JEU);
	}
	
	
	/* Override
	 *******************************************************************************************/
	public void onClick(View view)
	{
		// Button
		if ( view == btnRetour )
		{
			// The caller receives RESULT_OK, set in onCreate before any game result.
			finish();
		}
		else if( view == btnAccueil )
		{
			// Return to home
			Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_return_to_home"));
			intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
			// Together with CLEAR_TOP, this reuses the existing home activity and removes every
			// activity stacked above it, instead of opening a new home screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);	
			CnHomeActivity.trackPageViewActivity(this, "/accueil");
		}
		else if( view == imgAudioQuestion ){
			Log.i("Jeu", "Lecture du son de la question");
			lancementAudioQuestion();
		}
		else if( view == imgDescrAudio ){
			Log.i("Jeu", "Lecture du son du quizz");
			lancementAudioDescr();
		}
		else if( view == imgDescrImage ){
			Log.i("Jeu", "Gallerie image quizz");
			// The raw bytes are sent, not the scaled Drawable, so the gallery receives the full
			// image.
			lancerGallerie(jeu.descrImage);
		}
	}

	protected void chargerJeu( )
	{
		// Open Base
	  	BDAccess db = new BDAccess(this);
	  	db.open();

	  	// The database is opened only for this lookup and closed at once.
	  	this.jeu = db.getJeuById(this.idJeu);
	  	
	  	db.close();
	}
	
	protected void lancerGallerie( byte[] image )
	{
		// The bytes are wrapped in an Image with empty ids and order 0, so they can go in the
		// bundle as a Serializable list of one item.
		Image img = new Image(this, "", "", image, "", 0, "");
		
		ArrayList<Image> listMultimedia = new ArrayList<Image>();
		listMultimedia.add(img);
		
		Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_gallery"));
		intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
		
		Bundle bundle = new Bundle();
		bundle.putString("galleryTitle", titleText);
		bundle.putSerializable("bundleImages", listMultimedia);
		bundle.putBoolean("useBundleForImage", true);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	


	/**
	 * Lecture la musique à partir des données fournies
	 * @param 	audio		Les données audio
	 * @param	tagData		Les données associées à l'audio
	 */
	protected void lancerAudio(byte[] audio, Object tagData)
	{
		try
		{
			// AudioPlayerData is an inner class of AudioPlayer, so it has to be created through
			// the player instance.
			AudioPlayer.AudioPlayerData content = player.new AudioPlayerData();
			content.data = audio;
			// The tag comes back in onAudioStart, where it selects the button to animate.
			content.tag = tagData;
			player.setAudio(content);
			player.startPlaying();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Arrêter le composant audio
	 * @param	tagData	Les données associées à l'audio
	 */
	protected void stopAudio(Object tagData)
	{
		// The tag is not used; the player stops whatever clip is playing.
		player.stopPlaying();
	}
	
	protected void lancementAudioQuestion(){
		// This works as a toggle on the shared player: a tap while any clip plays only stops it,
		// even if it is the description clip, and a second tap starts the question.
		if (player.isPlaying()){
			stopAudio(AudioType.AudioQuestion);
		}
		else{
			lancerAudio(sonQuestion, AudioType.AudioQuestion);
		}		
	}
	
	protected void lancementAudioDescr(){
		if (player.isPlaying()){
			stopAudio(AudioType.AudioDescr);
		}
		else{
			lancerAudio(descrAudio, AudioType.AudioDescr);
		}		
	}

	
	/**
	 * Same toggle for subclass clips; tags other than the two AudioType values animate no button.
	 */
	protected void lancementAudioCustom( byte[] audio, Object tagData ){
		if (player.isPlaying()){
			stopAudio(tagData);
		}
		else{
			lancerAudio(audio, tagData);
		}		
	}
	
	
	protected void jouerSonGagne(){
	 	// Each call creates its own MediaPlayer, and the completion listener releases it, so
	 	// repeated wins do not keep players alive.
	 	MediaPlayer mp = MediaPlayer.create(this, R.raw.applaudissement);
	 	mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
	 		@Override
	 		public void onCompletion(MediaPlayer mp) { 
	 		    mp.release(); 
	 		}});
	    mp.start();
	}
	
	protected void jouerSonPerdu(){
	 	MediaPlayer mp = MediaPlayer.create(this, R.raw.buzzer);
	 	mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
	 		@Override
	 		public void onCompletion(MediaPlayer mp) { 
	 		    mp.release(); 
	 		}});
	    mp.start();
	}
	
	@Override
	public void onAudioStart(AudioPlayer directAudioPlayer, AudioPlayer.AudioPlayerData audioData) {	
		// The opacity goes from 1.0 to 0.3 in 700 ms and back again, so one full pulse lasts 1.4 s
		// and repeats until it is cleared.
		AlphaAnimation glowEffect = new AlphaAnimation(1.0f, 0.3f);
		glowEffect.setDuration(700);
		glowEffect.setRepeatCount(Animation.INFINITE);
		glowEffect.setRepeatMode(Animation.REVERSE);
		
		View viewToAnimate = null;
		
		Object tag = audioData.tag;
		// The tag is compared by identity, which works because enum constants are single
		// instances.
		if( tag == AudioType.AudioQuestion )
			viewToAnimate = imgAudioQuestion;
		else if( tag == AudioType.AudioDescr )
			viewToAnimate = imgDescrAudio;
		
		if( viewToAnimate != null )
			viewToAnimate.startAnimation(glowEffect);
	}

	@Override
	public void onAudioStop(AudioPlayer directAudioPlayer, AudioPlayer.AudioPlayerData audioData) {
		// The stop event does not tell which button was pulsing, so both animations are cleared.
		imgAudioQuestion.setAnimation(null);
		imgDescrAudio.setAnimation(null);
	}

	@Override
	public void onAudioFinish(AudioPlayer directAudioPlayer, AudioPlayer.AudioPlayerData audioData) {
		// A clip that plays to its end clears the pulse the same way as a manual stop.
		onAudioStop(directAudioPlayer, audioData);
		
	}
	
	/**
	 * Afficher une alerte dialogue
	 * @param message
	 * @param button
	 */
	protected void alerteFinale(String message, String button){
		alerteFinale(message, button, true);
	}
	
	/**
	 * Afficher une alerte dialogue
	 * @param message
	 * @param button
	 */
	protected void alerteFinale(String message, String button, final boolean finish){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		 .setCancelable(false)
		 .setPositiveButton(button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (finish) finish();
			 }
		 });
		AlertDialog alert = builder.create();
		alert.show();
	}	
	
	@Override
	protected void onDestroy() {
		// Playback is stopped first so audio does not go on after the screen closes; the null tag
		// is ignored by stopAudio.
		stopAudio(null);
		super.onDestroy();
	}
}
