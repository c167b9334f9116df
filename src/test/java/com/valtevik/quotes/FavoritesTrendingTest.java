/*
 * Robolectric tests of the favourite and trending screens, which menu items 2 to 7 open. Likes are
 * seeded through db.setLikeFav under made-up device ids before the app starts. backdate shifts
 * their server timestamps, so the daily, weekly and all-time lists differ. The helpers open a
 * screen, wait for a given row count plus a footer row, and check the heart, share and open
 * actions against the server's state. Some tests stop the server and then restart it to cover
 * loads and likes that fail.
 */
package com.valtevik.quotes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtevik.quotes.ListItems.FavoriteAuthorsListItem;
import com.valtevik.quotes.ListItems.FavoritePoemsListItem;
import com.valtevik.server.QuotesServer;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Map;

public class FavoritesTrendingTest extends AppTestBase {

    // opens the menu's screen and waits for its list to hold the given number of rows (and the footer)
    ListView open(int menuItem, int listId, int rows) throws Exception {
        // The screen before the click is remembered so the wait is for a new fragment. Otherwise a
        // list already shown, such as when menu 2 opens twice in a row, could satisfy it at once.
        Fragment before = top();
        shadowOf(home).clickMenuItem(menuItem);
        waitFor(() -> top() != before && top().getView() != null);
        ListView list = (ListView) top().getView().findViewById(listId);
        // The adapter count is rows + 1 because of the footer. A child count above 0 means rows
        // are laid out, so getChildAt(0) can be used.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows + 1 && list.getChildCount() > 0);
        return list;
    }

    static FavoritePoemsListItem poem(ListView list, int row) {
        return (FavoritePoemsListItem) list.getItemAtPosition(row);
    }

    // the first row's heart: the count shown is the server's, and the server holds the like or its removal
    void likeFirst(ListView list, String count, String isLiked) throws Exception {
        String poemID = poem(list, 0).poemID;
        list.getChildAt(0).findViewById(R.id.imageViewFavQuoteLike).performClick();
        waitFor(() -> text(list.getChildAt(0), R.id.txtFavQuoteLikeCount).equals(count));
        // The count is checked on screen first and then in the server's poem data, so the like
        // must be both shown and stored.
        JSONObject data = new JSONObject(db.getPoemData(poemID, DEVICE)).getJSONObject("poem_data");
        assertEquals(count, data.getString("LikeCount"));
        assertEquals(isLiked, data.getString("IsLiked"));
    }

