// Stand-in for the support library's ActivityCompat: ContextCompat's helpers under the
// ActivityCompat name.
package android.support.v4.app;

import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    /**
     * No requestPermissions here, unlike the library's ActivityCompat.
     */
    protected ActivityCompat() {
    }
}
