/*
 * On each broadcast, checks for a usable network and, if the shared ApiClient reports the offline
 * service as not running, starts OFFLINEServiceClass and RequestPostService and binds to the
 * first. The bind callback then marks the offline service running in ApiClient, so later
 * broadcasts skip the restart.
 */
package com.rennetix.lib;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

public class InternetConnectionReceiver extends BroadcastReceiver {

	AppContainer serviceManager;
	ApiClient connectionState;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (isConnected(context)) {
			serviceManager = AppContainer.getInstance();			
			connectionState =serviceManager.getApiClient();
			if(connectionState.isOfflineServiceRunning()==false){
				TraceLogger.info("Internet is connected.... Lets start service");
			
				connectionState.setOfflineServiceFlag(false);
					Intent intentReceiver = new Intent(context,OFFLINEServiceClass.class);
					context.startService(intentReceiver);
					context.startService(new Intent(context, RequestPostService.class));
					// Flags 0 means the bind does not create the service; the startService call
					// above does, and onServiceConnected fires once it is up.
					context.bindService(intentReceiver, serviceConnection, 0);
				}
			}
			
	}

	/**
	 * The network must be present, available and connected; a missing ConnectivityManager counts
	 * as offline.
	 */
	public boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = null;
		if (cm != null) {
			netInfo = cm.getActiveNetworkInfo();
		}
		if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected())
			return true;
		else
			return false;
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			
			TraceLogger.info("Service Disconnected");
		}
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Uses the ApiClient stored by the onReceive call that issued this bind.
			connectionState.setOfflineServiceRunning(true);
			TraceLogger.info("Service Connected");
		}
	};

}
