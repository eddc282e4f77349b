/*
 * Fragment activity base that reports each onStart and onStop to CnCore's foreground count, which
 * starts and stops tracking sessions.
 */
package com.pelverex.cn;

import android.support.v4.app.FragmentActivity;

public class CnFragmentActivity extends FragmentActivity {
	@Override
	protected void onStart() {
		super.onStart();
		CnCore.getInstance(this).activityPushedToForeground();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		CnCore.getInstance(this).activityPushedToBackground();
	}
}
