package com.valtevik.quotes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.auth.FirebaseAuth;
import com.valtevik.quotes.Functions.Constants;
import com.valtevik.quotes.Functions.DBFunctions;
import com.valtevik.server.QuotesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

// Starts the server replacement on a free port and ActivityHome against it, as the app runs.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String DEVICE = "test-device";
    QuotesServer server;
    DBFunctions db = new DBFunctions();
    ActivityController<ActivityHome> controller;
    ActivityHome home;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port, and the app is pointed at whatever URL it
        // got.
        server = QuotesServer.start(0);
        Constants.setServer(server.getUrl());
        // DEVICE is the id the tests pass to db as this device's. It is written to ANDROID_ID
        // before any activity starts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE);
    }

    @After
    public void stopServer() {
        server.stop();
        // Sign-in and the purchase flag are static and would otherwise carry over into the next
        // test.
        FirebaseAuth.getInstance().signOut();
        Constants.isPurchased = false;
    }

    // a new server replacement, as the server coming back after it was stopped
    void restartServer() throws Exception {
        server = QuotesServer.start(0);
        // The URL is set again because the new server may be on another port.
        Constants.setServer(server.getUrl());
    }

    ActivityHome startHome() {
        controller = Robolectric.buildActivity(ActivityHome.class).setup();
        home = controller.get();
        return home;
    }

    // the screen on top of the container
    android.support.v4.app.Fragment top() {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    // idles the main looper until the condition holds (AsyncTasks and Picasso work on their own threads)
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // This makes up to 300 rounds of 20 ms looper time plus a 20 ms sleep, about 6 s of real
        // waiting, before the final check fails.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    // lets the AsyncTasks started so far answer (they run one after another)
    static void answerAll() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // The serial executor runs tasks in order, so this marker runs only after every task
        // queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
        // One more round of idling runs the onPostExecute that the last task posted to the main
        // looper.
        waitFor(() -> true);
    }

    // opens a screen, leaves it with back before its loads (the app's AsyncTasks, held until then) end, then lets them end
    void openAndLeave(Runnable open) throws Exception {
        CountDownLatch left = new CountDownLatch(1);
        // This blocker holds the serial executor, so the screen's tasks queued behind it cannot
        // finish before back is pressed.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { left.await(); } catch (InterruptedException e) { } });
        open.run();
        // Idling commits the transaction, so the screen is up and has queued its loads before
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        home.onBackPressed();
        left.countDown();
        answerAll();
    }

    // the views of the activity's current screen whose text is the given one
    ArrayList<View> findText(String text) {
        ArrayList<View> found = new ArrayList<>();
        home.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(home.getWindow().getDecorView(), id);
    }

    Intent nextStartedActivity() {
        return shadowOf(home).getNextStartedActivity();
    }
}
