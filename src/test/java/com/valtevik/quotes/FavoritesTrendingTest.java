package com.valtevik.quotes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.valtevik.quotes.ListItems.FavoriteAuthorsListItem;
import com.valtevik.quotes.ListItems.FavoritePoemsListItem;

import org.json.JSONObject;
import org.junit.Test;

public class FavoritesTrendingTest extends AppTestBase {

    Fragment top() {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    // opens the menu's screen and waits for its list to hold the given number of rows (and the footer)
    ListView open(int menuItem, int listId, int rows) throws Exception {
        Fragment before = top();
        shadowOf(home).clickMenuItem(menuItem);
        waitFor(() -> top() != before && top().getView() != null);
        ListView list = (ListView) top().getView().findViewById(listId);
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
        JSONObject data = new JSONObject(db.getPoemData(poemID, DEVICE)).getJSONObject("poem_data");
        assertEquals(count, data.getString("LikeCount"));
        assertEquals(isLiked, data.getString("IsLiked"));
    }

    // the first row's share sends "author - poem name" and the text; its title opens the poem
    void shareAndOpenFirst(ListView list) throws Exception {
        FavoritePoemsListItem item = poem(list, 0);
        list.getChildAt(0).findViewById(R.id.imageViewFavQuoteShare).performClick();
        Intent sent = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(item.authorName + " - " + item.poemName + "\n\n" + item.text + " ", sent.getStringExtra(Intent.EXTRA_TEXT));
        list.getChildAt(0).findViewById(R.id.txtFavQuoteName1).performClick();
        waitFor(() -> top() instanceof FragmentPoem);
        assertEquals(item.poemID, top().getArguments().getString("POEM_ID"));
    }

    @Test
    public void favouritePoemsAreWhatThisDeviceLikedAndAnUnlikedOneGoes() throws Exception {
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
        assertEquals("Şükrü Denizci", author.name);
        shadowOf(list).performItemClick(0);
        waitFor(() -> top() instanceof FragmentPoemsByAuthor);
        assertEquals("Şükrü Denizci", text(top().getView(), R.id.txtAuthorName));
    }

    @Test
    public void withNothingLikedBothFavouriteListsSayNothingIsThere() throws Exception {
        startHome();
        for (int menuItem = 2; menuItem <= 3; menuItem++) {
            shadowOf(home).clickMenuItem(menuItem);
            waitFor(() -> findText(home.getString(R.string.nothing_here)).stream().anyMatch(View::isShown));
        }
    }
}
