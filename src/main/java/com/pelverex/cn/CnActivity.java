/*
 * A base activity that reports each onStart and onStop to CnCore.getInstance(this), as a move to
 * the foreground or to the background.
 */
package com.pelverex.cn;

import android.app.Activity;

public abstract class CnActivity extends Activity {

	protected void onStart() {
		super.onStart();
		
		CnCore.getInstance(this).activityPushedToForeground();
	}
	

	
	protected void onStop() {
		super.onStop();

		CnCore.getInstance(this).activityPushedToBackground();
	}
}
