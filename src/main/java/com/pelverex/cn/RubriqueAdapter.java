/*
 * Binds a list of list elements to rows of the rubriquecell layout. Each row shows the label, an
 * image decoded lazily by the element, an optional count in parentheses, and a disclosure. The
 * disclosure is an arrow, a checkbox reflecting the element's selected flag, or nothing. Row views
 * are recycled through a ViewHolder stored as the view tag, so each call sets the count and
 * checkbox visibility again instead of relying on the freshly inflated layout.
 */
package com.pelverex.cn;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class RubriqueAdapter  extends BaseAdapter {
	
	/**
	 * These are the disclosure modes. The two-argument constructor leaves the mode at 0,
	 * DISCLOSURE_NONE, while still showing the arrow.
	 */
	public static final int DISCLOSURE_NONE = 0;
	public static final int DISCLOSURE_CHECKBOX = 1;
	public static final int DISCLOSURE_ARROW = 2;
	
    LayoutInflater inflater;
    List<SimpleListElement> listeRubrique;
    int disclosure;
    boolean showArrow;

    public RubriqueAdapter(Context context, List<SimpleListElement> listeRubrique) {
        inflater = LayoutInflater.from(context);
        this.listeRubrique = listeRubrique;
        
        showArrow = true;
    }

    /**
     * Always selects DISCLOSURE_ARROW, even when showArrow is false; in that case the arrow is
     * hidden and the count stays invisible.
     */
    public RubriqueAdapter(Context context, List<SimpleListElement> listeRubrique, boolean showArrow) {
        inflater = LayoutInflater.from(context);
        this.listeRubrique = listeRubrique;
        
        this.showArrow = showArrow;
        
        disclosure = DISCLOSURE_ARROW;
    }
    
	public RubriqueAdapter(Context context, List<SimpleListElement> listeRubrique, int disclosure) {
		
		inflater = LayoutInflater.from(context);
        this.listeRubrique = listeRubrique;
        
        showArrow = DISCLOSURE_ARROW == disclosure;
        // Arrow or checkbox... or none :-)
        this.disclosure = disclosure;
	}
	
	public int getCount() {
	    return listeRubrique.size();
	}
	
	public Object getItem(int index) {
	    return listeRubrique.get(index);
	}
	
	/**
	 * Positions double as item IDs.
	 */
	public long getItemId(int index) {
	    return index;
	}
	
	private class ViewHolder
	{
	    ScrollingTextView tvTitre;
	    TextView tvNb;
	    ImageView tvImage;
	    CheckBox chkSelected;
	}

    public View getView(final int position, View convertView, ViewGroup parent) {

    	ViewHolder holder;
    	
    	final SimpleListElement e = listeRubrique.get(position);
    	
    	// A new row is inflated only when no recycled view is offered; its child views are looked
    	// up once and kept in the holder.
    	if (convertView == null)
    	{
	
    		holder = new ViewHolder();
    		
    		convertView = inflater.inflate(R.layout.rubriquecell, null);
    		
    		holder.tvTitre = (ScrollingTextView) convertView.findViewById(R.id.txtLibelle);
    		holder.tvNb = (TextView) convertView.findViewById(R.id.txtNb);
    		holder.tvImage = (ImageView) convertView.findViewById(R.id.imgPicto);
    		holder.chkSelected = (CheckBox) convertView.findViewById(R.id.chkSelected);
    		
    		convertView.setTag(holder);
    	}
    	else
    	{
    		holder = (ViewHolder) convertView.getTag();
    	}
    	
    	if (e instanceof Information) {
    		
    		holder.tvNb.setVisibility(View.GONE);
    	} else {
    		
    		holder.tvNb.setVisibility(View.VISIBLE);
    	}
    	
    	if(!showArrow) {
	    	
    		// The arrow view is not kept in the holder, so it is looked up again on each call.
    		ImageView imageView = (ImageView) convertView.findViewById(R.id.imgFleche);
    		imageView.setVisibility(View.INVISIBLE);
    	}
    	
    	if (disclosure == DISCLOSURE_CHECKBOX) {
    		
    		holder.chkSelected.setVisibility(View.VISIBLE);
    		holder.chkSelected.setChecked(e.isSelected());
    	} else {
    		
    		holder.chkSelected.setVisibility(View.GONE);
    	}
    		
    	holder.tvTitre.setText(e.getLibelle());
        holder.tvNb.setVisibility(View.VISIBLE);
        
        if(showArrow) {
        	
	        if(e instanceof Rubrique) {
	        	
	        	Rubrique r = (Rubrique)e;
	
	        	// Counts above zero show as text, so 12 objects gives "(12)". Zero or negative
	        	// counts hide the text but keep its space, since INVISIBLE still takes up layout
	        	// room.
	        	if(r.getNbObjets() > 0)
	        		holder.tvNb.setText("(" + Integer.toString(r.getNbObjets()) + ")");
	        	else
	        		holder.tvNb.setVisibility(View.INVISIBLE);
	        }
	        else {
	        	
	        	holder.tvNb.setVisibility(View.INVISIBLE);
	        }
        } else {
        	
        	holder.tvNb.setVisibility(View.INVISIBLE);
        }
        
        // Information elements never show the count, and GONE also removes its space from the
        // layout.
        if (e instanceof Information)
        	holder.tvNb.setVisibility(View.GONE);
        
        Drawable vignette_drawable = e.getImageDrawable();
        // Setting null clears a recycled image, so a row without a picture does not show the
        // previous element's one.
        if(vignette_drawable != null)
        	holder.tvImage.setImageDrawable(vignette_drawable);
        else
        	holder.tvImage.setImageDrawable(null);
        
        return convertView;
    }
}
