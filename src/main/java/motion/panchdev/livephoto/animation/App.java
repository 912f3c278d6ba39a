/*
 * Application subclass whose onCreate only defers to the superclass, adding no state.
 */
package motion.panchdev.livephoto.animation;

import android.app.Application;

public class App extends Application{

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
