/*
 * Shows trending authors in a list that loads ten at a time and fetches the next page when
 * scrolling stops at the bottom. getTrendingAuthors runs an AsyncTask that asks
 * DBFunctions.getTrending for a slice starting at an offset, parses the "fav_authors" JSON array
 * and appends rows to TrendingAuthorAdapter. lastFetched tracks the next offset and isLast stops
 * further loads once a short or empty page arrives. Tapping a row opens that author through
 * AMLFunctions.gotoAuthor, and each row loads its picture with Picasso.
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

import com.valtevik.quotes.Functions.AMLFunctions;
import com.valtevik.quotes.Functions.Constants;
import com.valtevik.quotes.Functions.DBFunctions;
import com.valtevik.quotes.ListItems.FavoriteAuthorsListItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTrendingAuthors extends Fragment {
    View view;
    private RelativeLayout loadingLayout;
    private String deviceID;
    private ListView listViewFavAuthor;
    private RelativeLayout layoutNoAuthor;
    private TextView textViewNoAuthor;
    private String myJSON;
    /**
     * Reassigned on every response, but the adapter keeps only the list it was created with.
     */
    private ArrayList<FavoriteAuthorsListItem> arrayOfFavoriteAuthors ;
    private TrendingAuthorAdapter trendingAuthorAdapter;
    private DBFunctions dbFunctions = new DBFunctions();
    /**
     * Set once a page returns fewer rows than requested or no data; after that no more pages are
     * requested and the footer is hidden.
     */
    private boolean isLast;
    Activity titleChange;
    /**
     * Offset of the next page, moved forward by 10 as soon as a request is started, not when its
     * result arrives.
     */
    private int lastFetched;
    private View footer;


    public FragmentTrendingAuthors() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_favorite_movies,
                container, false);

        listViewFavAuthor = (ListView) view.findViewById(R.id.listViewFavoriteMovies);
        loadingLayout = (RelativeLayout)view.findViewById(R.id.loadingPanel_favMovie);
        layoutNoAuthor = (RelativeLayout)view.findViewById(R.id.panel_no_fav_movie);
        textViewNoAuthor = (TextView) view.findViewById(R.id.textview_no_fav_movie);

        footer = inflater.inflate(R.layout.footer_main, null);
        // Added as non-selectable, so tapping the loading footer does not reach the item click
        // listener.
        listViewFavAuthor.addFooterView(footer, null, false);

        deviceID = Constants.getDeviceID(getContext());

        layoutNoAuthor.setVisibility(View.GONE);

        // First page: rows 0 to 9; the next scroll load then starts at 10.
        lastFetched = 0;
        getTrendingAuthors(lastFetched,10, true);
        lastFetched += 10;

        listViewFavAuthor.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // getCount includes the footer, so with 10 authors the count is 11 and the load
                // fires once position 10, the footer, is visible.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && listViewFavAuthor.getLastVisiblePosition() >= listViewFavAuthor.getCount() -1) {
                    if (!isLast){
                        getTrendingAuthors(lastFetched,10, false);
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
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // With no header view, list positions match adapter positions.
                AMLFunctions.gotoAuthor(getActivity(), trendingAuthorAdapter.getItem(position).authorID, trendingAuthorAdapter.getItem(position).name);
            }
        });

        return view;

    }

    /**
     * _firstTry forces a fresh adapter, so the first page replaces anything shown before instead
     * of being appended.
     */
    public void getTrendingAuthors(int _from, int _count, boolean _firstTry){

        class GetDataJSON extends AsyncTask<String, Void, String> {

            int from;
            int count;
            public GetDataJSON(int _from, int _count) {
                from = _from;
                count = _count;
            }

            @Override
            protected String doInBackground(String... params) {
                return dbFunctions.getTrending(from, count, 1, deviceID, 0);
            }

            @Override
            protected void onPostExecute(String result) {
                // Ignores results that arrive after the fragment has left its activity, when its
                // views and context can no longer be used.
                if (!isAdded()) return;
                myJSON = result;

                if (myJSON != null && !myJSON.equals("")){

                    try {

                        JSONObject jsonObj = new JSONObject(myJSON);
                        JSONArray author_data = jsonObj.getJSONArray("fav_authors");
                        arrayOfFavoriteAuthors = new ArrayList<FavoriteAuthorsListItem>();

                        // A page shorter than count, e.g. 7 rows for a request of 10, means the
                        // end has been reached.
                        if (author_data.length() != count){
                            isLast = true;
                            footer.setVisibility(View.GONE);
                        }

                        if (_firstTry || trendingAuthorAdapter == null){
                            trendingAuthorAdapter = new  TrendingAuthorAdapter(getContext(), arrayOfFavoriteAuthors);
                            listViewFavAuthor.setAdapter(trendingAuthorAdapter);
                        }

                        layoutNoAuthor.setVisibility(View.GONE);

                        for (int j = 0; j < author_data.length(); j++) {
                            String name = author_data.getJSONObject(j).getString("Name");
                            String ID = author_data.getJSONObject(j).getString("AuthorID");
                            String year = "0";
                            String likeCount = author_data.getJSONObject(j).getString("LikeCount");
                            FavoriteAuthorsListItem favoriteAuthorsListItem = new FavoriteAuthorsListItem(ID, name, year, likeCount, false);
                            // Appends to the adapter's backing list, so rows from earlier pages
                            // stay in place.
                            trendingAuthorAdapter.add(favoriteAuthorsListItem);
                        }
                        trendingAuthorAdapter.notifyDataSetChanged();
                        // Only when no page has produced any author is the empty panel shown.
                        if (trendingAuthorAdapter.isEmpty()) layoutNoAuthor.setVisibility(View.VISIBLE);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Rolls the offset back to this request's start so the next scroll asks
                        // for the same page again.
                        lastFetched = from;
                        if (trendingAuthorAdapter == null || trendingAuthorAdapter.isEmpty()) layoutNoAuthor.setVisibility(View.VISIBLE);
                    }
                }else {
                        // A null or empty reply is treated as the end of the list.
                        isLast = true;
                        footer.setVisibility(View.GONE);
                        if (trendingAuthorAdapter == null || trendingAuthorAdapter.isEmpty()) layoutNoAuthor.setVisibility(View.VISIBLE);
                }
                // Hidden after every reply, whether it parsed, failed or was empty.
                loadingLayout.setVisibility(View.GONE);
            }
        }
        GetDataJSON g = new GetDataJSON(_from, _count);
        g.execute();
    }

    public class TrendingAuthorAdapter extends ArrayAdapter<FavoriteAuthorsListItem> {
        public TrendingAuthorAdapter(Context context, ArrayList<FavoriteAuthorsListItem> favoriteAuthorsListItems) {
            super(context, 0, favoriteAuthorsListItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Check if an existing view is being reused, otherwise inflate the view
            final FavoriteAuthorsListItem favoriteAuthorsListItem = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_favorite_authors, parent, false);
            }
            // Lookup view for data population
            TextView txtAuthorName = (TextView) convertView.findViewById(R.id.txtFavMovieName1);
            TextView txtAuthorYear = (TextView) convertView.findViewById(R.id.txtFavMovieYear);
            TextView txtAuthorFavCount = (TextView) convertView.findViewById(R.id.txtMovieFavCount);
            ImageView imgAuthorFavorite = (ImageView) convertView.findViewById(R.id.imgMovieFavorite);
            ImageView imgAuthorPoster = (ImageView)convertView.findViewById(R.id.imgFavMoviePoster);


                txtAuthorName.setText(favoriteAuthorsListItem.name);

            // Rows built by getTrendingAuthors are always created with isLiked false, so they show
            // the favoritenot image.
            if (favoriteAuthorsListItem.isLiked){
                imgAuthorFavorite.setImageDrawable(getResources().getDrawable(R.drawable.favorite));
            } else {
                imgAuthorFavorite.setImageDrawable(getResources().getDrawable(R.drawable.favoritenot));
            }
            txtAuthorFavCount.setText(favoriteAuthorsListItem.likeCount);
            txtAuthorFavCount.setVisibility(View.VISIBLE);
            imgAuthorFavorite.setVisibility(View.VISIBLE);
            // Always "0" for trending authors, since getTrendingAuthors fills no year.
            txtAuthorYear.setText(favoriteAuthorsListItem.year);



            // The image URL is AUTHOR_IMAGE_URL followed by the author ID and ".jpg"; the author
            // drawable shows until it loads or if it fails.
            Picasso.with(getContext()).load(Constants.AUTHOR_IMAGE_URL + favoriteAuthorsListItem.authorID + ".jpg").placeholder(R.drawable.author).into(imgAuthorPoster);

            return convertView;
        }
    }
}
