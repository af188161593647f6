// Stand-in for the ad SDK's AdSize: the two sizes the app asks for, in dp (-1 = full width).
package com.google.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize(-1, 50);
	public static final AdSize IAB_MRECT = new AdSize(300, 250);

	final int width;
	final int height;

	AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
