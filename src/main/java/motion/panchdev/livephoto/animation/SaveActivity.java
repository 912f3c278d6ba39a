/*
 * Lets the user choose a duration and a resolution for a stored Project and exports it as an MP4
 * through VideoExporter, then offers the file through a share chooser. onCreate reloads the
 * project from Preferences and primes both seek bars so their listeners write the initial values
 * into the project. It also reattaches an export kept across a configuration change. Each seek
 * listener updates the project on every move and saves it to Preferences when tracking stops.
 * iniciarSalvar locks orientation and outside-touch finishing while the export runs, and both
 * onComplete and onError restore them.
 */
package motion.panchdev.livephoto.animation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import java.io.File;
import java.text.NumberFormat;

import motion.panchdev.livephoto.animation.data.Preferences;
import motion.panchdev.livephoto.animation.engine.ActivityHolder;
import motion.panchdev.livephoto.animation.engine.AppHelper;
import motion.panchdev.livephoto.animation.engine.VideoExporter;
import motion.panchdev.livephoto.animation.geometry.Project;

/**
 * Activity responsible for saving the project to video.
 */

public class SaveActivity extends AppCompatActivity {

    /**
     * Intent extra key under which the caller passes the Project as a Parcelable; only its id is
     * used.
     */
    public static String EXTRA_PROJECT = "PROJETO";

    /**
     * Bounds of the output size chosen on seekResolucao; progress 0 to 480 maps to 600 to 1080.
     */
    public static int MAX_SIZE = 1080;
    public static int MIN_SIZE = 600;
    /**
     * (600 + 1080) / 2 = 840.
     */
    public static int MID_SIZE = (MIN_SIZE+MAX_SIZE)/2;
    private Preferences preferences = Preferences.getInstance( this );

    private NumberFormat formatador;
    private Project project;
    private SeekBar seekTempo, seekResolucao;
    private TextView txTempo, txResolucao, txStatusPropaganda;

    /**
     * Running export, or null when none; cleared in onComplete and onError and handed over across
     * configuration changes.
     */
    private VideoExporter saveTask;

    private boolean salvando = false;
    /**
     * Hands the running export to the next instance of this activity; its progress dialog is
     * dismissed first because it belongs to this instance's window. onCreate picks the task up
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (saveTask!=null) saveTask.dismissProgressDialog();
        return saveTask;
    }
    /**
     * Finishing on outside touch is disabled and orientation pinned to NOSENSOR until onComplete
     * or onError restores both. The file goes to the videos folder as the project name plus .mp4,
     * using the project's duration and size, and the logo bitmap is passed to execute together
     * with the path.
     */
    private void iniciarSalvar(final boolean showOverlay) {
        setFinishOnTouchOutside(false);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        saveTask = new VideoExporter(this, project);
        saveTask.setFrameDuration( project.getDuration() );
        saveTask.setSize(project.getSize());
        saveTask.setShowOverlay(showOverlay);
        File outputFile = new File(AppHelper.getDirectory(getResources().getString(R.string.videos_folder)).getPath() +"/"+ project.getName() + ".mp4");

        saveTask.setListener(new VideoExporter.ExportListener() {
            @Override
            public void onStart(int totalDuration) {
                if (showOverlay) ActivityHolder.getInstance();
                Log.i("PROGRESSO", "INICIOU");
            }

            @Override
            public void onFrame(int percent) {
            }

            @Override
            public void onComplete(File arquivo) {
                saveTask = null;
                Log.i("PROGRESSO", "SALVOU");
                Toast.makeText(SaveActivity.this, getResources().getString(R.string.save_msg_salvo), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("video/*");
                // The authority is the package name plus .provider, which has to match a
                // FileProvider declared for the app, or getUriForFile fails.
                Uri uri = FileProvider.getUriForFile(SaveActivity.this, getPackageName() + ".provider", arquivo);
                intent.putExtra(Intent.EXTRA_TEXT,"This video created by : https://play.google.com/store/apps/details?id="+getPackageName());
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.save_msg_compartilhar)));
                setFinishOnTouchOutside(true);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                AppHelper.notifyFileSaved(SaveActivity.this, arquivo);
            }

            @Override
            public void onError(final String error) {
                saveTask = null;
                // The toast is posted to the UI thread, so it shows whichever thread reports the
                // error.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SaveActivity.this, error, Toast.LENGTH_LONG).show();
                    }
                });
                setFinishOnTouchOutside(true);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        });
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo, null);

        saveTask.execute(outputFile.getPath(), logo);
    }

    private Button saveButton;

    /**
     * Only the no-logo button is affected: when enabled it gets the accent tint, when disabled the
     * disabled-button tint. onCreate calls this with false, so that button starts disabled.
     */
    private void setSaveButtonsEnabled( boolean enable ) {
        saveNoLogoButton.setEnabled( enable );
        ColorStateList colorAccent = AppCompatResources.getColorStateList(this, R.color.colorAccent);
        ColorStateList colorNonAccent = colorAccent;
        if (!enable) colorNonAccent = AppCompatResources.getColorStateList(this, R.color.colorButtonDisabled);
        ViewCompat.setBackgroundTintList(saveNoLogoButton, colorNonAccent);
    }

    /**
     * Target size for the ideal-size label: the larger project side capped at 1080 and rounded up
     * to even, e.g. 719 x 500 gives 720.
     */
    private float selectedSize;
    /**
     * Colors the ideal-size label with the accent only when size equals the truncated
     * selectedSize, otherwise grey.
     */
    private void updateIdealSizeLabel( int size ) {
        int color = size==(int)selectedSize?R.color.colorAccent:R.color.corTextoCinzaDesativado;
        TextView txTamanhoIdeal = findViewById(R.id.txTamanhoIdeal);
        txTamanhoIdeal.setTextColor(AppHelper.getColor(SaveActivity.this, color));
    }
    private Button saveNoLogoButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle( getResources().getString( R.string.salvar_video_titulo ) );
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_save);

        txStatusPropaganda = findViewById( R.id.txStatusPropaganda );

        // Creates the ActivityHolder singleton only when none exists yet.
        if (ActivityHolder.getInstance()==null) ActivityHolder.init(this);

