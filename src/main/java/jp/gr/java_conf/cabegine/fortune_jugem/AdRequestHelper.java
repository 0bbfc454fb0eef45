/*
 * Builds an ad request that registers several device IDs as test devices and loads it into the
 * given AdView. RankingActivity and WidgetConfig each create one helper in onCreate and call
 * loadAd once.
 */
package jp.gr.java_conf.cabegine.fortune_jugem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public final class AdRequestHelper
{
	private final String testDeviceId1 = "5BD4E1E597B7D0D2187DED634AB18415";
	private final String testDeviceId2 = "6AF18748B08EF50569C6FE207BCFC8FF";
	private final String testDeviceId3 = "F37E1C0C00924E9BF57F74B14CA30C96";

	public AdRequestHelper()
	{
	}

	public final void loadAd(AdView adView)
	{
		/* テスト用にデバイス依存のチェックを追加したAdRequestを用意する */
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
				.addTestDevice(testDeviceId1)
				.addTestDevice(testDeviceId2)
				.addTestDevice(testDeviceId3)
				.build();
		adView.loadAd(adRequest);
	}
}
