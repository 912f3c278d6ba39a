package motion.panchdev.livephoto.animation.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;

import motion.panchdev.livephoto.animation.R;

//Funcoes auxiliares do app: pastas, cores, avisos e camadas da mascara
public class AppHelper {

    /**
     * The folder with the given relative path under the external storage, made if absent. For
     * example, "Movies/PhotoMotion" is the folder MainActivity lists.
     */
    public static File getDirectory(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Asks the media scanner to index the new file, so galleries show it.
     */
    public static void notifyFileSaved(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * Opens the store page of the professional version; nothing is unlocked here.
     */
    public static void openProfessional(Activity activity) {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName() + ".pro");
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static void warnMinimumDuration(Context context) {
        Toast.makeText(context, context.getResources().getString(R.string.save_msg_tempo_minimo), Toast.LENGTH_SHORT).show();
    }

    /**
     * The photo with the masked area cut out; this is the layer the mesh moves. A null mask gives a
     * copy of the whole photo.
     */
    public static Bitmap createAnimatedLayer(Bitmap image, Bitmap mask, Bitmap.Config config) {
        Bitmap layer = Bitmap.createBitmap(image.getWidth(), image.getHeight(), config);
        Canvas canvas = new Canvas(layer);
        canvas.drawBitmap(image, 0, 0, null);
        if (mask != null) drawMask(canvas, mask, PorterDuff.Mode.DST_OUT);
        return layer;
    }

    /**
     * Only the masked area of the photo, drawn still over the moving layer. A null mask gives an
     * empty transparent layer.
     */
    public static Bitmap createStaticLayer(Bitmap image, Bitmap mask, Bitmap.Config config) {
        Bitmap layer = Bitmap.createBitmap(image.getWidth(), image.getHeight(), config);
        if (mask == null) return layer;
        Canvas canvas = new Canvas(layer);
        canvas.drawBitmap(image, 0, 0, null);
        drawMask(canvas, mask, PorterDuff.Mode.DST_IN);
        return layer;
    }

    /**
     * The mask may be kept at another size than the image, so it is stretched over the whole
     * canvas.
     */
    private static void drawMask(Canvas canvas, Bitmap mask, PorterDuff.Mode mode) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setFilterBitmap(true);
        paint.setXfermode(new PorterDuffXfermode(mode));
        canvas.drawBitmap(mask, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paint);
    }
}
