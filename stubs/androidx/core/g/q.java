// Stand-in for the obfuscated androidx helper the app calls as androidx.core.g.q:
// hands on to ViewCompat.setBackgroundTintList.
package androidx.core.g;

import android.content.res.ColorStateList;
import android.view.View;

import androidx.core.view.ViewCompat;

public class q {

    public static void a(View view, ColorStateList tint) {
        ViewCompat.setBackgroundTintList(view, tint);
    }
}
