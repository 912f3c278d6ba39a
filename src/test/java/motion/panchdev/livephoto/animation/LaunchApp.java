/*
 * Walks the app's screens from the launcher onward, saving a PNG of each one. It resolves the
 * manifest's launcher activity for this package, then repeatedly builds that activity, sets it up
 * and captures its decor view. It then drains the main looper so posted work can run, and follows
 * the intent the screen started. The walk stops at the first screen that is not finishing
 * afterwards, or that finished without starting anything.
 */
package motion.panchdev.livephoto.animation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (README): starts the manifest's launcher activity as Android does, runs the
 * main looper until each screen hands over, and writes a PNG of every screen to target/screens.
 * Not part of the test run; `mvn test -Dtest=LaunchApp` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // This needs a launcher activity declared for this package; the resolved component names
        // the first screen.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        while (intent != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and visible, so the decor
            // view is laid out before it is drawn.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            // The capture happens before idle(), so it shows the screen as first displayed, before
            // posted callbacks change it.
            screenshot(controller.get());
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            // A started intent is followed only if its screen finishes; a screen that stays open
            // ends the loop.
            intent = controller.get().isFinishing() ? next : null;
            System.out.println("shown: " + screen.getSimpleName() + (intent == null ? "" : ", then " + intent.getComponent().getShortClassName()));
        }
    }

    private static void screenshot(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Files are named by simple class name, so a screen reached twice overwrites its earlier
        // PNG.
        File file = new File("target/screens", activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written: " + file.getAbsolutePath());
    }
}
