// Stand-in for the support library's AppCompatActivity: a framework Activity (through FragmentActivity)
// whose support action bar is the framework action bar, set from the given Toolbar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    /** Makes the toolbar this activity's action bar (the window theme must have no action bar of its own). */
    public void setSupportActionBar(Toolbar toolbar) {
        // Framework setActionBar, so API 21 and up only, unlike the support library.
        setActionBar(toolbar);
    }
}
