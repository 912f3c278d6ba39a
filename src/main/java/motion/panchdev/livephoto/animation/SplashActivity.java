package motion.panchdev.livephoto.animation;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.b_2;
import com.google.android.gms.ads.d_2;
import com.google.android.gms.ads.j;

public class SplashActivity extends AppCompatActivity {
    j interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // This screen is left only from a(int) or c(), which both open StartScreenActivity and
        // finish. a() calls interstitialAd.a() and navigates nowhere, so if neither is called the
        // splash stays.
        interstitialAd = new j( this );

        interstitialAd.a( AdConfig.interstitialAdUnitId );
        interstitialAd.a(new d_2.a().a());
        interstitialAd.a(new b_2() {
            @Override
            public void a() {
                interstitialAd.a();
            }

            @Override
            public void a(int i){
                Intent i_start_screen = new Intent(  SplashActivity.this, StartScreenActivity.class );
                startActivity( i_start_screen );
                finish();
            }

            @Override
            public void c() {
                Intent i_start_screen = new Intent(  SplashActivity.this, StartScreenActivity.class );
                startActivity( i_start_screen );
                finish();
            }
        } );
    }
}
