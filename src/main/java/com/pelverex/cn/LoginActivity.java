/*
 * Login form built on CnAbstractFormActivity, with email and password fields and two buttons, "log
 * in" and "lost password". onCreate fills the fields from saved credentials and shows the reset
 * button only when both values are non-empty. Logging in runs UserManager.loginUser in an
 * AsyncTask behind a cancelable progress dialog; errors are collected into the base class's maps
 * and rendered afterwards. The screen closes when DTrigger sends "loggedUser" while the user is
 * logged in; the listener is added in onCreate and removed in onDestroy.
 */
package com.pelverex.cn;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;

import com.fenlador.commons.util.DTrigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoginActivity extends CnAbstractFormActivity implements DialogInterface.OnCancelListener, DTrigger.DTriggerReceiver
{
	private static final int NO_DIALOG = 0;
	/**
	 * Dialog id, also used as the key of the login task in tasks so onCancel can find it.
	 */
	private static final int PD_LOGIN = 1;

	protected UserManager userManager = null;
	
	// Dialogs
	private int currentDialog = NO_DIALOG;
	// Les tasks actuelles, de manière à les cancel
	private SparseArray<AsyncTask<?, ?, ?>> tasks = new SparseArray<AsyncTask<?, ?, ?>>();
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		
		userManager = UserManager.getInstance(this);
		DTrigger.main().addListener(this);
        
        txtBarreTitre.setText(wrd.get(this, "wrd_connexion"));
        btnTopRight.setText(wrd.get(this, "wrd_reinitialiser"));
        
        // Mettre à jour le formulaire avec les valeurs enregistrées
        HashMap<String, String> saved = userManager.loadLoginAndPassword();
        if (saved != null && !saved.isEmpty())
        {
        	// Uses the "login" and "password" entries that getFormInfos registers in mapInfos.
        	mapInfos.get("login").value = saved.get("login");
        	mapInfos.get("password").value = saved.get("password");
        	
        	renderInfos();
        }
        
        // Mettre à jour le bouton de reset
        renderTopRightButton();
        
	}
	
	@Override
	public void onDestroy()
	{
		DTrigger.main().deleteListener(this);
		
		super.onDestroy();
	}
	
	@Override
	protected String getSectionTitle() 
	{
		return wrd.get(this, "wrd_connexion");
	}

	@Override
	protected List<FormInfo> getFormInfos() 
	{
		ArrayList<FormInfo> list = new ArrayList<FormInfo>();
		 
		FormInfo content = new FormInfo();
        content.name = wrd.get(this, "wrd_email");
        content.typeChamp = UtilisateurValue.PBTypeChamp.PBTypeEmail;
        list.add(content);

        mapInfos.put("login", content);
        
        content = new FormInfo();
        content.name = wrd.get(this, "wrd_mot_de_passe");
        content.typeChamp = UtilisateurValue.PBTypeChamp.PBTypePassword;
        content.password = true;
        list.add(content);
        
        mapInfos.put("password", content);

        // Every row but the last gets a separator, and index records the row's order; with two
        // rows, only row 0 has one.
        for (int i = 0; i < list.size(); i++)
        {
        	list.get(i).hasSeparator = (i < list.size() - 1);
        	list.get(i).index = i;
        }
        
		return list;
	}

	@Override
	protected List<FormButton> getFormButtons() 
	{
		ArrayList<FormButton> list = new ArrayList<FormButton>();
		
		FormButton content;
		
		content = new FormButton();
        content.buttonText = wrd.get(this, "wrd_se_connecter");
         
        list.add(content);
        
        content = new FormButton();
        content.buttonText = wrd.get(this, "wrd_mot_de_passe_perdu");
        
        list.add(content);

        // The index set here is what onFormButtonClicked tests: 0 logs in, 1 opens the
        // lost-password screen.
        for (int i = 0; i < list.size(); i++)
        {
        	list.get(i).hasSeparator = (i < list.size() - 1);
        	list.get(i).index = i;
        }
        
		return list;
	}

	@Override
	protected void onFormButtonClicked(View v, FormButton btn) 
	{
		super.onFormButtonClicked(v, btn);
		
		final int buttonIndex = btn.index;
		
		// Nothing happens at all while offline.
		if (ConnectivityWatcher.isConnected(this))
		{
			if (buttonIndex == 0) // connexion
			{
				AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>()
				{
					ProgressDialog pd;
					
					@Override
					protected void onPreExecute()
					{
						super.onPreExecute();
						
						Context ctx = LoginActivity.this;
						// Indeterminate and cancelable; cancelling it calls this activity's
						// onCancel, because the listener passed is the activity itself.
						pd = ProgressDialog.show(ctx, 
								wrd.get(ctx, "wrd_veuillez_patienter"), 
								wrd.get(ctx, "wrd_connexion_en_cours"), 
								true, true, 
								(DialogInterface.OnCancelListener) ctx);
					}

					@Override
					protected Void doInBackground(Void... params) 
					{
						// Runs on a background thread; it fills the error maps that refreshErrors
						// then shows.
						launchLogin();
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result)
					{
						super.onPostExecute(result);
						if (!isCancelled())
						{
							pd.dismiss();
							
							// Maj des erreurs
							refreshErrors();
						}
					}
					
				};
				
				// Stored so that onCancel can cancel it.
				tasks.put(PD_LOGIN, at);
				currentDialog = PD_LOGIN;
				at.execute();
			}
			else if (buttonIndex == 1) // mot de passe perdu
			{
				launchLostPassword();
			}
		}
	}
	
	protected void launchLogin()
	{
		// Réinitialiser les errors maps
		mapErrorsGlobal.clear();
		// Both error maps are cleared first so errors from an earlier attempt do not persist.
		mapErrorsPerField.clear();
		
		HashMap<String, Object> dict = getMapFromInfos();
		
		UserManager um = UserManager.getInstance(this);
		
	    um.loginUser(dict.get("login").toString(), dict.get("password").toString(), true, mapErrorsPerField, mapErrorsGlobal);
	}
	
	@Override
	protected void onTopRightButtonClicked()
	{
		if (ConnectivityWatcher.isConnected(this))
		{
			// Clears the stored credentials and both fields, then re-renders, which hides the
			// reset button again.
			userManager.resetLoginAndPassword();
			
			mapInfos.get("login").value = "";
			mapInfos.get("password").value = "";		
			
			renderInfos();
			renderTopRightButton();
		}	
	}
	
	protected void renderTopRightButton()
	{
		boolean hideTopRight;
		
		// The reset button is shown only when login and password are both non-null and non-empty.
		if (mapInfos.get("login").value != null && 
				mapInfos.get("password").value != null && 
				!mapInfos.get("login").value.equals("") && 
				!mapInfos.get("password").value.equals(""))
		{
			hideTopRight = false;
		}
		else
		{
			hideTopRight = true;
		}
		
		if (hideTopRight)
        {
        	btnTopRight.setVisibility(View.GONE);
        }
        else 
        {
        	btnTopRight.setVisibility(View.VISIBLE);
        }
	}
	
	protected void launchLostPassword()
	{
		Intent i = new Intent(ResourceGetter.getString(this, "intent_action_lost_password")); 
	    i.addCategory(ResourceGetter.getString(this, "intent_filter_app_category")); 		
		startActivity(i);		
	}

	@Override
	public void onTriggerMessage(DTrigger trigger, String message, Object... args)
	{
		// On écoute les changements de donnée perso pour fermer la page si connexion réussie
		if ("loggedUser".equals(message) && userManager.isLoggedIn())
		{
			// On ferme l'activité une fois connecté
			finish();
		}
	}
		
	@Override
	protected boolean shouldShowErrorAlert() 
	{
		return false;
	}
	
	/*
	 * Annulation du dialog de connexion
	 */
	
	public void onCancel(DialogInterface dialog)
	{
		if (currentDialog == PD_LOGIN)
		{
			// cancel(false) does not interrupt a login already running in the background; it only
			// marks the task cancelled.
			tasks.get(currentDialog).cancel(false);			
			
			currentDialog = NO_DIALOG;
			
			setTopText(wrd.get(this, "wrd_connexion_annulee"));
			
			// The "cancelled" message stays for 2000 ms, then is cleared and the fields are
			// redrawn.
			new Handler().postDelayed(new Runnable() 
			{
		        @Override
		        public void run() 
		        {
		            setTopText("");
		            renderInfos();
		        }
		    }, 2000);
		}
	}
}
