/*
 * Shows authors matching a search text, ten per page, loaded through DBFunctions on a background
 * task. onCreateView requests the first page. A scroll listener then requests the next page
 * whenever the list comes to rest with its footer in view, until a short page sets isLast. Each
 * JSON response is parsed into FavoriteAuthorsListItem rows added to one adapter, and tapping a
 * row opens that author.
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

public class FragmentSearchResultAuthors extends Fragment {
	
	View view;
	private ListView listViewFavAuthor;
	private FavoriteAuthorsAdapter favoriteAuthorsAdapter;
	private ArrayList<FavoriteAuthorsListItem> arrayOfFavoriteAuthors;
	
	private String deviceID;

	private RelativeLayout loadingLayout, layoutNoAuthor;
	private TextView textViewNoAuthor;
	
	private DBFunctions dbFunctions = new DBFunctions();
	
	private String searchText;
	Activity titleChange;
	
	/**
	 * Offset of the next page. It advances by 10 as soon as a request starts, not when the request
	 * returns, and is rolled back on a parse error.
	 */
	private int lastFetched;
	/**
	 * Set once a page returns fewer items than requested; after that, scrolling loads nothing
	 * more.
	 */
	private boolean isLast;
	
	private String myJSON;
	private View footer;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	// Expects arguments that carry searchText.
    	searchText = getArguments().getString("searchText");
    	
    	view = inflater.inflate(R.layout.fragment_favorite_movies, container, false);
        
        listViewFavAuthor = (ListView) view.findViewById(R.id.listViewFavoriteMovies);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.loadingPanel_favMovie);
    	layoutNoAuthor = (RelativeLayout) view.findViewById(R.id.panel_no_fav_movie);
    	textViewNoAuthor = (TextView) view.findViewById(R.id.textview_no_fav_movie);
		textViewNoAuthor.setText(getResources().getString(R.string.no_search_author));
    	
    	footer = inflater.inflate(R.layout.footer_main, null);
    	// Added as a non-selectable footer. It counts in getCount, so the scroll check below fires
    	// when the footer row is visible.
    	listViewFavAuthor.addFooterView(footer, null, false);
        
        deviceID = Constants.getDeviceID(getContext());
        
        lastFetched = 0;
        
        getSearchResults(lastFetched, 10, true);
        lastFetched += 10;
        
        listViewFavAuthor.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Checks only when scrolling settles, not on every scroll frame.
				if (scrollState == SCROLL_STATE_IDLE) {
                    // getCount includes the footer, so this is true once the last visible position
                    // reaches the footer row.
                    if (listViewFavAuthor.getLastVisiblePosition() >= listViewFavAuthor.getCount() -1 && !isLast) 
						{
							getSearchResults(lastFetched, 10, false);
							lastFetched += 10;

						}
                }
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
        
        listViewFavAuthor.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            	// No header view is added, so list position i is also the adapter position.
            	AMLFunctions.gotoAuthor(getActivity(), favoriteAuthorsAdapter.getItem(i).authorID, favoriteAuthorsAdapter.getItem(i).name);
            }
        });
        
        return view;
    }
    
    /**
     * When _firstTry is set, the response replaces the adapter instead of appending to it. from
     * and count are captured per task, so each response knows which page it answered.
     */
    public void getSearchResults(int _from, int _count, final boolean _firstTry){
		class GetDataJSON extends AsyncTask<String, Void, String> {
			int from, count;

			public GetDataJSON(int _from, int _count) {
				super();
				this.from = _from;
				this.count = _count;
			}

			@Override
			protected String doInBackground(String... strings) {
				return dbFunctions.getSearchResults(searchText, 1 , deviceID, from, count);
			}

			@Override
			protected void onPostExecute(String result) {
				// The task may finish after the fragment is detached; in that case it touches no
				// views and does not call getContext.
				if (!isAdded()) return;
				myJSON=result;
				// A null or empty response shows the no-result panel and leaves isLast and
				// lastFetched unchanged.
				if(result == null || result.equals("")){
					layoutNoAuthor.setVisibility(View.VISIBLE);
				} else { 
					try {
						JSONArray author_data = new JSONObject(myJSON).getJSONArray("authors");

						arrayOfFavoriteAuthors = new ArrayList<FavoriteAuthorsListItem>();
						
						// A short page marks the end: asking for 10 and getting 7 sets isLast. If
						// the last page holds exactly 10, one more request that returns 0 ends the
						// loading.
						if (author_data.length() != count) {
							isLast = true;
							footer.setVisibility(View.GONE);
						}
						
						// A new adapter is built only for the first page or when none exists.
						// Later pages are added through the existing adapter.
						if (_firstTry || favoriteAuthorsAdapter == null) {
							favoriteAuthorsAdapter = new FavoriteAuthorsAdapter(getContext(), arrayOfFavoriteAuthors);
							listViewFavAuthor.setAdapter(favoriteAuthorsAdapter);
						}
						
						if (author_data.length() > 0 ) {
							layoutNoAuthor.setVisibility(View.GONE);
						}

						for(int j=0;j<author_data.length();j++){
							String name = author_data.getJSONObject(j).getString("Name");
							String ID = author_data.getJSONObject(j).getString("ID");
							String Year = author_data.getJSONObject(j).getString("Year");
							
							// The last two arguments are the same for every search result.
							FavoriteAuthorsListItem favoriteAuthorsListItem = new FavoriteAuthorsListItem(ID, name, Year, "0", true);
				
							favoriteAuthorsAdapter.add(favoriteAuthorsListItem);
						}
						
						favoriteAuthorsAdapter.notifyDataSetChanged();
						
					} catch (JSONException e) {
						e.printStackTrace();
						// Rolls the offset back so the next scroll retries the same page.
						lastFetched = from;
						if (favoriteAuthorsAdapter == null || favoriteAuthorsAdapter.isEmpty()) layoutNoAuthor.setVisibility(View.VISIBLE);
					}
				}
				
				// Hidden after every response, including empty and failed ones.
				loadingLayout.setVisibility(View.GONE);
			}
		}

		GetDataJSON dataJSON = new GetDataJSON(_from, _count);
		dataJSON.execute();
	}
	
	// adapter for favorite list view
    public class FavoriteAuthorsAdapter extends ArrayAdapter<FavoriteAuthorsListItem> {
        public FavoriteAuthorsAdapter(Context context, ArrayList<FavoriteAuthorsListItem> favoriteAuthorsListItems) {
            super(context, 0, favoriteAuthorsListItems);
        }
        /**
         * Reuses the favorite-author row layout and hides its favorite count and favorite icon.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final FavoriteAuthorsListItem favoriteAuthorsListItem = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.list_item_favorite_authors, parent, false);
            }
            TextView txtAuthorName = (TextView) convertView.findViewById(R.id.txtFavMovieName1);
            TextView txtAuthorYear = (TextView) convertView.findViewById(R.id.txtFavMovieYear);
            
            ImageView imgAuthorPoster = (ImageView) convertView.findViewById(R.id.imgFavMoviePoster);
            
            txtAuthorName.setText(favoriteAuthorsListItem.name);
            
            TextView txtAuthorFavCount = (TextView) convertView.findViewById(R.id.txtMovieFavCount);
            ImageView imgAuthorFavorite = (ImageView) convertView.findViewById(R.id.imgMovieFavorite);
            
        	txtAuthorFavCount.setVisibility(View.GONE);
        	imgAuthorFavorite.setVisibility(View.GONE);
            
            txtAuthorYear.setText(favoriteAuthorsListItem.year);
 
            // The image URL is the configured base followed by the author ID and .jpg. The author
            // drawable shows while the image loads.
            Picasso.with(getContext()).load(Constants.AUTHOR_IMAGE_URL + favoriteAuthorsListItem.authorID + ".jpg").placeholder(R.drawable.author).into(imgAuthorPoster);
           
            return convertView;
        }
    }
	
}
