/*
 * Runs a GameQCM as a list of radio-button answers, each with an optional audio button. onCreate
 * splits the parsed answers into parallel text and audio lists and records the correct index. The
 * adapter tags each row's controls with its position. onClick either plays that answer's audio or,
 * on a radio click, checks only that radio and ends the game with a win or loss.
 */
package com.pelverex.cn.game;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;

import com.pelverex.cn.R;
import com.pelverex.cn.wrd;

import java.util.ArrayList;
import java.util.List;

public class GameQCMActivity extends GameActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	protected ListView listView = null;
	
	protected ArrayList<String> reponses = null;
	protected ArrayList<byte[]> sonsReponses = null;
	/**
	 * Index of the correct answer, or -1 if no answer is marked as correct.
	 */
	protected int bonneReponse = -1;
	
	protected GameQCM jeuQCM = null;
	protected JeuQCMTexteAdapter adapter = null;
	protected ArrayList<RadioButton> radios = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.jeu_qcm);
		
		this.jeuQCM = (GameQCM) this.jeu;
		
		this.reponses = new ArrayList<String>();
		this.sonsReponses = new ArrayList<byte[]>();
		
		// reponses and sonsReponses are filled in the same order, so one position addresses both.
		int index = 0;
		for(GameQCM.JeuQCMReponse reponse : this.jeuQCM.reponses) {
			this.reponses.add(reponse.texte);
			this.sonsReponses.add(reponse.audio);
			if(reponse.bonne)
				this.bonneReponse = index;
			index++;
		}
		
		// Collects every radio inflated by the adapter, so a click can uncheck the others.
		this.radios = new ArrayList<RadioButton>();
		
		this.adapter = new JeuQCMTexteAdapter(this, this.reponses);
		this.listView.setOnItemClickListener(this);
		this.listView.setAdapter(this.adapter);
	}
	
	@Override
	protected void getLayoutElements() {
		super.getLayoutElements();
		this.listView = (ListView) this.findViewById(R.id.listView);
	}
	
	@Override
	protected void getIntentParameters() {
		super.getIntentParameters();
	}
	
	class JeuQCMTexteAdapter extends ArrayAdapter<String> {
		protected List<String> list = null;
		protected Activity activity = null;
	
		protected JeuQCMTexteAdapter(Activity activity, List<String> list) {
			super(activity, R.layout.jeu_qcm_cell, list);
			this.list = list;
			this.activity = activity;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
		
			// reuse views
			if (rowView == null) {
				LayoutInflater inflater = this.activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.jeu_qcm_cell, null);
				
				final JeuQCMTexteCell viewHolder = new JeuQCMTexteCell();
				viewHolder.imgAudio = (ImageButton) rowView.findViewById(R.id.imgAudio);
				viewHolder.imgAudio.setOnClickListener(GameQCMActivity.this);
				viewHolder.optReponse = (RadioButton) rowView.findViewById(R.id.optReponse);
				viewHolder.optReponse.setOnClickListener(GameQCMActivity.this);
				// The radio is added only when a row is first inflated, so recycled rows are not
				// added twice.
				GameQCMActivity.this.radios.add(viewHolder.optReponse);
	
				rowView.setTag(viewHolder);
			}
		
			// fill data
			JeuQCMTexteCell holder = (JeuQCMTexteCell) rowView.getTag();
			
			String reponse = this.list.get(position);
			holder.optReponse.setText(reponse);
			// The position tag tells onClick which answer was chosen.
			holder.optReponse.setTag(position);
			
			holder.imgAudio.setTag(position);
			// INVISIBLE rather than GONE keeps the row layout the same whether or not audio
			// exists.
			holder.imgAudio.setVisibility(GameQCMActivity.this.sonsReponses.get(position) == null ? View.INVISIBLE : View.VISIBLE);
			
			return rowView;
		}
	
		protected class JeuQCMTexteCell {  
			protected ImageButton imgAudio;
			protected RadioButton optReponse;
		}
	}
	
	@Override
	public void   onClick(View v) {
		// An image button with an Integer tag plays the audio of the answer at that position;
		// other image buttons go to the superclass.
		if(v instanceof ImageButton) {
			if(v.getTag() != null && v.getTag() instanceof Integer) {
				int indexReponse = (Integer) v.getTag();
				Log.i("Jeu", "Lecture du son de la réponse " + indexReponse);
				lancementAudioCustom(this.sonsReponses.get(indexReponse), indexReponse);
			}
			else
				super.onClick(v);
		}
		else if(v instanceof RadioButton) {
			// Each radio sits in its own row, so single selection is enforced by hand across all
			// collected radios.
			for(RadioButton radio : this.radios) {
				radio.setChecked(radio == v);
			}
			
			// The first radio click decides the game at once, setting the result to 1 on a win or
			// RESULT_CANCELED otherwise.
			int indexReponse = (Integer) v.getTag();
			if(indexReponse == this.bonneReponse) {
				// Bonne réponse
				Log.i("Jeu", "Bonne réponse : " + indexReponse);
				this.setResult(1);
				this.jouerSonGagne();
				this.alerteFinale(wrd.get(this, "wrd_bonne_reponse"), wrd.get(this, "wrd_ok"), true);
			}
			else {
				// Mauvaise réponse
				Log.i("Jeu", "Mauvaise réponse : " + indexReponse);
				this.setResult(RESULT_CANCELED);
				this.jouerSonPerdu();
				this.alerteFinale(wrd.get(this, "wrd_mauvaise_reponse_sans_info"), wrd.get(this, "wrd_ok"), false);
			}
		}
		else
			super.onClick(v);
	}
	
	/**
	 * Row clicks do nothing here; answers are chosen through the radio and audio views in each
	 * row.
	 */
	public void   onItemClick(AdapterView<?> l, View v, int position, long id) {
		
	}
}
