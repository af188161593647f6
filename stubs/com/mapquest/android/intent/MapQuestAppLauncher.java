// Replacement for the MapQuest SDK's app launcher: starts a view intent aimed at the MapQuest app
// with the point (when known) and the destination text.
package com.mapquest.android.intent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mapquest.android.maps.GeoPoint;

public class MapQuestAppLauncher {
	public static final String PACKAGE = "com.mapquest.android.ace";

	/** The last argument's meaning is not known from the app; it is ignored. */
	public static void launchNavigation(Context context, GeoPoint point, String destination, boolean unused) {
		Uri.Builder uri = new Uri.Builder().scheme("mapquest").authority("navigate")
				.appendQueryParameter("q", destination);
		if (point != null) {
			uri.appendQueryParameter("ll", point.getLatitude() + "," + point.getLongitude());
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
		intent.setPackage(PACKAGE);
		context.startActivity(intent);
	}
}
