// Stand-in for the Android support library's AppCompatActivity: a FragmentActivity whose support action bar wraps the framework's.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    private ActionBar mActionBar;

    public ActionBar getSupportActionBar() {
        if (mActionBar == null) {
            mActionBar = new ActionBar(this);
        }
        return mActionBar;
    }
}
