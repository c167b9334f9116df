/*
 * Shows a paged list of trending quotes, each with its author picture, and lets the user open,
 * share, like or unlike each one. onCreateView loads the first page of ten, and the scroll
 * listener asks for the next page each time the list comes to rest at its end. getTrendings
 * fetches a page off the main thread and appends it to the shared adapter. The lastFetched offset
 * and the isLast flag, both shared with the scroll listener, decide what is requested next and
 * when loading stops. FavQuoteTask sends a like change and writes the returned count back into the
 * row's item.
 */
package com.valtevik.quotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valtevik.quotes.Functions.AMLFunctions;
import com.valtevik.quotes.Functions.Constants;
import com.valtevik.quotes.Functions.DBFunctions;
import com.valtevik.quotes.ListItems.FavoritePoemsListItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTrendingQuotesDaily extends Fragment {

    private ListView listViewFavQuotes;
    private  ArrayList<FavoritePoemsListItem> arrayOfFavoriteQuotes;
    private FavoriteQuotesAdapter favoriteQuotesAdapter;
    private RelativeLayout loadingLayout;
    private String myJSON, deviceID;
    private TextView textViewNoQuote;
    private RelativeLayout layoutNoQuote;
    private Drawable likeImage, tempImage;
    /**
     * Offset of the next page to request. It is advanced as soon as a request is issued, not when
     * its result arrives.
     */
    private int lastFetched;
    /**
     * Set once a page comes back shorter than asked, or empty. After that the scroll listener
     * stops requesting pages.
     */
    private boolean isLast;
    private View footer;
    private Tracker mTracker;
    private AMLFunctions amlFunctions = new AMLFunctions();
    private DBFunctions dbFunctions = new DBFunctions();


    View view;
    Activity titleChange;

    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_favorite_quotes, container, false);
        listViewFavQuotes = (ListView) view.findViewById(R.id.listViewFavoriteQuotes);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.loadingPanelFavQuotes);
        layoutNoQuote = (RelativeLayout) view.findViewById(R.id.panel_no_fav_quote);
        textViewNoQuote = (TextView) view.findViewById(R.id.textview_no_fav_quote);

        // The footer is added as a non-selectable row, so ListView.getCount() includes it. It
        // stays visible until the last page is reached.
        footer = inflater.inflate(R.layout.footer_main, null);
        listViewFavQuotes.addFooterView(footer, null, false);

        deviceID = Constants.getDeviceID(getContext());
        layoutNoQuote.setVisibility(View.GONE);

        // First load: request rows 0 to 9 with _firstTry true, which builds the adapter.
        // lastFetched then moves to 10.
        lastFetched = 0;
        getTrendings(lastFetched, 10, true);
        lastFetched += 10;
        listViewFavQuotes.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads more only once scrolling has stopped and the last visible position has
                // reached the final row, which is the footer. For example, after the first page,
                // rows 10 to 19 are requested and lastFetched becomes 20.
                if (scrollState==SCROLL_STATE_IDLE && listViewFavQuotes.getLastVisiblePosition()>=listViewFavQuotes.getCount()-1 && !isLast) {
                    getTrendings(lastFetched, 10, false);
                    lastFetched += 10;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        return view;
    }


    /**
     * Starts an AsyncTask that fetches _count quotes from offset _from and then fills the list on
     * the main thread. _firstTry forces a fresh adapter, so later calls append to the existing
     * one.
     */
    public void getTrendings(int _from, int _count, final boolean _firstTry) {
        class GetDataJSON extends AsyncTask<String, Void, String> {
            int from,count;
            public GetDataJSON(int _from, int _count) {
                from = _from;
                count = _count;
            }
            @Override
            protected String doInBackground(String... params) {
                // The backend call runs on the worker thread. Its string result, JSON or null or
                // empty, is handled entirely in onPostExecute.
                return dbFunctions.getTrending(from, count, 2, deviceID, 1);
            }

            @Override
            protected void onPostExecute(String result) {
                // The result can arrive after the fragment has left its activity. Without this
                // return, getContext() and the view updates below would run on a detached
                // fragment.
                if (!isAdded()) return;
                myJSON = result;
                if (result != null && !result.equals("")) {
                    try {
                        JSONObject jsonObj;
                        jsonObj = new JSONObject(myJSON);
                        JSONArray poem_data = jsonObj.getJSONArray("fav_quotes_daily");
                        arrayOfFavoriteQuotes = new ArrayList<FavoritePoemsListItem>();
                        // A short page marks the end. For example, asking for 10 and getting 7
                        // sets isLast and hides the footer, so no further scroll loads happen.
                        if (poem_data.length()!=count) {
                            isLast = true;
                            footer.setVisibility(View.GONE);
                        }
                        // The adapter is only replaced on the first load, or if none exists yet.
                        // Otherwise the new items are added to the adapter already attached to the
                        // list.
                        if (_firstTry || favoriteQuotesAdapter == null) {
                            favoriteQuotesAdapter = new FavoriteQuotesAdapter(getContext(), arrayOfFavoriteQuotes);
                            listViewFavQuotes.setAdapter(favoriteQuotesAdapter);
                        }
                        layoutNoQuote.setVisibility(View.GONE);

                        for (int j = 0; j < poem_data.length(); j++) {
                            String poemName = poem_data.getJSONObject(j).getString("PoemName");
                            String poemID = poem_data.getJSONObject(j).getString("PID");
                            String text = poem_data.getJSONObject(j).getString("Text");
                            String authorID = poem_data.getJSONObject(j).getString("AuthorID");
                            String likeCount = poem_data.getJSONObject(j).getString("LikeCount");
                            String authorName = poem_data.getJSONObject(j).getString("AuthorName");
                            boolean isLiked;
                            // The server sends the like state as a string. Only "1" counts as
                            // liked, and any other value means not liked.
                            if(poem_data.getJSONObject(j).getString("isLiked").equals("1"))
                                isLiked = true;
                            else
                                isLiked = false;

                            FavoritePoemsListItem favoritePoemsListItem = new FavoritePoemsListItem(authorID, authorName, poemName, poemID, text, likeCount, isLiked);
                            // Each item is appended, and the list is told about each one, so rows
                            // show up as they are parsed.
                            favoriteQuotesAdapter.add(favoritePoemsListItem);
                            favoriteQuotesAdapter.notifyDataSetChanged();
                        }
                        // The "no quote" panel appears only when nothing at all has been loaded,
                        // not when just this page is empty.
                        if (favoriteQuotesAdapter.isEmpty()) layoutNoQuote.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Parsing failed, so the offset rewinds to this page's start. The next
                        // scroll then requests the same rows again instead of skipping them.
                        lastFetched = from;
                        if (favoriteQuotesAdapter == null || favoriteQuotesAdapter.isEmpty()) layoutNoQuote.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A null or empty response is treated as the end of the data, the same as a
                    // short page.
                    isLast = true;
                    footer.setVisibility(View.GONE);
                    if (favoriteQuotesAdapter == null || favoriteQuotesAdapter.isEmpty()) layoutNoQuote.setVisibility(View.VISIBLE);
                }
                // The loading panel is hidden after every outcome: success, parse failure or empty
                // result.
                loadingLayout.setVisibility(View.GONE);
            }
        }
        GetDataJSON g = new GetDataJSON(_from, _count);
        g.execute();

    }


    private void startPoemIntent(View v) {
        // The clicked view sits inside the row layout. Asking the list for the position of its
        // parent gives the adapter index of the tapped quote.
        int clkPosition = listViewFavQuotes.getPositionForView((View) v.getParent());
        FavoritePoemsListItem tempListItem = favoriteQuotesAdapter.getItem(clkPosition);
        AMLFunctions.gotoPoem(getActivity(), tempListItem.poemID);
    }


    /**
     * Sends a like or unlike for one quote and updates that item in place. The single argument to
     * execute is the like type, "1" for like and "0" for unlike.
     */
    private class FavQuoteTask extends AsyncTask<String,Void,String> {
        String result, itemType, likeType;
        FavoritePoemsListItem favoritePoemsListItem;
        public FavQuoteTask(FavoritePoemsListItem _favoritePoemsListItem, String _itemType){
            favoritePoemsListItem = _favoritePoemsListItem;
            itemType = _itemType;
        }

        @Override
        protected String doInBackground(String... like) {

            try {
                likeType = like[0];
                // On success the response body is the new like count. Newlines are stripped so it
                // can be shown directly as text.
                result = dbFunctions.setLikeFav(deviceID, likeType, "2", favoritePoemsListItem.poemID);
                if(!result.equals("error")) {
                    result = result.replace("\n", "");
                }

            } catch (Exception e) {
                // Any failure in the call leaves result unassigned, so onPostExecute receives
                // null.
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // On failure the item is left unchanged and the rows are redrawn from it. This puts
            // back the heart image that the click animation had already switched.
            if (result == null || result.equals("error")) {
                favoriteQuotesAdapter.notifyDataSetChanged();
                return;
            }
            // isLiked changes only after the server accepts the change, so the stored state
            // follows the server and not the tap.
            if(likeType.equals("1"))
                favoritePoemsListItem.isLiked = true;
            else if(likeType.equals("0"))
                favoritePoemsListItem.isLiked = false;
            favoritePoemsListItem.likeCount = result;
            favoriteQuotesAdapter.notifyDataSetChanged();
        }
    }

    public class FavoriteQuotesAdapter extends ArrayAdapter<FavoritePoemsListItem> {
        public FavoriteQuotesAdapter(Context context, ArrayList<FavoritePoemsListItem> favoritePoemsListItems) {
            super(context, 0, favoritePoemsListItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final FavoritePoemsListItem favoritePoemsListItem = getItem(position);
            // Rows are recycled. Every view field is set again below, so a reused row never shows
            // data from its earlier position.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_favorite_poems, parent, false);
            }
            TextView txtFavTitle = (TextView) convertView.findViewById(R.id.txtFavQuoteName1);
            TextView txtAuthorName = (TextView) convertView.findViewById(R.id.txtAuthorName);
            TextView txtFavQuote = (TextView) convertView.findViewById(R.id.txtFavQuote);
            TextView txtFavLikeCount = (TextView) convertView.findViewById(R.id.txtFavQuoteLikeCount);
            ImageView imgFavQuotePoster = (ImageView) convertView.findViewById(R.id.imageViewFavQuotePoster);
            final ImageButton imgFavItemLike = (ImageButton) convertView.findViewById(R.id.imageViewFavQuoteLike);
            ImageButton imgFavItemShare = (ImageButton) convertView.findViewById(R.id.imageViewFavQuoteShare);

            // The author picture is loaded by author ID from the configured image base URL with a
            // ".jpg" suffix. The generic author drawable shows until the download finishes.
            Picasso.with(getContext()).load(Constants.AUTHOR_IMAGE_URL + favoritePoemsListItem.authorID + ".jpg").placeholder(R.drawable.author).into(imgFavQuotePoster);

            txtFavTitle.setText(favoritePoemsListItem.poemName);
            txtFavQuote.setText(favoritePoemsListItem.text);
            txtFavLikeCount.setText(favoritePoemsListItem.likeCount);
            txtAuthorName.setText(favoritePoemsListItem.authorName);

            // The heart is chosen from the item's state each time the row is drawn, which also
            // resets recycled rows.
            if(favoritePoemsListItem.isLiked)
                likeImage = getResources().getDrawable(R.drawable.heart);
            else
                likeImage = getResources().getDrawable(R.drawable.heartnot);
            imgFavItemLike.setImageDrawable(likeImage);

            //region Click Listeners ---------------------------------------------------------------
            txtFavTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPoemIntent(v);
                }
            });


            imgFavQuotePoster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPoemIntent(v);
                }
            });


            imgFavItemShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tracker is never assigned in this fragment
                    if (mTracker != null) {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setAction("Share").setCategory("Share").setLabel("ShareTrending").build());
                    }
                    // Finds the tapped row the same way as startPoemIntent, through the list
                    // position of the button's parent layout.
                    int clkPosition = listViewFavQuotes.getPositionForView((View) v.getParent());
                    FavoritePoemsListItem tempListItem = favoriteQuotesAdapter.getItem(clkPosition);
                    // The shared text is "author - title", a blank line, then the quote text.
                    String shareBody = tempListItem.authorName+" - "+tempListItem.poemName+"\n\n"+tempListItem.text+" ";
                    Intent sharingIntent = amlFunctions.createShareIntent(shareBody);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.shareVia)));
                }
            });


            imgFavItemLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Child 1 of the like button's parent layout is the view that gets the new
                    // heart image once the animation ends.
                    final ImageButton btnChild = (ImageButton) ((LinearLayout)v.getParent()).getChildAt(1);
                    // A new task is made per click because an AsyncTask can run only once. It is
                    // executed in whichever animation finishes.
                    final FavQuoteTask favQuoteTask = new FavQuoteTask(favoritePoemsListItem, "notheader");

                    // Liking grows the heart from nothing to full size about its center over 200
                    // ms. Only at the end is the liked image shown and the "1" request sent.
                    ScaleAnimation likeAnimation = new ScaleAnimation(0,1,0,1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    likeAnimation.setDuration(200);
                    likeAnimation.setFillAfter(false);
                    likeAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            tempImage = getResources().getDrawable(R.drawable.heart);
                            favQuoteTask.execute("1");
                            btnChild.setImageDrawable(tempImage);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    // Unliking shrinks the heart to nothing. When it ends, the empty heart is
                    // shown and the "0" request is sent.
                    ScaleAnimation dislikeAnimation = new ScaleAnimation(1,0,1,0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    dislikeAnimation.setDuration(200);
                    dislikeAnimation.setFillAfter(false);
                    dislikeAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            tempImage = getResources().getDrawable(R.drawable.heartnot);
                            favQuoteTask.execute("0");
                            btnChild.setImageDrawable(tempImage);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    // The direction depends on the item's current state: a liked quote plays the
                    // unlike animation and vice versa.
                    if(favoritePoemsListItem.isLiked)
                        imgFavItemLike.startAnimation(dislikeAnimation);
                    else
                        imgFavItemLike.startAnimation(likeAnimation);
                }
            });

            // Tapping the quote text opens the quote, found through the same parent-position
            // lookup used by startPoemIntent.
            txtFavQuote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int clkPosition = listViewFavQuotes.getPositionForView((View) v.getParent());
                    FavoritePoemsListItem tempListItem = favoriteQuotesAdapter.getItem(clkPosition);
                    AMLFunctions.gotoPoem(getActivity(), tempListItem.poemID);
                }
            });
            return convertView;
        }

    }


}
