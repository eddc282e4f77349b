/*
 * Tracks whether any network reports CONNECTED, as a singleton Observable. The constructor takes
 * an initial snapshot and registers a receiver for CONNECTIVITY_ACTION. On each broadcast the
 * receiver rescans, and only when the result changes does it notify observers with "connected" or
 * "disconnected" and fire the DTrigger "connectivity" event. getInstance(Context) must come before
 * getInstance(); destroy unregisters the receiver and clears the instance, so the next
 * getInstance(Context) builds a new one.
 */
package com.pelverex.cn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.fenlador.commons.util.DTrigger;

import java.util.Observable;

public class ConnectivityWatcher extends Observable
{
	private static ConnectivityWatcher instance = null;
	public static final String NOTIFICATION_CONNECTED = "connected";
	public static final String NOTIFICATION_DISCONNECTED = "disconnected";

	protected Context context = null;
	protected ConnectivityManager connectivityManager = null;
	protected BroadcastReceiver receiver = null;
	/**
	 * True when at least one NetworkInfo is CONNECTED; rewritten by the receiver on each
	 * broadcast.
	 */
	protected boolean connected = false;

	@SuppressWarnings("deprecation")
	private ConnectivityWatcher(Context context)
	{
		this.context = context;
		connected = false;
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a ConnectivityManager no receiver is registered and connected stays false.
		if (connectivityManager != null)
		{
			NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
			if (info != null)
			{
				for (int i = 0; i < info.length; i++)
				{
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
					{
						connected = true;
						break;
					}
				}
			}
			Log.i(getClass().getSimpleName(), "Connectivity started at : " + connected);
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent)
				{
					NetworkInfo info[] = connectivityManager.getAllNetworkInfo();
					boolean newConnected = false;
					for (int i = 0; i < info.length; i++)
					{
						if (info[i].getState() == NetworkInfo.State.CONNECTED)
						{
							newConnected = true;
							break;
						}
					}
					// Compared before overwriting, so repeated broadcasts with the same result
					// stay silent; for example, switching between two connected networks sends
					// nothing.
					boolean changed = connected != newConnected;
					connected = newConnected;

					if (changed)
					{
						Log.i(ConnectivityWatcher.this.getClass().getSimpleName(), "Connectivity changed : " + connected);
						// Observable.notifyObservers does nothing unless setChanged was called
						// first.
						setChanged();
						notifyObservers(connected ? NOTIFICATION_CONNECTED : NOTIFICATION_DISCONNECTED);
						DTrigger.main().trigger("connectivity", connected);
					}
				}
			};
			context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	public static ConnectivityWatcher getInstance(Context context)
	{
		if (instance == null)
		{
			// Uses the application context, so the registration is not tied to the calling
			// activity.
			instance = new ConnectivityWatcher(context.getApplicationContext());
		}
		return instance;
	}

	public static ConnectivityWatcher getInstance()
	{
		if (instance == null)
		{
			throw new RuntimeException("Please create an instance with ConnectivityWatcher.getInstance(Context context) first");
		}
		return instance;
	}

	public static boolean isConnected(Context context)
	{
		return ConnectivityWatcher.getInstance(context).isConnected();
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void destroy()
	{
		// Afterwards getInstance() throws until getInstance(Context) is called again.
		context.unregisterReceiver(receiver);
		instance = null;
	}
}
