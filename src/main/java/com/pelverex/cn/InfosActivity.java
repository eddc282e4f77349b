/*
 * Builds a screen with three tabs: credits, version and other guides. Each tab runs an intent with
 * the app's web-view action and category, and carries the tab's tag so the launched screen knows
 * which content to show. createTab picks a first, middle or last header layout from the tab's
 * position and puts the label text in it. onCreate adds the tabs in that order and selects the
 * first one.
 */
package com.pelverex.cn;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * Etant donné que l'on a besoin de TabHost/TabWidget pour cette action,
 * il faut pointer sur la classe TabActivity qui dérive de ActivityGroup
 * et non de Activity
 */
public class InfosActivity extends CnTabActivity 
{
	/**
	 * These tags have two uses. Each is the tab spec's tag, and each is also sent as the
	 * "tagOnglet" extra to the activity that the tab launches.
	 */
	public final static String TAG_ONGLET_CREDITS = "OC";
	public final static String TAG_ONGLET_VERSION = "OV";
	public final static String TAG_ONGLET_AUTRES_GUIDES = "OAG";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.infos);
		
		// get Tabhost reference
		TabHost tabHost = getTabHost();
		
		String strIntentActionShowWebView = ResourceGetter.getString(this, "intent_action_show_webview");
		
		// Ajout de l'onglet des crédits
		tabHost.addTab(createTab(strIntentActionShowWebView, TAG_ONGLET_CREDITS, ResourceGetter.getString(this, "wrd_onglet_credits"), 0));
	
		// Ajout de l'onglet de version
		tabHost.addTab(createTab(strIntentActionShowWebView, TAG_ONGLET_VERSION, wrd.get(this, "wrd_onglet_version",  ResourceGetter.getString(this, "current_version")), 1));

		// Ajout de l'onglet des autres guides
		tabHost.addTab(createTab(strIntentActionShowWebView, TAG_ONGLET_AUTRES_GUIDES, ResourceGetter.getString(this, "wrd_onglet_autres_guides"), 2));
		
		// Index 0 is the credits tab, because it was added first.
		tabHost.setCurrentTab(0);
	}
	
	private TabHost.TabSpec createTab(String intentActionShowWebView,
			String tagOnglet, String wrdOnglet, int stateOnglet) 
	{
		Intent it = new Intent(intentActionShowWebView);
		it.addCategory( ResourceGetter.getString(this, "intent_filter_app_category"));
		Bundle extras  = new Bundle();
		// The tag extra is added only for the web-view action. Every call in onCreate passes that
		// action, so all three tabs get the extra.
		if( intentActionShowWebView.equals(ResourceGetter.getString(this, "intent_action_show_webview")))
			extras.putString("tagOnglet", tagOnglet);

		it.putExtras(extras);
		
		int tabIdLayout;
		// The value stands for the tab's position. 0, 1 and 2 select the first, middle and last
		// header styles. Any other value falls back to the first-tab style.
		switch ( stateOnglet )
		{
		case 0:
			tabIdLayout = R.layout.tab_first;
			break;
		case 1:
			tabIdLayout = R.layout.tab_middle; 
			break;
		case 2:
			tabIdLayout = R.layout.tab_last; 
			break;
		default:
			tabIdLayout = R.layout.tab_first; 
			break;
		}
		
		// The view is inflated with the tab host's context and no parent. It becomes the custom
		// tab indicator.
		View tab = LayoutInflater.from( getTabHost().getContext()).inflate(tabIdLayout, null);
		
        TextView txt = ((TextView)tab.findViewById(R.id.tab_text));
        txt.setText(wrdOnglet);

	    TabHost.TabSpec ts = getTabHost().newTabSpec(tagOnglet).setIndicator(tab).setContent(it);
		
		return ts;
	}

	/**
	 * Any click that reaches this handler closes the whole info screen.
	 */
	public void onClick(View v) 
	{
		this.finish();
	}

}
