/*
 * A custom Android view that carries one Objet: setObjet stores it and runs a null check through
 * initObjetView, and getObjet returns it. The constructors pass straight through to View.
 */
package com.pelverex.cn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ObjetView extends View {
	private Objet _objet;
	public ObjetView(Context context) {
		super(context);
	}
	public ObjetView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ObjetView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Objet getObjet() {
		return _objet;
	}
	public void setObjet(Objet objet) {
		_objet=objet;
		this.initObjetView();

	}
	
	private void initObjetView()
	{
		if (this.getObjet()!=null)
		{
			
		}
		
		
	}
}
