/*
 * Plays the video whose path arrives in the launching intent and offers buttons to share that file
 * or to leave the screen. onCreate sets filePath, which every share listener turns into a content
 * URI through FileProvider with the authority set to the package name plus ".provider". A provider
 * with that authority and a path covering the file must be configured, or getUriForFile throws
 * IllegalArgumentException. The app-specific buttons restrict the send to one package and fall
 * back to a toast or a store listing when that app is absent. The generic button offers every app
 * that accepts the send.
 */
package motion.panchdev.livephoto.animation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ViewImage extends Activity {
    ImageView moreButton, whatsappButton, facebookButton, googleButton, nameTopButton, homeButton, instaButton;
    int position;
    ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    VideoView videoView;
    /**
     * Set in onCreate from the "filepath" extra and read by every share listener; a null value
     * makes new File(filePath) throw NullPointerException.
     */
    String filePath;

    @Override
    public void onBackPressed() {
        // Replaces the default back behavior: the album screen finished itself before launching
        // this one, so MainActivity is started explicitly and this screen is closed.
        startActivity(new Intent(ViewImage.this, MainActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        // Expects the extras that AlbumAdapter puts: "position" and "filepath".
        // getExtras() is null if the screen is launched without them.
        Intent intent = getIntent();
        // getInt returns 0 when the key is absent.
        position = intent.getExtras().getInt("position");
        filePath = getIntent().getExtras().getString("filepath");
        Log.e("---------vediopath", String.valueOf(filePath));

        videoView = findViewById(R.id.full_video_view);
        videoView.setVideoPath(filePath);
        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        // VideoView accepts start() before the file is prepared and begins playback once
        // preparation completes.
        videoView.start();

        moreButton = findViewById(R.id.more);
        moreButton.setOnClickListener(new GenericShareListener());

        whatsappButton = findViewById(R.id.whatsup);
        whatsappButton.setOnClickListener(new WhatsAppShareListener());

        googleButton = findViewById(R.id.google);
        googleButton.setOnClickListener(new GooglePlusShareListener());

        facebookButton = findViewById(R.id.fb);
        facebookButton.setOnClickListener(new FacebookShareListener());

        instaButton = findViewById(R.id.insta);
        instaButton.setOnClickListener(new InstagramShareListener());

        nameTopButton = findViewById(R.id.ivNomeTopo);
        nameTopButton.setOnClickListener(new BackToMainListener());

        homeButton = findViewById(R.id.ivHome);
        homeButton.setOnClickListener(new HomeClickListener());

    }

    class HomeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(ViewImage.this, StartScreenActivity.class);
            // Unlike the other navigation buttons this one does not finish, so this screen stays
            // on the back stack beneath StartScreenActivity.
            startActivity(intent);
        }
    }

    class BackToMainListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startActivity(new Intent(ViewImage.this, MainActivity.class));
            finish();
        }
    }
    class InstagramShareListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // setPackage limits resolution to one app, so queryIntentActivities returns an empty
            // list when that app is not installed; this is how its absence is detected here.
            shareIntent.setType("video/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ViewImage.this, getPackageName() + ".provider", new File(filePath)));
            shareIntent.setPackage("com.instagram.android");
            boolean instagramAppFound = false;
            List<ResolveInfo> matches =getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for(ResolveInfo info: matches ) {
                if(info.activityInfo.packageName.startsWith("com.instagram.android")) {
                    // Pins the first matching activity so that startActivity opens it directly.
                    shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    instagramAppFound = true;
                    break;
                }
            }
            if(instagramAppFound)
            {
                startActivity(shareIntent);
            }
            else
            {
                // Reached when no activity in the target package accepts a video send.
                Toast.makeText(ViewImage.this,"Instagram App is not installed", Toast.LENGTH_LONG).show();

            }


        }
    }
    class FacebookShareListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Sends the file to one target package through a chooser, then checks that package
            // with getPackageInfo; a NameNotFoundException from that check opens the app's store
            // listing. The check runs after the chooser has been started, so when the package is
            // missing the store listing is launched as well.
            PackageManager pm = ViewImage.this.getApplicationContext().getPackageManager();
            try {

                Uri videoUri = FileProvider.getUriForFile(ViewImage.this, getPackageName() + ".provider", new File(filePath));
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setPackage("com.facebook.katana");
                // The send carries both a fixed text and the file stream, and the wildcard MIME
                // type lets any activity in the package match.
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Text");
                shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                shareIntent.setType("*/*");
                // Lets the receiving app read the content URI for the duration of the send.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ViewImage.this.startActivity(Intent.createChooser(shareIntent, "send"));
                Log.w("---file---dsfsd-----",""+videoUri);

                // Only the exception matters here; the returned PackageInfo is discarded.
                pm.getPackageInfo("com.facebook.katana", PackageManager.GET_META_DATA);


            } catch (PackageManager.NameNotFoundException e) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.katana&hl=en"));
                // Starting an activity from the application context requires
                // FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ViewImage.this.getApplicationContext().startActivity(intent);
            }


        }
    }

    class GooglePlusShareListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Same send-then-check flow as FacebookShareListener, with a different target package
            // and store listing.
            PackageManager pm = ViewImage.this.getApplicationContext().getPackageManager();
            try {

                Uri videoUri = FileProvider.getUriForFile(ViewImage.this, getPackageName() + ".provider", new File(filePath));
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setPackage("com.google.android.apps.plus");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Text");
                shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                shareIntent.setType("*/*");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ViewImage.this.startActivity(Intent.createChooser(shareIntent, "send"));
                Log.w("-file---dsfsd-----",""+videoUri);

                pm.getPackageInfo("com.google.android.apps.plus", PackageManager.GET_META_DATA);


            } catch (PackageManager.NameNotFoundException e) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.plus&hl=en"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ViewImage.this.getApplicationContext().startActivity(intent);
            }


        }
    }

    class WhatsAppShareListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Identical in structure to the other app-specific listeners; only the package name
            // differs.
            PackageManager pm = ViewImage.this.getApplicationContext().getPackageManager();
            try {

                Uri videoUri = FileProvider.getUriForFile(ViewImage.this, getPackageName() + ".provider", new File(filePath));
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setPackage("com.whatsapp");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Text");
                shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                shareIntent.setType("*/*");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ViewImage.this.startActivity(Intent.createChooser(shareIntent, "send"));
                Log.w("-----file---dsfsd-----",""+videoUri);

                pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);


            } catch (PackageManager.NameNotFoundException e) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp&hl=en"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ViewImage.this.getApplicationContext().startActivity(intent);
            }


        }

    }


    class GenericShareListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // No package is set, so the chooser lists every app that accepts a send with any MIME
            // type.
            Uri videoUri = FileProvider.getUriForFile(ViewImage.this, getPackageName() + ".provider", new File(filePath));
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("*/*");
            Log.w("---uri", "" + videoUri);
            share.putExtra(Intent.EXTRA_STREAM, videoUri);

            // The chooser title is the text shown above the list of apps.
            startActivity(Intent.createChooser(share, "Share Image Tutorial"));

        }
    }
}
