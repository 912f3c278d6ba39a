// Stand-in for the Google Mobile Ads SDK's AdListener (not served): only the callbacks the app
// overrides. a() is "ad loaded", c() is "ad closed".
package com.google.android.gms.ads;

public abstract class AdListener {

    public void a() {
    }

    public void c() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
