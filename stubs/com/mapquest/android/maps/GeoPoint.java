// Stand-in for the MapQuest SDK's GeoPoint: a latitude and longitude in degrees.
package com.mapquest.android.maps;

public class GeoPoint {
	private final float latitude;
	private final float longitude;

	public GeoPoint(float latitude, float longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public float getLatitude() {
		return latitude;
	}

	public float getLongitude() {
		return longitude;
	}
}