    // the first row's share sends "author - poem name" and the text; its title opens the poem
    void shareAndOpenFirst(ListView list) throws Exception {
        FavoritePoemsListItem item = poem(list, 0);
        list.getChildAt(0).findViewById(R.id.imageViewFavQuoteShare).performClick();
        Intent sent = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is "author - poem name", a blank line, then the text with a trailing
        // space.
        assertEquals(item.authorName + " - " + item.poemName + "\n\n" + item.text + " ", sent.getStringExtra(Intent.EXTRA_TEXT));
        list.getChildAt(0).findViewById(R.id.txtFavQuoteName1).performClick();
        waitFor(() -> top() instanceof FragmentPoem);
        assertEquals(item.poemID, top().getArguments().getString("POEM_ID"));
        // Waiting for the poem's loading panel to hide lets its load end before the next screen
        // opens.
        waitFor(() -> top().getView().findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
    }

    /**
     * The counter keeps growing across calls, so every given like comes from a new device.
     * give(..., 8) then give(..., 4) uses device0 to device7 and then device8 to device11.
     */
    int devices;

    // likes of other devices, n to the item
    void give(String type, String id, int n) {
        // Type "2" marks a poem and "1" an author, as the tests use them.
        for (int i = 0; i < n; i++) db.setLikeFav("device" + devices++, "1", type, id);
    }

    // moves the poem's likes so far the given days back, reaching into the server's state: a like's time is the server's clock
    @SuppressWarnings("unchecked")
    void backdate(String poemID, int days) throws Exception {
        // Reflection reads the server's private like store. It is keyed "type/id", and each value
        // maps to like times in milliseconds. Only likes given so far move: 8 days is 8 x 86400000
        // = 691200000 ms.
        Field likes = QuotesServer.class.getDeclaredField("likes");
        likes.setAccessible(true);
        ((Map<String, Map<String, Long>>) likes.get(server)).get("2/" + poemID).replaceAll((d, t) -> t - days * 86400000L);
    }

    void assertPoems(ListView list, String... poemIDs) {
        for (int i = 0; i < poemIDs.length; i++) assertEquals(poemIDs[i], poem(list, i).poemID);
    }

    @Test
    public void trendingPoemsAreOrderedByTheLikesOfTheirPeriodAndCanBeLikedSharedAndOpened() throws Exception {
        // After seeding, poem 30 has 8 likes from 8 days ago and poem 7 has 4 from 2 days ago plus
        // 1 now. Poem 12 has 3 likes now and poem 20 has 2.
        give("2", "30", 8);
        backdate("30", 8);
        give("2", "7", 4);
        backdate("7", 2);
        give("2", "7", 1);
        give("2", "12", 3);
        give("2", "20", 2);
        startHome();
        // The day counts 12 (3), 20 (2) and 7 (1). Liking 12 makes it 4. The week then has 7 (5)
        // before 12 (4) and 20, and liking 7 makes it 6. All time puts 30 (8) first; liking it
        // gives 9, and a second tap takes it back to 8.
        ListView list = open(4, R.id.listViewFavoriteQuotes, 3);
        assertPoems(list, "12", "20", "7");
        likeFirst(list, "4", "1");
        shareAndOpenFirst(list);
        list = open(5, R.id.listViewFavoriteQuotes, 3);
        assertPoems(list, "7", "12", "20");
        likeFirst(list, "6", "1");
        shareAndOpenFirst(list);
        list = open(6, R.id.listViewFavoriteQuotes, 4);
        assertPoems(list, "30", "7", "12", "20");
        likeFirst(list, "9", "1");
        likeFirst(list, "8", "0");
        shareAndOpenFirst(list);
    }

    @Test
    public void trendingPoetsAreOrderedByTheirLikesAndOneOpens() throws Exception {
        // Author 9 has two likes and author 4 one, so author 9 (Margaret Lindqvist) leads with the
        // count 2.
        give("1", "4", 1);
        give("1", "9", 2);
        startHome();
        ListView list = open(7, R.id.listViewFavoriteMovies, 2);
        assertEquals("Margaret Lindqvist", text(list.getChildAt(0), R.id.txtFavMovieName1));
        assertEquals("2", text(list.getChildAt(0), R.id.txtMovieFavCount));
        assertEquals("Ömer Tepeli", text(list.getChildAt(1), R.id.txtFavMovieName1));
        shadowOf(list).performItemClick(0);
        waitFor(() -> top() instanceof FragmentPoemsByAuthor);
        assertEquals("Margaret Lindqvist", text(top().getView(), R.id.txtAuthorName));
    }

    @Test
    public void favouritePoemsAreWhatThisDeviceLikedAndAnUnlikedOneGoes() throws Exception {
        // Only this device's likes count, so 9 and 5 appear but poem 3, liked only by the other
        // device, does not. Tapping 9's heart removes this device's like, leaving the other
        // device's one: count 1, IsLiked "0". On reopening, only 5 is left.
        db.setLikeFav(DEVICE, "1", "2", "5");
        db.setLikeFav(DEVICE, "1", "2", "9");
        db.setLikeFav("other-device", "1", "2", "9");
        db.setLikeFav("other-device", "1", "2", "3");
        startHome();
        ListView list = open(2, R.id.listViewFavoriteQuotes, 2);
        assertEquals("9", poem(list, 0).poemID);
        assertEquals("5", poem(list, 1).poemID);
        likeFirst(list, "1", "0");
        list = open(2, R.id.listViewFavoriteQuotes, 1);
        assertEquals("5", poem(list, 0).poemID);
        shareAndOpenFirst(list);
    }

    @Test
    public void favouriteAuthorsAreWhatThisDeviceLikedAndOneOpens() throws Exception {
        db.setLikeFav(DEVICE, "1", "1", "3");
        db.setLikeFav("other-device", "1", "1", "7");
        startHome();
        ListView list = open(3, R.id.listViewFavoriteMovies, 1);
        FavoriteAuthorsListItem author = (FavoriteAuthorsListItem) list.getItemAtPosition(0);
        // Author 3 is Şükrü Denizci; author 7, liked only by another device, does not appear, so
        // the list has one row.
        assertEquals("Şükrü Denizci", author.name);
        shadowOf(list).performItemClick(0);
        waitFor(() -> top() instanceof FragmentPoemsByAuthor);
        assertEquals("Şükrü Denizci", text(top().getView(), R.id.txtAuthorName));
    }

    @Test
    public void withNothingLikedTheFavouriteAndTrendingListsSayNothingIsThere() throws Exception {
        startHome();
        for (int menuItem = 2; menuItem <= 7; menuItem++) {
            shadowOf(home).clickMenuItem(menuItem);
            // isShown needs every ancestor visible, so a hidden copy of the text on a screen
            // underneath does not satisfy the wait.
            waitFor(() -> findText(home.getString(R.string.nothing_here)).stream().anyMatch(View::isShown));
        }
    }

    @Test
    public void favouritesLeftBeforeTheirListArrivesLetItGo() throws Exception {
        db.setLikeFav(DEVICE, "1", "2", "5");
        db.setLikeFav(DEVICE, "1", "1", "3");
        startHome();
        for (int menuItem = 2; menuItem <= 3; menuItem++) {
            int item = menuItem;
            openAndLeave(() -> shadowOf(home).clickMenuItem(item));
            // The exact class is compared, so only the home screen itself passes.
            assertEquals(FragmentHome.class, top().getClass());
        }
    }

    // trending: menu items 4 to 6 are the poems of the day, the week and all time, 7 the poets
    static int listOf(int menuItem) {
        // The poets screen uses the author-style list id; the three poem periods share the poem
        // list id.
        return menuItem == 7 ? R.id.listViewFavoriteMovies : R.id.listViewFavoriteQuotes;
    }

    @Test
    public void aTrendingHeartTappedWhileTheServerIsDownKeepsTheCountAndTheHeart() throws Exception {
        startHome();
        for (int menuItem = 5; menuItem <= 6; menuItem++) {
            // restartServer at the end of each round starts a new, empty server, so each round
            // begins with just these two likes on poem 7.
            give("2", "7", 2);
            ListView list = open(menuItem, R.id.listViewFavoriteQuotes, 1);
            server.stop();
            list.getChildAt(0).findViewById(R.id.imageViewFavQuoteLike).performClick();
            TextView count = (TextView) list.getChildAt(0).findViewById(R.id.txtFavQuoteLikeCount);
            // Clearing the count lets the wait detect the redraw. After the failed like the count
            // must stay "2" and the heart must stay unfilled.
            count.setText(""); // written again when the like task redraws the row
            waitFor(() -> count.length() > 0);
            assertEquals("2", count.getText().toString());
            ImageView heart = (ImageView) list.getChildAt(0).findViewById(R.id.imageViewFavQuoteLike);
            assertEquals(R.drawable.heartnot, shadowOf(heart.getDrawable()).getCreatedFromResId());
            restartServer();
        }
    }

    @Test
    public void aTrendingListWhoseFirstLoadFailedFillsOnTheNextScroll() throws Exception {
        startHome();
        for (int menuItem = 4; menuItem <= 7; menuItem++) {
            // With the server down the first load fails, and the loading panel hiding marks its
            // end. A new server with one like of the matching type is then started. An idle scroll
            // event must trigger the load again and fill one row plus the footer, a count of 2.
            server.stop();
            Fragment before = top();
            shadowOf(home).clickMenuItem(menuItem);
            int loading = menuItem == 7 ? R.id.loadingPanel_favMovie : R.id.loadingPanelFavQuotes;
            waitFor(() -> top() != before && top().getView() != null && top().getView().findViewById(loading).getVisibility() == View.GONE);
            restartServer();
            give(menuItem == 7 ? "1" : "2", "7", 1);
            ListView list = (ListView) top().getView().findViewById(listOf(menuItem));
            shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        }
    }

    @Test
    public void aTrendingScreenLeftBeforeItsListArrivesOpensAgain() throws Exception {
        give("2", "7", 1);
        give("1", "7", 1);
        startHome();
        for (int menuItem = 4; menuItem <= 7; menuItem++) {
            int item = menuItem;
            // After a screen is left before its list arrives, opening it again must still load its
            // single row.
            openAndLeave(() -> shadowOf(home).clickMenuItem(item));
            open(menuItem, listOf(menuItem), 1);
        }
    }
}
