/* Stand-in for the old AdMob SDK's AdRequest (com.google.ads), which no package registry serves: no ad is requested. */
package com.google.ads;

public class AdRequest {

	public void addTestDevice(String deviceId) {
	}
}
