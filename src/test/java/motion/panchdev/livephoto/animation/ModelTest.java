package motion.panchdev.livephoto.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import motion.panchdev.livephoto.animation.data.Preferences;
import motion.panchdev.livephoto.animation.engine.FrameRenderer;
import motion.panchdev.livephoto.animation.geometry.CornerPoint;
import motion.panchdev.livephoto.animation.geometry.Project;
import motion.panchdev.livephoto.animation.rendering.Mosaic;

/**
 * The model: a project kept between the editor and the export, and the mesh that moves the photo.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * Red grows with x and green with y, so any shift of the content shows in the pixels.
     */
    private static Bitmap photo() {
        Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 150; y++)
                photo.setPixel(x, y, Color.rgb(x * 255 / 199, y * 255 / 149, 128));
        return photo;
    }

    private static boolean near(int a, int b) {
        return Color.alpha(a) == Color.alpha(b) && Math.abs(Color.red(a) - Color.red(b)) <= 6
                && Math.abs(Color.green(a) - Color.green(b)) <= 6
                && Math.abs(Color.blue(a) - Color.blue(b)) <= 6;
    }

    /**
     * As the editor hands a project to the export: saved, sent as a Parcel, and read back from
     * Preferences by the parcelled id. The mask is stored, and dropped again when cleared.
     */
    @Test
    public void savedProjectLoadsBackByItsParcelledId() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap photo = photo();
        Project project = new Project(photo);
        project.setCornerPoints(new ArrayList<>(Arrays.asList(
                new CornerPoint(10.5f, 20, 30, 40.25f), new CornerPoint(50, 60, true))));
        project.setDuration(7500);
        project.setSize(720);
        project.save(Preferences.getInstance(context));

        Parcel parcel = Parcel.obtain();
        project.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        long id = Project.CREATOR.createFromParcel(parcel).getId();
        parcel.recycle();
        assertEquals(project.getId(), id);

        Project loaded = load(context, id);
        assertEquals(project.getName(), loaded.getName());
        assertEquals(200, loaded.getWidth());
        assertEquals(150, loaded.getHeight());
        assertEquals(project.getScale(), loaded.getScale(), 0);
        assertEquals(7500, loaded.getDuration());
        assertEquals(720, loaded.getSize());
        List<CornerPoint> points = loaded.getCornerPoints();
        assertEquals(2, points.size());
        CornerPoint moving = points.get(0), fixed = points.get(1);
        assertEquals("(10.5, 20.0) 30.0 40.25 false", moving + " " + moving.getTargetX() + " "
                + moving.getTargetY() + " " + moving.isFixed());
        assertEquals("(50.0, 60.0) 50.0 60.0 true", fixed + " " + fixed.getTargetX() + " "
                + fixed.getTargetY() + " " + fixed.isFixed());
        Bitmap image = loaded.getImage();
        assertEquals(200, image.getWidth());
        assertEquals(150, image.getHeight());
        for (int[] p : new int[][]{{0, 0}, {199, 0}, {73, 41}, {199, 149}})
            assertEquals(photo.getPixel(p[0], p[1]), image.getPixel(p[0], p[1]));
        assertNull(loaded.getMask());

        Bitmap mask = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        mask.setPixel(5, 5, Color.RED);
        project.setMask(mask);
        project.save(Preferences.getInstance(context));
        assertEquals(Color.RED, load(context, id).getMask().getPixel(5, 5));
        project.setMask(null);
        project.save(Preferences.getInstance(context));
        assertNull(load(context, id).getMask());
    }

    private static Project load(Context context, long id) {
        Preferences preferences = Preferences.getInstance(context);
        Project project = preferences.loadProject(id);
        project.load(context, preferences);
        return project;
    }

    /**
     * A moving point with base (100, 75) and target (130, 75) starts mirrored at x 70 and a
     * quarter of the 10 s cycle later is at 85, carrying the photo's pixels from its base with it.
     * Near the four fixed points around it the frame matches the photo; cells with only fixed
     * corners stay transparent in the frame and come from the still background.
     */
    @Test
    public void movingPointCarriesThePhotoWhileFixedPointsHoldIt() {
        Bitmap photo = photo();
        Mosaic mosaic = new Mosaic(photo);
        int[][] fixed = {{40, 60}, {160, 85}, {90, 20}, {115, 130}};
        for (int[] f : fixed) mosaic.addSite(new CornerPoint(f[0], f[1], true));
        CornerPoint moving = new CornerPoint(100, 75, 130, 75);
        mosaic.addSite(moving);

        Bitmap frame = FrameRenderer.getInstance().renderFrame(mosaic, 10000, 30, 2500,
                Bitmap.Config.ARGB_8888);
        assertEquals(85, moving.getCurrentX(), 1e-3);
        assertEquals(75, moving.getCurrentY(), 1e-3);
        assertTrue(near(photo.getPixel(100, 75), frame.getPixel(85, 75)));
        assertFalse(near(photo.getPixel(85, 75), frame.getPixel(85, 75)));
        for (int[] f : fixed) {
            // a tenth of the way from the fixed point to the moving one
            int x = Math.round(f[0] + (85 - f[0]) / 10f), y = Math.round(f[1] + (75 - f[1]) / 10f);
            assertTrue(x + "," + y, near(photo.getPixel(x, y), frame.getPixel(x, y)));
        }
        Bitmap background = mosaic.render(Bitmap.Config.ARGB_8888);
        for (int[] p : new int[][]{{10, 10}, {190, 140}, {10, 140}}) {
            assertEquals(0, Color.alpha(frame.getPixel(p[0], p[1])));
            assertTrue(near(photo.getPixel(p[0], p[1]), background.getPixel(p[0], p[1])));
        }
    }
}
