/*
 * Renders the project's animated photo into a video file on an AsyncTask background thread.
 * onPreExecute turns frameDurationMs into a frame count at 30 fps, calls the listener's onStart
 * and shows the progress dialog. doInBackground sizes the video, builds a Mosaic from the
 * project's corner points, and for each frame blends two renders half a cycle apart, draws a
 * prebuilt masked overlay and an optional logo, then hands the frame to a FrameWriter. On failure
 * with a listener set, the exception message goes into error and the task cancels itself so
 * onCancelled calls onError; otherwise onPostExecute calls onComplete. setFrameDuration and
 * setSize only take effect if called before execute.
 */
package motion.panchdev.livephoto.animation.engine;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;

import motion.panchdev.livephoto.animation.R;
import motion.panchdev.livephoto.animation.geometry.CornerPoint;
import motion.panchdev.livephoto.animation.geometry.Project;
import motion.panchdev.livephoto.animation.rendering.Mosaic;

public class VideoExporter extends AsyncTask<Object, Integer, Object> {
    /**
     * Length of one animation cycle in milliseconds; at 30 fps the default 2000 gives 60 frames.
     */
    private int frameDurationMs = 2000;
    private Context context;
    private ExportListener listener;
    private ProgressDialog progressDialog;
    private Project project;
    private File outputFile;
    private String outputPath;
    private int frameCount;
    /**
     * Pixel length of the video's longer side; the constructor sets it to the project's larger
     * dimension.
     */
    private int size;

    private boolean showOverlay = true;

    private boolean cancelled = false;

    /**
     * Text handed to onError; doInBackground replaces it with the exception message when the
     * export fails.
     */
    private String error = "Cancelado";

    public VideoExporter(Context context, Project project) {
        this.context = context;
        this.project = project;
        this.size = project.getWidth() > project.getHeight() ? project.getWidth() : project.getHeight();
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(ExportListener listener) {
        this.listener = listener;
    }

    public void setShowOverlay(boolean show) {
        this.showOverlay = show;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        // AsyncTask runs this on the UI thread, so the dialog and listener can be touched here.
        reportProgress(values);
    }

    protected void reportProgress(Integer... values) {
        super.onProgressUpdate(values);

        if (progressDialog != null) {
            // values[0] is the zero-based frame index, so frame 29 of 60 gives round(30 / 60 *
            // 100) = 50 percent.
            int value = Math.round(((float)(values[0] + 1) / frameCount)*100);
            progressDialog.setProgress(value);
        }
        if (listener != null) {
            // The listener receives a one-based frame number.
            listener.onFrame(values[0] + 1);

            Log.w("------INFO", "SALVANDO FRAME " + (values[0] +1) + " DE " + values[1]);
        }
    }

    public boolean wasCancelled() {

        return cancelled;
    }

    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);

            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.setTitle(context.getResources().getString(R.string.save_msg_gerando));
            progressDialog.setCanceledOnTouchOutside(false);

