/*
 * Shows poem search results in a list, ten at a time, and lets the user open, share or like each
 * poem. onCreateView reads the search text from the arguments, requests the first page and
 * advances lastFetched. A scroll listener requests the next page when scrolling stops at the end
 * of the list, until a short page sets isLast. Each fetch runs in an AsyncTask whose onPostExecute
 * parses the JSON "poems" array into list items and adds them to the shared adapter. The adapter
 * binds the rows, and its like button starts a FavQuoteTask, which updates the item's like state
 * and count from the server reply.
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

public class FragmentSearchResultPoems extends Fragment {
    View view;
    Activity titleChange;
    private Tracker mTracker;
    private String deviceID;
    private ListView listViewFavQuotes;
    private RelativeLayout layoutNoQuote;
    private TextView textViewNoQuote;
    private FavoritePoemsAdapter favoritePoemsAdapter;
    private ArrayList<FavoritePoemsListItem> arrayOfFavoriteQuotes;
    private Drawable likeImage, tempImage;
    private RelativeLayout loadingLayout;
    private View footer;
    /**
     * Set once a page returns fewer rows than requested, and it stops further paging from the
     * scroll listener; nothing here sets it back to false.
     */
    private boolean isLast;
    /**
     * Offset of the next page to request. It is advanced by 10 as soon as a request starts, not
     * when the reply comes back; a JSON parse failure rolls it back to that task's start offset.
     */
    private int lastFetched;
    private String searchText;

    private String myJSON;

    private AMLFunctions amlFunctions = new AMLFunctions();
    private DBFunctions dbFunctions = new DBFunctions();

    public FragmentSearchResultPoems()
    {
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Needs an arguments bundle; getArguments() is null without one and this call would then
        // throw.
        searchText = getArguments().getString("searchText");
        view = inflater.inflate(R.layout.fragment_favorite_quotes, container, false);

        listViewFavQuotes = (ListView) view.findViewById(R.id.listViewFavoriteQuotes);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.loadingPanelFavQuotes);
        layoutNoQuote = (RelativeLayout) view.findViewById(R.id.panel_no_fav_quote);
        textViewNoQuote = (TextView) view.findViewById(R.id.textview_no_fav_quote);
        // Inflated without a parent and added as a non-selectable footer; it is hidden once the
        // last page is reached.
        footer = inflater.inflate(R.layout.footer_main, null);
        listViewFavQuotes.addFooterView(footer, null, false);
        deviceID = Constants.getDeviceID(getContext());
        lastFetched = 0;
        textViewNoQuote.setText(getResources().getString(R.string.no_search_poem));
        // First page, at offset 0 with count 10; firstTry makes the reply build a new adapter.
        // Afterwards lastFetched is 10, so the next scroll fetches rows 10 to 19 and moves it on
        // to 20.
        getSearchResults(lastFetched, 10, true);
        lastFetched = lastFetched + 10;

        // Load the next page once scrolling stops at the end of the list
        listViewFavQuotes.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // getCount includes the footer, so this holds when the last position is
                    // visible. Example: 10 rows plus the footer give a count of 11, so it fires
                    // once position 10 shows.
                    if (listViewFavQuotes.getLastVisiblePosition() >= listViewFavQuotes.getCount() - 1) {
                        if (!isLast) {
                            getSearchResults(lastFetched, 10, false);
                            lastFetched = lastFetched + 10;
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

        });


        return view;
    }

    /**
     * Starts an async fetch of _count poems from offset _from; _firstTry marks the initial page,
     * which replaces the adapter.
     */
    public void getSearchResults(int _from, int _count, final boolean _firstTry) {

        class GetDataJSON extends AsyncTask<String, Void, String> {

            /**
             * Kept per task so a failed parse can restore lastFetched to this request's offset.
             */
            int from, count;

            public GetDataJSON(int _from, int _count) {
                from = _from;
                count = _count;
            }

            @Override
            protected String doInBackground(String... params) {
                // Runs off the UI thread; the search text and device id come from the fragment's
                // fields.
                return dbFunctions.getSearchResults(searchText, 2, deviceID, from, count);

            }

            @Override
            protected void onPostExecute(String result) {
                // A reply that arrives after the fragment has been detached is dropped, because
                // touching views or resources then would fail.
                if (!isAdded()) return;
                myJSON = result;
                // A null or empty reply only shows the no-results panel, and paging state is left
                // unchanged.
                if (myJSON == null || myJSON.equals("")) {
                    layoutNoQuote.setVisibility(View.VISIBLE);
                } else {
                    try {
                        JSONObject jsonPoem = new JSONObject(myJSON);
                        JSONArray poem_data = jsonPoem.getJSONArray("poems");

                        if (_firstTry && poem_data.length() == 0) {
                            layoutNoQuote.setVisibility(View.VISIBLE);
                        }
                        // This new list is used only if a new adapter is created below; otherwise
                        // rows go into the existing adapter.
                        arrayOfFavoriteQuotes = new ArrayList<FavoritePoemsListItem>();

                        // A short page marks the end. Example: count 10 with 7 poems returned sets
                        // isLast and hides the footer. A final page of exactly 10 leaves isLast
                        // false, and the next request, which returns 0, ends it.
                        if (poem_data.length() != count) {
                            isLast = true;
                            footer.setVisibility(View.GONE);
                        }
                        // The first page, or the lack of an adapter, binds a new adapter; later
                        // pages are appended to the existing one.
                        if (_firstTry || favoritePoemsAdapter == null) {
                            favoritePoemsAdapter = new FavoritePoemsAdapter(getContext(), arrayOfFavoriteQuotes);
                            listViewFavQuotes.setAdapter(favoritePoemsAdapter);
                        }

                        if (poem_data.length() > 0) {
                            layoutNoQuote.setVisibility(View.GONE);
                        }
                        for (int j = 0; j < poem_data.length(); j++) {
                            String poemName = poem_data.getJSONObject(j).getString("PoemName");
                            String poemID = poem_data.getJSONObject(j).getString("PoemID");
                            String text = poem_data.getJSONObject(j).getString("Text");
                            String authorID = poem_data.getJSONObject(j).getString("AuthorID");
                            String likeCount = poem_data.getJSONObject(j).getString("LikeCount");
                            String authorName = poem_data.getJSONObject(j).getString("AuthorName");

                            boolean isLiked;
                            // Only the string "1" counts as liked; any other value is treated as
                            // not liked.
                            if (poem_data.getJSONObject(j).getString("isLiked").equals("1")) {
                                isLiked = true;
                            } else {
                                isLiked = false;
                            }

                            FavoritePoemsListItem favoritePoemsListItem = new FavoritePoemsListItem(authorID, authorName, poemName, poemID, text, likeCount, isLiked);
                            favoritePoemsAdapter.add(favoritePoemsListItem);
                            favoritePoemsAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        // A missing key rolls the offset back so the next scroll asks for the same
                        // page again; rows added before the failure stay in the list.
                        e.printStackTrace();
                        lastFetched = from;
                        if (favoritePoemsAdapter == null || favoritePoemsAdapter.isEmpty()) layoutNoQuote.setVisibility(View.VISIBLE);
                    }
                }
                // The loading panel is hidden after every reply, including empty ones and parse
                // failures.
                loadingLayout.setVisibility(View.GONE);

            }
        }

        GetDataJSON g = new GetDataJSON(_from, _count);
        g.execute();

    }


    private void startPoemIntent(View v) {
        // The clicked view's parent is mapped to its list position; rows come before the footer,
        // so this equals the adapter position.
        int clkPosition = listViewFavQuotes.getPositionForView((View) v.getParent());
        FavoritePoemsListItem tempListItem = favoritePoemsAdapter.getItem(clkPosition);
        AMLFunctions.gotoPoem(getActivity(), tempListItem.poemID);
    }

    /**
     * Sends a like ("1") or unlike ("0") for one poem and stores the server's reply as the new
     * like count.
     */
    private class FavQuoteTask extends AsyncTask<String, Void, String> {
        //in: like -> 1 for like, 0 for dislike
        FavoritePoemsListItem favoritePoemsListItem;
        String result, itemType, likeType;

        public FavQuoteTask(FavoritePoemsListItem _favoritePoemsListItem, String _itemType) {
            favoritePoemsListItem = _favoritePoemsListItem;
            itemType = _itemType;
        }

        @Override
        protected String doInBackground(String... like) {
            try {
                likeType = like[0];
                // The result is the new like count text, or "error".
                result = dbFunctions.setLikeFav(deviceID, likeType, "2", favoritePoemsListItem.poemID);

                if (!result.equals("error")) {
                    // Newlines are stripped so the count shows on one line.
                    result = result.replace("\n", "");
                }

            } catch (Exception e) {
                // After an exception the result keeps its previous value, which is null on a first
                // run, and onPostExecute treats that as failure.
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return result;
        }

        protected void onPostExecute(String result) {
            if (result == null || result.equals("error")) {
                // On failure the item keeps its stored state, and redrawing puts back the heart
                // icon that the animation had already swapped.
                favoritePoemsAdapter.notifyDataSetChanged();
                return;
            }
            // The like state and count change only after a successful reply.
            if (likeType.equals("1")) {
                favoritePoemsListItem.isLiked = true;
            } else if (likeType.equals("0")) {
                favoritePoemsListItem.isLiked = false;
            }
            favoritePoemsListItem.likeCount = result;
            favoritePoemsAdapter.notifyDataSetChanged();
        }
    }

    public class FavoritePoemsAdapter extends ArrayAdapter<FavoritePoemsListItem> {
        public FavoritePoemsAdapter(Context context, ArrayList<FavoritePoemsListItem> favoritePoemsListItems) {
            super(context, 0, favoritePoemsListItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final FavoritePoemsListItem favoritePoemsListItem = getItem(position);
            // Rows are recycled, so every text, image and listener is rebound on each call.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_favorite_poems, parent, false);
            }
            TextView txtFavTitle = (TextView) convertView.findViewById(R.id.txtFavQuoteName1);
            TextView txtAuthorName = (TextView) convertView.findViewById(R.id.txtAuthorName);
            TextView txtFavQuote = (TextView) convertView.findViewById(R.id.txtFavQuote);
            TextView txtFavLikeCount = (TextView) convertView.findViewById(R.id.txtFavQuoteLikeCount);
            ImageView imgFavQuotePoster = (ImageView) convertView.findViewById(R.id.imageViewFavQuotePoster);
            ImageButton imgFavItemLike = (ImageButton) convertView.findViewById(R.id.imageViewFavQuoteLike);
            ImageButton imgFavItemShare = (ImageButton) convertView.findViewById(R.id.imageViewFavQuoteShare);

            // The author image URL is the base constant plus authorID plus ".jpg", with the
            // placeholder shown until it loads.
            Picasso.with(getContext()).load(Constants.AUTHOR_IMAGE_URL + favoritePoemsListItem.authorID + ".jpg")
                    .placeholder(R.drawable.nomovie).into(imgFavQuotePoster);

            txtFavTitle.setText(favoritePoemsListItem.poemName);
            txtFavQuote.setText(favoritePoemsListItem.text);
            txtFavLikeCount.setText(favoritePoemsListItem.likeCount);
            txtAuthorName.setText(favoritePoemsListItem.authorName);
            if (favoritePoemsListItem.isLiked) {
                // likeImage is a shared field that is reassigned for each row and used right away.
                likeImage = getResources().getDrawable(R.drawable.heart);
            } else {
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
                    if (mTracker != null) {
                        mTracker.send(new HitBuilders.EventBuilder().setAction("Share").setCategory("Share").setLabel("ShareFavorite").build());
                    }

                    int clkPosition = listViewFavQuotes.getPositionForView((View) v.getParent());
                    FavoritePoemsListItem tempListItem = favoritePoemsAdapter.getItem(clkPosition);

                    // The share text is the author and title, a blank line, then the poem text.
                    String shareBody = tempListItem.authorName + " - " + tempListItem.poemName + "\n\n" + tempListItem.text + " ";
                    Intent sharingIntent = amlFunctions.createShareIntent(shareBody);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.shareVia)));
                }
            });
            imgFavItemLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Expects the like button inside a LinearLayout whose second child is the
                    // button whose icon gets swapped.
                    final ImageButton btnChild = (ImageButton) ((LinearLayout) v.getParent()).getChildAt(1);
                    // A new task per click, because an AsyncTask runs once; only one of the two
                    // animations starts, so execute runs once.
                    final FavQuoteTask favQuoteTask = new FavQuoteTask(favoritePoemsListItem, "notheader");
                    // Like animation grows from nothing to full size around the button's centre.
                    ScaleAnimation likeAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    likeAnimation.setDuration(200);
                    likeAnimation.setFillAfter(false);

                    likeAnimation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            // The filled heart shows at once while the like request runs; a failed
                            // reply redraws the stored state.
                            tempImage = getResources().getDrawable(R.drawable.heart);
                            favQuoteTask.execute("1");
                            btnChild.setImageDrawable(tempImage);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    // Unlike animation shrinks from full size to nothing around the centre.
                    ScaleAnimation dislikeAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    dislikeAnimation.setDuration(200);
                    dislikeAnimation.setFillAfter(false);

                    dislikeAnimation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            tempImage = getResources().getDrawable(R.drawable.heartnot);
                            favQuoteTask.execute("0");
                            btnChild.setImageDrawable(tempImage);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    // The current state picks the action: a liked item plays the shrink animation
                    // and sends "0".
                    if (favoritePoemsListItem.isLiked) {
                        imgFavItemLike.startAnimation(dislikeAnimation);
                    } else {
                        imgFavItemLike.startAnimation(likeAnimation);
                    }

                }
            });

            txtFavQuote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the poem text opens the poem, the same as the title and the image.
                    int clkPosition = listViewFavQuotes.getPositionForView((View) v.getParent());
                    FavoritePoemsListItem tempListItem = favoritePoemsAdapter.getItem(clkPosition);
                    AMLFunctions.gotoPoem(getActivity(), tempListItem.poemID);
                }
            });


            return convertView;
        }

    }
}
