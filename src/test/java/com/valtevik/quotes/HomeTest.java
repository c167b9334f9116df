/*
 * Drives ActivityHome against the test server and checks it against what db returns for the same
 * device. The tests cover paging of the daily-quote list, the random quote and its next button,
 * recovery after starting while the server is down, and the menu that opens each top-level screen.
 * Lists are checked through the HeaderViewListAdapter's wrapped adapter. Robolectric does not
 * raise scroll-state events by itself, so each test that needs one hands SCROLL_STATE_IDLE to the
 * list's own scroll listener.
 */
package com.valtevik.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class HomeTest extends AppTestBase {

    @Test
    public void homeListsTheFirstFiveDailyQuotesAndLoadsFiveMoreAtItsEnd() throws Exception {
        startHome();
        final ListView list = (ListView) home.findViewById(R.id.homeListView);
        // 2 + 5 is the two header or footer views plus the first page of five quotes.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 + 5);
        // Reads the daily quotes for DEVICE straight from db, so the order the adapter shows can
        // be compared with the order the server returns.
        JSONArray daily = new JSONObject(db.getDailyQuotes(0, 10, DEVICE)).getJSONArray("daily_quotes");
        FragmentHome.MainAdapter adapter = (FragmentHome.MainAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < 5; i++) {
            assertEquals(daily.getJSONObject(i).getString("PoemID"), adapter.getItem(i).poemID);
        }
        // Selecting the second-to-last position scrolls to the end, and the wait confirms that the
        // last row is actually visible before the scroll state is raised.
        list.setSelection(list.getCount() - 2);
        waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        // An idle scroll state with the last row on screen is what asks for the next page.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The second page brings 5 + 5 = 10 items, so index 9 is the tenth daily quote from db.
        waitFor(() -> adapter.getCount() == 10);
        assertEquals(daily.getJSONObject(9).getString("Text"), adapter.getItem(9).text);
    }

    @Test
    public void randomQuoteComesFromTheServerAndNextBringsAnother() throws Exception {
        startHome();
        waitFor(() -> !text(R.id.txtRandomQuote).isEmpty());
        String first = text(R.id.txtRandomQuote);
        // a name may also stand in another poem's text: take the poem of that name
        JSONArray poems = new JSONObject(db.getSearchResults(text(R.id.txtRandomName1), 2, DEVICE, 0, 10)).getJSONArray("poems");
        int i = 0;
        while (!poems.getJSONObject(i).getString("PoemName").equals(text(R.id.txtRandomName1))) i++;
        assertEquals(first, poems.getJSONObject(i).getString("Text"));
        assertEquals(text(R.id.txtRandomAuthor), poems.getJSONObject(i).getString("AuthorName"));
        // the server draws at random: a few tries make a repeat of the same poem all but impossible
        for (int k = 0; k < 5 && text(R.id.txtRandomQuote).equals(first); k++) {
            home.findViewById(R.id.img_next_quote).performClick();
            // The next button is visible again once the request started by the click has finished,
            // so each round waits for it.
            waitFor(() -> home.findViewById(R.id.img_next_quote).getVisibility() == android.view.View.VISIBLE);
        }
        assertNotEquals(first, text(R.id.txtRandomQuote));
    }

    @Test
    public void homeStartedWhileTheServerIsDownLoadsOnceItIsBack() throws Exception {
        // With the server stopped before Home starts, its first requests for the quote and the
        // list fail.
        server.stop();
        startHome();
        final ListView list = (ListView) home.findViewById(R.id.homeListView);
        // The loading panel being gone and the next button shown mark that the failed first load
        // is over.
        waitFor(() -> home.findViewById(R.id.loadingPanel_home).getVisibility() == View.GONE);
        waitFor(() -> home.findViewById(R.id.img_next_quote).getVisibility() == View.VISIBLE);
        // Once the server is back, the next button retries the random quote and an idle scroll
        // retries the daily list.
        restartServer();
        home.findViewById(R.id.img_next_quote).performClick();
        waitFor(() -> !text(R.id.txtRandomQuote).isEmpty());
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The retried list must show the same first quote that db returns for DEVICE.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 + 5);
        JSONArray daily = new JSONObject(db.getDailyQuotes(0, 5, DEVICE)).getJSONArray("daily_quotes");
        FragmentHome.MainAdapter adapter = (FragmentHome.MainAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals(daily.getJSONObject(0).getString("PoemID"), adapter.getItem(0).poemID);
    }

    @Test
    public void eachTopLevelScreenOpensFromTheHomeMenu() throws Exception {
        startHome();
        Class<?>[] screens = {FragmentAuthors.class, FragmentFavoritePoems.class, FragmentFavoriteAuthors.class,
                FragmentTrendingQuotesDaily.class, FragmentTrendingQuotesWeekly.class, FragmentTrendingQuotesAllTime.class,
                FragmentTrendingAuthors.class, FragmentRecords.class, FragmentUserComments.class, FragmentSettings.class};
        // Menu item ids 1 to 10 follow the order of the screens array. The search item is checked
        // only for being present.
        Menu menu = shadowOf(home).getOptionsMenu();
        assertTrue(menu.findItem(R.id.search) != null);
        for (int i = 0; i < screens.length; i++) {
            assertTrue(shadowOf(home).clickMenuItem(i + 1));
            // The condition always holds, so the fragment in R.id.container is read only after
            // this waitFor call returns.
            waitFor(() -> true);
            android.support.v4.app.Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(screens[i], shown.getClass());
            assertTrue(shown.getView().isShown());
            // The clicked item's title must equal the string resource at the same index, which
            // keeps the menu labels and the screens in step.
            assertEquals(menu.findItem(i + 1).getTitle(), home.getString(new int[]{R.string.title_fragment_authors,
                    R.string.title_fragment_fav_poems, R.string.title_fragment_fav_authors, R.string.title_trending_daily,
                    R.string.title_trending_weekly, R.string.title_trending_all_time, R.string.title_trending_poets,
                    R.string.title_fragment_records, R.string.title_user_comments, R.string.title_settings}[i]));
        }
    }
}
