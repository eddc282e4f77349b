/*
 * Callback interface for reacting when a Case is clicked.
 */
package com.pelverex.cn;

public interface OnCaseClickedListener
	{
	public void onCaseClicked(Case c);
	}
