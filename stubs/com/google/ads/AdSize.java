// Stand-in for the ad library's banner sizes: the ad service is not rebuilt here.
package com.google.ads;

public class AdSize
{
	public static final AdSize BANNER = new AdSize();
}
