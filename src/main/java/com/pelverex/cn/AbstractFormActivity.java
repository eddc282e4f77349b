/*
 * A base screen that builds a form from two lists supplied by subclasses: labelled text fields
 * (FormInfo) and tappable rows (FormButton). onCreate reads optional title and back-button text
 * from the intent extras, inflates liste_form, looks up its views, then fills the section header
 * and inflates one row per item. Each row is stored in the item's rootView and its inner view is
 * tagged with the item itself, so the render methods, click handlers and loadValuesFromFields can
 * all get from item to view and from view to item. Fields with allowedValues open a picker dialog
 * instead of the keyboard, and subclasses call loadValuesFromFields to copy typed text back into
 * each FormInfo.value.
 */
package com.pelverex.cn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

public abstract class AbstractFormActivity extends CnActivity {

	/**
	 * Extras keys read by getIntentParameters; when a key is absent the matching layout text is
	 * left as inflated.
	 */
	public static final String BUNDLE_KEY_TITLE_TEXT = "titleText";
	public static final String BUNDLE_KEY_BACK_BUTTON_TEXT = "backButtonText";

	// bouton Retour
	protected Button btnRetour = null;
	// titre barre du haut
	protected TextView txtBarreTitre = null;
	// bouton en haut à droite
	protected Button btnTopRight = null;
	// champ texte à droite
	protected TextView txtTopText = null;

	// image section
	protected ImageView imgSection = null;
	// titre section
	protected TextView tvSection = null;

	// conteneur infos
	protected LinearLayout layInfos = null;

	// conteneur boutons
	protected LinearLayout layButtons = null;
	
	// scroll view
	protected ScrollView scrollView = null;

	// paramètres
	protected String titleText = null; // texte barre supérieure
	protected String backButtonText = null; // texte bouton retour

	// boutons
	protected List<FormButton> buttons = null;

	// infos
	protected List<FormInfo> infos = null;

	/**
	 * Describes one form field and holds its state: value is written into the field by renderInfo
	 * and read back by loadValuesFromFields, and rootView is set by populateInfos. A non-null
	 * allowedValues makes the field keyboard-free and, if non-empty and not locked, opens a picker
	 * on tap.
	 */
	public static class FormInfo {
		public int index = 0;
		public String hintText = null;
		public String errorText = null;
		public boolean hasSeparator = true;
		public String name = null;
		public String value = null;
		public List<String> allowedValues = null;
		public boolean password = false;
		public Object tag = null;
		public View rootView = null;
		public UtilisateurValue.PBTypeChamp typeChamp = UtilisateurValue.PBTypeChamp.PBTypeChaine;
		public String valueName = null;
		public boolean locked = false;
	}

	/**
	 * Describes one tappable row; rootView is set by populateButtons and renderButton reads it to
	 * fill the label and separator.
	 */
	public static class FormButton {
		public int index = 0;
		public boolean hasSeparator = true;
		public String buttonText = null;
		public Object tag = null;
		public View rootView = null;
	}

