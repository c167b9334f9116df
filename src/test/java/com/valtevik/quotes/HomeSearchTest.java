/*
 * Robolectric tests of the home screen: its daily quote rows, the random quote, the search results
 * with their poems and poets tabs, and the rate menu item. Search adds a results screen over home.
 * For that reason this class's top() idles the main looper and takes the last fragment the manager
 * holds, rather than the container lookup AppTestBase uses. Expected texts and like states are
 * read back through db. liked() tells a heart's state by the drawable resource it was created
 * from.
 */
package com.valtevik.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class HomeSearchTest extends AppTestBase {

    ListView homeList() throws Exception {
        startHome();
        ListView list = (ListView) home.findViewById(R.id.homeListView);
        // Child 0 holds the random quote and child 1 the first daily quote. The wait needs both
        // filled: more than one child and a non-empty random name.
        waitFor(() -> list.getChildCount() > 1 && !text(list, R.id.txtRandomName1).isEmpty());
        return list;
    }

    View search(String query) {
        // The search item belongs to the home fragment's menu, so it passes through ActivityHome's
        // default case. setQuery with submit true starts the search.
        shadowOf(home).clickMenuItem(R.id.search);
        ((FragmentHome) home.getSupportFragmentManager().findFragmentByTag("home")).searchView.setQuery(query, true);
        shadowOf(Looper.getMainLooper()).idle();
        return top().getView();
    }

    Fragment top() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = home.getSupportFragmentManager().getFragments();
        // The fragment added last is the one on top.
        return fragments.get(fragments.size() - 1);
    }

    String sharedText() {
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    static boolean liked(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.heart;
    }

    static void scrollToEnd(ListView list) throws Exception {
        // Selecting the second-last position brings the footer into view. The idle scroll event
        // after that asks for the next page.
        list.setSelection(list.getCount() - 2);
        waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    boolean favourite(String poemName) {
        // A poem counts as a favourite when its name appears among this device's first 50
        // favourite poems.
        return db.getFavorites(0, 50, 2, DEVICE, "").contains("\"PoemName\":\"" + poemName + "\"");
    }

    @Test
    public void likeAndUnlikeADailyQuoteAndTheRandomQuoteAndSeeTheSameCountInSearch() throws Exception {
        ListView list = homeList();
        View row = list.getChildAt(1);
        row.findViewById(R.id.imgMainItemLike).performClick();
        waitFor(() -> "1".equals(text(row, R.id.txtMainItemLikeCount)));
        assertTrue(liked(row, R.id.imgMainItemLike));

        String random = text(list, R.id.txtRandomName1);
        list.findViewById(R.id.random_like).performClick();
        waitFor(() -> favourite(random) && liked(list, R.id.random_like));

        // Searching the quote's first line finds that poem first, with the count 1 and the filled
        // heart from the like on home. Unliking it there sets the count back to 0.
        View results = search(text(row, R.id.txtMainItemQuote).split("\n")[0]);
        ListView poems = (ListView) results.findViewById(R.id.listViewFavoriteQuotes);
        waitFor(() -> poems.getChildCount() > 1);
        View found = poems.getChildAt(0);
        assertEquals(text(row, R.id.txtMainItemName1), text(found, R.id.txtFavQuoteName1));
        assertEquals("1", text(found, R.id.txtFavQuoteLikeCount));
        assertTrue(liked(found, R.id.imageViewFavQuoteLike));
        found.findViewById(R.id.imageViewFavQuoteLike).performClick();
        waitFor(() -> "0".equals(text(poems.getChildAt(0), R.id.txtFavQuoteLikeCount)));
        assertFalse(liked(poems.getChildAt(0), R.id.imageViewFavQuoteLike));
        home.onBackPressed();

        // The random quote's like is removed from home after the search screen is left; it must go
        // from the server and from the heart.
        list.findViewById(R.id.random_like).performClick();
        waitFor(() -> !favourite(random) && !liked(list, R.id.random_like));
    }

    @Test
    public void shareADailyQuoteAndTheRandomQuote() throws Exception {
        ListView list = homeList();
        JSONObject first = new JSONObject(db.getDailyQuotes(0, 1, DEVICE)).getJSONArray("daily_quotes").getJSONObject(0);
        list.getChildAt(1).findViewById(R.id.imgMainItemShare).performClick();
        // The first daily quote's share text must match getDailyQuotes' first entry in the "author
        // - name", blank line, text and space format.
        assertEquals(first.getString("authorName") + " - " + first.getString("Name") + "\n\n" + first.getString("Text") + " ", sharedText());

        list.findViewById(R.id.random_share).performClick();
        assertEquals(text(list, R.id.txtRandomAuthor) + " - " + text(list, R.id.txtRandomName1) + "\n\n"
                + text(list, R.id.txtRandomQuote) + " ", sharedText());
    }

    @Test
    public void openAPoemFromADailyQuoteAndTheRandomQuoteAndAnAuthorFromADailyQuote() throws Exception {
        ListView list = homeList();
        JSONObject first = new JSONObject(db.getDailyQuotes(0, 1, DEVICE)).getJSONArray("daily_quotes").getJSONObject(0);
        // The title, the quote and the poster of a daily row each open the same poem; back returns
        // to home after each.
        for (int id : new int[]{R.id.txtMainItemName1, R.id.txtMainItemQuote, R.id.imgMainItemPoster}) {
            list.getChildAt(1).findViewById(id).performClick();
            waitFor(() -> first.getString("Text").equals(text(top().getView(), R.id.txt_quote)));
            assertEquals(first.getString("PoemID"), top().getArguments().getString("POEM_ID"));
            home.onBackPressed();
        }
        list.getChildAt(1).findViewById(R.id.txt_main_author).performClick();
        // The author link opens the author screen with the quote's authorID, checked once its
        // loading panel hides.
        waitFor(() -> top().getView().findViewById(R.id.loadingPanelMoviesByCategory).getVisibility() == View.GONE);
        assertEquals(first.getString("authorID"), top().getArguments().getString("AUTHOR_ID"));
        home.onBackPressed();

        list.findViewById(R.id.random_linear).performClick();
        waitFor(() -> text(list, R.id.txtRandomQuote).equals(text(top().getView(), R.id.txt_quote)));
    }

    @Test
    public void searchShowsPoemsAndPoetsTabsOrTheirNoResultsTexts() throws Exception {
        homeList();
        // "zzz" matches nothing. Once both loading panels hide, the poems tab shows "No poems
        // found" and, after selecting tab 1, the poets tab shows "No poets found".
        View none = search("zzz");
        waitFor(() -> none.findViewById(R.id.loadingPanel_favMovie).getVisibility() == View.GONE
                && none.findViewById(R.id.loadingPanelFavQuotes).getVisibility() == View.GONE);
        assertTrue(none.findViewById(R.id.panel_no_fav_quote).isShown());
        assertEquals("No poems found", text(none, R.id.textview_no_fav_quote));
        ((TabLayout) none.findViewById(R.id.tab_layout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(none.findViewById(R.id.panel_no_fav_movie).isShown());
        assertEquals("No poets found", text(none, R.id.textview_no_fav_movie));
        home.onBackPressed();

        View results = search("ğ");
        TabLayout tabs = (TabLayout) results.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Poems", tabs.getTabAt(0).getText().toString());
        assertEquals("Poets", tabs.getTabAt(1).getText().toString());

        ListView poems = (ListView) results.findViewById(R.id.listViewFavoriteQuotes);
        waitFor(() -> poems.getChildCount() > 1);
        // The expected first poem is page 0, size 10, of the type "2" search results for "ğ".
        JSONObject first = new JSONObject(db.getSearchResults("ğ", 2, DEVICE, 0, 10)).getJSONArray("poems").getJSONObject(0);
        poems.getChildAt(0).findViewById(R.id.imageViewFavQuoteShare).performClick();
        assertEquals(first.getString("AuthorName") + " - " + first.getString("PoemName") + "\n\n" + first.getString("Text") + " ", sharedText());
        poems.getChildAt(0).findViewById(R.id.txtFavQuote).performClick();
        waitFor(() -> first.getString("Text").equals(text(top().getView(), R.id.txt_quote)));
        home.onBackPressed();

        tabs.getTabAt(1).select();
        ListView poets = (ListView) results.findViewById(R.id.listViewFavoriteMovies);
        waitFor(() -> poets.getChildCount() > 1);
        assertEquals("Çiğdem Yalın", text(poets.getChildAt(0), R.id.txtFavMovieName1));
        poets.performItemClick(poets.getChildAt(0), 0, 0);
        waitFor(() -> top().getView().findViewById(R.id.loadingPanelMoviesByCategory).getVisibility() == View.GONE);
        // The first poet found, Çiğdem Yalın, opens with author id "2".
        assertEquals("2", top().getArguments().getString("AUTHOR_ID"));
    }

    // "ğ" is in 20 poems: two full pages, then an empty one that must not bring up "No poems found"
    @Test
    public void searchResultsComeTenAtATimeAndStayAfterTheLastPage() throws Exception {
        homeList();
        View results = search("ğ");
        ListView poems = (ListView) results.findViewById(R.id.listViewFavoriteQuotes);
        // The first page holds 10 rows plus the footer, and each scroll to the end loads the next
        // 10.
        waitFor(() -> poems.getCount() == 10 + 1);
        scrollToEnd(poems);
        waitFor(() -> poems.getCount() == 20 + 1);
        scrollToEnd(poems);
        // The third page is empty, so the footer hides while the 20 rows stay and the no-results
        // panel stays hidden.
        waitFor(() -> poems.getChildAt(poems.getChildCount() - 1).getVisibility() == View.GONE);
        assertEquals(20 + 1, poems.getCount());
        assertEquals(View.GONE, results.findViewById(R.id.panel_no_fav_quote).getVisibility());
    }

    @Test
    public void poetsFoundComeWithTheNextScrollWhenTheirFirstPageFailed() throws Exception {
        homeList();
        // The server is down before the search, so the first poets page fails. After the restart,
        // an idle scroll event must load it.
        server.stop();
        View results = search("ğ");
        ListView poets = (ListView) results.findViewById(R.id.listViewFavoriteMovies);
        waitFor(() -> results.findViewById(R.id.loadingPanel_favMovie).getVisibility() == View.GONE);
        restartServer();
        shadowOf(poets).getOnScrollListener().onScrollStateChanged(poets, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> poets.getChildCount() > 1);
        assertEquals("Çiğdem Yalın", text(poets.getChildAt(0), R.id.txtFavMovieName1));
    }

    @Test
    public void searchLeftBeforeItsResultsArriveLetsThemGo() throws Exception {
        homeList();
        // openAndLeave holds the search loads until back is pressed, and home must stay on top
        // once they end.
        openAndLeave(() -> search("ğ"));
        assertTrue(top() instanceof FragmentHome);
    }

    @Test
    public void rateOpensTheAppsStorePage() throws Exception {
        homeList();
        shadowOf(home).clickMenuItem(R.id.rate);
        Intent rate = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate item opens a market URI built from the app's package name.
        assertEquals("market://details?id=com.valtevik.quotes", rate.getDataString());
    }
}
