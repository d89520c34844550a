// Stand-in for the old ad SDK's AdSize, which no registry serves: only the banner size that Main asks for.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(50);

	final int height;

	private AdSize(int height) {
		this.height = height;
	}
}
