// Stand-in for the ad library's ad request: the ad service is not rebuilt here.
package com.google.ads;

public class AdRequest
{
}
