/*
 * Passes every Adapter call straight to a wrapped adapter that can be swapped at any time, so a
 * subclass can override just the calls it needs to change. Every call reaches the wrapped adapter
 * through getAdapter, so a null adapter makes them throw NullPointerException.
 */
package com.fenlador.commons;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

public class ProxyAdapter implements Adapter {

	/* Variables protégées */
	protected Adapter adapter = null;
	
	/**
	 * Constructeur
	 * 
	 * @param adapter the adapter to wrap
	 */
	public ProxyAdapter(Adapter adapter) {
		super();
		// Going through setAdapter means an override of it also runs during construction.
		setAdapter(adapter);
	}
	
	/**
	 * @return the adapter
	 */
	public Adapter getAdapter() {
		return adapter;
	}

	/**
	 * @param adapter the adapter to set
	 */
	public void setAdapter(Adapter adapter) {
		// Observers already registered stay on the previous adapter and are not moved to the new
		// one.
		this.adapter = adapter;
	}

	@Override
	public int getCount() {
		return getAdapter().getCount();
	}

	@Override
	public Object getItem(int position) {
		return getAdapter().getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return getAdapter().getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
		return getAdapter().getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getAdapter().getView(position, convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		return getAdapter().getViewTypeCount();
	}

	@Override
	public boolean hasStableIds() {
		return getAdapter().hasStableIds();
	}

	@Override
	public boolean isEmpty() {
		return getAdapter().isEmpty();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// The observer is registered on the wrapped adapter itself, so unregistering must happen
		// while that same adapter is still set.
		getAdapter().registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		getAdapter().unregisterDataSetObserver(observer);
	}

}
