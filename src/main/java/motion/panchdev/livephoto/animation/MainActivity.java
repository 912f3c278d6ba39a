/*
 * Lists the files of a PhotoMotion folder under the external Movies directory as a three-column
 * grid of thumbnails. onCreate sets up the RecyclerView and starts loadVideos, whose background
 * task fills fileNames, filePaths, thumbnails and videoItems. onPostExecute then builds an
 * AlbumAdapter from videoItems and thumbnails on the UI thread. The logo and home buttons both
 * return to StartScreenActivity and finish this screen.
 */
package motion.panchdev.livephoto.animation;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    String[] fileNames;
    String[] filePaths;
    File[] files;
    File videosDir;
    /**
     * Filled in the same order as videoItems, so index i of both lists describes the same file;
     * AlbumAdapter receives both.
     */
    ArrayList<Bitmap> thumbnails = new ArrayList<>();
    List<AlbumItem> videoItems = new ArrayList<>();

    private AlbumAdapter adapter;
    private RecyclerView recyclerView;
    ImageView logoButton;
    ImageView homeButton;

    /**
     * onPreExecute shows a progress dialog on the UI thread, doInBackground reads the folder off
     * it, and onPostExecute dismisses the dialog and attaches the adapter.
     */
    private void loadVideos() {
        new AsyncTask<Void, String, String>() {
            ProgressDialog progressDialog;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.setMessage("Get All Video File...");
                progressDialog.show();
            }
            @Override
            protected String doInBackground(Void... voids) {
                String state = Environment.getExternalStorageState();
                if (state.equals(Environment.MEDIA_MOUNTED)) {
                    // mkdirs creates the folder when absent, so on a first run the listing below
                    // is simply empty.
                    videosDir = new File(Environment.getExternalStorageDirectory() + File.separator + "/Movies/" + "PhotoMotion" + "/");
                    videosDir.mkdirs();
                } else {
                    // Toasts must be shown from the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Error! No SDCARD Found!", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                // When storage is not mounted videosDir stays null, nothing is added and the
                // adapter is later built from empty lists.
                if (videosDir != null && videosDir.isDirectory()) {
                    files = videosDir.listFiles();
                    filePaths = new String[files.length];
                    fileNames = new String[files.length];
                    for (int i = 0; i < files.length; i++) {
                        filePaths[i] = files[i].getAbsolutePath();
                        Log.e("----cv----vedipfullpath", files[i].getAbsolutePath());
                        thumbnails.add(ThumbnailUtils.createVideoThumbnail(filePaths[i],
                                MediaStore.Images.Thumbnails.MICRO_KIND));
                        Log.e("------------arraybitmap", "" + thumbnails);
                        fileNames[i] = files[i].getName();
                    }
                    // Second pass pairs each path with its name by the shared index j.
                    for (int j = 0; j < filePaths.length; j++) {
                        videoItems.add(new AlbumItem(filePaths[j], fileNames[j]));

                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                progressDialog.dismiss();
                // Runs only after doInBackground has finished, so the lists are complete before
                // the adapter reads them; recyclerView was assigned in onCreate before loadVideos
                // started.
                adapter = new AlbumAdapter(MainActivity.this, R.layout.listview_item, videoItems,thumbnails);
                recyclerView.setAdapter(adapter);

            }
        }.execute();

    }



    @Override
    public void onBackPressed() {
        // Closes this screen directly instead of calling super.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
         setContentView(R.layout.activity_main_new);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        loadVideos();

        logoButton = findViewById( R.id.ivNomeTopo );
        logoButton.setOnClickListener(new LogoClickListener());
        homeButton = findViewById( R.id.ivHome );
        homeButton.setOnClickListener(new HomeClickListener());

    }
    class LogoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Starts a new StartScreenActivity on top of the current task, so an earlier
            // StartScreenActivity below this one stays in the stack.
            Intent intent = new Intent(MainActivity.this, StartScreenActivity.class);
            startActivity(intent);
            finish();
        }
    }
    class HomeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            Intent intent = new Intent(MainActivity.this, StartScreenActivity.class);
            // NEW_TASK with CLEAR_TASK clears the whole task first, leaving the new
            // StartScreenActivity as its only activity.
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
            startActivity(intent);
            finish();
        }

    }
}
