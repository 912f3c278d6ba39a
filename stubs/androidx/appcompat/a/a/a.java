// Stand-in for the obfuscated androidx helper the app calls as androidx.appcompat.a.a.a:
// hands on to AppCompatResources.getColorStateList.
package androidx.appcompat.a.a;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.appcompat.content.res.AppCompatResources;

public class a {

    public static ColorStateList a(Context context, int resId) {
        return AppCompatResources.getColorStateList(context, resId);
    }
}
