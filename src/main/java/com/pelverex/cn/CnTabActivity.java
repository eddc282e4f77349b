/*
 * Abstract tab activity base doing the same: onStart and onStop update CnCore's foreground count
 * and tracking session.
 */
package com.pelverex.cn;

import android.app.TabActivity;

public abstract class CnTabActivity extends TabActivity
{
	protected void onStart()
	{
		super.onStart();
		CnCore.getInstance(this).activityPushedToForeground();
	}
	
	protected void onStop()
	{
		super.onStop();
		CnCore.getInstance(this).activityPushedToBackground();
	}
}
