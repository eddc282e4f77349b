// Stand-in for the Google Maps API v1 add-on (com.google.android.maps), which is not served:
// the Activity a MapView lives in.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