            // NOT_TOUCH_MODAL lets touches outside the dialog reach windows behind it, and
            // KEEP_SCREEN_ON keeps the display awake while the dialog shows.
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        progressDialog.show();
    }

    public void setFrameDuration(int frameDurationMs) {

        this.frameDurationMs = frameDurationMs;
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

    }

    @Override
    protected Object doInBackground(Object... params) {

        // params[0] must be the output path String; an optional params[1] is the logo Bitmap.
        outputPath = (String)params[0];
        Bitmap logo = null;
        if (params.length > 1) {
            logo = (Bitmap)params[1];
        }

        outputFile = new File(outputPath);
        // Any existing file at the path is deleted before the writer is created.
        if (outputFile.exists()) {

            outputFile.delete();
        }

        FrameWriter frameWriter = null;
        try {
            // The longer side gets size and the shorter side keeps the aspect ratio, e.g. a
            // 1200x800 project with size 1000 gives width 1000 and height round(666.7) = 667.
            int videoWidth = project.getWidth() > project.getHeight() ? size : Math.round(size * ((float)project.getWidth()/project.getHeight()));
            // Odd dimensions are raised by one to make them even, so 667 becomes 668.
            if (videoWidth % 2 != 0)
                videoWidth++;
            int videoHeight = project.getWidth() < project.getHeight() ? size : Math.round(size * ((float)project.getHeight()/project.getWidth()));
            if (videoHeight % 2 != 0)
                videoHeight++;

            frameWriter = new FrameWriter(outputFile, videoWidth, videoHeight, 30.0f, frameDurationMs);

            // Height-to-width ratio keeps the logo's aspect when it is scaled to logoWidth.
            float logoRatio = logo == null ? 0 : logo.getHeight() / (float)logo.getWidth();

            // Logo width is 15% of the longer video side but at least 80 px, so a 400-px video
            // still gets an 80-px logo.
            float logoWidth = (Math.max(videoWidth, videoHeight)) * 0.15f;
            if (logoWidth < 80)
                logoWidth = 80f;

            Bitmap scaledLogo = logo == null ? null : Bitmap.createScaledBitmap(logo, Math.round(logoWidth), Math.round(logoWidth * logoRatio), true);

            Paint logoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            logoPaint.setFilterBitmap(true);

            Paint gradientPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            gradientPaint.setFilterBitmap(true);
            gradientPaint.setStyle(Paint.Style.FILL);
            gradientPaint.setColor(Color.WHITE);
            // Both endpoints share one y, so the gradient varies only along x, from opaque white
            // at the left edge to transparent white at half the width; CLAMP keeps it transparent
            // beyond that.
            LinearGradient gradient = new LinearGradient(0, scaledLogo == null ? 0 : scaledLogo.getHeight(),videoWidth/2, scaledLogo == null ? 0 : scaledLogo.getHeight(), Color.WHITE, Color.argb(0, 255, 255, 255), Shader.TileMode.CLAMP);
            gradientPaint.setShader(gradient);



            Bitmap frameBitmap = Bitmap.createScaledBitmap(project.getImage(), videoWidth,videoHeight, true);

            // Converts project coordinates to video pixels; the corner points and the mask are
            // scaled by this factor.
            float scale = (float)videoWidth/project.getWidth();

            Bitmap maskBitmap = project.getMask() != null ? Bitmap.createScaledBitmap(project.getMask(), Math.round(project.getMask().getWidth()*scale), Math.round(project.getMask().getHeight()*scale),true):null;

            Mosaic mosaic = new Mosaic(AppHelper.createAnimatedLayer(frameBitmap, maskBitmap, Bitmap.Config.ARGB_8888));
            for (CornerPoint corner: project.getCornerPoints()) {
                mosaic.addSite(corner.scaled(scale));
            }

            mosaic.setImage(AppHelper.createAnimatedLayer(frameBitmap, maskBitmap, Bitmap.Config.ARGB_8888));

            Paint borderPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

            // Built once before the loop: the mosaic render with the static layer drawn on top,
            // laid over every frame.
            Bitmap maskedImage = Bitmap.createBitmap(mosaic.render(Bitmap.Config.ARGB_8888));


            Canvas maskedCanvas = new Canvas(maskedImage);
            maskedCanvas.drawBitmap(AppHelper.createStaticLayer(frameBitmap, maskBitmap, Bitmap.Config.ARGB_8888),0,0, borderPaint);

            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            p.setFilterBitmap(true);
            p.setAntiAlias(true);


            // One bitmap is reused for all frames and never cleared, so each frame is drawn over
            // the previous one, starting from the scaled photo.
            Bitmap image = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
            Canvas imageCanvas = new Canvas(image);



            imageCanvas.drawBitmap(frameBitmap, 0, 0, p);

            for (int i = 0; i < frameCount; i++) {
                // Frame time in milliseconds, e.g. frame 15 is at 500 ms.
                float timePosition = i * 1000.0f / 30.0f;

                // two renders half a cycle apart, cross-faded by their alpha
                Bitmap bmp1 = FrameRenderer.getInstance().renderFrame(mosaic, frameDurationMs, 30.0f, timePosition, Bitmap.Config.ARGB_8888);
                // Shifts by half a cycle and wraps, e.g. with 2000 ms, 1500 becomes (1000 + 1500)
                // % 2000 = 500.
                timePosition = (frameDurationMs / 2.0f + timePosition) % frameDurationMs;
                Bitmap bmp2 = FrameRenderer.getInstance().renderFrame(mosaic, frameDurationMs, 30.0f, timePosition, Bitmap.Config.ARGB_8888);

                // Each render's alpha comes from computeAlpha at that render's own time position.
                p.setAlpha(FrameRenderer.getInstance().computeAlpha(frameDurationMs, i * 1000.0f / 30.0f));
                imageCanvas.drawBitmap(bmp1, 0,0,p);
                p.setAlpha(FrameRenderer.getInstance().computeAlpha(frameDurationMs, timePosition));
                imageCanvas.drawBitmap(bmp2, 0,0,p);
                // The masked overlay goes on after both renders, so its opaque parts cover the
                // animation.
                imageCanvas.drawBitmap(maskedImage,0,0,borderPaint);
                if (showOverlay && scaledLogo != null) {
                    float top = logoWidth * 0.1f;
                    // A band from 5 px above to 5 px below the logo spans the full width behind
                    // it; the logo sits inset by 10% of its width from the top-left corner.
                    imageCanvas.drawRect(0, top - 5, videoWidth, top + scaledLogo.getHeight() + 5, gradientPaint);
                    imageCanvas.drawBitmap(scaledLogo, top, top, logoPaint);
                }
                frameWriter.addFrame(image);

                // Arrives in onProgressUpdate as values[0] and values[1].
                publishProgress(i, frameCount);
            }

            // The listener's onComplete has the media scanner register the finished file: the
            // MediaStore refuses a _data path from apps targeting Android 10 and later.
            frameWriter.finish();

        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Releases the writer's resources when the export fails partway.
            if (frameWriter != null) frameWriter.release();
            if (listener != null) {
                // onCancelled reports the error on the UI thread.
                error = ex.getMessage();
                    // Cancelling makes AsyncTask run onCancelled on the UI thread instead of
                    // onPostExecute.
                    this.cancel(true);

            }
        }

        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        cancelled = true;
        dismissProgressDialog();

        if (listener != null) {
            listener.onError(error);

        }
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        // Clearing the reference makes the next showProgressDialog build a new dialog.
        progressDialog = null;

        cancelled = false;

        if (listener != null) {
            listener.onComplete(outputFile);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Rounds cycle length times 30 fps, e.g. 1000 ms gives 30 frames and 50 ms gives
        // round(1.5) = 2.
        frameCount = Math.round(frameDurationMs * 30.0f / 1000.0f);

        if (listener != null) {
            listener.onStart(frameCount);
        }

        showProgressDialog();

        // From here until onPostExecute clears it, wasCancelled reports true while the export
        // runs.
        cancelled = true;
    }

    /**
     * The task calls these from AsyncTask's UI-thread callbacks: onStart with the frame count,
     * onFrame with a one-based index, then either onComplete or onError.
     */
    public interface ExportListener {
        void onStart(int numberOfFrames);
        void onComplete(File savedFile);
        void onError(String error);
        void onFrame(int currentFrame);
    }
}
