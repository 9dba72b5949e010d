/*
 * Holds process-wide state: the signed-in user id in myphone, the Application instance captured in
 * onCreate, a shared HttpClient, and the two server base URLs, which are read from system
 * properties on every call and have fixed fallbacks. requestLocationInfo answers with a single
 * broadcast to MainActivity.LOCATION_BCR that carries "lat,lon".
 */
package org.calradex.xwalkembed;

import android.app.Application;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import org.apache.http.client.HttpClient;

public class LocApplication extends Application {
	public static String myphone;
	private static LocApplication instance;
	public HttpClient glhttpclient;

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until the framework has run this onCreate.
		instance = this;
	}

	public static LocApplication getInstance() {
		return instance;
	}

	// 服务器地址，用系统属性设置
	public static String hosmobile() {
		return System.getProperty("hosmobile", "http://203.0.113.10");
	}

	public static String chat() {
		return System.getProperty("chat", "http://www.chatapp.example:82");
	}

	// 取得经纬度后广播给MainActivity
	public void requestLocationInfo() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (location != null) {
			sendLocation(location);
			return;
		}
		// Passing true limits the choice to enabled providers; when none is enabled this gives
		// null and no broadcast is ever sent.
		String provider = lm.getBestProvider(new Criteria(), true);
		if (provider != null) {
			// A null looper delivers the callback on the calling thread, so that thread must have
			// a Looper.
			lm.requestSingleUpdate(provider, this::sendLocation, null);
		}
	}

	private void sendLocation(Location location) {
		Intent intent = new Intent(MainActivity.LOCATION_BCR);
		// Double concatenation gives, for example, 30.5 and 114.25 as "30.5,114.25".
		intent.putExtra("retaddress", location.getLatitude() + "," + location.getLongitude());
		sendBroadcast(intent);
	}
}
