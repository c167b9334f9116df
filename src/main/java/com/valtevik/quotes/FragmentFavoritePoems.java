/*
 * Shows the device's favorite poems as a list that loads in pages of ten. Each page is fetched as
 * JSON on a background task and rendered through an ArrayAdapter. onCreateView requests the first
 * page and installs a scroll listener that asks for the next page when scrolling stops at the
 * bottom. lastFetched holds the next offset, and isLast stops paging once a reply is short, empty
 * or null. Each row can open its poem, share its text, or toggle its like. A like toggle animates
 * the heart and then sends the new state on a background task, whose reply becomes the row's like
 * count.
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

public class FragmentFavoritePoems extends Fragment {
    View view;
    private String myJSON;
    private ListView listViewFavQuotes;
    private Drawable tempImage;
    private Drawable likeImage;
    private FavoritePoemsAdapter favoritePoemsAdapter;
    private ArrayList<FavoritePoemsListItem> arrayOfFavoriteQuotes;
    private DBFunctions dbFunctions = new DBFunctions();
    private String deviceID;
    private RelativeLayout layoutNoQuote;
    private RelativeLayout loadingLayout;
    private TextView textViewNoQuote;
    private View footer;
    /**
     * Offset for the next page request. It is advanced by 10 as soon as a request starts, not when
     * the reply arrives, and is reset to a request's offset if that reply's JSON fails to parse.
     */
    private int lastFetched;
    /**
     * Set once a reply has fewer rows than asked for, or no content at all; the scroll listener
     * checks it so no further pages are requested.
     */
    private boolean isLast;
    private AMLFunctions amlFunctions = new AMLFunctions();
    private Tracker mTracker;

    Activity titleChange;

    public FragmentFavoritePoems() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_favorite_quotes, container, false);

        listViewFavQuotes = (ListView) view.findViewById(R.id.listViewFavoriteQuotes);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.loadingPanelFavQuotes);
        layoutNoQuote = (RelativeLayout) view.findViewById(R.id.panel_no_fav_quote);
        textViewNoQuote = (TextView) view.findViewById(R.id.textview_no_fav_quote);

        // The footer is added as a non-selectable row with no data and is hidden when the last
        // page arrives. It counts toward getCount(), which the scroll check below relies on.
        footer = inflater.inflate(R.layout.footer_main,null);
        listViewFavQuotes.addFooterView(footer, null, false);

        deviceID = Constants.getDeviceID(getContext());

        layoutNoQuote.setVisibility(View.GONE);


        // The first page uses offset 0 and _firstTry true, so a fresh adapter is built;
        // lastFetched then becomes 10, so the first scroll-triggered request starts at offset 10.
        lastFetched = 0;
        getFavorites(lastFetched,10, true);
        lastFetched = lastFetched + 10;

        listViewFavQuotes.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //what is the bottom item that is visible
                int lastInScreen = listViewFavQuotes.getLastVisiblePosition();

                //is last item so retrieve next 10 items
                if ((scrollState == SCROLL_STATE_IDLE) && (lastInScreen >= listViewFavQuotes.getCount() -1) && !isLast){
                    // getCount() includes the footer, so with 10 poems the count is 11 and this
                    // fires when position 10 (the footer) is visible while the list is idle.
                    getFavorites(lastFetched, 10, false);
                    lastFetched = lastFetched + 10;
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        return view;
    }

    /**
     * The local task captures from and count in fields; _firstTry is read directly in
     * onPostExecute when the reply arrives.
     */
    public void getFavorites(int _from, int _count, boolean _firstTry){
        class GetDataJSON extends AsyncTask<String, Void, String>{
            int from;
            int count;
            // using a constructor to pass the variable
            public GetDataJSON(int _from, int _count){
                this.from = _from;
                this.count = _count;
            }

            @Override
            protected String doInBackground(String... params) {
                // Runs off the main thread and returns the raw response text for onPostExecute to
                // parse.
                return dbFunctions.getFavorites(from, count, 2, deviceID, amlFunctions.getFirebaseID());
            }

            @Override
            protected void onPostExecute(String result){
                // The fragment may have been detached while the request ran; getContext() and the
                // views would not be usable then, so the reply is dropped.
                if (!isAdded()) return;
                myJSON=result;

                if (result != null && !result.equals("")) {
                    JSONArray poem_data = null;
                        try {
                            JSONObject jsonObj = new JSONObject(myJSON);
                            poem_data = jsonObj.getJSONArray("fav_poems");
                            // A new list is made on every reply but only handed to the adapter
                            // when one is created here; later pages append through adapter.add
                            // into the adapter's existing list.
                            arrayOfFavoriteQuotes = new ArrayList<>();

                            // A short page means no more rows: asking for 10 at offset 20 and
                            // getting 4 sets isLast. A full page of exactly 10 leaves isLast
                            // false, and the next request then returns 0 rows, which ends paging.
                            if (poem_data.length() != count){
                                isLast = true;
                                // was last fetch so remove foot view
                                footer.setVisibility(View.GONE);
                            }

                            // A new adapter is built on the first request, or whenever none exists
                            // yet, for example when the first reply failed to parse.
                            if (_firstTry || favoritePoemsAdapter == null){
                                favoritePoemsAdapter = new FavoritePoemsAdapter(getContext(), arrayOfFavoriteQuotes);
                                listViewFavQuotes.setAdapter(favoritePoemsAdapter);
                            }

                            layoutNoQuote.setVisibility(View.GONE);
                                // Every object must carry all six keys. A missing key throws
                                // JSONException after the earlier rows of this page have already
                                // been added.
                                for (int j = 0; j < poem_data.length(); j++) {
                                    String quoteName = poem_data.getJSONObject(j).getString("PoemName");
                                    String quoteID = poem_data.getJSONObject(j).getString("PID");
                                    String quoteText = poem_data.getJSONObject(j).getString("Text");
                                    String authorID = poem_data.getJSONObject(j).getString("AuthorID");
                                    String likeCount = poem_data.getJSONObject(j).getString("LikeCount");
                                    String authorName = poem_data.getJSONObject(j).getString("AuthorName");

                                    FavoritePoemsListItem favoritePoemsListItem = new FavoritePoemsListItem(authorID, authorName, quoteName, quoteID, quoteText, likeCount, true);
                                    favoritePoemsAdapter.add(favoritePoemsListItem);
                                    favoritePoemsAdapter.notifyDataSetChanged();

                                }
                                // The empty-state panel appears only when no rows exist across all
                                // pages loaded so far.
                                if (favoritePoemsAdapter.isEmpty()) layoutNoQuote.setVisibility(View.VISIBLE);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Rolling lastFetched back to this request's offset makes the next
                            // scroll at the bottom retry the same page.
                            lastFetched = from;
                            if (favoritePoemsAdapter == null || favoritePoemsAdapter.isEmpty()) layoutNoQuote.setVisibility(View.VISIBLE);
                        }
                    }
                else {
                    // A null or empty reply is treated as the end of the data: paging stops and
                    // the footer is hidden.
                    isLast = true;
                    footer.setVisibility(View.GONE);
                    if (favoritePoemsAdapter == null || favoritePoemsAdapter.isEmpty()) layoutNoQuote.setVisibility(View.VISIBLE);
                }
                // The loading panel is hidden after every reply, whatever its outcome.
                loadingLayout.setVisibility(View.GONE);
                }

        }
        GetDataJSON g = new GetDataJSON(_from, _count);
        g.execute();
    }

    /**
     * Sends a like or unlike for one poem. The flag comes from execute(), "1" to like and "0" to
     * unlike. On success the reply updates the item's liked state and like count.
     */
    private class FavQuoteTask extends AsyncTask<String, Void, String> {
        String result;
        FavoritePoemsListItem favoritePoemsListItem;
        String itemType;
        String likeType;
        public FavQuoteTask(FavoritePoemsListItem _favoritePoemsListItem, String _itemType){
            this.favoritePoemsListItem = _favoritePoemsListItem;
            this.itemType = _itemType;}
        @Override
        protected String doInBackground(String... like) {
            try {
                likeType = like[0];
                result = dbFunctions.setLikeFav(deviceID,likeType, "2", favoritePoemsListItem.poemID);
                // A reply other than "error" has its newlines stripped so it can be shown as the
                // count. If setLikeFav throws, result stays null and onPostExecute only refreshes
                // the list.
                if (!result.equals("error")) {
                    result = result.replace("\n", "");
                }

        }catch (Exception e){
            Log.e("Error", e.getMessage()); e.printStackTrace();
        }
            return  result;
        }
        @Override
        protected void onPostExecute(String result) {
            // On failure the item is left unchanged. The refresh redraws the row from the item's
            // stored state, undoing the heart image the click listener swapped in.
            if (result == null || result.equals("error")) {
                favoritePoemsAdapter.notifyDataSetChanged();
                return;
            }
            if (likeType.equals("1"))
            {
                    favoritePoemsListItem.isLiked = true;
            }
            else if (likeType.equals("0")){
                    favoritePoemsListItem.isLiked = false;
            }
            // The stripped reply text becomes the displayed like count as-is.
            favoritePoemsListItem.likeCount = result;
            favoritePoemsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Resolves the row from the clicked view's parent, which getPositionForView accepts as any
     * view inside a list row, then opens that row's poem.
     */
    private void startPoemIntent(View v)
    {
        final int clkPosition = listViewFavQuotes.getPositionForView((View) v.getParent());
        FavoritePoemsListItem tempListItem = favoritePoemsAdapter.getItem(clkPosition);
        amlFunctions.gotoPoem(getActivity(), tempListItem.poemID);
    }

    public class FavoritePoemsAdapter extends ArrayAdapter<FavoritePoemsListItem> {
        public FavoritePoemsAdapter(Context context, ArrayList<FavoritePoemsListItem> favoritePoemsListItems){
            super(context,0, favoritePoemsListItems);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled through convertView, so every text, image and listener is set
            // again for the current item.
            final FavoritePoemsListItem favoritePoemsListItem = getItem(position);
            if (convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_favorite_poems,parent,false);
            }

            TextView txtFavTitle = (TextView) convertView.findViewById(R.id.txtFavQuoteName1);
            TextView txtAuthorName = (TextView) convertView.findViewById(R.id.txtAuthorName);
            TextView txtFavQuote = (TextView) convertView.findViewById(R.id.txtFavQuote);
            TextView txtFavLikeCount = (TextView) convertView.findViewById(R.id.txtFavQuoteLikeCount);

            final ImageView imgFavQuotePoster = (ImageView) convertView.findViewById(R.id.imageViewFavQuotePoster);
            ImageButton imgFavItemLike = (ImageButton) convertView.findViewById(R.id.imageViewFavQuoteLike);
            ImageButton imgFavItemShare  = (ImageButton) convertView.findViewById(R.id.imageViewFavQuoteShare);



            // The image URL is the base constant plus the author ID plus ".jpg". Picasso shows the
            // placeholder until the image loads into the recycled view.
            Picasso.with(getContext()).load(Constants.AUTHOR_IMAGE_URL + favoritePoemsListItem.authorID + ".jpg").placeholder(R.drawable.nomovie).into(imgFavQuotePoster);
            txtFavTitle.setText(favoritePoemsListItem.poemName);
            txtFavQuote.setText(favoritePoemsListItem.text);
            txtFavLikeCount.setText(favoritePoemsListItem.likeCount);
            txtAuthorName.setText(favoritePoemsListItem.authorName);

            // Setting like image
            if (favoritePoemsListItem.isLiked)
            {
                likeImage = getResources().getDrawable(R.drawable.heart);
            }
            else {
                likeImage = getResources().getDrawable(R.drawable.heartnot);
            }
            imgFavItemLike.setImageDrawable(likeImage);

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

                    // The share event is reported only when a tracker is present.
                    if (mTracker != null) {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setAction("Share")
                                .setCategory("Share")
                                .setLabel("ShareFavorite")
                                .build());
                    }

                    final int clkPosition = listViewFavQuotes.getPositionForView((View) v.getParent());
                    FavoritePoemsListItem tempListItem = favoritePoemsAdapter.getItem(clkPosition);
                    // The shared text reads "Author - Title", a blank line, then the poem text and
                    // a trailing space.
                    String shareBody = tempListItem.authorName + " - " + tempListItem.poemName + "\n\n" + tempListItem.text + " ";
                    Intent sharingIntent = amlFunctions.createShareIntent(shareBody);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    // The text is also set as EXTRA_TEXT, and a chooser with the localized "share
                    // via" title lets the user pick the target app.
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.shareVia)));
                }
            });
            imgFavItemLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The image to swap is found as the second child of the clicked button's
                    // LinearLayout parent, not taken from the clicked button itself.
                    ImageButton btnChild = (ImageButton) ((LinearLayout) v.getParent()).getChildAt(1);

                // One task is made per click and is executed in only one of the two animation end
                // callbacks, depending on which animation starts.
                final FavQuoteTask favQuoteTask = new FavQuoteTask(favoritePoemsListItem, "notheader");

                // Grows the heart from zero to full size around its center over 200 ms. When it
                // ends, it shows the filled heart and sends "1".
                ScaleAnimation zoomToBig = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                zoomToBig.setDuration(200);
                zoomToBig.setFillAfter(false);
                zoomToBig.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        tempImage =  getResources().getDrawable(R.drawable.heart);
                        favQuoteTask.execute("1");
                        btnChild.setImageDrawable(tempImage);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                // Shrinks the heart to zero around its center over 200 ms. When it ends, it shows
                // the empty heart and sends "0".
                ScaleAnimation zoomToSmall = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                zoomToSmall.setDuration(200);
                zoomToSmall.setFillAfter(false);
                zoomToSmall.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        tempImage =  getResources().getDrawable(R.drawable.heartnot);
                        favQuoteTask.execute("0");
                        btnChild.setImageDrawable(tempImage);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });



                // The direction follows the item's current state: a liked poem shrinks and sends
                // an unlike, an unliked one grows and sends a like. isLiked itself changes only
                // after a successful reply.
                if (favoritePoemsListItem.isLiked)
                    imgFavItemLike.startAnimation(zoomToSmall);
                else {
                    imgFavItemLike.startAnimation(zoomToBig);
                }
                }
            });

            txtFavQuote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the poem text opens the poem, just as the title and poster do
                    // through startPoemIntent.
                    final int clkPosition = listViewFavQuotes.getPositionForView((View) v.getParent());
                    FavoritePoemsListItem tempListItem = favoritePoemsAdapter.getItem(clkPosition);
                    amlFunctions.gotoPoem(getActivity(), tempListItem.poemID);
                }
            });
            return convertView;
        }
    }
}
