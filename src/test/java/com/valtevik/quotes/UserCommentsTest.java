/*
 * Robolectric test of the signed-in user's comment list, opened from options item 9 of the home
 * activity. Comments by two users, plus one posted while signed out, are added through db before
 * startHome. The list must show only the signed-in user's two comments, newest first, with the
 * user's display name in the title. A tap on a row opens the comments screen for that poem, while
 * a tap on a row's poster opens the poem itself; top() tells which fragment is shown.
 */
package com.valtevik.quotes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.valtevik.quotes.Functions.Constants;

import org.junit.Test;

public class UserCommentsTest extends AppTestBase {

    Fragment top() {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Signs in as uid and sets Constants.username before posting, so each comment is made while
     * that user is current.
     */
    void comment(String uid, String poemID, String text) {
        FirebaseAuth.getInstance().signIn(new FirebaseUser(uid, uid, Uri.parse("http://example.org/" + uid + ".png")));
        Constants.username = uid;
        db.setComment(DEVICE, poemID, text, uid);
    }

    @Test
    public void myCommentsListTheSignedInUsersCommentsAndOpenTheirPoem() throws Exception {
        comment("ayse", "3", "Güzel bir şiir");
        comment("mehmet", "5", "Not mine");
        comment("ayse", "21", "A fine poem");
        FirebaseAuth.getInstance().signOut();
        // This comment is posted with nobody signed in, so it must not appear in anyone's list.
        db.setComment(DEVICE, "8", "signed out", "guest");
        FirebaseAuth.getInstance().signIn(new FirebaseUser("ayse", "Ayşe", Uri.parse("http://example.org/a.png")));
        startHome();
        shadowOf(home).clickMenuItem(9);
        // Two rows are expected: poems 21 and 3 by ayse. Mehmet's comment and the signed-out one
        // stay out.
        waitFor(() -> top() instanceof FragmentUserComments && ((FragmentUserComments) top()).lstComments.getChildCount() == 2);
        ListView list = ((FragmentUserComments) top()).lstComments;
        // Newest first: the comment on poem 21 was posted after the one on poem 3.
        assertEquals("A fine poem", text(list.getChildAt(0), R.id.txt_comment));
        assertEquals("Güzel bir şiir", text(list.getChildAt(1), R.id.txt_comment));
        assertEquals("The Orchard Gate", text(list.getChildAt(0), R.id.txt_name));
        assertEquals("Ayşe " + home.getString(R.string.comments), home.getSupportActionBar().getTitle());

        shadowOf(list).performItemClick(0);
        waitFor(() -> top() instanceof FragmentComments && findText("A fine poem").stream().anyMatch(View::isShown));
        // Row 0 leads to the comments of poem 21, passed as the POEM_ID argument.
        assertEquals("21", top().getArguments().getString("POEM_ID"));
        home.onBackPressed();
        waitFor(() -> top() instanceof FragmentUserComments);
        // The poster in row 1 opens poem 3 itself instead of its comments.
        list.getChildAt(1).findViewById(R.id.img_poster).performClick();
        waitFor(() -> top() instanceof FragmentPoem);
        assertEquals("3", top().getArguments().getString("POEM_ID"));
    }
}
