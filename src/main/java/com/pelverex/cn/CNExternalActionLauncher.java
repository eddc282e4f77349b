/*
 * Turns phone numbers, email addresses and web links into Android intents started from the host
 * Activity. Each public entry point (url, tel, email) stores its request in the current* fields,
 * which the private launch methods and the dialog callback read later. tel shows a list dialog
 * whose clicks come back to onClick, which then calls launchCall or addContact. addContact starts
 * the contacts insert screen for a result, so the host must pass its onActivityResult here for
 * that result to be tracked and for currentTel and currentTelName to be cleared. launchCall,
 * launchEmail and launchURL each report a CnCore tracking event before starting their intent.
 */
package com.pelverex.cn;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Gestionnaire d'ouverture d'applications externes pour les tel, emails ...
 */
public class CNExternalActionLauncher implements DialogInterface.OnClickListener {

	public static final String URL_SCHEME_HTTP = "http";

	public static final String URL_SCHEME_HTTPS = "https";

	public static final String URL_SCHEME_TEL = "tel";

	public static final String URL_SCHEME_CN_TEL = "cn-tel";

	public static final String URL_SCHEME_MAILTO = "mailto";

	/**
	 * Passed to startActivityForResult by addContact and checked again in onActivityResult, so it
	 * must not collide with other request codes the host activity uses.
	 */
	public static final int ACTIVITY_ADD_CONTACT_REQUEST_CODE = 200;

	private Activity context;
	
	/**
	 * Built on the first tel() call and reused afterwards, so its items and title are the ones
	 * computed during that first call.
	 */
	private AlertDialog adTel;

	/**
	 * Confirmation dialog built by url() when the link parses; onClick opens currentURL when its
	 * positive button is pressed.
	 */
	private AlertDialog adURL;

	private AlertDialog adContact;

	private Intent contactIntent;
	
	/**
	 * Inserted into every tracking code as both the page section and the page element.
	 */
	String idObjet;

	// décrit la demande en cours
	private String currentTel = null;
	/**
	 * Used as the tel dialog title, as the initial contact name and as a custom phone type label
	 * in addContact.
	 */
	private String currentTelName = null;
	private String currentEmail = null;
	private URL currentURL = null;
	private Objet currentObjet = null;
	
	public CNExternalActionLauncher(Activity context, String idObjet) {
		this.context = context;
		this.idObjet = idObjet;
	}

	/**
	 * A malformed string leaves currentURL null, so no dialog is built and launchURL does nothing.
	 */
	public void url(String url) {

		try {
			currentURL = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			currentURL = null;
		}
		
		if(currentURL != null) {
			// demande de confirmation
			AlertDialog.Builder adBuilder = new AlertDialog.Builder(context);
	        adBuilder.setNegativeButton(wrd.get(context, "wrd_annuler"), this);
	        adBuilder.setPositiveButton(wrd.get(context, "wrd_ok"), this);
	
			adURL = adBuilder.create();
		}

        launchURL();
	}

