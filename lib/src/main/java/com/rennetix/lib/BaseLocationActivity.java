/*
 * Tracks the device location while an activity is in the foreground and copies each fix into
 * apiClient as float latitude and longitude. onResume hands the activity to apiClient and
 * registers for updates; onPause unregisters them and drops the LocationManager, so each resume
 * starts a fresh registration. Fixes come either from a last-known location read at registration
 * or later through onLocationChanged, and both set locationFound. onActivityResult forwards a
 * child activity's "response" extra as this activity's result.
 */
package com.rennetix.lib;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;

public class BaseLocationActivity extends Activity implements LocationListener {

	private final long MIN_DISTANCE_METERS = 10;
	protected final int CARD_REQUEST_CODE=1;

	/**
	 * 1000 * 60 = 60,000 ms, so a provider reports at most about once a minute and only after a 10
	 * m move.
	 */
	private final long MIN_TIME_MS = 1000 * 60;

	protected ApiClient apiClient;

	private ActivityType activityType;

	/**
	 * Read by isLocationAvailable and canGetLocation; written by startLocationUpdates and
	 * onLocationChanged.
	 */
	boolean locationFound = false;

	private LocationManager locationManager;

	Location lastLocation;

	private boolean gpsEnabled;

	boolean networkEnabled = false;

	private boolean cardTxActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume because onPause unregisters the listener and clears
		// locationManager.
		initialize();

	}

	/**
	 * Needs apiClient assigned before onResume runs, since it is dereferenced here before any
	 * location work.
	 */
	private void initialize() {
		apiClient.setActivity(this);
		startLocationUpdates();
	}

	public ActivityType getType() {
		return activityType;
	}

	public void setType(ActivityType type) {
		this.activityType = type;
	}

	protected boolean shouldRequireLocation() {
		return false;
	}

	protected boolean isLocationAvailable() {
		return locationFound;
	}

	/**
	 * Consumes the menu key and starts tracking it so the activity can later receive long-press
	 * callbacks for it; all other keys go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			event.startTracking();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unregisters first, then clears the field, so a later stopUsingGPS call does nothing
		// until the next resume.
		stopUsingGPS();
		locationManager = null;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Empty body, so the back key never finishes this activity.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Null fixes are ignored, leaving locationFound and the stored coordinates unchanged.
	 */
	public void onLocationChanged(Location location) {

		if (location != null) {
			locationFound = true;
			apiClient.setLatitude(((float) location.getLatitude()));
			apiClient.setLongitude(((float) location.getLongitude()));

		}
	}

	public void onProviderDisabled(String provider) {

	}

	public void onProviderEnabled(String provider) {

	}

	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	public boolean isCardTransactionActivity() {
		return cardTxActivity;
	}

	public void setCardTransactionActivity(boolean isCardTransactionActivivty) {
		this.cardTxActivity = isCardTransactionActivivty;

	}

	/**
	 * Prefers the network provider; GPS is also registered when network is off or had no
	 * last-known fix. For example, with both enabled and a cached network fix, only network is
	 * registered. Any exception is printed and the current lastLocation is still returned.
	 */
	protected Location startLocationUpdates() {
		try {

			locationManager = (LocationManager) this
					.getSystemService(LOCATION_SERVICE);
			gpsEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			networkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// With no provider on, nothing is registered and locationFound becomes false below.
			if (!gpsEnabled && !networkEnabled) {
				this.lastLocation = null;
			} else {
				if (networkEnabled) {
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, MIN_TIME_MS,
							MIN_DISTANCE_METERS, this);
					if (locationManager != null) {
						lastLocation = locationManager
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						if (lastLocation != null) {
							apiClient.setLatitude(((float) lastLocation
									.getLatitude()));
							apiClient.setLongitude(((float) lastLocation
									.getLongitude()));
						}
					}
				}
				if (gpsEnabled) {
					// GPS is registered when the network provider is off or gave no last-known location.
					if (lastLocation == null || !networkEnabled) {
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, MIN_TIME_MS,
								MIN_DISTANCE_METERS, this);
						if (locationManager != null) {
							lastLocation = locationManager
									.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (lastLocation != null) {
								apiClient.setLatitude(((float) lastLocation
										.getLatitude()));
								apiClient.setLongitude(((float) lastLocation
										.getLongitude()));
							}
						}
					}
				}
			}
			// Set only once a location is known; a later fix sets it in onLocationChanged.
			locationFound = lastLocation != null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lastLocation;
	}

	public void stopUsingGPS() {
		if (locationManager != null) {
			locationManager.removeUpdates(BaseLocationActivity.this);
		}
	}

	public boolean canGetLocation() {
		return this.locationFound;
	}

	/**
	 * A reply for apiClient's request code, with data attached, is passed back under the same code
	 * and the activity finishes. Any other result cancels and finishes, except a card-transaction
	 * activity receiving CARD_REQUEST_CODE (1).
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (data != null && requestCode == apiClient.getRequestCode()) {
			String response = data.getStringExtra("response");
			Intent result = new Intent();
			result.putExtra("response", response);
			setResult(apiClient.getRequestCode(), result);
			finish();
		} else if (!isCardTransactionActivity() || requestCode != CARD_REQUEST_CODE) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
}
