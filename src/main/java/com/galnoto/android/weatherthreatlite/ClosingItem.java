/*
 * Carries one closing or alert as plain fields. The code that reads a feed fills it one setter at
 * a time, and lists, popups and sorting read it back through the getters. Nothing is parsed or
 * checked here: each setter stores exactly what it is given, null included, and each getter
 * returns that value unchanged. Any trimming, number parsing or defaulting therefore has to happen
 * in the callers. The getters also act as sort keys, because ClosingItemComparator looks them up
 * by name through reflection.
 */
package com.galnoto.android.weatherthreatlite;

/** One closing or county alert, as read from the closings feed or the unconfirmed list. */
public class ClosingItem {

	/**
	 * Every value is kept as the text it arrived as, coordinates and date stamps included, so a
	 * caller must parse latitude and longitude before using them as numbers. Fields that have a
	 * setter but no getter, such as details or closingId, can still be read directly by code in
	 * this package, since the fields are package-private.
	 */
	String closingTypeId, closingType, type, details, name, city, state,
			county, effectiveDay, updateTime, latitude, longitude, status,
			typeDescription, alertUrl, closingId, shortDetails,
			startDateStamp, endDateStamp, enteredDateStamp, unconFlagged,
			unconUserId;

	/**
	 * The only non-string field; it is false until setUnconOwner is called.
	 */
	boolean unconOwner;

	/**
	 * Renaming a getter breaks any ClosingItemComparator built with the old name, which then
	 * throws IllegalArgumentException when it is constructed.
	 */
	public String getClosingType() {
		return closingType;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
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

	public String getEffectiveDay() {
		return effectiveDay;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getStatus() {
		return status;
	}

	public String getTypeDescription() {
		return typeDescription;
	}

	public String getAlertUrl() {
		return alertUrl;
	}

	public String getShortDetails() {
		return shortDetails;
	}

	public boolean getUnconOwner() {
		return unconOwner;
	}

	public void setClosingTypeId(String closingTypeId) {
		this.closingTypeId = closingTypeId;
	}

	public void setClosingType(String closingType) {
		this.closingType = closingType;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public void setEffectiveDay(String effectiveDay) {
		this.effectiveDay = effectiveDay;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setTypeDescription(String typeDescription) {
		this.typeDescription = typeDescription;
	}

	public void setAlertUrl(String alertUrl) {
		this.alertUrl = alertUrl;
	}

	public void setClosingId(String closingId) {
		this.closingId = closingId;
	}

	public void setShortDetails(String shortDetails) {
		this.shortDetails = shortDetails;
	}

	public void setStartDateStamp(String startDateStamp) {
		this.startDateStamp = startDateStamp;
	}

	public void setEndDateStamp(String endDateStamp) {
		this.endDateStamp = endDateStamp;
	}

	public void setEnteredDateStamp(String enteredDateStamp) {
		this.enteredDateStamp = enteredDateStamp;
	}

	public void setUnconFlagged(String unconFlagged) {
		this.unconFlagged = unconFlagged;
	}

	public void setUnconUserId(String unconUserId) {
		this.unconUserId = unconUserId;
	}

	public void setUnconOwner(boolean unconOwner) {
		this.unconOwner = unconOwner;
	}
}
