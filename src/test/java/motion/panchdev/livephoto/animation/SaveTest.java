package motion.panchdev.livephoto.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import motion.panchdev.livephoto.animation.data.Preferences;
import motion.panchdev.livephoto.animation.geometry.CornerPoint;
import motion.panchdev.livephoto.animation.geometry.Project;

/**
 * The save screen (issue 6): the export through VideoExporter and FrameWriter, the duration and
 * resolution seeks, and the remove-logo dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private Project project;

    /** FileProvider keeps the roots it first read, and each test has its own storage folder. */
    @Before
    public void forgetProviderRoots() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Four vertical stripes: red, green, blue, white. */
    private static Bitmap stripes(int w, int h) {
        Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++) photo.setPixel(x, y, colors[x * 4 / w]);
        return photo;
    }

    /** A saved project of the photo, opened in SaveActivity with the given export size. */
    private SaveActivity open(Bitmap photo, int size) {
        project = new Project(photo);
        int w = photo.getWidth(), h = photo.getHeight();
        project.setCornerPoints(Collections.singletonList(new CornerPoint(w * 0.6f, h / 2f, w * 0.7f, h / 2f)));
        // The mask covers the first stripe.
        Bitmap mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(mask).drawRect(0, 0, w / 4f, h, new Paint());
        project.setMask(mask);
        project.setDuration(6000);
        project.setSize(size);
        project.save(Preferences.getInstance(app));
        Intent intent = new Intent(app, SaveActivity.class).putExtra(SaveActivity.EXTRA_PROJECT, project);
        return Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
    }

    private static File videoFile(Project project) {
        return new File(new File(Environment.getExternalStorageDirectory(), "Movies/PhotoMotion"), project.getName() + ".mp4");
    }

    @Test
    public void saveExportsOneFramePerStepFromThePhotoAndShares() throws Exception {
        // 160x40 at size 840, the largest that the listeners once skipped: 840 x 210.
        final int w = 840, h = 210, frameBytes = w * h * 3 / 2;
        // Pass-through codec: each sample is the frame's NV12 bytes; the empty end of stream adds none.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(frameBytes, frameBytes, (in, out) -> out.put(in)));
        Bitmap photo = stripes(160, 40);
        SaveActivity activity = open(photo, 840);
        activity.findViewById(R.id.btSalvar).performClick();

        Intent chooser = null;
        for (long end = System.currentTimeMillis() + 60000; chooser == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("export did not finish", chooser);
        File file = videoFile(project);
        assertEquals(6000 * 30 / 1000, file.length() / frameBytes);
        assertEquals(0, file.length() % frameBytes);

        // First frame's Y plane against the luma of the photo at the video size, stripe centres.
        byte[] y = new byte[w * h];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(y);
        }
        Bitmap scaled = Bitmap.createScaledBitmap(photo, w, h, true);
        for (int s = 0; s < 4; s++) {
            int px = w * (2 * s + 1) / 8, py = h / 4;
            int c = scaled.getPixel(px, py);
            int luma = Math.round(0.257f * Color.red(c) + 0.504f * Color.green(c) + 0.098f * Color.blue(c) + 16);
            int got = y[py * w + px] & 0xff;
            assertTrue("stripe " + s + ": " + got + " vs " + luma, Math.abs(got - luma) <= 16);
        }
        // The masked first stripe (x below 210) stays the photo's red in every frame.
        int red = Math.round(0.257f * 255 + 16);
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            for (int f = 0; f < 6000 * 30 / 1000; f++) {
                in.readFully(y);
                in.skipBytes(w * h / 2);
                for (int px = 10; px < 200; px += 10)
                    for (int py = 10; py < h; py += 50)
                        assertEquals("frame " + f + " at " + px + "," + py, red, y[py * w + px] & 0xff, 2);
            }
        }

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Another app can't be handed a file:// URI; the content URI reads back the video.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        try (ParcelFileDescriptor shared = app.getContentResolver().openFileDescriptor(stream, "r")) {
            assertEquals(file.length(), shared.getStatSize());
        }
    }

    @Test
    public void failedExportClosesItsDialogAndReportsOnce() throws Exception {
        // 120x80 at 1080: 1080 x 720, and the encoder fails on the first frame.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1080 * 720 * 3 / 2, 1080 * 720 * 3 / 2,
                (in, out) -> { throw new IllegalStateException("encoder stopped"); }));
        SaveActivity activity = open(stripes(120, 80), SaveActivity.MAX_SIZE);
        activity.findViewById(R.id.btSalvar).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        for (long end = System.currentTimeMillis() + 10000; progress.isShowing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.isShowing());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("encoder stopped", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void durationHasAMinimumAndResolutionFollowsTheAspectRatio() {
        SaveActivity activity = open(stripes(900, 600), SaveActivity.MAX_SIZE);
        SeekBar tempo = activity.findViewById(R.id.seekTempoSave);
        TextView txTempo = activity.findViewById(R.id.txTempoSave);
        String seconds = " " + activity.getString(R.string.salvar_tempo_segundos);
        tempo.setProgress(2500);
        assertEquals("7.5" + seconds, txTempo.getText().toString());
        tempo.setProgress(5000);
        assertEquals(4000, tempo.getProgress());
        assertEquals("6" + seconds, txTempo.getText().toString());
        assertEquals(activity.getString(R.string.save_msg_tempo_minimo), ShadowToast.getTextOfLatestToast());

        SeekBar resolucao = activity.findViewById(R.id.seekResolucaoSave);
        TextView txResolucao = activity.findViewById(R.id.txResolucaoSave);
        assertEquals("1080x720", txResolucao.getText().toString());
        resolucao.setProgress(840 - SaveActivity.MIN_SIZE);
        assertEquals("840x560", txResolucao.getText().toString());
        // The ideal size is the photo's longer side.
        activity.findViewById(R.id.txTamanhoIdeal).performClick();
        assertEquals("900x600", txResolucao.getText().toString());

        // Portrait: the longer side is the second value.
        TextView portrait = open(stripes(600, 900), SaveActivity.MAX_SIZE).findViewById(R.id.txResolucaoSave);
        assertEquals("720 x 1080", portrait.getText().toString());
    }

    @Test
    public void removeLogoConfirmOnlyToastsNotLoaded() {
        SaveActivity activity = open(stripes(120, 80), SaveActivity.MAX_SIZE);
        View noLogo = activity.findViewById(R.id.btSalvarSemLogo);
        // Disabled on every start and nothing in the app enables it: the dialog is unreachable by
        // the user, so the test enables it to reach the listener.
        assertFalse(noLogo.isEnabled());
        noLogo.setEnabled(true);
        assertTrue(noLogo.performClick());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.save_msg_propaganda_nao_carregada), ShadowToast.getTextOfLatestToast());
        assertFalse(videoFile(project).exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