//        ADS
        LinearLayout contentView = findViewById(R.id.banner_container);
        AdConfig.showBanner( this, contentView );

        txStatusPropaganda.setText(
                getResources().getString(R.string.save_msg_propaganda_carregada)
        );

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // The extra only supplies the id; the project used from here on is the copy stored in
        // Preferences, on which load is then called.
        project = getIntent().getParcelableExtra(EXTRA_PROJECT);
        project = preferences.loadProject( project.getId() );
        project.load( this, preferences );

        seekTempo = findViewById(R.id.seekTempoSave);
        // Progress p means a duration of 10000 minus p milliseconds, so 0 is 10000 ms and 8000
        // would be 2000 ms.
        seekTempo.setMax(8000);
        txTempo = findViewById(R.id.txTempoSave);
        seekTempo.setOnSeekBarChangeListener(new DurationSeekListener());

        formatador = NumberFormat.getInstance();
        formatador.setMaximumFractionDigits(1);

        // Read before the seek bar is moved, because each setProgress fires DurationSeekListener,
        // which overwrites the project's duration. Durations under 6000 are raised to 6000, so the
        // target progress is at most 4000 and never trips the minimum-duration warning; 7500 gives
        // 2500.
        int duracao = project.getDuration();
        duracao = duracao < 6000 ? 6000 : duracao;
        // SeekBar calls onProgressChanged only when the value changes; stepping through 1 and 2
        // first makes the listener run for the final value whatever it is, which fills txTempo.
        seekTempo.setProgress(1);
        seekTempo.setProgress(2);
        seekTempo.setProgress(10000 - duracao);

        seekResolucao = findViewById(R.id.seekResolucaoSave);
        seekResolucao.setMax(MAX_SIZE - MIN_SIZE);
        txResolucao = findViewById(R.id.txResolucaoSave);
        seekResolucao.setOnSeekBarChangeListener(new ResolutionSeekListener());
        // Must be set before seekResolucao moves, since the listener's updateIdealSizeLabel reads
        // it.
        selectedSize = Math.min(Math.max(project.getHeight(), project.getWidth()), MAX_SIZE);
        selectedSize = selectedSize%2==0?selectedSize:selectedSize+1;

        // Captured before the setProgress calls below, which run ResolutionSeekListener and
        // overwrite the project's size. Example: 701 gives progress 101, shown and stored as 702.
        int projectSize = project.getSize();

        // Both branches set listeners on the ideal-size label, the save button and the no-logo
        // button. A size below 600 gives negative progress, which SeekBar clamps to 0, meaning 600.
        if (projectSize > MID_SIZE) {
            seekResolucao.setProgress(1);
            seekResolucao.setProgress(2);
            seekResolucao.setProgress(projectSize - MIN_SIZE);
            TextView txTamanhoIdeal = findViewById(R.id.txTamanhoIdeal);
            txTamanhoIdeal.setOnClickListener(new IdealSizeClickListener());
            saveNoLogoButton = findViewById(R.id.btSalvarSemLogo);
            saveNoLogoButton.setOnClickListener(new RemoveLogoListener());
            saveButton = findViewById(R.id.btSalvar);
            saveButton.setOnClickListener(new SaveButtonListener());
        } else {
            seekResolucao.setProgress(1);
            seekResolucao.setProgress(2);
            seekResolucao.setProgress(projectSize - MIN_SIZE);
            TextView txTamanhoIdeal = findViewById(R.id.txTamanhoIdeal);
            txTamanhoIdeal.setOnClickListener(new IdealSizeClickListener());
            saveNoLogoButton = findViewById(R.id.btSalvarSemLogo);
            saveNoLogoButton.setOnClickListener(new RemoveLogoListener());
            saveButton = findViewById(R.id.btSalvar);
            saveButton.setOnClickListener(new SaveButtonListener());
        }

        setFinishOnTouchOutside(true);

        // Non-null only after a configuration change during an export. The task is rebound to this
        // activity, and when wasCancelled() returns true outside-touch finishing is turned off and
        // its progress dialog is shown again.
        VideoExporter task = (VideoExporter) getLastCustomNonConfigurationInstance();
        if (task!=null) {
            saveTask = task;
            saveTask.setContext(this);
            if (saveTask.wasCancelled()) {
                setFinishOnTouchOutside(false);
                saveTask.showProgressDialog();
            }
        }

        setSaveButtonsEnabled(false);
    }

    /**
     * Asks before removing the logo: the confirm button only shows a toast, and the neutral button
     * calls AppHelper.openProfessional.
     */
    class RemoveLogoListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            AlertDialog.Builder alerta = new AlertDialog.Builder( SaveActivity.this );
            alerta.setTitle(getResources().getString(R.string.save_msg_retirar_logo_titulo));
            alerta.setMessage(getResources().getString(R.string.save_msg_retirar_logo_texto));
            alerta.setPositiveButton( R.string.save_msg_retirar_logo_confirm_button, new ConfirmRemoveLogoListener() );
            alerta.setNeutralButton( R.string.msg_professional_confirm, new CancelRemoveLogoListener() );
            alerta.create().show();
        }
        class ConfirmRemoveLogoListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Toast.makeText(SaveActivity.this, getResources().getString(R.string.save_msg_propaganda_nao_carregada), Toast.LENGTH_LONG).show();
            }
        }
        class CancelRemoveLogoListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AppHelper.openProfessional(SaveActivity.this);
            }
        }
    }
    class IdealSizeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Moving the bar fires ResolutionSeekListener, which updates the label and project
            // size; 1080 gives progress 480.
            seekResolucao.setProgress((int)selectedSize - MIN_SIZE);
        }
    }

    class ResolutionSeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            // Maps progress to an even size from 600 to 1080: with max 480, progress 241 gives
            // 841, raised to 842. The other side keeps the project's aspect ratio, e.g. a 1920 x
            // 1080 project at 840 reads 840x473.
            float percentual = ((float)i)/seekBar.getMax();
            int altura = MIN_SIZE + Math.round(percentual*(MAX_SIZE-MIN_SIZE));
            int diff = altura%2;
            if (diff!=0) altura++;
            String res;
            if (project.getWidth()>project.getHeight()) {
                res = altura + "x" + Math.round(altura * (((float) project.getHeight()) / project.getWidth()));
            } else
                res = Math.round(altura*(((float)project.getWidth())/project.getHeight())) +" x "+altura;
            txResolucao.setText(res);
            updateIdealSizeLabel( altura );

            // Only updates the in-memory project; saving waits for onStopTrackingTouch.
            project.setSize( altura );

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            project.save(preferences);
        }

    }
    class SaveButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            iniciarSalvar( false );
        }
    }

    class DurationSeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            // Progress above 4000 means a duration under 6000 ms; the bar snaps back to 4000, and
            // that setProgress re-enters this method and sets 6000 ms.
            if (10000-i<6000) {
                AppHelper.warnMinimumDuration( SaveActivity.this );
                seekTempo.setProgress(4000);
                return;
            }
            float percentual = ((float)i)/seekBar.getMax();
            // Example: progress 2000 gives 10000 minus 2000 = 8000 ms, and the label shows 8 with
            // at most one decimal, so 7500 shows 7.5.
            int novaDuracao = 10000 - Math.round(8000*percentual);

            project.setDuration( novaDuracao );
            txTempo.setText(formatador.format(project.getDuration() / 1000f)+" "+ getResources().getString(R.string.salvar_tempo_segundos));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            project.save(preferences);
        }

    }
}
