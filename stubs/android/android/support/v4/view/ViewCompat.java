// Stand-in for the support library's ViewCompat: the called helpers, done with the framework View API.
package android.support.v4.view;

import android.content.res.ColorStateList;
import android.view.View;

public class ViewCompat {

    protected ViewCompat() {
    }

    public static void setBackgroundTintList(View view, ColorStateList tintList) {
        // Framework method, so API 21 and up only; the support library also tints on older
        // versions.
        view.setBackgroundTintList(tintList);
    }
}
