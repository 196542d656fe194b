/*
 * Holds what one map pin needs: the place, how many items share it, a status and the pin's
 * coordinates. All of it is fixed by the constructor, since there are no setters. Unlike
 * ClosingItem, it keeps latitude and longitude as doubles.
 */
package com.galnoto.android.weatherthreatlite;

/** The closings of one city (or alerts of one county) that share a map pin. */
public class ClosingItemCount {

	private String city, state, county;
	private int closingsCount, status;
	private double latitude, longitude;

	/**
	 * County comes after the coordinates, so swapping it with city or state still compiles.
	 */
	public ClosingItemCount(String city, String state, int closingsCount,
			double latitude, double longitude, String county, int status) {
		this.city = city;
		this.state = state;
		this.closingsCount = closingsCount;
		this.latitude = latitude;
		this.longitude = longitude;
		this.county = county;
		this.status = status;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getCounty() {
		return county;
	}

	public int getClosingsCount() {
		return closingsCount;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getStatus() {
		return status;
	}
}
