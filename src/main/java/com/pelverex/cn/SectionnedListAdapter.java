/*
 * Flattens an ordered map of captions to adapters into one list: each section takes one header row
 * plus its adapter's rows. Every position lookup walks the sections in map order, subtracting each
 * section's size until the position falls inside one. Nothing is cached, so counts and positions
 * follow any change made through sections, but the list only redraws when notifyDataSetChanged is
 * called. Header rows are inflated from the layout and text view ids given at construction; other
 * rows come from the section's own adapter.
 */
package com.pelverex.cn;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Liste découpée en sections : pour chaque section, dans l'ordre d'ajout, une ligne d'en-tête
 * (son libellé) suivie des lignes de son adapter. Les en-têtes ne sont pas cliquables.
 */
public class SectionnedListAdapter extends BaseAdapter {

	/**
	 * getItemViewType returns one of these two values, matching the 2 given by getViewTypeCount,
	 * so the list hands a recycled header view back only for a header row.
	 */
	private static final int TYPE_SECTION_HEADER = 0;
	private static final int TYPE_SECTION_ROW = 1;

	/** Sections par libellé, modifiables directement ; les lignes en sont recalculées. */
	public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();

	private Context ctx;
	private int headerLayoutId;
	private int headerTextViewId;

	public SectionnedListAdapter(Context ctx, int headerLayoutId, int headerTextViewId) {
		this.ctx = ctx;
		this.headerLayoutId = headerLayoutId;
		this.headerTextViewId = headerTextViewId;
	}

	/**
	 * put on a caption that is already present replaces its adapter, but the section keeps its
	 * first place, because LinkedHashMap keeps insertion order when a key is put again.
	 */
	public void addSection(String caption, Adapter adapter) {
		sections.put(caption, adapter);
	}

	/**
	 * L'adapter de la section qui contient cette ligne (en-tête compris), ou null hors de la liste.
	 */
	public Adapter getAdapter(int position) {
		// With sections of 2 and 0 rows, sizes are 3 and 1: positions 0 to 2 give the first
		// adapter, 3 gives the second, and 4 or more give null.
		for (Adapter adapter : sections.values()) {
			int size = adapter.getCount() + 1;
			if (position < size)
				return adapter;
			position -= size;
		}
		return null;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections.values())
			total += adapter.getCount() + 1;
		return total;
	}

	@Override
	public Object getItem(int position) {
		for (Map.Entry<String, Adapter> section : sections.entrySet()) {
			int size = section.getValue().getCount() + 1;
			if (position == 0)
				return section.getKey();
			if (position < size)
				return section.getValue().getItem(position - 1);
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isHeader(position) ? TYPE_SECTION_HEADER : TYPE_SECTION_ROW;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isHeader(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (Map.Entry<String, Adapter> section : sections.entrySet()) {
			int size = section.getValue().getCount() + 1;
			if (position == 0) {
				if (convertView == null)
					convertView = LayoutInflater.from(ctx).inflate(headerLayoutId, parent, false);
				((TextView) convertView.findViewById(headerTextViewId)).setText(section.getKey());
				return convertView;
			}
			if (position < size)
				return section.getValue().getView(position - 1, convertView, parent);
			position -= size;
		}
		return null;
	}

	private boolean isHeader(int position) {
		for (Adapter adapter : sections.values()) {
			if (position == 0)
				return true;
			position -= adapter.getCount() + 1;
		}
		return false;
	}
}
