/*
 * Robolectric tests of the settings screen, which each test opens from the home activity through
 * options item 10. The notification switch and the time spinner are checked against the values
 * kept in db for DEVICE, both after the screen loads them and after they are changed and the
 * screen is reopened. The language dialog, the version line, the privacy and rate links and the
 * purchase page are driven by clicks. They are judged by the started intents, the stored language,
 * the sign-in state and the stubs' counters. The notification and time fields hold the views from
 * the latest openSettings call only.
 */
package com.valtevik.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.Switch;

import com.facebook.login.LoginManager;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.valtevik.quotes.Functions.Constants;
import com.valtevik.quotes.Functions.SharedPrefHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

public class SettingsTest extends AppTestBase {

    Switch notification;
    Spinner time;

    /**
     * Waits for the switch instead of reading it at once, because the settings views may not be in
     * place right after the menu click. Only then are both fields set from the current screen, so
     * this must be called again after every reopening.
     */
    void openSettings() throws Exception {
        shadowOf(home).clickMenuItem(10);
        waitFor(() -> home.findViewById(R.id.switchNotification) != null);
        notification = (Switch) home.findViewById(R.id.switchNotification);
        time = (Spinner) home.findViewById(R.id.spinner_time);
    }

    // lets the screen lay out, then waits for the AsyncTasks queued so far (they run one after another)
    void settle() throws Exception {
        for (int i = 0; i < 10; i++) waitFor(() -> true);
        AtomicBoolean done = new AtomicBoolean();
        // Only tasks sent to the serial executor are waited on. An AsyncTask started on another
        // executor may still be running when done is set.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
    }

    JSONObject stored() throws Exception {
        // The stored answer is JSON with a State array, and its first entry holds the State and
        // Time strings the screen has written.
        return new JSONObject(db.getNotificationState(DEVICE)).getJSONArray("State").getJSONObject(0);
    }

    @Test
    public void notificationSwitchAndTimeAreStoredAndReadBack() throws Exception {
        // These are seeded before startHome, so the screen must show stored values: state 1 as a
        // checked switch, and 0800 as the spinner entry 08:00.
        db.setNotificationState(DEVICE, "1");
        db.setNotifTime(DEVICE, "0800");
        startHome();
        openSettings();
        waitFor(() -> notification.isChecked() && time.getSelectedItem().equals("08:00"));
        settle();
        // Loading the screen must leave the stored time as it was.
        assertEquals("0800", stored().getString("Time"));

        // Spinner index 20 is expected to be stored as 2000. A click on the checked switch turns
        // notifications off, which is stored as 0. Both writes are checked only after settle.
        time.setSelection(20);
        notification.performClick();
        settle();
        assertEquals("0", stored().getString("State"));
        assertEquals("2000", stored().getString("Time"));

        home.onBackPressed();
        openSettings();
        waitFor(() -> time.getSelectedItem().equals("20:00"));
        settle();
        // After reopening, the switch stays off and the time spinner is disabled while it is off.
        // The time chosen earlier is still kept, both on screen and in db.
        assertFalse(notification.isChecked());
        assertFalse(time.isEnabled());
        assertEquals("2000", stored().getString("Time"));
    }

    @Test
    public void choosingTheOtherLanguageSavesItSignsOutAndRestartsHomeInIt() throws Exception {
        // A Firebase user is signed in first so that a sign-out on a language change can be seen.
        FirebaseAuth.getInstance().signIn(new FirebaseUser("u1", "Ayşe", null));
        // The log-out count lives in a process-wide singleton, so it is compared with its value at
        // the start rather than with zero.
        int logOuts = LoginManager.getInstance().getLogOutCount();
        startHome();
        openSettings();
        assertEquals("English", text(home.findViewById(R.id.lyl_lan), R.id.txt_language));
        home.findViewById(R.id.lyl_lan).performClick();
        // Item 0 is the language already in use, English, so nothing restarts and both sign-ins
        // are kept.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        assertNull(nextStartedActivity());
        assertEquals(logOuts, LoginManager.getInstance().getLogOutCount());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        home.findViewById(R.id.lyl_lan).performClick();
        // Item 1 switches to Turkish. The choice is saved under the language key, Firebase and
        // Facebook are each signed out once, and home finishes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(home::isFinishing);
        assertEquals("tr", new SharedPrefHelper(home).getString("language", ""));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(logOuts + 1, LoginManager.getInstance().getLogOutCount());
        // home now points at a new activity built from the intent the old one started, so later
        // lookups reach the restarted screen.
        home = Robolectric.buildActivity(ActivityHome.class, nextStartedActivity()).setup().get();
        // Options item 8 shows its Turkish title. Switching back below restarts again and restores
        // the English titles.
        assertEquals("Kayıtlar", shadowOf(home).getOptionsMenu().findItem(8).getTitle().toString());

        openSettings();
        home.findViewById(R.id.lyl_lan).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(home::isFinishing);
        home = Robolectric.buildActivity(ActivityHome.class, nextStartedActivity()).setup().get();
        assertEquals("Recordings", shadowOf(home).getOptionsMenu().findItem(8).getTitle().toString());
        assertEquals("Poems & Quotes", home.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void versionLineAndPrivacyAndRatePages() throws Exception {
        startHome();
        openSettings();
        assertEquals("Poems & Quotes v 1.0-1", text(home.findViewById(R.id.container), R.id.txtVersion));
        home.findViewById(R.id.txt_privacy).performClick();
        // Intent has no equals of its own, so both intents are compared through toUri(0).
        assertEquals(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy")).toUri(0), nextStartedActivity().toUri(0));
        home.findViewById(R.id.txt_oyla).performClick();
        assertEquals(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:SamplePublisher")).toUri(0), nextStartedActivity().toUri(0));
    }

    @Test
    public void purchaseAnswersUnpaidAndAdsAreStillAskedFor() throws Exception {
        startHome();
        openSettings();
        home.findViewById(R.id.txt_purchase).performClick();
        ActivityPurchase purchase = Robolectric.buildActivity(ActivityPurchase.class, nextStartedActivity()).setup().get();
        ((ViewGroup) purchase.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // The billing stub answers every purchase with a billing error, so the error toast shows
        // and nothing is marked purchased.
        assertEquals("The purchase could not be completed", ShadowToast.getTextOfLatestToast());
        assertFalse(Constants.isPurchased);
        // requestCount is static and keeps counting across tests, so the check is only that
        // opening options item 8 raises it above the value read here.
        int ads = InterstitialAd.requestCount;
        shadowOf(home).clickMenuItem(8);
        waitFor(() -> InterstitialAd.requestCount > ads);
    }
}
