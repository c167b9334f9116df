/*
 * Lists the user's favourite authors in a paged ListView. Pages of ten are fetched in the
 * background through DBFunctions.getFavorites, using the device ID and Firebase ID. onCreateView
 * sets up the list, footer and empty-state panel and requests the first page. A scroll listener
 * then requests further pages until a short or empty answer sets isLast. Each answer is parsed in
 * onPostExecute, which creates the adapter on the first page, appends the authors, shows or hides
 * the empty panel and always hides the loading panel. Tapping a row opens that author through
 * AMLFunctions.gotoAuthor.
 */
package com.valtevik.quotes;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.valtevik.quotes.Functions.AMLFunctions;
import com.valtevik.quotes.Functions.Constants;
import com.valtevik.quotes.Functions.DBFunctions;
import com.valtevik.quotes.ListItems.FavoriteAuthorsListItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFavoriteAuthors extends Fragment {

    private DBFunctions dbFunctions = new DBFunctions();
    InterstitialAd mInterstitialAd;
    View view;
    Activity titleChange;
    private ArrayList<FavoriteAuthorsListItem> arrayOfFavoriteAuthors;
    private FavoriteAuthorsAdapter favoriteAuthorsAdapter;
    private ListView listViewFavAuthor;
    private String myJSON;
    private RelativeLayout layoutNoAuthor, loadingLayout;
    private TextView textViewNoAuthor;
    private String deviceID;
    private View footer;
    /**
     * Set when an answer is empty or shorter than requested; it stops further page requests.
     */
    private boolean isLast;
    /**
     * Offset of the next page; advanced as each request is sent and rolled back only when parsing
     * fails.
     */
    private int lastFetched;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_favorite_movies, container, false);
        listViewFavAuthor = (ListView) view.findViewById(R.id.listViewFavoriteMovies);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.loadingPanel_favMovie);
        layoutNoAuthor = (RelativeLayout) view.findViewById(R.id.panel_no_fav_movie);
        textViewNoAuthor = (TextView) view.findViewById(R.id.textview_no_fav_movie);

        footer = inflater.inflate(R.layout.footer_main, null);
        // The footer is non-selectable but counted by getCount(), which the end-of-list check
        // below uses.
        listViewFavAuthor.addFooterView(footer, null, false);

        deviceID = Constants.getDeviceID(getContext());
        // The empty panel stays hidden until an answer shows that no authors exist.
        layoutNoAuthor.setVisibility(View.GONE);

        // Reset to 0 whenever the view is created, so a recreated view starts again at the first
        // page.
        lastFetched = 0;
        getFavoriteAuthors(lastFetched, 10, true);
        lastFetched += 10;

        listViewFavAuthor.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Fires when the footer, the last position, is visible and idle; for example,
                    // with 10 authors getCount() is 11 and the check passes at position 10.
                    if (listViewFavAuthor.getLastVisiblePosition() >= listViewFavAuthor.getCount() - 1 && !isLast) {
                        getFavoriteAuthors(lastFetched, 10, false);
                        lastFetched += 10;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        listViewFavAuthor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng) {
                // Rows map directly to adapter positions because the footer comes after all items
                // and is not clickable.
                AMLFunctions.gotoAuthor(getActivity(), favoriteAuthorsAdapter.getItem(myItemInt).authorID, favoriteAuthorsAdapter.getItem(myItemInt).name);
            }
        });

        return view;
    }

    public void getFavoriteAuthors(int _from, int _count, final boolean _firstTry) {
        class GetDataJSON extends AsyncTask<String, Void, String> {

            int from;
            int count;

            public GetDataJSON(int _from, int _count){
                from = _from;
                count = _count;
            }

            @Override
            protected String doInBackground(String... params) {
                return dbFunctions.getFavorites(from, count, 1, deviceID, AMLFunctions.getFirebaseID());
            }

            @Override
            protected void onPostExecute(String result) {
                // Ignores answers that arrive after the fragment is detached, since getContext()
                // and the views are needed below.
                if (!isAdded()) return;
                myJSON = result;
                // A null or empty answer ends paging; the empty panel appears only if no authors
                // are shown yet.
                if (result == null || result.equals("")) {
                    isLast = true;
                    footer.setVisibility(View.GONE);
                    if (favoriteAuthorsAdapter == null || favoriteAuthorsAdapter.isEmpty()) layoutNoAuthor.setVisibility(View.VISIBLE);
                } else {
                    try {
                        JSONObject jsonObj = new JSONObject(myJSON);
                        JSONArray author_data = jsonObj.getJSONArray("fav_authors");
                        arrayOfFavoriteAuthors = new ArrayList<FavoriteAuthorsListItem>();

                        // A short page, such as 4 items when 10 were asked for, marks the end and
                        // hides the footer.
                        if (author_data.length() != count) {
                            isLast = true;
                            footer.setVisibility(View.GONE);
                        }

                        // The first page, or any page when no adapter exists yet, gets a fresh
                        // adapter over a new empty list, so its rows replace whatever was shown.
                        if (_firstTry || favoriteAuthorsAdapter == null) {
                            favoriteAuthorsAdapter = new FavoriteAuthorsAdapter(getContext(), arrayOfFavoriteAuthors);
                            listViewFavAuthor.setAdapter(favoriteAuthorsAdapter);
                        }
                        layoutNoAuthor.setVisibility(View.GONE);
                        for (int j = 0; j < author_data.length(); j++) {
                            String name = author_data.getJSONObject(j).getString("AuthorName");
                            String ID = author_data.getJSONObject(j).getString("AuthorID");
                            String year = author_data.getJSONObject(j).getString("Year");
                            FavoriteAuthorsListItem favoriteAuthorsListItem = new FavoriteAuthorsListItem(ID, name, year,
                                    "0", true);
                            favoriteAuthorsAdapter.add(favoriteAuthorsListItem);
                        }
                        // Refreshes the list once the whole page has been added.
                        favoriteAuthorsAdapter.notifyDataSetChanged();
                        // Covers a valid answer with an empty array on the first page.
                        if (favoriteAuthorsAdapter.isEmpty()) layoutNoAuthor.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse failure rolls lastFetched back to this task's offset so the next
                        // scroll retries the same page.
                        lastFetched = from;
                        if (favoriteAuthorsAdapter == null || favoriteAuthorsAdapter.isEmpty()) layoutNoAuthor.setVisibility(View.VISIBLE);
                    }
                }
                // The loading panel is hidden after every answer, whether it succeeded, came back
                // empty or failed to parse.
                loadingLayout.setVisibility(View.GONE);
            }
        }
        GetDataJSON g = new GetDataJSON(_from, _count);
        g.execute();
    }

    public class FavoriteAuthorsAdapter extends ArrayAdapter<FavoriteAuthorsListItem> {
        public FavoriteAuthorsAdapter(Context context, ArrayList<FavoriteAuthorsListItem> favoriteAuthorsListItem) {
            super(context, 0, favoriteAuthorsListItem);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            FavoriteAuthorsListItem favoriteAuthorsListItem = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_favorite_authors, parent, false);
            }
            // Lookup view for data population
            TextView txtAuthorName = (TextView) convertView.findViewById(R.id.txtFavMovieName1);
            TextView txtAuthorYear = (TextView) convertView.findViewById(R.id.txtFavMovieYear);

            ImageView imgAuthorPoster = (ImageView) convertView.findViewById(R.id.imgFavMoviePoster);

            txtAuthorName.setText(favoriteAuthorsListItem.name);

            TextView txtAuthorFavCount = (TextView) convertView.findViewById(R.id.txtMovieFavCount);
            ImageView imgAuthorFavorite = (ImageView) convertView.findViewById(R.id.imgMovieFavorite);

            // The count and favourite icon of the shared row layout are hidden, since author rows
            // show only name, year and picture.
            txtAuthorFavCount.setVisibility(View.GONE);
            imgAuthorFavorite.setVisibility(View.GONE);

            txtAuthorYear.setText(favoriteAuthorsListItem.year);
            // The image URL is the base from Constants plus the author ID plus ".jpg"; for an ID
            // "42" that is the base followed by "42.jpg". The author drawable is shown while the
            // image loads.
            Picasso.with(getContext()).load(Constants.AUTHOR_IMAGE_URL + favoriteAuthorsListItem.authorID + ".jpg").placeholder(R.drawable.author).into(imgAuthorPoster);

            // Return the completed view to render on screen
            return convertView;
        }
    }
}
