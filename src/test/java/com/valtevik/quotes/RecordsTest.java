/*
 * Covers the recordings screen opened from menu item 8, working on empty .3gp files placed in the
 * app's files directory. The file name is a number, a title and a date split by bars, and the list
 * shows the title and date joined by a dash. ShadowMediaPlayer is given each file's length or a
 * failure to open. A create listener collects every player so that their state can be checked
 * after the screen is left. The tests cover listing and section indexing, playing, pausing and
 * seeking, sharing and deleting, and a file that cannot be opened.
 */
package com.valtevik.quotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class RecordsTest extends AppTestBase {

    /**
     * Goes two parents up from the first view showing the text to reach its list row. It throws if
     * no view shows that text.
     */
    View row(String shown) {
        return (View) findText(shown).get(0).getParent().getParent();
    }

    @Test
    public void recordsAreListedPlayedSharedAndDeleted() throws Exception {
        startHome();
        File rain = new File(home.getFilesDir(), "3|Yağmur|2024-01-05.3gp");
        File light = new File(home.getFilesDir(), "12|Işık|2024-02-01.3gp");
        rain.createNewFile();
        light.createNewFile();
        // Only this file gets a media length: 65000 ms, shown as 01:05. The 0 means it is prepared
        // at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rain.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(65000, 0));
        ArrayList<ShadowMediaPlayer> players = new ArrayList<>();
        // Keeps each created player's shadow, so the last one can be checked after the screen is
        // left.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        shadowOf(home).clickMenuItem(8);
        waitFor(() -> home.findViewById(R.id.recordsListView) != null && !findText("Işık-2024-02-01").isEmpty());
        ListView list = (ListView) home.findViewById(R.id.recordsListView);
        assertEquals("Recordings", home.getTitle().toString());
        SectionIndexer sections = (SectionIndexer) list.getAdapter();
        // Sections are the first character of each file name, sorted: "1" for the file starting
        // with 12 and "3" for the other. Section 1 therefore leads to that second file.
        assertArrayEquals(new Object[]{"1", "3"}, sections.getSections());
        assertEquals(rain.getName(), list.getItemAtPosition(sections.getPositionForSection(1)));

        // play: the bar shows the record, its length and the time played; pause stops the time; seeking plays from there
        row("Yağmur-2024-01-05").findViewById(R.id.txtRecordName).performClick();
        View player = home.findViewById(R.id.layout_player);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals("Yağmur-2024-01-05", text(player, R.id.txt_playing_poem));
        assertEquals("01:05", text(player, R.id.txtFinishTime));
        // Playback has started once the current time reaches 00:02.
        waitFor(() -> text(player, R.id.txtCurrentTime).equals("00:02"));
        player.findViewById(R.id.imgPlay).performClick();
        for (int i = 0; i < 60; i++) waitFor(() -> true);
        // While paused, sixty more rounds of waitFor must leave the time at 00:02.
        assertEquals("00:02", text(player, R.id.txtCurrentTime));
        SeekBar seek = (SeekBar) player.findViewById(R.id.seekBar);
        // Progress is in milliseconds, so 30000 is 00:30, and the wait accepts 00:31 once playback
        // moves on from there.
        seek.setProgress(30000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        waitFor(() -> text(player, R.id.txtCurrentTime).equals("00:31"));

        row("Işık-2024-02-01").findViewById(R.id.img_share_record).performClick();
        Intent share = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/*", share.getType());
        // The file is shared as audio through its file Uri.
        assertEquals(Uri.fromFile(light), share.getParcelableExtra(Intent.EXTRA_STREAM));

        row("Yağmur-2024-01-05").findViewById(R.id.img_delete_record).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirmed delete removes the file, and the list shrinks to the one remaining record.
        waitFor(() -> !rain.exists());
        assertEquals(1, list.getCount());
        assertEquals(light.getName(), list.getItemAtPosition(0));

        // leaving the screen stops the player bar's updates (they ran on a detached fragment and crashed the app)
        // and releases the player
        home.onBackPressed();
        for (int i = 0; i < 10; i++) waitFor(() -> true);
        // END is the state a ShadowMediaPlayer reaches after release().
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
    }

    @Test
    public void aRecordThatCannotBeOpenedIsNotShownAsPlaying() throws Exception {
        startHome();
        File broken = new File(home.getFilesDir(), "5|Rüzgar|2024-03-01.3gp");
        broken.createNewFile();
        // Opening this file as a data source throws, as an unreadable record would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getAbsolutePath()), new IOException("unreadable"));
        shadowOf(home).clickMenuItem(8);
        waitFor(() -> !findText("Rüzgar-2024-03-01").isEmpty());

        row("Rüzgar-2024-03-01").findViewById(R.id.txtRecordName).performClick();
        for (int i = 0; i < 10; i++) waitFor(() -> true);
        // The player bar must stay INVISIBLE, and a toast must report the failure.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.layout_player).getVisibility());
        assertEquals("Kayıt açılamadı", ShadowToast.getTextOfLatestToast());
    }
}
