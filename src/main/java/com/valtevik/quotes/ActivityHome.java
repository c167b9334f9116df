/*
 * Hosts every screen of the app in one container. On creation it wraps the base context through
 * LocaleHelper and fills static fields in Constants that other code shares: the action bar, the
 * device id, and the signed-in user's name and photo. It then adds the home screen once. The
 * options menu lists the top-level screens under numbered ids. Choosing one replaces whatever the
 * container shows with a new fragment and records the change on the back stack, so back returns to
 * the screen shown before.
 */
package com.valtevik.quotes;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseAuth;
import com.valtevik.quotes.Functions.Constants;
import com.valtevik.quotes.Functions.LocaleHelper;

public class ActivityHome extends AppCompatActivity {

    // the top-level screens, reached from the options menu (item id = index + 1)
    private static final int[] SCREEN_TITLES = {R.string.title_fragment_authors, R.string.title_fragment_fav_poems,
            R.string.title_fragment_fav_authors, R.string.title_trending_daily, R.string.title_trending_weekly,
            R.string.title_trending_all_time, R.string.title_trending_poets, R.string.title_fragment_records,
            R.string.title_user_comments, R.string.title_settings};

    @Override
    protected void attachBaseContext(Context base) {
        // The context is wrapped before the superclass stores it, so resources the activity loads
        // afterwards come from the context LocaleHelper returns.
        super.attachBaseContext(LocaleHelper.onAttach(base, this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // These static fields are set before the home fragment is committed, so that screen's
        // later lifecycle already finds them filled.
        Constants.actionBar = getSupportActionBar();
        Constants.DEV_ID = Constants.getDeviceID(this);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in user, the name and image URL keep whatever values Constants already
        // held.
        if (user != null) {
            Constants.username = user.getDisplayName();
            Constants.profileImageURL = String.valueOf(user.getPhotoUrl());
        }
        // After a configuration change the fragment manager restores the tagged "home" fragment
        // itself, and this check stops a second copy being added over it.
        if (getSupportFragmentManager().findFragmentByTag("home") == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new FragmentHome(), "home").commit();
        }
    }

    // added after the fragments' items, since FragmentHome clears the menu before adding its own
    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        super.onCreatePanelMenu(featureId, menu);
        for (int i = 0; i < SCREEN_TITLES.length; i++) {
            // Item ids run from 1 to 10 for indices 0 to 9. For example, the favourite authors
            // title at index 2 gets id 3, which the switch below maps to FragmentFavoriteAuthors.
            menu.add(Menu.NONE, i + 1, Menu.NONE, SCREEN_TITLES[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment;
        // The case numbers must follow the order of SCREEN_TITLES (id = index + 1), or a title
        // would open another screen. Other ids, such as the home fragment's own search and rate
        // items, fall to the default handling.
        switch (item.getItemId()) {
            case 1: fragment = new FragmentAuthors(); break;
            case 2: fragment = new FragmentFavoritePoems(); break;
            case 3: fragment = new FragmentFavoriteAuthors(); break;
            case 4: fragment = new FragmentTrendingQuotesDaily(); break;
            case 5: fragment = new FragmentTrendingQuotesWeekly(); break;
            case 6: fragment = new FragmentTrendingQuotesAllTime(); break;
            case 7: fragment = new FragmentTrendingAuthors(); break;
            case 8: fragment = new FragmentRecords(); break;
            case 9: fragment = new FragmentUserComments(); break;
            case 10: fragment = new FragmentSettings(); break;
            default: return super.onOptionsItemSelected(item);
        }
        // Replace removes the current screen from the container and addToBackStack lets back
        // restore it. Each choice builds a new fragment, even when the same screen is already on
        // top.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        return true;
    }
}
