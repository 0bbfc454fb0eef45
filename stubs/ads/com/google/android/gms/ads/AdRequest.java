package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request, which is not served here and not rebuilt: its Builder
 * takes the test device ids and builds a request that AdView.loadAd ignores.
 */
public class AdRequest
{
	public static class Builder
	{
		public Builder addTestDevice(String deviceId)
		{
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
