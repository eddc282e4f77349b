package com.fenlador.commons;

import android.view.View;
import android.widget.ListView;

/**
 * Reçoit le déroulement d'un glisser dans une DragNDropListView.
 */
public interface DragListener {

	void onStartDrag(View itemView);

	void onDrag(int x, int y, ListView listView);

	void onStopDrag(View itemView);
}
