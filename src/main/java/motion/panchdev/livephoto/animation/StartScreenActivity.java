/*
 * Home screen with two buttons that each show a loading dialog and request an interstitial ad.
 * Once the ad fails to load or is closed, they open MainActivity or JavaActivity. A banner is
 * placed in the layout and again in the exit dialog built on back press. The dialog field belongs
 * to that exit dialog only; the button listeners use their own local dialogs, so they never
 * replace it.
 */
package motion.panchdev.livephoto.animation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class StartScreenActivity extends Activity{

    ImageView myWorkButton,  createPictureButton;
    InterstitialAd interstitialAd;
    RelativeLayout rateLayout, yesLayout, noLayout;
    /**
     * Current exit dialog, read by YesClickListener and the no button's listener; reassigned on
     * each back press.
     */
    Dialog dialog;


    @Override
    public void onBackPressed() {
        dialog = new Dialog( this, R.style.CustomDialog );
        dialog.setContentView(R.layout.exit_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable( Color.TRANSPARENT));

        rateLayout = dialog.findViewById(R.id.rate);
        yesLayout = dialog.findViewById(R.id.yes);
        noLayout = dialog.findViewById(R.id.no);

//        ADS
        LinearLayout contentView = dialog.findViewById(R.id.banner_container);
        AdConfig.showBanner( this, contentView );

        rateLayout.setOnClickListener(new RateClickListener());
        yesLayout.setOnClickListener(new YesClickListener());


        noLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Dismisses the dialog before finishing, so it is not left attached to a closing window.
     */
    class YesClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            dialog.dismiss();
            finish();
        }
    }
    class RateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Opens the app's own store page through whatever handles an ACTION_VIEW of that
            // address.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_screen);
        // setStatusBarColor exists from API 21 and takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, hence the version check and the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }
        LinearLayout contentView = findViewById(R.id.banner_container);
        AdConfig.showBanner( this, contentView );

        myWorkButton = findViewById(R.id.mywork);
        createPictureButton = findViewById(R.id.createpicture);
        // Each button gets its own listener; both follow the same load-ad-then-navigate pattern.
        createPictureButton.setOnClickListener(new CreatePictureClickListener());
        myWorkButton.setOnClickListener(new MyWorkClickListener());
    }
    class MyWorkClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // A new interstitialAd replaces the field on every click. The loading dialog stays up
            // until onAdFailedToLoad(int) or onAdClosed() dismisses it and opens MainActivity;
            // onAdLoaded() does neither. This activity is not finished, so it stays below
            // MainActivity.
            final Dialog dialog = new Dialog(StartScreenActivity.this, R.style.ADSCustomDialog);
            dialog.setContentView(R.layout.adload_dialog);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable( Color.TRANSPARENT));
            dialog.show();
            interstitialAd = new InterstitialAd( StartScreenActivity.this );

            interstitialAd.setAdUnitId( AdConfig.interstitialAdUnitId );
            interstitialAd.loadAd(new AdRequest.Builder().build());
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    interstitialAd.show();
                }

                @Override
                public void onAdFailedToLoad(int i){
                    dialog.dismiss();
                    startActivity(new Intent(StartScreenActivity.this, MainActivity.class));
                }

                @Override
                public void onAdClosed() {
                    dialog.dismiss();
                    startActivity(new Intent(StartScreenActivity.this, MainActivity.class));
                }
            } );
        }
    }

    class CreatePictureClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Same flow as MyWorkClickListener, but it opens JavaActivity; this activity also
            // stays below it.
            final Dialog dialog = new Dialog(StartScreenActivity.this, R.style.ADSCustomDialog);
            dialog.setContentView(R.layout.adload_dialog);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable( Color.TRANSPARENT));
            dialog.show();
            interstitialAd = new InterstitialAd( StartScreenActivity.this );

            interstitialAd.setAdUnitId( AdConfig.interstitialAdUnitId );
            interstitialAd.loadAd(new AdRequest.Builder().build());
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Showing the ad leaves the loading dialog up; the flow continues in
                    // onAdClosed when the user dismisses the ad.
                    interstitialAd.show();
                }

                @Override
                public void onAdFailedToLoad(int i){
                    dialog.dismiss();
                    startActivity(new Intent(StartScreenActivity.this, JavaActivity.class));
                }

                @Override
                public void onAdClosed() {
                    dialog.dismiss();
                    startActivity(new Intent(StartScreenActivity.this, JavaActivity.class));
                }
            } );
        }
    }
}
