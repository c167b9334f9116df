/*
 * Exercises the poem screen and its comments against the test server and db. The static helpers
 * openPoem, share and heart are also called by other tests. The tests check the poem's data, likes
 * and author link, and what happens when a poem is tapped or left before its answers arrive. They
 * also check sharing as text, comment paging while signed out, and adding and deleting comments
 * while signed in. openPoemNow and answerAll together hold requests back until a chosen moment,
 * which is how a tap or a back press is made to come before the server's answer.
 */
package com.valtevik.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.valtevik.quotes.Functions.AMLFunctions;
import com.valtevik.quotes.ListItems.CommentListItem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class PoemTest extends AppTestBase {

    /**
     * The exact text of poem 3 as shown on screen and sent when shared.
     */
    static final String TEXT = "İstanbul'da akşam, vapur düdükleri,\nMartılar suya iner, kalkar.\n"
            + "Bir ışık yanar karşı kıyıda,\nİçimde eski bir şarkı uyanır.";

    // opens the poem from Home as the app does and waits for its data
    static View openPoem(ActivityHome home, String poemID) throws Exception {
        AMLFunctions.gotoPoem(home, poemID);
        // Waits first for the fragment tagged "poem", then for the author name and comment count,
        // which are filled in only once its data has arrived.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("poem") != null);
        View v = home.getSupportFragmentManager().findFragmentByTag("poem").getView();
        waitFor(() -> !text(v, R.id.txtAuthorName).isEmpty() && !text(v, R.id.txtCommentCount).isEmpty());
        return v;
    }

    static void share(View poem, int item) {
        // The share button opens a popup menu. Its listener is then called directly with the
        // requested item.
        poem.findViewById(R.id.imgMovieShare).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    static int heart(View poem) {
        // Returns the resource id the heart's drawable was created from, so it can be compared
        // with R.drawable.heart or heartnot.
        return shadowOf(((ImageView) poem.findViewById(R.id.imgMovieFavorite)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void poemShowsItsDataLikesAndOpensItsAuthor() throws Exception {
        // The like and comment come from another device, so the poem starts with counts of 1 while
        // this device's heart is empty.
        db.setLikeFav("other-device", "1", "2", "3");
        db.setComment("other-device", "3", "güzel", "");
        startHome();
        View poem = openPoem(home, "3");
        assertEquals(TEXT, text(poem, R.id.txt_quote));
        assertEquals("Ahmet Rüzgar", text(poem, R.id.txtAuthorName));
        assertEquals("1", text(poem, R.id.txtMovieFavCount));
        assertEquals("1", text(poem, R.id.txtCommentCount));
        ImageView picture = poem.findViewById(R.id.imgMoviePoster);
        // Waits until the author picture has loaded as a bitmap 200 pixels wide.
        waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 200);
        assertEquals(R.drawable.heartnot, heart(poem));

        poem.findViewById(R.id.imgMovieFavorite).performClick();
        waitFor(() -> text(poem, R.id.txtMovieFavCount).equals("2"));
        assertEquals(R.drawable.heart, heart(poem));
        // IsLiked for DEVICE in db flips to "1" and back to "0", which shows that each click
        // reached the server.
        assertEquals("1", new JSONObject(db.getPoemData("3", DEVICE)).getJSONObject("poem_data").getString("IsLiked"));
        poem.findViewById(R.id.imgMovieFavorite).performClick();
        waitFor(() -> text(poem, R.id.txtMovieFavCount).equals("1"));
        assertEquals(R.drawable.heartnot, heart(poem));
        assertEquals("0", new JSONObject(db.getPoemData("3", DEVICE)).getJSONObject("poem_data").getString("IsLiked"));

        // Both the author name and the picture must open the author fragment for author "1". Back
        // removes it before the next view is tried.
        for (int id : new int[]{R.id.txtAuthorName, R.id.imgMoviePoster}) {
            poem.findViewById(id).performClick();
            waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("author") != null);
            Fragment author = home.getSupportFragmentManager().findFragmentByTag("author");
            assertEquals("1", author.getArguments().getString("AUTHOR_ID"));
            home.onBackPressed();
            assertEquals(null, home.getSupportFragmentManager().findFragmentByTag("author"));
        }
    }

    // opens the poem and builds its screen without letting its requests answer yet
    View openPoemNow(String poemID) {
        AMLFunctions.gotoPoem(home, poemID);
        // Builds the fragment's view at once, without waitFor, so none of its requests have been
        // answered yet.
        home.getSupportFragmentManager().executePendingTransactions();
        return home.getSupportFragmentManager().findFragmentByTag("poem").getView();
    }

    @Test
    public void poemTappedOrLeftBeforeItsDataCame() throws Exception {
        startHome();
        View poem = openPoemNow("3");
        // A heart tapped before the poem data arrives must have no effect: after the answers the
        // count is still 0 and the heart is empty.
        poem.findViewById(R.id.imgMovieFavorite).performClick();
        answerAll();
        assertEquals("0", text(poem, R.id.txtMovieFavCount));
        assertEquals(R.drawable.heartnot, heart(poem));
        // Leaving a second copy of the poem while its requests are pending must leave FragmentHome
        // on top once they are answered.
        home.onBackPressed();
        openPoemNow("3");
        home.onBackPressed();
        answerAll();
        assertEquals(FragmentHome.class, top().getClass());
    }

    @Test
    public void shareAsTextSendsTheAuthorAndThePoem() throws Exception {
        startHome();
        share(openPoem(home, "3"), R.id.action_text);
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the author name, a newline, the poem and one trailing space.
        assertEquals("Ahmet Rüzgar\n" + TEXT + " ", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    ListView openComments() throws Exception {
        openPoem(home, "3").findViewById(R.id.imgMovieComments).performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("comments") != null);
        // Returns the comments list inside the fragment tagged "comments".
        return home.getSupportFragmentManager().findFragmentByTag("comments").getView().findViewById(R.id.lstMovieComments);
    }

    static CommentListItem item(ListView list, int i) {
        return (CommentListItem) list.getAdapter().getItem(i);
    }

    // the rows on screen: comment -> whether its delete button shows
    static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows with no txtComment view are skipped, so only comment rows are read.
            if (row.findViewById(R.id.txtComment) != null) {
                // Each comment is followed by + when its delete button is visible and - otherwise,
                // so the string reads like "c1- mine+".
                s.append(text(row, R.id.txtComment)).append(row.findViewById(R.id.btnDelete).getVisibility() == View.VISIBLE ? "+" : "-").append(' ');
            }
        }
        return s.toString().trim();
    }

    @Test
    public void commentsSignedOutComeNewestFirstTenAtATimeAndCannotBeAdded() throws Exception {
        // One comment from this device first, then c1 to c11 from another device: twelve in all,
        // with c11 the newest.
        db.setComment(DEVICE, "3", "mine", "");
        for (int i = 1; i <= 11; i++) db.setComment("other-device", "3", "c" + i, "");
        startHome();
        ListView list = openComments();
        // The first page is ten comments plus one extra row, newest first, so c11 is at index 0
        // and c2 at index 9.
        waitFor(() -> list.getAdapter().getCount() == 10 + 1);
        assertEquals("c11", item(list, 0).comment);
        assertEquals("c2", item(list, 9).comment);
        list.setSelection(list.getCount() - 2);
        waitFor(() -> list.getLastVisiblePosition() >= list.getCount() - 2);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The idle scroll at the end fetches the remaining two, giving 12 + 1 rows.
        waitFor(() -> list.getAdapter().getCount() == 12 + 1);
        // This device's comment was made first, so it comes last, and it alone shows a delete
        // button.
        assertEquals("mine", item(list, 11).comment);
        list.setSelection(11);
        waitFor(() -> rows(list).endsWith("c1- mine+"));

        // Signed out, tapping new comment must only show a toast and open no dialog.
        home.findViewById(R.id.imgNewComment).performClick();
        assertEquals(home.getString(R.string.sign_to_comment), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void commentsSignedInAreAddedWithTheNameAndOnlyOwnOnesDeleted() throws Exception {
        // A comment made while signed out, one made while signed in as uid-2, and then a sign-in
        // as uid-1 with a photo from the server.
        db.setComment(DEVICE, "3", "signed out", "");
        FirebaseAuth.getInstance().signIn(new FirebaseUser("uid-2", "Can", null));
        db.setComment("other-device", "3", "theirs", "");
        FirebaseAuth.getInstance().signIn(new FirebaseUser("uid-1", "Ayşe", Uri.parse(server.getUrl() + "images/authors/2.jpg")));
        startHome();
        ListView list = openComments();
        waitFor(() -> list.getAdapter().getCount() == 2 + 1);
        home.findViewById(R.id.imgNewComment).performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup form = (ViewGroup) shadowOf(add).getView();
        ((EditText) form.getChildAt(1)).setText("Çok güzel");
        // The negative button is the one that sends the comment here, as the next wait shows.
        add.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Only uid-1's new comment shows delete. The one this device made while signed out does
        // not.
        waitFor(() -> list.getAdapter().getCount() == 3 + 1 && rows(list).equals("Çok güzel+ theirs- signed out-"));
        assertEquals("Ayşe", text(list.getChildAt(0), R.id.txtAuthor));
        JSONObject stored = new JSONObject(db.getComments("3", 0, 10)).getJSONArray("comments").getJSONObject(0);
        // The stored comment carries the text together with the signed-in user's display name and
        // uid.
        assertEquals("Çok güzel|Ayşe|uid-1", stored.getString("Comment") + "|" + stored.getString("Username") + "|" + stored.getString("FirebaseID"));

        list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.delete_comment), shadowOf(ask).getMessage().toString());
        // The positive button confirms the delete. The list drops back to two comments plus the
        // extra row.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2 + 1);
        assertEquals("theirs", item(list, 0).comment);
        assertEquals(2, new JSONObject(db.getComments("3", 0, 10)).getJSONArray("comments").length());
    }

    @Test
    public void commentsLeftBeforeADeleteAnswers() throws Exception {
        db.setComment(DEVICE, "3", "mine", "");
        startHome();
        ListView list = openComments();
        waitFor(() -> rows(list).equals("mine+"));
        list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Back is pressed after the delete is confirmed but before its answer arrives.
        home.onBackPressed();
        answerAll();
        // Once the pending request is answered, the comment is gone from db.
        assertEquals(0, new JSONObject(db.getComments("3", 0, 10)).getJSONArray("comments").length());
    }
}
