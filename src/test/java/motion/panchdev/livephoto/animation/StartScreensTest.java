/*
 * Checks that the splash and start screens move on only after the interstitial ad answers.
 * InterstitialAd.loadAd posts a no-fill failure to the main looper, so nothing advances until
 * idle() runs that post. Each button test clicks, sees the loading dialog up with no activity
 * started, then idles and checks that the dialog is gone. It also checks that the expected screen
 * was started, comparing component class names. The back test walks the exit dialog's no, rate and
 * yes buttons in turn.
 */
package motion.panchdev.livephoto.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The splash and the start screen: each waits for the ad's answer before moving on. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    @Test
    public void splashOpensStartScreenAfterTheAdAnswers() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Running the posted ad answer lets the splash start the next screen and finish itself.
        idle();
        assertStarted(StartScreenActivity.class, shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void startButtonsShowAdDialogThenOpenTheirScreens() {
        StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        Dialog first = clickThroughAd(start, R.id.mywork, MainActivity.class);
        // Each click shows a fresh loading dialog, so the second one is a different object from
        // the first.
        assertNotSame(first, clickThroughAd(start, R.id.createpicture, JavaActivity.class));
        // The start screen stays below the screen it opened.
        assertFalse(start.isFinishing());
    }

    @Test
    public void backAsksBeforeExit() {
        StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        // Back opens the exit dialog instead of finishing the activity.
        start.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.no).performClick();
        assertFalse(exit.isShowing());
        assertFalse(start.isFinishing());

        start.onBackPressed();
        exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // Rate opens the store page with ACTION_VIEW but leaves the dialog and activity open, so
        // yes can still be clicked on the same dialog.
        exit.findViewById(R.id.rate).performClick();
        Intent rate = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=motion.panchdev.livephoto.animation"),
                rate.getData());
        assertFalse(start.isFinishing());

        // Only yes finishes the start screen.
        exit.findViewById(R.id.yes).performClick();
        assertTrue(start.isFinishing());
    }

    /** Clicks the button, checks the loading dialog is up until the ad's answer, then dismissed. */
    private static Dialog clickThroughAd(Activity start, int button, Class<?> screen) {
        start.findViewById(button).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Until the posted ad answer runs, the click must not have started anything.
        assertNull(shadowOf(start).getNextStartedActivity());

        // Draining the main looper delivers onAdFailedToLoad, which dismisses the dialog and opens
        // the screen.
        idle();
        assertFalse(loading.isShowing());
        assertStarted(screen, shadowOf(start).getNextStartedActivity());
        return loading;
    }

    private static void assertStarted(Class<?> screen, Intent intent) {
        // The started intent's component must name the expected activity class exactly.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
