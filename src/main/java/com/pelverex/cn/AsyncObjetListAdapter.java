/*
 * Backs a list of rows keyed by object id strings, loading each Objet lazily on a
 * ThreadObjectsLoader and showing a loading layout until it arrives. getView looks the id up in
 * mapObjets; on a miss it flags the id in mapLoading and queues it with the row view as tag. The
 * loader later calls onObjectLoaded, which caches the object and posts the rendering to the
 * Handler, skipping rows since recycled to another id. A DTrigger invalidation message evicts a
 * cached object so the next getView queues it again. The loader thread starts in the constructor,
 * and destroy cancels it and unregisters from DTrigger; the synchronized methods share both maps.
 */
package com.pelverex.cn;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlador.commons.util.DTrigger;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AsyncObjetListAdapter extends ArrayAdapter<String> implements DTrigger.DTriggerReceiver, ThreadObjectsLoader.ThreadObjectsLoaderListener {

	/**
	 * Created in the constructor with no Looper argument, so it posts to the constructing thread's
	 * Looper; the adapter must therefore be built on a thread that has one, normally the UI
	 * thread.
	 */
	private Handler handler = null;
	private List<String> listeIdsObjets;
	private Context context;
    private BaseAdapter parentAdapter = null;
	
	public class ViewHolder
	{
		/**
		 * Id the row currently shows or waits for; onObjectLoaded compares it with the loaded
		 * object's id to drop results that reach a recycled row.
		 */
		String idObjet;
		TextView txtTitre;
		TextView txtDistance;
		TextView txtDescription;
		ScrollingTextView txtRubrique;
		TextView txtNombreEvenementsLies;
		ImageView imgVignette;
    	ImageView imgAudio;
    	ImageView imgCritere;
    	RelativeLayout layEvenementsLies;
    	BandeauView bandeauView;
    	RelativeLayout layCellContent;
    	RelativeLayout layCellLoading;
	}
	
	public class ViewHolderLoading {
		String idObjet;
	}
	
    /**
     * Date window used to pick which event period to display; when null, the search uses a
     * zero-length window at the current time, falling back to the event's first period.
     */
    private Periode periodeConcernee;
    /**
     * When true and periodeConcernee is set, an event with no period inside that window is
     * searched again from midnight today to the window's end.
     */
    private boolean aujourdhui = false;
    private boolean isGeolocalised = false;
    /**
     * When true, renderLoadedCell shows a delete button on each loaded row.
     */
    private boolean modif;
    private ThreadObjectsLoader threadLoader;
    private Drawable defaultImage;
    
    /**
     * Per id, true while it sits in the loader queue; set back to false on load, when its row is
     * recycled to another id, or on invalidation, so getView may queue it again.
     */
    private HashMap<String,Boolean> mapLoading;
    /**
     * Cache of loaded objects by id; an entry here means the row renders directly without
     * queueing.
     */
    private HashMap<String,Objet> mapObjets;
    
	// C'est le constructeur normal
	public AsyncObjetListAdapter(Context context, List<String> biblio, boolean m_modif, Object synchronizer) 
	{
		super(context,R.layout.objetcell,biblio);
		PBLog.d(this, "Creating new async adapter with ids " + biblio);
		setModif(m_modif);
		setListeIdsObjets(biblio);
		defaultImage = null;
		this.context = context;
		handler = new Handler();
		mapLoading = new HashMap<String,Boolean>();
		mapObjets = new HashMap<String,Objet>();
		// The listener is set before start so results are delivered to this adapter from the very
		// first one.
		threadLoader = new ThreadObjectsLoader(context,synchronizer);
		threadLoader.setListener(this);
		threadLoader.start();
		DTrigger.main().addListener(this);
	}
	
	/**
	 * Cancels the loader thread and removes this adapter as a DTrigger listener, undoing what the
	 * constructor set up.
	 */
	public void destroy() {
		threadLoader.cancel();
		DTrigger.main().deleteListener(this);
	}
	
	@Override
	public synchronized void onObjectLoaded(final Objet object, final Object tag) {
		if (object == null) return; // an id without an object (logged by the loader) stays loading
		PBLog.d(this, "Loaded object " + object.getLibelle() + " (" + object.getId() + ") with tag " + tag);
		// Marking the id as no longer loading before posting keeps getView from queueing it again,
		// since it now finds the object in mapObjets.
		mapObjets.put(object.getId(), object);
		mapLoading.put(object.getId(),false);
		handler.post(new Runnable() {
			public void run() {
				// With a row view as tag, only that row is redrawn, and only if its holder still
				// carries this id; e.g. if the row was recycled from id A to id B before A
				// arrived, A is cached but not drawn there. Without a view tag the whole list, and
				// any parent adapter, is refreshed.
				if (tag != null && tag instanceof View) 
				{
					View convertView = (View) tag;
					ViewHolder vh = (ViewHolder) convertView.getTag();
					if (vh.idObjet.equals(object.getId())) {
						PBLog.d(AsyncObjetListAdapter.this, "Applying the object " + object.getLibelle() + "(" + object.getId() + ") on convert view " + convertView);
						renderLoadedCell(convertView, object);
					}
					else {
						PBLog.d(AsyncObjetListAdapter.this, "Not applying the object " + object.getLibelle() + "(" + object.getId() + ") on obsolete convert view " + convertView + " which was supposed to contain " + vh.idObjet);
					}
				}
				else {
					notifyDataSetChanged();
                    if (parentAdapter != null)
                        parentAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		final String idObjet = getListeIdsObjets().get(position);
		PBLog.i(this, "getView " + position + " " + idObjet + " " + convertView);
		ViewHolder holder;
		Objet o = mapObjets.get(idObjet);
		boolean objetLoaded = o != null;
		// mapLoading.get returns null for ids never queued, hence the null check before comparing
		// with true.
		boolean objetLoading = mapLoading.get(idObjet) != null && mapLoading.get(idObjet).equals(true);
		
		// A fresh cell is inflated when there is nothing to recycle or the recycled view's tag is
		// not a ViewHolder, e.g. a view from another row type.
		if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof ViewHolder))
		{
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.objetcell, null);
			holder.txtTitre = (TextView) convertView.findViewById(R.id.titre);
			holder.imgVignette = (ImageView) convertView.findViewById(R.id.img);
			holder.imgAudio = (ImageView) convertView.findViewById(R.id.audio);
			holder.imgCritere = (ImageView) convertView.findViewById(R.id.critere);
			holder.txtDescription = (TextView) convertView.findViewById(R.id.description);
			holder.txtRubrique = (ScrollingTextView) convertView.findViewById(R.id.qualification);
			holder.txtDistance = (TextView) convertView.findViewById(R.id.distance);
			holder.layEvenementsLies = (RelativeLayout) convertView.findViewById(R.id.layEvenementsLies);
			holder.txtNombreEvenementsLies = (TextView) convertView.findViewById(R.id.txtNombreEvenementsLies);
			holder.bandeauView = (BandeauView) convertView.findViewById(R.id.bandeau);
			holder.layCellContent = (RelativeLayout) convertView.findViewById(R.id.cellContent);
			holder.layCellLoading = (RelativeLayout) convertView.findViewById(R.id.cellLoading);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
			String prevId = holder.idObjet;
			// A recycled row that switches ids withdraws its previous id from the loader queue and
			// clears its loading flag, so that id is queued again when its own row reappears.
			if (!prevId.equals(idObjet)) {
				// remove from loading queue
				PBLog.d(this,"Removing object " + idObjet + " from loading queue");
				threadLoader.removeIdObject(prevId);
				mapLoading.put(prevId,false);
			}
		}
		
		// Set before queueing so onObjectLoaded can tell whether this view still belongs to the
		// loaded id.
		holder.idObjet = idObjet;
		
		// On a cache miss the content layout is hidden with INVISIBLE, keeping its size, and the
		// loading layout shown; the id is queued only once, with this view as the tag
		// onObjectLoaded gets back.
		if(!objetLoaded) {
			// object needs to be loaded
			
			holder.layCellContent.setVisibility(View.INVISIBLE);
			holder.layCellLoading.setVisibility(View.VISIBLE);
			
			if (objetLoading) {
				// this object is already loading
				PBLog.d(this,"Object " + idObjet + " is already loading");
			}
			else {
				// add to loading queue
				PBLog.d(this,"Adding object " + idObjet + " to loading queue");
				mapLoading.put(idObjet,true);
				threadLoader.addIdObject(idObjet,convertView);
			}
		}
		else {
			renderLoadedCell(convertView,o);
		}
		return convertView;
	}
	
	/**
	 * Fills a cell whose tag is a ViewHolder from a loaded object, then swaps the loading layout
	 * for the content. Called both from getView and from the runnable posted in onObjectLoaded,
	 * and shares the adapter's lock with both.
	 */
	protected synchronized void renderLoadedCell(View convertView, Objet o) {
		
		ViewHolder holder = (ViewHolder) convertView.getTag();
		
		// In edit mode the delete button carries the object id as its tag, and the context handles
		// the click only if it implements View.OnClickListener; otherwise no listener is set here.
		if (isModif())
		{
			RelativeLayout layoutSupprimer = (RelativeLayout) convertView.findViewById(R.id.layoutSupprimer);
			layoutSupprimer.setVisibility(View.VISIBLE);
			
			Button btnSupprimer = (Button) convertView.findViewById(R.id.btnSupprimer);
			btnSupprimer.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
			btnSupprimer.setTag(o.getId());
			if (context instanceof View.OnClickListener)
				btnSupprimer.setOnClickListener((View.OnClickListener) context);
		}
		else convertView.findViewById(R.id.layoutSupprimer).setVisibility(View.GONE);
		
		holder.idObjet = o.getId();
		holder.imgAudio.setVisibility(o.existsAudio()?View.VISIBLE:View.GONE);
		List<Critere> listeCritere = o.getListeCriteres();
		
		// show the image of the first criterion, if any
		if (listeCritere != null)
		{
			if (listeCritere.size()>0)
			{
				holder.imgCritere.setVisibility(View.VISIBLE);
				// Only the first criterion's image is shown; with no criteria, or a null drawable,
				// the icon is hidden, which also resets recycled cells.
				Drawable d = listeCritere.get(0).getImageDrawable();
				if (d != null) {
		    		// The drawable's intrinsic width is treated as dp and converted to pixels for
		    		// the minimum width; e.g. 24 at a density of 2.0 gives 48 px.
		    		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d.getIntrinsicWidth(), context.getResources().getDisplayMetrics());
		    		holder.imgCritere.setMinimumWidth(px);
		    		holder.imgCritere.setImageDrawable(d);
				}
				else
					holder.imgCritere.setVisibility(View.GONE);
			}
			else holder.imgCritere.setVisibility(View.GONE);
		}
		else holder.imgCritere.setVisibility(View.GONE);
		
		holder.txtTitre.setText(o.getLibelle());
		
		String s = "";
		// check if the object is localized
		boolean nonLocalized = (o.getLatitude() == 0 && o.getLongitude() == 0) && !(o.getType() == Objet.Type.VISITE && o.getDistance() > 0);
		
    	// l'objet décrit une description résumée, affiche la
		// objet as a summarized description, print it
		if (o.getDescriptionResumee().length() > 0)
		{
			holder.txtDescription.setText(o.getDescriptionResumee());
			// for a non-localized event, format its single-day date
			if (o.getType() == Objet.Type.EVENEMENT && nonLocalized)
			{
				Evenement e = (Evenement)o;
				Date d1 = null, d2 = null;
				// Period choice, repeated in the branch below: without periodeConcernee, the
				// result of firstPeriodeAfterPeriode for a zero-length window at the current time,
				// else the event's first period; with it, the first period inside it, plus in
				// aujourdhui mode a second search from today's midnight to its end.
				if (getPeriodeConcernee() == null)
				{
					Periode p = e.firstPeriodeAfterPeriode(new Periode(new Date(), new Date()));
					if (p != null)
					{
						d1 = p.getDateDebut();
						d2 = p.getDateFin();
					}
					else
						if (e.getPeriodes().size() > 0)				
						{
							Periode p2 = e.getPeriodes().get(0);
							d1 = p2.getDateDebut();
							d2 = p2.getDateFin();
						}
				}
				else 
				{
					Periode period = null;
					if (isAujourdhui())
						{
							period = e.firstPeriodeInPeriode(getPeriodeConcernee());
							if (period == null) {
	    						// The calendar keeps today's date with the time set to
	    						// 00:00:00.000; e.g. at 15:30 the widened window starts at 00:00
	    						// the same day.
	    						Calendar zeroCalendar = Calendar.getInstance();
			    				zeroCalendar.set(Calendar.HOUR_OF_DAY,0);
			    				zeroCalendar.set(Calendar.MINUTE,0);
			    				zeroCalendar.set(Calendar.SECOND,0);
			    				zeroCalendar.set(Calendar.MILLISECOND,0);
								period = e.firstPeriodeInPeriode(new Periode(zeroCalendar.getTime(),getPeriodeConcernee().getDateFin()));
							}
						}
						else
							period = e.firstPeriodeInPeriode(getPeriodeConcernee());
					
	    			if (period != null) {
	    				d1 = period.getDateDebut();
	    				d2 = period.getDateFin();
	    			}
				}
				if (d1 != null && d2 != null)
				{
					// single-day period: format the date
					if (d1.equals(d2))
					{
						Locale l = Locale.getDefault();
						int dateFormat = DateFormat.MEDIUM;
						DateFormat dFormat = DateFormat.getDateInstance(dateFormat, l);
						s = dFormat.format(d1);
					}
				}
			}
		}

		else
		{
			// pas de description résumée, construit la description
			// no summarized description, build the description
			String descRes = "";
			
			// si c'est un évènement, construit la période correspondante
			// if it is an event, build the corresponding period description
			if (o.getType() == Objet.Type.EVENEMENT)
			{
				Evenement e = (Evenement)o;

	    		Date d1 = null, d2 = null;
	    		if (getPeriodeConcernee() == null)
	    		{
	    			Periode p = e.firstPeriodeAfterPeriode(new Periode(new Date(), new Date()));
	    			if (p != null)
		    		{
	    				d1 = p.getDateDebut();
	    				d2 = p.getDateFin();
		    		}
		    			
		    		else
		    			if (e.getPeriodes().size() > 0)			
			    		{
		    				Periode p2 = e.getPeriodes().get(0);
		    				d1 = p2.getDateDebut();
		    				d2 = p2.getDateFin();
			    		}
			    		
	    		}
	    		else 
	    		{
	    			Periode period = null;
	    			if (isAujourdhui())
	    			{
	    				period = e.firstPeriodeInPeriode(getPeriodeConcernee());
	    				if (period == null) {
	    					Calendar zeroCalendar = Calendar.getInstance();
		    				zeroCalendar.set(Calendar.HOUR_OF_DAY,0);
		    				zeroCalendar.set(Calendar.MINUTE,0);
		    				zeroCalendar.set(Calendar.SECOND,0);
		    				zeroCalendar.set(Calendar.MILLISECOND,0);
	    					period = e.firstPeriodeInPeriode(new Periode(zeroCalendar.getTime(),getPeriodeConcernee().getDateFin()));
	    				}
	    			}
	    			else
	    				period = e.firstPeriodeInPeriode(getPeriodeConcernee());
	    			
	    			if (period != null) {
	    				d1 = period.getDateDebut();
	    				d2 = period.getDateFin();
	    			}
	    		}
		        	
        		if (d1 != null && d2!= null){

        			if (d1.equals(d2))
					{
        				// single-day period: format the date
						Locale l = Locale.getDefault();
						int dateFormat = DateFormat.MEDIUM;
						DateFormat dFormat = DateFormat.getDateInstance(dateFormat, l);
						s = dFormat.format(d1);
					}
					// descRes gets the range text for any selected period, single-day or not; with
					// no period it stays empty and the description begins with the address line.
					descRes = DataFormater.getLocalizedStringFromDates(context,d1,d2);
        		}
        		
        		// append the address on a new line
        		String adresse = "";
        		// The street part is included only when non-blank; either way postal code and city
        		// follow, all on a new line after the period text.
        		if (e.getAdresse() != null && e.getAdresse().trim().length() > 0)
        			adresse = String.format("\n%s, %s %s", e.getAdresse(), e.getCP(), e.getVille());
        		else 
        			adresse = String.format("\n%s %s", e.getCP(), e.getVille());
        		descRes += adresse;
			
			}
			else 
			{
				// if the object is not an event, build its description from the address
				if (o.getAdresse() != null && o.getAdresse().trim().length() > 0)
					descRes = String.format("%s, %s %s", o.getAdresse(), o.getCP(), o.getVille());
				else
					descRes = String.format("%s %s", o.getCP(), o.getVille());
			}
			holder.txtDescription.setText(descRes);
			
		}
		
	    // set the object image
		Drawable vignette_drawable = o.getImageDrawable();
		if(vignette_drawable != null)
			holder.imgVignette.setImageDrawable(vignette_drawable);
	    
		holder.txtRubrique.setText(o.getQualification());
		// on récupère la liste des rubriques
    	
		CnCore core = CnCore.getInstance(context);
		Rubrique rRac = core.getListeRubriques().get(o.getIdRubriqueRacine());
		Rubrique rPrinc = core.getListeRubriques().get(o.getIdRubriquePrincipale());
    	   	    		
		if (rRac != null)
			holder.txtRubrique.setText(rRac.getLibelle());
		else
			holder.txtRubrique.setText("");
		
		// The category text ends as the principal rubrique's label, prefixed by its parent's label
		// and " > " when the parent id is neither the root rubrique's id nor "0"; e.g. parent 12
		// under root 5 gives "Parent > Principal", while parent 5 gives just "Principal". Without
		// a principal rubrique the text is empty.
		if (rPrinc != null)
		{
    		String rubsString = "";
    		// navigation des pères
       		if (rPrinc.getIDPere() != null)
    		{
       			// Without a root rubrique the parent id is compared with "0"; the parent id must
       			// parse as an int for the lookup, since parseInt throws otherwise.
       			String s1 = (rRac != null) ? rRac.getID() : "0";
       			if (!rPrinc.getIDPere().equals(s1) && !rPrinc.getIDPere().equals(Integer.toString(0)))
       			{
       				Rubrique rPere = core.getListeRubriques().get(Integer.parseInt(rPrinc.getIDPere()));
       				if (rPere != null)
       					rubsString += rPere.getLibelle() + " > ";
       			}
    		}
       		
       		// on met alors la rubrique pricipale
       		rubsString += rPrinc.getLibelle();
       		holder.txtRubrique.setText(rubsString);
		}
		else
			holder.txtRubrique.setText("");
		
		// This final choice replaces the image set above: the default image when the object has
		// none and a default exists, otherwise the object's drawable, even null, which clears what
		// a recycled row showed.
		if (o.getImageDrawable() == null && defaultImage != null)
    		holder.imgVignette.setImageDrawable(defaultImage);
    	else
    		holder.imgVignette.setImageDrawable(o.getImageDrawable());
		
		if(o.getType() == Objet.Type.LIEU)
    	{
			Lieu lieu = (Lieu)o;
			int nombreEvenementsLies = lieu.getNombreEvenementsLies();
			// The count is always written but the badge is visible only above zero; non-LIEU rows
			// hide it so recycled cells do not keep it.
			holder.txtNombreEvenementsLies.setText(""+nombreEvenementsLies);
			holder.layEvenementsLies.setVisibility((nombreEvenementsLies>0)?View.VISIBLE:View.GONE);
    	}
		else
			holder.layEvenementsLies.setVisibility(View.GONE);
		
		TextView txtDistance = holder.txtDistance;
		// events keep their formatted date when no distance is shown
		if (isGeolocalised() && !nonLocalized)
			s = DataFormater.distanceFormater(o.getDistance());
		else if (o.getType() != Objet.Type.EVENEMENT)
			s = "";
		txtDistance.setText(s);
		
		// The corner banner shows only for a LIEU whose opening state is OUVERT, with text looked
		// up under the key wrd_ouvert.
		if (o.getType() == Objet.Type.LIEU && ((Lieu)o).getOuvert() == Lieu.OUVERTURE_LIEU.OUVERT) {
			holder.bandeauView.setTexte(wrd.get(context, "wrd_ouvert"));
			holder.bandeauView.setVisibility(View.VISIBLE);
		}
		else
			holder.bandeauView.setVisibility(View.GONE);
		
		// Done last, so a cell leaves the loading state only once every field is filled.
		holder.layCellContent.setVisibility(View.VISIBLE);
		holder.layCellLoading.setVisibility(View.INVISIBLE);
	}
	/**
	 * Returns periodeConcernee unchanged unless aujourdhui is set; then it needs the object in the
	 * cache, returning null if absent, casts it to Evenement, and applies the same in-window
	 * search with its midnight fallback as renderLoadedCell.
	 */
	public Periode calculPeriodeConcernee(String idObjet) 
	{
		
		Periode p = null;
		if (!isAujourdhui())
		{
			p = getPeriodeConcernee();
		}
		else		
		{
			Objet o = mapObjets.get(idObjet);
		
			if (o == null)
				return null;
		
			Evenement e = (Evenement)o;
			
			p = e.firstPeriodeInPeriode(getPeriodeConcernee());
			if (p == null) {
				Calendar zeroCalendar = Calendar.getInstance();
				zeroCalendar.set(Calendar.HOUR_OF_DAY,0);
				zeroCalendar.set(Calendar.MINUTE,0);
				zeroCalendar.set(Calendar.SECOND,0);
				zeroCalendar.set(Calendar.MILLISECOND,0);
				p = e.firstPeriodeInPeriode(new Periode(zeroCalendar.getTime(),getPeriodeConcernee().getDateFin()));
			}
		}
		
		return p;
	}
	
	@Override
	public synchronized void onTriggerMessage(DTrigger trigger, String message, Object... args)
	{
		// The first argument is the id; the cached object is evicted and its loading flag cleared
		// so the next getView for that id queues a fresh load, but no refresh is requested here.
		if (ListesActivity2.TRIG_OBJECT_INVALIDATED.equals(message)) {
			String idObjet = (String) args[0];
			mapObjets.remove(idObjet);
			if (mapLoading.containsKey(idObjet))
				mapLoading.put(idObjet, false);
		}
	}
	
	public Periode getPeriodeConcernee() {
		return periodeConcernee;
	}

	public void setPeriodeConcernee(Periode periodeConcernee) {
		this.periodeConcernee = periodeConcernee;
	}

	public boolean isGeolocalised() {
		return isGeolocalised;
	}

	/**
	 * The loader receives the same flag, while the adapter's copy decides whether distances
	 * replace the date text.
	 */
	public void setGeolocalised(boolean isGeolocalised) {
		this.isGeolocalised = isGeolocalised;
		threadLoader.setIsGeolocalised(isGeolocalised);
	}

	/**
	 * The geo reference is held only by the loader; the adapter keeps no copy.
	 */
	public Objet getGeoReference() {
		return threadLoader.getGeoReference();
	}

	public void setGeoReference(Objet geoReference) {
		threadLoader.setGeoReference(geoReference);
	}
	
	public boolean isModif() {
		return modif;
	}

	public void setModif(boolean modif) {
		this.modif = modif;
	}

	public boolean isAujourdhui() {
		return aujourdhui;
	}

	public void setAujourdhui(boolean aujourdhui) {
		this.aujourdhui = aujourdhui;
	}

	public List<String> getListeIdsObjets() {
		return listeIdsObjets;
	}

	/**
	 * getView reads ids by position from this list, while the row count comes from the list given
	 * to the ArrayAdapter constructor, so a replacement must cover every position that count
	 * allows.
	 */
	public void setListeIdsObjets(List<String> listeObjets) {
		this.listeIdsObjets = listeObjets;
	}

	public Objet getObject(String cell) {
		return mapObjets.get(cell);
	}
	
	/**
	 * True once the id's object is cached; reads the map without taking the adapter's lock.
	 */
	public boolean hasLoadedObject(String cell) {
		return !(getObject(cell) == null);
	}

    public BaseAdapter getParentAdapter() {
		return parentAdapter;
	}

	/**
	 * Also refreshed when a loaded object arrives without a row view as tag.
	 */
	public void setParentAdapter(BaseAdapter parentAdapter) {
		this.parentAdapter = parentAdapter;
	}
}
