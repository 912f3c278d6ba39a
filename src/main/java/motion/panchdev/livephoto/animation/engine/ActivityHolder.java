/*
 * Keeps one Activity in a static singleton through a weak reference; each init call replaces the
 * instance, and getInstance returns null until init has run.
 */
package motion.panchdev.livephoto.animation.engine;

import android.app.Activity;

import java.lang.ref.WeakReference;

//Essa classe guarda a Activity do Android
public class ActivityHolder {

    private static ActivityHolder instance;
    /**
     * The weak reference does not keep the Activity alive, so it can read null once the Activity
     * is collected.
     */
    private WeakReference<Activity> activity;

    public static String placeholderA = "123";
    public static String placeholderB = "123";
    public static String placeholderC = "123";
    public static String placeholderD = "123";

    private ActivityHolder(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public static ActivityHolder getInstance() {
        return instance;
    }

    public static void init(Activity activity) {
        instance = new ActivityHolder(activity);
    }

}
