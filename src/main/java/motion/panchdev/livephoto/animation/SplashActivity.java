/*
 * Launch screen that loads one interstitial ad and shows it as soon as it loads, then moves on to
 * StartScreenActivity.
 */
package motion.panchdev.livephoto.animation;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class SplashActivity extends AppCompatActivity {
    InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // This screen is left only from onAdFailedToLoad(int) or onAdClosed(), which both open
        // StartScreenActivity and finish. onAdLoaded() calls interstitialAd.show() and navigates
        // nowhere, so if neither is called the splash stays.
        interstitialAd = new InterstitialAd( this );

        // The ad unit id is set before loadAd, which the InterstitialAd needs in order to request
        // an ad.
        interstitialAd.setAdUnitId( AdConfig.interstitialAdUnitId );
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int i){
                Intent i_start_screen = new Intent(  SplashActivity.this, StartScreenActivity.class );
                startActivity( i_start_screen );
                // finish removes the splash from the back stack, so it is not left below
                // StartScreenActivity.
                finish();
            }

            @Override
            public void onAdClosed() {
                Intent i_start_screen = new Intent(  SplashActivity.this, StartScreenActivity.class );
                startActivity( i_start_screen );
                finish();
            }
        } );
    }
}
