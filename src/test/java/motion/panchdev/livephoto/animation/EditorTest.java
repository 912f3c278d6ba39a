/*
 * Runs Robolectric tests that drive the JavaActivity editor. open saves a solid-colour PNG in the
 * cache, starts the editor, answers its ACTION_PICK with that file and idles the main looper.
 * Tools are chosen by clicking their buttons. drag maps working-image points to the screen through
 * the ImageView's image matrix and sends down, move and up events, while touch builds multi-finger
 * events in screen coordinates. Results are read back from the PageAnimator singleton's overlays,
 * the ToolbarController mask bitmap, the ImageView drawable and Preferences.
 */
package motion.panchdev.livephoto.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import motion.panchdev.livephoto.animation.data.Preferences;
import motion.panchdev.livephoto.animation.engine.PageAnimator;
import motion.panchdev.livephoto.animation.engine.ToolbarController;
import motion.panchdev.livephoto.animation.geometry.CornerPoint;
import motion.panchdev.livephoto.animation.geometry.Project;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /**
     * Set by open or by cancelledPickFinishes. click, drag and touch all act on this instance.
     */
    private JavaActivity editor;

    /**
     * Opens the editor and answers its pick with a photo file of the given size.
     */
    private JavaActivity open(int width, int height) throws Exception {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The preview test later checks green ≈ 120 and blue ≈ 200 at one pixel, which shows it is
        // this photo being played.
        photo.eraseColor(Color.rgb(40, 120, 200));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        editor = Robolectric.buildActivity(JavaActivity.class).setup().get();
        // The editor asks for a photo as soon as it starts, and the test answers that request with
        // the PNG's file Uri.
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        return editor;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
        idle();
    }

    /**
     * A finger going through the given working-image points, mapped to the screen through the
     * image's matrix.
     */
    private void drag(float... xy) {
        ImageView image = editor.findViewById(R.id.ivImagem);
        long down = SystemClock.uptimeMillis();
        // i moves two floats at a time. The first pair sends DOWN, the last pair sends UP and any
        // middle pairs send MOVE, each at down + i ms. A repeated pair such as (600, 400, 600,
        // 400) acts as a tap: DOWN and UP at the same point.
        for (int i = 0; i < xy.length; i += 2) {
            float[] p = {xy[i], xy[i + 1]};
            // The matrix is read again for each point, and mapPoints turns working-image
            // coordinates into view coordinates.
            Matrix matrix = new Matrix(image.getImageMatrix());
            matrix.mapPoints(p);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            image.dispatchTouchEvent(MotionEvent.obtain(down, down + i, action, p[0], p[1], 0));
        }
    }

    /**
     * One event with a finger at each given screen point; pointer ids follow the order.
     */
    private void touch(int action, float... xy) {
        // One finger per pair, with id equal to its index. For example, (100, 100, 200, 100) gives
        // finger 0 at x 100 and finger 1 at x 200.
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < fingers.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Both the down time and the event time are 0. Meta and button state, device, edge flags,
        // source and flags are all 0, with a precision of 1 on each axis.
        editor.findViewById(R.id.ivImagem).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, action, fingers.length, fingers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static List<CornerPoint> points() {
        final List<CornerPoint> points = new ArrayList<>();
        PageAnimator.getInstance().visitOverlays(new PageAnimator.OverlayVisitor() {
            @Override
            public void onOverlay(CornerPoint overlay) {
                points.add(overlay);
            }
        });
        return points;
    }

    private static CornerPoint pointNear(float x, float y) {
        for (CornerPoint point : points()) {
            // Matches on the base position within 1.5 px and returns the first such point, or
            // null.
            if (Math.hypot(point.getX() - x, point.getY() - y) < 1.5) return point;
        }
        return null;
    }

    private static int maskAlpha(int x, int y) {
        Bitmap mask = ToolbarController.getMaskBitmap();
        // Before any mask exists, every pixel reads as alpha 0.
        return mask == null ? 0 : Color.alpha(mask.getPixel(x, y));
    }

    @Test
    public void movementStabilizeAndMaskChangeTheEditorAndUndoRedoTakeBackTheNewestStep() throws Exception {
        open(400, 300);
        click(R.id.btMovimento);
        // Start, middle and end points. The new point sits at (100, 100), and its target must land
        // within 1.5 px of the last point, (140, 110).
        drag(100, 100, 120, 100, 140, 110);
        CornerPoint moving = pointNear(100, 100);
        assertFalse(moving.isFixed());
        assertEquals(140, moving.getTargetX(), 1.5);
        assertEquals(110, moving.getTargetY(), 1.5);

        click(R.id.btEstabilizar);
        // A 400 × 300 photo gives an 800 × 600 working image, so (600, 400) lies inside it. A tap
        // there adds a fixed point.
        drag(600, 400, 600, 400);
        assertTrue(pointNear(600, 400).isFixed());

        click(R.id.btMask);
        // The stroke runs along y = 300 from x 300 to 340. Its middle must be painted, while the
        // far point (600, 100) stays clear.
        drag(300, 300, 320, 300, 340, 300);
        assertTrue(maskAlpha(320, 300) > 0);
        assertEquals(0, maskAlpha(600, 100));
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.detalhesTopo).getVisibility());

        // Undo takes back the newest step, which is the mask stroke. After redo restores it, two
        // undos remove the stroke and then the fixed point. One redo brings back only that point,
        // leaving 2 points.
        click(R.id.btUndo);
        assertEquals(0, maskAlpha(320, 300));
        click(R.id.btRedo);
        assertTrue(maskAlpha(320, 300) > 0);
        click(R.id.btUndo);
        click(R.id.btUndo);
        assertNull(pointNear(600, 400));
        assertNotNull(pointNear(100, 100));
        click(R.id.btRedo);
        assertTrue(pointNear(600, 400).isFixed());
        assertEquals(2, points().size());
    }

    @Test
    public void selectByRectangleAndByTapThenDeleteAndUndoTheDeletion() throws Exception {
        open(400, 300);
        click(R.id.btEstabilizar);
        drag(200, 200, 200, 200);
        drag(500, 300, 500, 300);
        click(R.id.btSelect);
        // This rectangle from (150, 150) to (250, 250) encloses only the point at (200, 200).
        drag(150, 150, 250, 250);
        assertTrue(pointNear(200, 200).isSelected());
        assertFalse(pointNear(500, 300).isSelected());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.btDelete).getVisibility());

        // A tap 5 px off on each axis (about 7 px away) selects the point at (500, 300) and clears
        // the earlier selection.
        drag(505, 305, 505, 305);
        assertTrue(pointNear(500, 300).isSelected());
        assertFalse(pointNear(200, 200).isSelected());

        click(R.id.btDelete);
        assertNull(pointNear(500, 300));
        assertNotNull(pointNear(200, 200));
        click(R.id.btUndo);
        assertNotNull(pointNear(500, 300));
    }

    @Test
    public void sequenceDragAddsPointsOneRadiusApartEachAimedAtTheNext() throws Exception {
        open(400, 300);
        click(R.id.btMovSequence);
        drag(100, 300, 150, 300, 250, 300, 330, 300);
        List<CornerPoint> points = points();
        assertEquals(3, points.size());
        for (int i = 0; i < 3; i++) {
            // The expected points sit at x 100, 164 and 228, aimed at 164, 228 and 292. The drag
            // reaches x 330 but yields only these three points.
            CornerPoint point = pointNear(100 + 64 * i, 300);
            assertFalse(point.isFixed());
            assertEquals(100 + 64 * (i + 1), point.getTargetX(), 0.5);
        }
        // A single undo removes all three points, so the sequence counts as one step.
        click(R.id.btUndo);
        assertTrue(points().isEmpty());
    }

    @Test
    public void playRunsFramesThroughTheListenerUntilStop() throws Exception {
        open(400, 300);
        click(R.id.btMovimento);
        // This draws an arrow 40 px long from (400, 300) to (440, 300).
        drag(400, 300, 440, 300);
        ImageView image = editor.findViewById(R.id.ivImagem);
        Bitmap editing = ((BitmapDrawable) image.getDrawable()).getBitmap();

        click(R.id.btPlay);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Bitmap playing = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Playing swaps the drawable for a different bitmap.
        assertTrue(playing != editing);
        assertFalse(editor.findViewById(R.id.btMovimento).isEnabled());
        // the preview shows the photo, without the editor's point marks
        int pixel = playing.getPixel(400, 300);
        // A tolerance of 4 allows small colour rounding.
        assertEquals(120, Color.green(pixel), 4);
        assertEquals(200, Color.blue(pixel), 4);

        // Sliding the speed to 2 s while playing: the loop restarts at that length, and the moving
        // point stays within its arrow's reach of 40 px.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SeekBar speed = editor.findViewById(R.id.seekTempoVelocidade);
        long down = SystemClock.uptimeMillis();
        speed.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, speed.getWidth() / 2f, 5, 0));
        speed.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, speed.getWidth(), 5, 0));
        speed.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, speed.getWidth(), 5, 0));
        CornerPoint moving = pointNear(400, 300);
        // 76 samples at 33 ms cover about 2.5 s. Each x must stay within the 40 px reach plus the
        // 1.5 px match tolerance, which gives 41.5.
        float[] x = new float[76];
        for (int i = 0; i < x.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            x[i] = moving.getCurrentX();
            assertEquals(400, x[i], 41.5);
        }
        // Samples 15 and 75 are 60 × 33 = 1980 ms apart, close to one 2 s loop, so their x values
        // agree within 2 px.
        assertEquals(x[15], x[75], 2);

        click(R.id.btStop);
        assertTrue(editor.findViewById(R.id.btMovimento).isEnabled());
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.subToolVelocidadePreview).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // After stop, within 200 ms the drawable changes away from the last playing frame.
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap() != playing);
        // A new session previews at its own project's speed.
        open(400, 300);
        // 10000 is the duration a new Project gets, so the 2 s set by the previous session's
        // slider is not carried over.
        assertEquals(10000, PageAnimator.getInstance().durationMs);
    }

    /**
     * Pinch zooms in; after the first finger lifts, the view follows the finger that stays.
     */
    @Test
    public void zoomPinchesAndThenPansWithTheRemainingFinger() throws Exception {
        open(400, 300);
        click(R.id.btZoom);
        ImageView image = editor.findViewById(R.id.ivImagem);
        float[] before = new float[9], pinched = new float[9], panned = new float[9];
        image.getImageMatrix().getValues(before);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // The second finger's index, 1, is shifted into the action bits.
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 100);
        // The fingers' spacing grows from 100 to 140 px, so the scale ratio is 140 / 100 = 1.4.
        touch(MotionEvent.ACTION_MOVE, 80, 100, 220, 100);
        image.getImageMatrix().getValues(pinched);
        assertEquals(1.4f, pinched[Matrix.MSCALE_X] / before[Matrix.MSCALE_X], 0.01);
        // No index is shifted in, so pointer index 0 lifts and the finger at x 220 remains.
        touch(MotionEvent.ACTION_POINTER_UP, 80, 100, 220, 100);
        // The remaining finger moves from 220 to 225, so the translation grows by 5 px.
        touch(MotionEvent.ACTION_MOVE, 225, 100);
        image.getImageMatrix().getValues(panned);
        assertEquals(5, panned[Matrix.MTRANS_X] - pinched[Matrix.MTRANS_X], 0.01);
    }

    @Test
    public void saveOpensTheExportWithThePointsInThePhotosPixels() throws Exception {
        // For a 1600 × 1200 photo the scale is 1600 / 800 = 2. A drag from (100, 100) to (140,
        // 120) is therefore stored as (200, 200) aimed at (280, 240).
        open(1600, 1200);
        click(R.id.btMovimento);
        drag(100, 100, 140, 120);
        click(R.id.btSave);
        Intent save = shadowOf(editor).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), save.getComponent().getClassName());
        Project sent = save.getParcelableExtra(SaveActivity.EXTRA_PROJECT);
        // The points are read from Preferences by id because the Project's Parcel carries only its
        // scalar fields.
        CornerPoint point = Preferences.getInstance(editor).loadProject(sent.getId()).getCornerPoints().get(0);
        assertEquals(200, point.getX(), 2);
        assertEquals(280, point.getTargetX(), 2);
        assertEquals(240, point.getTargetY(), 2);
    }

    @Test
    public void cancelledPickFinishes() {
        editor = Robolectric.buildActivity(JavaActivity.class).setup().get();
        // The pick is cancelled with no data intent.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(editor.isFinishing());
    }

    /**
     * Every eighth tool click waits for an interstitial; with no fill the tool still switches.
     */
    @Test
    public void toolClickAfterSevenCountedOnesSwitchesThroughTheAdFailure() throws Exception {
        open(400, 300);
        int[] tools = {R.id.btMovimento, R.id.btMask};
        int[] hovers = {R.id.btMovimento_hover, R.id.btMask_hover};
        View hover = null;
        // The test alternates two tools, and each counted click shows that tool's hover view. The
        // loop stops at the first click whose hover does not appear, which is the one waiting for
        // the ad, and makes at most 9 clicks.
        for (int i = 0; i < 9; i++) {
            editor.findViewById(tools[i % 2]).performClick();
            hover = editor.findViewById(hovers[i % 2]);
            if (hover.getVisibility() != View.VISIBLE) break;
        }
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // While the loading dialog shows, the tool has not switched yet.
        assertEquals(View.GONE, hover.getVisibility());
        // Idling lets the ad request fail without fill, which closes the dialog and completes the
        // switch.
        idle();
        assertFalse(loading.isShowing());
        assertEquals(View.VISIBLE, hover.getVisibility());
    }
}