	/**
	 * The order matters: views must be looked up after setContentView or findViewById finds
	 * nothing, and the title texts and rows need those views, so rows are built last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// récupération des paramètres
		getIntentParameters();

		// inflate content view
		setContentView(R.layout.liste_form);

		// récupération des champs
		getLayoutElements();

		// mise à jour des textes
		if (titleText != null) {
			// Only overridden when the extra was supplied; otherwise the layout's own text stays.
			txtBarreTitre.setText(titleText);
		}
		if (backButtonText != null) {
			btnRetour.setText(backButtonText);
		}
		
		// préparation zone scrollable
		prepareScrollView();
		
		// affichage section
		renderSectionTitle();

		// peuplement infos
		populateInfos();

		// peuplement des boutons
		populateButtons();
	}

	/**
	 * Both texts stay null when there are no extras, and getString gives null for a missing key,
	 * so onCreate then keeps the layout defaults.
	 */
	protected void getIntentParameters() {
		// récupération des paramètres
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// texte bouton retour
			backButtonText = bundle.getString(BUNDLE_KEY_BACK_BUTTON_TEXT);

			// titre
			titleText = bundle.getString(BUNDLE_KEY_TITLE_TEXT);

		}
	}

	protected void getLayoutElements() {
		// récupération des champs
		btnRetour = (Button) findViewById(R.id.btnRetour);
		txtBarreTitre = (TextView) findViewById(R.id.txtBarreTitre);
		btnTopRight = (Button) findViewById(R.id.btnTopRight);
		txtTopText = (TextView) findViewById(R.id.txtTopText);

		imgSection = (ImageView) findViewById(R.id.imgSection);
		tvSection = (TextView) findViewById(R.id.tvSection);

		layInfos = (LinearLayout) findViewById(R.id.layInfos);

		layButtons = (LinearLayout) findViewById(R.id.layButtons);
		
		scrollView = (ScrollView) findViewById(R.id.scrollView);

	}

	/**
	 * FOCUS_BEFORE_DESCENDANTS lets the scroll view take focus itself, so touching anywhere in it
	 * pulls focus off an edit text.
	 */
	protected void prepareScrollView() {
		// la zone scrollable prend le focus au toucher
		scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		scrollView.setFocusable(true);
		scrollView.setFocusableInTouchMode(true);
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				v.requestFocusFromTouch();
				// Returning false leaves the touch unconsumed, so scrolling and child taps still
				// work.
				return false;
			}
		});
	}
	
	/**
	 * getFormInfos must not return null or the loop fails; an empty list just adds no rows.
	 * rootView is assigned before renderInfos because renderInfo reads it.
	 */
	protected void populateInfos() {

		// récupération champs
		infos = getFormInfos();

		// peuplement LinearLayout
		for (FormInfo info : infos) {

			// construction vue
			View view = makeInfo(info);
			info.rootView = view;

			// ajout à la vue
			layInfos.addView(view);

		}

		// rendu des infos
		renderInfos();

	}

	/**
	 * Same scheme as populateInfos: getFormButtons must not return null, and each rootView is set
	 * before renderButtons reads it.
	 */
	protected void populateButtons() {

		// récupération boutons
		buttons = getFormButtons();

		// peuplement LinearLayout
		for (FormButton button : buttons) {

			// construction vue
			View view = makeButton(button);
			button.rootView = view;

			// ajout à la vue
			layButtons.addView(view);

		}

		// rendu des boutons
		renderButtons();

	}

	protected View makeInfo(FormInfo info) {

		RelativeLayout result = null;

		LayoutInflater inflater = LayoutInflater.from(this);

		result = (RelativeLayout) inflater.inflate(R.layout.form_info, null);

		EditText txtInfo = (EditText) result.findViewById(R.id.txtInfo);

		// The tag lets onFormInfoWithAllowedValuesClick recover the FormInfo from the tapped
		// field.
		txtInfo.setTag(info);

		return result;
	}

	protected View makeButton(FormButton button) {

		RelativeLayout result = null;

		LayoutInflater inflater = LayoutInflater.from(this);

		result = (RelativeLayout) inflater.inflate(R.layout.form_button, null);

		TextView tvButton = (TextView) result.findViewById(R.id.tvButton);

		// onFormButtonClick reads this tag, so the clicked view must be this label for a tap to
		// reach onFormButtonClicked.
		tvButton.setTag(button);

		return result;
	}

	protected void renderInfo(FormInfo info) {

		View view = info.rootView;

		RelativeLayout lay = (RelativeLayout) view;
		TextView tvInfo = (TextView) lay.findViewById(R.id.tvInfo);
		EditText txtInfo = (EditText) lay.findViewById(R.id.txtInfo);

		// configuration type du champ
		switch (info.typeChamp) {
		case PBTypeEmail:
			txtInfo.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
					| InputType.TYPE_CLASS_TEXT);
			break;
		case PBTypeNumerique:
			txtInfo.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		case PBTypeTelephone:
			txtInfo.setInputType(InputType.TYPE_CLASS_PHONE);
			break;
		case PBTypeURL:
			txtInfo.setInputType(InputType.TYPE_TEXT_VARIATION_URI
					| InputType.TYPE_CLASS_TEXT);
			break;
		case PBTypeChaine:
			txtInfo.setInputType(InputType.TYPE_CLASS_TEXT);
			break;
		case PBTypePassword:
			txtInfo.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
					| InputType.TYPE_TEXT_VARIATION_PASSWORD
					| InputType.TYPE_CLASS_TEXT);
			break;
		case PBTypeCodePostal:
			txtInfo.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
			break;
		}

		tvInfo.setText(info.name);
		txtInfo.setText(info.value);
		if (info.password) {
			txtInfo.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
		}
		// Editable only for free text that is not locked. For example, allowedValues set and
		// locked false gives a non-focusable field whose tap opens the picker; locked true gives
		// no focus and no listener, so the field is read-only.
		txtInfo.setFocusable(info.allowedValues == null && (!info.locked));
		txtInfo.setFocusableInTouchMode((info.allowedValues != null)
				|| (info.locked) ? false : true);
		txtInfo.setOnClickListener(((info.allowedValues != null) && (!info.locked)) ? new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onFormInfoWithAllowedValuesClick(v);
			}
		}
				: null);
		txtInfo.setError(info.errorText);
		txtInfo.setHint(info.hintText);
		// With both a value and an error, the whole value is selected so typing replaces it
		// directly.
		if ((!TextUtils.isEmpty(info.value))
				&& (!TextUtils.isEmpty(info.errorText))) {
			txtInfo.setSelection(0, info.value.length());
		}

		View vwSeparator = lay.findViewById(R.id.vwSeparator);
		vwSeparator.setVisibility(info.hasSeparator ? View.VISIBLE : View.GONE);
	}

	protected void renderButton(FormButton button) {

		View view = button.rootView;

		RelativeLayout lay = (RelativeLayout) view;
		TextView tvButton = (TextView) lay.findViewById(R.id.tvButton);

		tvButton.setText(button.buttonText);

		View vwSeparator = lay.findViewById(R.id.vwSeparator);
		vwSeparator.setVisibility(button.hasSeparator ? View.VISIBLE
				: View.GONE);
	}

	/**
	 * Reads each info's rootView, so populateInfos must have run; subclasses can call it again
	 * after changing values or errors to refresh the fields.
	 */
	protected void renderInfos() {
		for (FormInfo info : infos) {
			renderInfo(info);
		}
	}

	protected void renderButtons() {
		for (FormButton button : buttons) {
			renderButton(button);
		}
	}

	protected void renderSectionTitle() {
		tvSection.setText(getSectionTitle());
		imgSection.setImageDrawable(getSectionDrawable());
	}

	protected abstract List<FormInfo> getFormInfos();

	protected abstract List<FormButton> getFormButtons();

	protected abstract String getSectionTitle();

	protected abstract Drawable getSectionDrawable();

	/**
	 * Does nothing unless the view is an EditText tagged with a FormInfo whose allowedValues list
	 * is non-empty. The chosen item only replaces the field text; info.value changes when
	 * loadValuesFromFields is next called.
	 */
	protected void onFormInfoWithAllowedValuesClick(View view) {
		if (view instanceof EditText) {
			final EditText txtInfo = (EditText) view;
			Object tag = view.getTag();
			if ((tag != null) && (tag instanceof FormInfo)) {
				FormInfo info = (FormInfo) tag;
				if ((info.allowedValues != null)
						&& (info.allowedValues.size() != 0)) {
					Log.i(getClass().getSimpleName(),
							"onFormInfoWithAllowedValuesClick : " + info.name);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					final String items[] = info.allowedValues
							.toArray(new String[info.allowedValues.size()]);

					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The 'which' argument contains the index
							// position
							// of the selected item
							String item = items[which];
							txtInfo.setText(item);
						}
					});
					builder.setTitle(info.name);
					builder.show();
				}
			}
		}
	}

	/**
	 * Views without a FormButton tag are ignored, so only tapped row labels reach
	 * onFormButtonClicked.
	 */
	public void onFormButtonClick(View view) {
		Object tag = view.getTag();
		if ((tag != null) && (tag instanceof FormButton)) {
			FormButton button = (FormButton) tag;
			Log.i(getClass().getSimpleName(), "onFormButtonClick : " + button.buttonText);
			onFormButtonClicked(view, button);
		}
	}

	protected abstract void onFormButtonClicked(View view, FormButton button);

	/**
	 * Back closes the screen; taps on any other view are ignored here.
	 */
	public void onClick(View view) {
		if (view == btnRetour) {
			finish();
		} else if (view == btnTopRight) {
			Log.i(getClass().getSimpleName(), "onTopRightButtonClicked");
			onTopRightButtonClicked();
		}
	}

	protected abstract void onTopRightButtonClicked();

	/**
	 * Rows without a rootView or a txtInfo child keep their previous value.
	 */
	protected void loadValuesFromFields() {
		for (FormInfo info : infos) {
			View view = info.rootView;
			if ((view != null) && (view instanceof ViewGroup)) {
				ViewGroup group = (ViewGroup) view;
				View subview = group.findViewById(R.id.txtInfo);
				if ((subview != null) && (subview instanceof TextView)) {
					info.value = ((TextView) subview).getText().toString();
				}
			}
		}
	}

	/**
	 * A null or empty text hides the field so it takes no space; any other text shows it.
	 */
	public void setTopText(String topText) {
		txtTopText.setText(topText);
		if ((topText == null) || (topText.length() < 1)) {
			txtTopText.setVisibility(View.GONE);
		} else {
			txtTopText.setVisibility(View.VISIBLE);
		}
	}
}
