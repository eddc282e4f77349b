package com.fenlador.commons;

/**
 * Reçoit le dépôt d'une ligne d'une DragNDropListView : from est la position d'origine, to celle
 * du dépôt.
 */
public interface DropListener {

	void onDrop(int from, int to);
}
