// Stand-in for the support library's FragmentActivity: the app hosts framework android.app.Fragment
// screens, so this is a plain framework Activity that AppCompatActivity builds on (callers cast to it).
package android.support.v4.app;

import android.app.Activity;

/**
 * Unlike the library's class, this has no getSupportFragmentManager.
 */
public class FragmentActivity extends Activity {
}