	public void tel(final String tel, final Objet objet) {
		
		// Falls back to the objet's number only when no number is given; an explicit tel wins even
		// if objet has one.
		String currentTel = tel; 
		if(tel == null && objet != null) {
			// on utilise le tel de l'objet
			currentTel = objet.getTel();
		}
		currentObjet = objet;
		this.currentTel = currentTel;
		if(adTel == null) {
			String[] tmpItems;
			// Without an objet the list is call/cancel, with one it is call/add/cancel; cancel is
			// always the last item, which both getView and onClick rely on.
			if(objet == null) {
				String[] theItems = {wrd.get(context, "wrd_appeler", this.currentTel), wrd.get(context, "wrd_annuler")};
				tmpItems = theItems;
			} else {
				String[] theItems = {wrd.get(context, "wrd_appeler", this.currentTel), wrd.get(context, "wrd_ajouter"), wrd.get(context, "wrd_annuler")};
				tmpItems = theItems;
			}
			
			final String[] items = tmpItems;
			
			ListAdapter adapter = new ArrayAdapter<String>(context, R.layout.dialogue_appeler_ajouter, tmpItems) {
	
				class ViewHolder {
					ImageView icon;
					TextView title;
				}
	
				ViewHolder holder;
	
				Drawable icon;
	
				@Override
				public View getView(final int position, View convertView,
						ViewGroup parent) {
					LayoutInflater inflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
					if (convertView == null) {
						if (position != items.length - 1) {
							convertView = inflater.inflate(
									R.layout.dialogue_appeler_ajouter, null);
						} else {
							convertView = inflater.inflate(
									R.layout.dialogue_annuler, null);
	
						}
						holder = new ViewHolder();
	
						holder.icon = (ImageView) convertView
								.findViewById(R.id.icon);
						holder.title = (TextView) convertView
								.findViewById(R.id.title);
	
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}
	
					try {
						// Maps the last row to -1 so cancel gets no icon; with two items, position
						// 1 is the cancel row, not the add row, and also gets none.
						switch (position == items.length - 1 ? -1 : position) {
						case 0:
							// getActivityIcon throws when no activity resolves the intent; the
							// catch below then leaves the row without an icon.
							icon = context.getPackageManager()
									.getActivityIcon(new Intent(
											Intent.ACTION_CALL, Uri
													.parse("tel:0000000000")));
							break;
						case 1:
							icon = context.getPackageManager()
									.getActivityIcon(new Intent(
											Intent.ACTION_EDIT, Uri
													.parse("content://contacts/people/0")));
							break;
						default:
							icon = null;
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						icon = null;
						// TODO supprimer les ImageView pour les applications
						// qui ne propose pas ces actions
					}
	
					holder.title.setText(items[position]);
	
					if (icon != null)
						holder.icon.setImageDrawable(icon);
	
					return convertView;
				}
			};
	
			// création du menu contextuel
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// currentTelName only takes effect if set through setCurrentTelName before the first
			// tel() call.
			builder.setTitle(currentTelName == null ? wrd.get(context, "wrd_choix_appeler_ajouter")
					: currentTelName);
			builder.setAdapter(adapter, this);
	
			adTel = builder.create();
		}
		adTel.show();
	}

	@TargetApi(11)
	private void addDatasToIntent(ArrayList<ContentValues> datas, Intent intent) {
		// The DATA extra needs API 11; addContact calls this only inside its HONEYCOMB check.
		intent.putExtra(ContactsContract.Intents.Insert.DATA, datas);
	}

	/**
	 * Reads currentObjet without a null check, so it expects tel() to have stored a non-null
	 * objet, which is also the only case where the add item exists.
	 */
	private void addContact() {
		final Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

		intent.putExtra(ContactsContract.Intents.Insert.NAME, currentTelName);
		
		final Objet objet = currentObjet;

		// The objet's libelle, when present, replaces currentTelName as the contact name.
		if(objet.getLibelle() != null)
			intent.putExtra(ContactsContract.Intents.Insert.NAME, objet.getLibelle());
		
		boolean addPhoneAsPrimary = true;
		
		// Example: currentTel 0102 and objet tel 0304 give 0102 as primary and 0304 as secondary;
		// equal numbers, or no currentTel, give the objet number alone as primary. A number that
		// differs from the objet's is only added when the objet also has a number.
		if(currentTel != null && objet.getTel() != null) {	
			if(!currentTel.equals(objet.getTel())) {
				// the tel is not the same as objet, we add it as primary
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, currentTel);
				// The contacts insert screen accepts PHONE_TYPE either as an integer type from
				// Phone or as a custom label string.
				Serializable telType = this.currentTelName == null ? (Serializable) Integer.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER) : (Serializable) this.currentTelName;
				intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, telType);
				// tel added here -> if objet tel is there, we add it as secondary...
				addPhoneAsPrimary = false;
			}
		}
		
		if(objet.getTel() != null) {
			if(addPhoneAsPrimary) {
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, objet.getTel());
				intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);				
			} else {
				intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, objet.getTel());
				intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
				
			}
		}
		
		if(objet.getEmail() != null) {
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL, objet.getEmail());
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
		}

		// Photo and postal address can only be passed as DATA rows, so devices below Honeycomb get
		// neither.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ArrayList<ContentValues> datas = new ArrayList<ContentValues>();
			
			if(objet.getImageData() != null) {
				ContentValues photoValue = new ContentValues();
				photoValue.put(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
				photoValue.put(
						ContactsContract.CommonDataKinds.Photo.PHOTO,
						objet.getImageData());
				datas.add(photoValue);
			}

			if(objet.getAdresse() != null || objet.getVille() != null || objet.getCP() != null) {	
				ContentValues values = new ContentValues();
				values.put(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
				values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
						ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
				
				if(objet.getAdresse() != null)
					values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, objet.getAdresse());
	
				if(objet.getVille() != null)
					values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, objet.getVille());
	

				if(objet.getCP() != null)
					values.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, objet.getCP());
					
	
				// Gives "street, postcode city" when the street is non-blank, else "postcode
				// city"; missing parts become empty strings, so their separating spaces remain.
				values.put(
						ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
						objet.getAdresse() != null && objet.getAdresse().trim().length() > 0
								? String.format("%s, %s %s",
										objet.getAdresse(),
										objet.getCP() != null ? objet.getCP() : "",
										objet.getVille() != null ? objet.getVille() : ""): String.format("%s %s"
										, objet.getCP() != null ? objet.getCP() : "",
										objet.getVille() != null ? objet.getVille() : ""));
	
				datas.add(values);
			}
			addDatasToIntent(datas, intent);
		}

		// Both branches start the same request; ICS and later also ask the contacts app to return
		// to the caller once the contact is saved.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			intent.putExtra("finishActivityOnSaveCompleted", true);
			context.startActivityForResult(intent,
					ACTIVITY_ADD_CONTACT_REQUEST_CODE);
		} else {
			context.startActivityForResult(intent, ACTIVITY_ADD_CONTACT_REQUEST_CODE);
		}
	}

	/**
	 * launchEmail needs both an address and an objet, so a call with a null objet sends nothing
	 * even when an address is given.
	 */
	public void email(String email, Objet objet) {
		currentEmail = email;
		currentObjet = objet;

		if(currentObjet != null && currentEmail == null)
			currentEmail = currentObjet.getEmail();

		launchEmail();
	}

	private void contactInfo() {
		try {
			context.startActivity(contactIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		// The dialog is identified by reference, so each dialog field must hold the exact instance
		// that was shown.
		if (dialog == adTel) { // telephone
			switch (which) {
			case 0:
				launchCall();
				break;
			case 1:
				// Index 1 means "add" only in the three-item list; in the two-item list it is the
				// cancel row.
				if (adTel.getListView().getCount() > 2)
					addContact();
				break;
			default:
				break;
			}
			// on ferme la boite de dialogue
			dialog.cancel();

		} else if (dialog == adContact) { // contact
			// -1 is DialogInterface.BUTTON_POSITIVE.
			if (which == -1) // if "valider"
				contactInfo();
			else
				dialog.cancel();
		} else if(dialog == adURL) {
			if (which == -1) // if "valider"
				launchURL();
			else
				dialog.cancel();			
		}
	}

	private void launchCall() {
		if(currentTel != null) {
			try {
				// Tracking runs before the intent is started, so a call that fails to start is
				// still counted.
				CnCore.track(String.format(CnTrackingCodes.EVENT_TELEPHONE, currentTel), String.format(CnTrackingCodes.ESPACE_FICHE, idObjet), String.format(CnTrackingCodes.ELEMENT_OBJET, idObjet));
				
	
				// ACTION_CALL dials without user confirmation, which Android allows only when the
				// app holds the CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL);
	
				intent.setData(Uri.parse("tel:" + currentTel));
				context.startActivity(intent);
	
			} catch (ActivityNotFoundException e) {
				Log.e(ResourceGetter.getString(context, "app_name"),
						ResourceGetter.getString(context, "wrd_tel_introuvable"), e);
			}
		}
	}

	private void launchEmail() {
		if(currentEmail != null && currentObjet != null) {
			CnCore.track(String.format(CnTrackingCodes.EVENT_EMAIL, currentEmail), String.format(CnTrackingCodes.ESPACE_FICHE, idObjet), String.format(CnTrackingCodes.ELEMENT_OBJET, idObjet));
			
			Intent intent = new Intent(Intent.ACTION_SENDTO);

			// Only spaces are encoded, as %20, and this applies to the whole URI including the
			// address; the subject embeds the objet libelle.
			Uri uri = Uri
				.parse(String.format("mailto:%1$s?subject=%2$s&body=%3$s",
						currentEmail, wrd.get(context,
								"wrd_sujet_email_demande", currentObjet.getLibelle()),
						wrd.get(context, "wrd_contenu_email_demande",
								ResourceGetter.getString(context, "app_name")))
								
						.replace(" ", "%20"));

			intent.setData(uri);
			// The chooser lets the user pick among all apps that handle the mailto ACTION_SENDTO
			// intent.
			context.startActivity(Intent.createChooser(intent, wrd.get(context, "wrd_choix_application_envoi_mail")));			
		}
	}

	private void launchURL() {
		if(currentURL != null) {
			CnCore.track(String.format(CnTrackingCodes.EVENT_URL, currentURL.toExternalForm()), String.format(CnTrackingCodes.ESPACE_FICHE, idObjet), String.format(CnTrackingCodes.ELEMENT_OBJET, idObjet));
			
			Intent intent = new Intent(
				Intent.ACTION_VIEW);

			// The URL is turned back into its string form so that Uri can parse it for
			// ACTION_VIEW.
			intent.setData(Uri.parse(currentURL.toExternalForm()));
			context.startActivity(intent);
		}
	}

	public String getCurrentTelName() {
		return currentTelName;
	}

	public void setCurrentTelName(String currentTelName) {
		this.currentTelName = currentTelName;
	}

	/**
	 * Only successful add-contact results are handled, and on Honeycomb and later this method does
	 * nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_ADD_CONTACT_REQUEST_CODE
    			&& resultCode == Activity.RESULT_OK) {
			// tracked here only before Honeycomb
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				final String rubriquePage = String.format(CnTrackingCodes.ESPACE_FICHE, idObjet);
				final String elementPage = String.format(CnTrackingCodes.ELEMENT_OBJET, idObjet);
				
				// A number that differs from the objet's own number is tracked as a custom contact
				// event that includes the number; otherwise the standard event is tracked.
				if(currentTel != null && currentObjet != null && !currentTel.equals(currentObjet.getTel())) {
					CnCore.track(String.format(CnTrackingCodes.EVENT_AJOUT_CONTACT_CUSTOM, currentTel), rubriquePage, elementPage);
				} else {
					CnCore.track(CnTrackingCodes.EVENT_AJOUT_CONTACT, rubriquePage, elementPage);
				}
				
				
				// Clearing these stops a later addContact from reusing the previous number or
				// name.
				currentTel = null;
				currentTelName = null;
			}
		}
	}
}
