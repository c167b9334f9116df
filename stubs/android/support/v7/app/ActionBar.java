// Stand-in for the Android support library's v7 ActionBar: hands on to the activity's framework action bar (or, without one, to the activity's title).
package android.support.v7.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Unlike the abstract library class, this stub is concrete and passes calls to the activity's
 * framework action bar. Without one, only the title calls have any effect.
 */
public class ActionBar {

    private final Activity mActivity;

    ActionBar(Activity activity) {
        mActivity = activity;
    }

    private android.app.ActionBar bar() {
        return mActivity.getActionBar();
    }

    public void setTitle(CharSequence title) {
        if (bar() != null) {
            bar().setTitle(title);
        } else {
            mActivity.setTitle(title);
        }
    }

    public void setTitle(int resId) {
        setTitle(mActivity.getText(resId));
    }

    public CharSequence getTitle() {
        return bar() != null ? bar().getTitle() : mActivity.getTitle();
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        if (bar() != null) bar().setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setBackgroundDrawable(Drawable d) {
        if (bar() != null) bar().setBackgroundDrawable(d);
    }

    public Context getThemedContext() {
        return bar() != null ? bar().getThemedContext() : mActivity;
    }
}
