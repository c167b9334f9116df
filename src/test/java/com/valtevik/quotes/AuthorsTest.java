/*
 * Robolectric tests of the authors list, an author's screen and the full-screen author picture,
 * run against the server replacement that AppTestBase starts. openAuthors opens menu item 1 and
 * waits until the list holds all 12 authors of the test data. openAuthor goes on from there to tap
 * a row and wait for that author's poems, so each test begins on a loaded screen. Expected values,
 * and the effect of taps, are checked through db queries of the same server state.
 */
package com.valtevik.quotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class AuthorsTest extends AppTestBase {

    FragmentAuthors.AuthorsAdapter openAuthors() throws Exception {
        startHome();
        shadowOf(home).clickMenuItem(1);
        // Waiting for all 12 rows, not just a non-null adapter, ensures the list is filled before
        // callers read it.
        waitFor(() -> top() instanceof FragmentAuthors && ((FragmentAuthors) top()).authorsAdapter != null
                && ((FragmentAuthors) top()).authorsAdapter.getCount() == 12);
        return ((FragmentAuthors) top()).authorsAdapter;
    }

    // opens the author at the given row of the authors list and waits for the author's poems
    FragmentPoemsByAuthor openAuthor(int row) throws Exception {
        openAuthors();
        ListView list = (ListView) top().getView().findViewById(R.id.categoriesListView);
        // The row is a list position; row 2 opens Ahmet Rüzgar in the sorted test data.
        shadowOf(list).performItemClick(row);
        waitFor(() -> top() instanceof FragmentPoemsByAuthor && ((FragmentPoemsByAuthor) top()).adapter != null);
        return (FragmentPoemsByAuthor) top();
    }

    @Test
    public void authorsListsEveryAuthorSortedByNameWithItsSectionsAlsoWhenItComesBack() throws Exception {
        FragmentAuthors.AuthorsAdapter adapter = openAuthors();
        // The list must keep the order the server returns, checked name by name.
        JSONArray authors = new JSONObject(db.getAuthors(DEVICE)).getJSONArray("authors");
        for (int i = 0; i < 12; i++) {
            assertEquals(authors.getJSONObject(i).getString("Name"), adapter.getItem(i).name);
        }
        // Sections are the distinct first characters in list order, with digits and the Turkish
        // letters Ç, İ, Ö, Ş and Ü each forming a section of their own.
        String[] sections = {"2", "3", "A", "Ç", "E", "I", "İ", "M", "Ö", "Ş", "T", "Ü"};
        assertArrayEquals(sections, adapter.getSections());
        // a digit's section, and the dotless and dotted I, each lead to their own name
        assertEquals("2. Nuri Efendi", adapter.getItem(adapter.getPositionForSection(0)).name);
        assertEquals("3. Selim Derviş", adapter.getItem(adapter.getPositionForSection(1)).name);
        assertEquals("Işıl Karan", adapter.getItem(adapter.getPositionForSection(5)).name);
        assertEquals("İlhan Ayaz", adapter.getItem(adapter.getPositionForSection(6)).name);
        assertEquals("Ülkü Sarıgül", adapter.getItem(adapter.getPositionForSection(11)).name);

        // Pressing menu item 1 again stacks a second authors screen over the first. Back brings
        // the first one back with its view rebuilt, so the wait demands a new adapter, not the old
        // one, holding 12 rows and the same sections.
        FragmentAuthors first = (FragmentAuthors) top();
        shadowOf(home).clickMenuItem(1);
        waitFor(() -> top() != first && ((FragmentAuthors) top()).authorsAdapter != null);
        home.onBackPressed();
        waitFor(() -> top() == first && first.authorsAdapter != adapter && first.authorsAdapter.getCount() == 12);
        assertArrayEquals(sections, first.authorsAdapter.getSections());
    }

    @Test
    public void authorsLeftBeforeTheirListArrivesLetItGo() throws Exception {
        startHome();
        // openAndLeave holds the serial AsyncTask queue, so the authors load cannot finish before
        // back is pressed. The late answer must leave home on top without failing.
        openAndLeave(() -> shadowOf(home).clickMenuItem(1));
        assertTrue(top() instanceof FragmentHome);
    }

    @Test
    public void authorShowsItsPoemsAndItsHeartLikesAndUnlikesIt() throws Exception {
        FragmentPoemsByAuthor author = openAuthor(2); // Ahmet Rüzgar, poems 1-4
        View view = author.getView();
        // The heart toggles this device's like of author 1. The count goes 0 to 1 and the server
        // then reports IsLiked "1"; a second tap returns the count to 0.
        assertEquals("Ahmet Rüzgar", text(view, R.id.txtAuthorName));
        assertEquals(4, author.adapter.getCount());
        assertEquals("0", text(view, R.id.txtMovieFavCount));
        view.findViewById(R.id.imgMovieFavorite).performClick();
        waitFor(() -> text(view, R.id.txtMovieFavCount).equals("1"));
        assertEquals("1", new JSONObject(db.getPoemsByAuthor("1", DEVICE)).getJSONArray("data").getJSONObject(0)
                .getJSONArray("author_data").getJSONObject(0).getString("IsLiked"));
        view.findViewById(R.id.imgMovieFavorite).performClick();
        waitFor(() -> text(view, R.id.txtMovieFavCount).equals("0"));

        ListView list = (ListView) view.findViewById(R.id.moviesListView);
        // List position 2 must open adapter item 1, so the list holds one row ahead of the
        // adapter's items.
        shadowOf(list).performItemClick(2);
        waitFor(() -> top() instanceof FragmentPoem);
        assertEquals(author.adapter.getItem(1).poemID, top().getArguments().getString("POEM_ID"));
    }

    @Test
    public void authorsPictureOpensFullScreenAndIsShared() throws Exception {
        FragmentPoemsByAuthor author = openAuthor(2);
        author.getView().findViewById(R.id.img_author).performClick();
        // Tapping the picture starts ActivitySingleImage with the author's id "1" as the image
        // name.
        Intent intent = nextStartedActivity();
        assertEquals("1", intent.getStringExtra("IMAGE_NAME"));
        // The activity is built from the captured intent, so it starts as the app would start it.
        ActivitySingleImage single = Robolectric.buildActivity(ActivitySingleImage.class, intent).setup().get();
        View share = single.findViewById(R.id.imgShare);
        // Share is clicked only after it becomes visible.
        waitFor(() -> share.getVisibility() == View.VISIBLE);
        share.performClick();
        waitFor(() -> shadowOf(single).peekNextStartedActivity() != null);
        // The started activity wraps a SEND intent whose stream points to a file written for
        // sharing; a non-empty file shows the picture was saved.
        Intent sent = shadowOf(single).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        File file = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(file.length() > 0);

        // the shown picture is missing on the server and its neighbour has loaded: share sends nothing
        intent.putExtra("IMAGE_NAME", "99").putExtra("IMAGES", new ArrayList<>(Arrays.asList("1", "99")));
        // The same intent is reused with a two-image list whose shown image does not exist on the
        // server.
        ActivitySingleImage pair = Robolectric.buildActivity(ActivitySingleImage.class, intent).setup().get();
        View pairShare = pair.findViewById(R.id.imgShare);
        waitFor(() -> pairShare.getVisibility() == View.VISIBLE);
        pairShare.performClick();
        // Waiting again after the click lets its handling run before the check that no activity
        // was started.
        waitFor(() -> pairShare.getVisibility() == View.VISIBLE);
        assertNull(shadowOf(pair).getNextStartedActivity());
    }
}
