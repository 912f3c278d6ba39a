package motion.panchdev.livephoto.animation;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Ad unit ids (the SDK's published test units) and the banner shown at the bottom of some screens.
 */
public class AdConfig {

    public static String interstitialAdUnitId = "ca-app-pub-3940256099942544/1033173712";
    public static String bannerAdUnitId = "ca-app-pub-3940256099942544/6300978111";

    public static void showBanner(Activity activity, LinearLayout container) {
        AdView adView = new AdView(activity);
        adView.setAdUnitId(bannerAdUnitId);
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
