package com.valtevik.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.AbsListView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class HomeTest extends AppTestBase {

    @Test
    public void homeListsTheFirstFiveDailyQuotesAndLoadsFiveMoreAtItsEnd() throws Exception {
        startHome();
        final ListView list = (ListView) home.findViewById(R.id.homeListView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 + 5);
        JSONArray daily = new JSONObject(db.getDailyQuotes(0, 10, DEVICE)).getJSONArray("daily_quotes");
        FragmentHome.MainAdapter adapter = (FragmentHome.MainAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < 5; i++) {
            assertEquals(daily.getJSONObject(i).getString("PoemID"), adapter.getItem(i).poemID);
        }
        list.setSelection(list.getCount() - 2);
        waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> adapter.getCount() == 10);
        assertEquals(daily.getJSONObject(9).getString("Text"), adapter.getItem(9).text);
    }
}
