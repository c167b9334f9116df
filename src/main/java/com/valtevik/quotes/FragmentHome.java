/*
 * Builds the home screen: a paged list of daily quotes with a header card showing one random
 * quote, both loaded as JSON strings from DBFunctions on AsyncTasks and parsed on the main thread.
 * onCreateView wires the header, starts the first random-quote fetch and the first page of five,
 * and installs a scroll listener that asks for the next page when the list rests at its bottom.
 * Paging state is shared through lastFetched and isLast: the offset is advanced as soon as a page
 * is requested and rolled back to that page's start when the response is empty or malformed. Like
 * buttons play a scale animation, set the heart icon, and send the like or unlike through
 * FavQuoteTask or RandomQuoteLike, which keep or revert the icon depending on the reply. The
 * options menu offers a search that opens a results fragment and a rate action.
 */
package com.valtevik.quotes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valtevik.quotes.Functions.AMLFunctions;
import com.valtevik.quotes.Functions.Constants;
import com.valtevik.quotes.Functions.DBFunctions;
import com.valtevik.quotes.ListItems.MainListItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHome extends Fragment {

    private ListView listViewMain;
    private LinearLayout lytMain, lytImages, lytRandom;
    private TextView txtRandomQuote, txtRandomName, txtRandomAuthor;
    private ImageView imgRandomLike, imgRandomNext, imgRandomShare;
    private AMLFunctions amlFunctions = new AMLFunctions();
    DBFunctions dbFunctions = new DBFunctions();
    private ProgressBar randomProgress;
    /**
     * Backing list passed to MainAdapter when the adapter is created; every page result reassigns
     * this field, but items are appended through the adapter, so the adapter keeps the list it was
     * built with.
     */
    private ArrayList<MainListItem> arrayOfDailyQuotes;
    /**
     * ANDROID_ID of the device, sent with every quote fetch and every like request.
     */
    private String devID = "";
    private Drawable likeImage;
    private Drawable tempImage;
    private Activity mainActivity;
    MainAdapter mainAdapter;
    /**
     * Offset of the next page to request; advanced by howMany right after a request is started,
     * and reset to that request's start if its response is empty or cannot be parsed.
     */
    private int lastFetched;
    /**
     * Page size; a page whose length differs from this count marks the end of the list.
     */
    private final int howMany = 5;
    /**
     * Once true, the scroll listener stops requesting pages and the footer is hidden.
     */
    private boolean isLast;
    private RelativeLayout loadingLayout;
    private View footer;
    private Tracker mTracker;
    private boolean showAd = true;
    /**
     * Like state of the header quote; chooses between the like and unlike animation, is set from
     * each random-quote response and flipped when a like request succeeds.
     */
    private boolean isRandomLiked = false;
    int screenWidth = 0;
    /**
     * Root view kept so that GetDataJSON.onPostExecute can find the loading panel after the task
     * finishes.
     */
    View view;
    /**
     * ID of the quote in the header card, used by the card's tap handler and by the header like
     * button.
     */
    private String randomPoemID = "";
    /**
     * Last raw response from either fetch task; each onPostExecute overwrites it before parsing.
     */
    String myJSON = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Paging is reset on every view creation, so a recreated view starts again at offset zero.
        lastFetched = 0;
        isLast = false;
        setHasOptionsMenu(true);
        mainActivity = getActivity();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        devID = Settings.Secure.getString(getActivity().getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Assumes the host is an AppCompatActivity with a support action bar; the SearchView is
        // only attached to the menu item when search is selected.
        searchView = new SearchView(((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext());
        view = inflater.inflate(R.layout.fragment_home, container, false);
        listViewMain = (ListView) view.findViewById(R.id.homeListView);
        footer = inflater.inflate(R.layout.footer_main, null);
        // The footer is added as not selectable; it takes the last list position, which the scroll
        // check below relies on.
        listViewMain.addFooterView(footer, null, false);



        View header = inflater.inflate(R.layout.header_main, null);
        // The header takes list position 0, so every row click handler subtracts one from the list
        // position to get the adapter index.
        listViewMain.addHeaderView(header, null, false);

        lytMain = (LinearLayout) header.findViewById(R.id.main_linear);
        lytImages = (LinearLayout) header.findViewById(R.id.images_linear);


        lytRandom = (LinearLayout) header.findViewById(R.id.random_linear);
        txtRandomQuote = (TextView) header.findViewById(R.id.txtRandomQuote);
        txtRandomAuthor = (TextView) header.findViewById(R.id.txtRandomAuthor);
        txtRandomName = (TextView) header.findViewById(R.id.txtRandomName1);

        imgRandomLike = (ImageView) header.findViewById(R.id.random_like);
        imgRandomShare = (ImageView) header.findViewById(R.id.random_share);
        imgRandomNext = (ImageView) header.findViewById(R.id.img_next_quote);
        randomProgress = (ProgressBar) header.findViewById(R.id.random_progress);

        // Requests one quote starting at offset 0 for the header card.
        getRandomQuotes(0, 1, 0);

        // Opens whichever quote was last loaded into the header, read from randomPoemID at tap
        // time.
        lytRandom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AMLFunctions.gotoPoem(getActivity(), randomPoemID);
            }
        });

        imgRandomShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mTracker != null)
                mTracker.send(new HitBuilders.EventBuilder()
                        .setAction("Share")
                        .setCategory("Share")
                        .setLabel("ShareRandom")
                        .build());
                // Share text is author, " - ", name, a blank line, then the quote and a trailing
                // space, e.g. "A - Title\n\nText ".
                String shareBody = txtRandomAuthor.getText() +" - "+txtRandomName.getText()+"\n\n"+txtRandomQuote.getText()+" ";
                Intent sharingIntent = amlFunctions.createShareIntent(shareBody);
                startActivity(Intent.createChooser(sharingIntent,getResources().getString(R.string.shareVia)));
            }
        });

        imgRandomNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Reloads the header card; onPreExecute hides this button until the response is
                // handled.
                getRandomQuotes(0, 1, 0);
            }
        });

        imgRandomLike.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The like animation grows the heart from scale 0 to 1 about its centre in 200 ms;
                // the unlike one below shrinks it from 1 to 0.
                ScaleAnimation likeAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                likeAnimation.setDuration(200);
                likeAnimation.setFillAfter(false);
                likeAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The request is sent only when the animation ends; the icon is set at
                        // once, and RandomQuoteLike reverts it if the request fails.
                        RandomQuoteLike favQuoteTask = new RandomQuoteLike(randomPoemID);
                        favQuoteTask.execute("1");
                        imgRandomLike.setImageDrawable(getResources().getDrawable(R.drawable.heart));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                ScaleAnimation dislikeAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                dislikeAnimation.setDuration(200);
                dislikeAnimation.setFillAfter(false);
                dislikeAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        RandomQuoteLike favQuoteTask = new RandomQuoteLike(randomPoemID);
                        favQuoteTask.execute("0");
                        imgRandomLike.setImageDrawable(getResources().getDrawable(R.drawable.heartnot));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                // The animation is picked from isRandomLiked, which changes only after a like
                // request succeeds, so a second tap before the reply arrives repeats the same
                // action.
                if(isRandomLiked) {
                    imgRandomLike.startAnimation(dislikeAnimation);
                } else {
                    imgRandomLike.startAnimation(likeAnimation);
                }

            }
        });


        isLast = false;
        // Requests items 0 to 4; lastFetched becomes 5 at once, so the next scroll asks for offset
        // 5 without waiting for this reply.
        getDailyQuotes(lastFetched, howMany, true);
        lastFetched = lastFetched + howMany;
        listViewMain.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount includes the header and footer, so with a header, five items and a
                // footer the count is 7 and the request fires when position 6, the footer, is
                // visible and scrolling has stopped.
                if (scrollState == SCROLL_STATE_IDLE && listViewMain.getLastVisiblePosition() >= listViewMain.getCount() - 1) {
                    if (!isLast) {
                        if(showAd) {
                        }

                        getDailyQuotes(lastFetched, howMany, false);
                        lastFetched = lastFetched + howMany;
                    }
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        return  view;
    }

    /**
     * Starts one background page fetch of _count quotes from offset _from; _firstTry makes the
     * result replace the adapter instead of appending to it.
     */
    public void getDailyQuotes(int _from, int _count, boolean _firstTry) {

        class GetDataJSON extends AsyncTask<String, Void, String> {

            int from, count;

            public GetDataJSON(int _from, int _count) {


                from = _from;
                count = _count;
            }

            @Override
            protected String doInBackground(String... params) {
                // Runs off the main thread and returns the raw JSON text; all parsing happens in
                // onPostExecute.
                return dbFunctions.getDailyQuotes(from,count,devID);
            }

            @Override
            protected void onPostExecute(String result) {
                loadingLayout = (RelativeLayout) view.findViewById(R.id.loadingPanel_home);
                // The loading panel is hidden on every result, including empty and failed ones.
                loadingLayout.setVisibility(View.GONE);
                myJSON = result;

                if(myJSON != null && !myJSON.isEmpty()) {
                    try {
                        JSONObject jsonObj = new JSONObject(myJSON);
                        JSONArray poem_data = jsonObj.getJSONArray("daily_quotes");

                        arrayOfDailyQuotes = new ArrayList<>();

                        // A page whose size differs from the requested count ends paging, e.g.
                        // asking for 5 and receiving 3 sets isLast and hides the footer.
                        if(poem_data.length() != count) {
                            isLast = true;
                            footer.setVisibility(View.GONE);
                        }
                        // A new adapter is made on the first load or when none exists; otherwise
                        // rows are appended to the existing one.
                        if(_firstTry || mainAdapter == null) {
                            mainAdapter = new MainAdapter(mainActivity, arrayOfDailyQuotes);
                            listViewMain.setAdapter(mainAdapter);
                            for (int j = 0; j < poem_data.length(); j++) {

                                // Each object must hold Name, PoemID, Text, LikeCount, authorID,
                                // authorName and isLiked; a missing key throws JSONException,
                                // which stops the page, keeps the rows already added and rolls
                                // lastFetched back.
                                String
                                        Name = poem_data.getJSONObject(j).getString("Name"),
                                        poemID = poem_data.getJSONObject(j).getString("PoemID"),
                                        quote = poem_data.getJSONObject(j).getString("Text"),
                                        likeCount = poem_data.getJSONObject(j).getString("LikeCount"),
                                        authorID = poem_data.getJSONObject(j).getString("authorID"),
                                        authorName = poem_data.getJSONObject(j).getString("authorName");
                                boolean isLiked;

                                // Only the string "1" counts as liked; any other value, such as
                                // "0", shows the empty heart.
                                if (poem_data.getJSONObject(j).getString("isLiked").equals("1")) {
                                    isLiked = true;
                                } else {
                                    isLiked = false;
                                }

                                MainListItem mainListItem = new MainListItem(poemID, Name, quote, likeCount, isLiked, authorID, authorName);

                                mainAdapter.add(mainListItem);
                            }
                        } else {
                            // Appending branch used for every later page while the adapter exists.
                            for (int j = 0; j < poem_data.length(); j++) {

                                String
                                        Name = poem_data.getJSONObject(j).getString("Name"),
                                        poemID = poem_data.getJSONObject(j).getString("PoemID"),
                                        quote = poem_data.getJSONObject(j).getString("Text"),
                                        likeCount = poem_data.getJSONObject(j).getString("LikeCount"),
                                        authorID = poem_data.getJSONObject(j).getString("authorID"),
                                        authorName = poem_data.getJSONObject(j).getString("authorName");
                                boolean isLiked;

                                if (poem_data.getJSONObject(j).getString("isLiked").equals("1")) {
                                    isLiked = true;
                                } else {
                                    isLiked = false;
                                }

                                MainListItem mainListItem = new MainListItem(poemID, Name, quote, likeCount, isLiked, authorID, authorName);

                                mainAdapter.add(mainListItem);
                                mainAdapter.notifyDataSetChanged();
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Rolling back to this page's start makes the next scroll to the bottom
                        // request the same offset again.
                        lastFetched = from;
                    }
                } else {
                    // An empty or null response also rolls the offset back, so the page is retried
                    // on the next scroll.
                    lastFetched = from;
                    // The task can finish after the fragment is detached; isAdded guards the
                    // Toast, which needs a context and string resources.
                    if (isAdded()) {
                        Toast.makeText(getContext(), getString(R.string.null_json),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        }

        GetDataJSON g = new GetDataJSON(_from, _count);
        g.execute();
    }

    /**
     * Binds MainListItem entries to list_item_home rows; resource id 0 is passed to the superclass
     * because getView inflates the row itself.
     */
    public class MainAdapter extends ArrayAdapter<MainListItem> {

        public MainAdapter(Context context, ArrayList<MainListItem> quotes) {
            super(context, 0, quotes);
        }

        /**
         * Reuses convertView when given, fills text and image, and sets fresh click listeners on
         * every bind so they act on the row's current item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Get the data item for this position
            final MainListItem mainListItem = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_home, parent, false);
            }
            // Lookup view for data population
            TextView txtTitle = (TextView) convertView.findViewById(R.id.txtMainItemName1);
            TextView txtQuote = (TextView) convertView.findViewById(R.id.txtMainItemQuote);
            TextView txtLikeCount = (TextView) convertView.findViewById(R.id.txtMainItemLikeCount);
            ImageView imgMainItemPoster = (ImageView) convertView.findViewById(R.id.imgMainItemPoster);
            ImageButton imgMainItemLike = (ImageButton) convertView.findViewById(R.id.imgMainItemLike);
            ImageButton imgMainItemShare = (ImageButton) convertView.findViewById(R.id.imgMainItemShare);
            TextView txtMainAuthor = (TextView) convertView.findViewById(R.id.txt_main_author);
            // Populate the data into the template view using the data object
            Picasso
                    .with(getActivity())
                    .load(Constants.AUTHOR_IMAGE_URL + mainListItem.authorID + ".jpg")
                    .placeholder(R.drawable.nomovie)
                    .into(imgMainItemPoster);
            txtTitle.setText(mainListItem.name);
            txtQuote.setText(mainListItem.text);
            txtLikeCount.setText(mainListItem.likeCount);
            txtMainAuthor.setText(mainListItem.authorName);
            // The heart is chosen from the item's isLiked field, so calling notifyDataSetChanged
            // after an item changes redraws the icon from that field.
            if (mainListItem.isLiked) {
                likeImage = getResources().getDrawable(R.drawable.heart);
            } else {
                likeImage = getResources().getDrawable(R.drawable.heartnot);
            }
            imgMainItemLike.setImageDrawable(likeImage);

            txtTitle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The row is found from the clicked view's parent, so this assumes the title
                    // is a direct child of the row root; one is subtracted for the header.
                    int clkPosition = listViewMain.getPositionForView((View) view.getParent()) - 1;
                    MainListItem tempListItem = mainAdapter.getItem(clkPosition);
                    AMLFunctions.gotoPoem(getActivity(), tempListItem.poemID);
                }
            });

            txtQuote.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    int clkPosition = listViewMain.getPositionForView((View) view.getParent()) - 1;
                    MainListItem tempListItem = mainAdapter.getItem(clkPosition);
                    AMLFunctions.gotoPoem(getActivity(), tempListItem.poemID);
                }
            });

            imgMainItemPoster.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The poster opens FragmentPoem on top of the home screen with a
                    // shared-element transition named "image", and Back returns here.
                    int clkPosition = listViewMain.getPositionForView((View) view.getParent()) - 1;

                    MainListItem tempListItem = mainAdapter.getItem(clkPosition);
                    FragmentPoem frgPoem = new FragmentPoem();
                    Bundle bundle = new Bundle();
                    bundle.putString("POEM_ID", tempListItem.poemID);
                    frgPoem.setArguments(bundle);
                    // add is used rather than replace, so this fragment stays in the container
                    // beneath the poem fragment.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .addSharedElement(imgMainItemPoster, "image")
                            .add(R.id.container, frgPoem, "poem")
                            .addToBackStack("poem")
                            .commit();
                }
            });

            imgMainItemShare.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    int clkPosition = listViewMain.getPositionForView((View) view.getParent()) - 1;
                    MainListItem tempListItem = mainAdapter.getItem(clkPosition);
                    // Same share format as the header card: author, " - ", name, a blank line,
                    // quote and a trailing space.
                    String shareBody = tempListItem.authorName +" - "+tempListItem.name+"\n\n"+tempListItem.text+" ";
                    Intent sharingIntent = amlFunctions.createShareIntent(shareBody);
                    startActivity(Intent.createChooser(sharingIntent,getResources().getString(R.string.shareVia)));
                }
            });

            txtMainAuthor.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    startAuthorIntent(view);
                }
            });

            // Same animate-then-send pattern as the header like button, but state lives on the
            // MainListItem and FavQuoteTask updates it.
            imgMainItemLike.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    ScaleAnimation likeAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    likeAnimation.setDuration(200);
                    likeAnimation.setFillAfter(false);
                    likeAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            FavQuoteTask favQuoteTask = new FavQuoteTask(mainListItem, "notheader");
                            tempImage = getResources().getDrawable(R.drawable.heart);
                            favQuoteTask.execute("1");
                            // The icon is set before the reply; on failure FavQuoteTask calls
                            // notifyDataSetChanged, which redraws the heart from the unchanged
                            // isLiked.
                            imgMainItemLike.setImageDrawable(tempImage);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    ScaleAnimation dislikeAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    dislikeAnimation.setDuration(200);
                    dislikeAnimation.setFillAfter(false);
                    dislikeAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            FavQuoteTask favQuoteTask = new FavQuoteTask(mainListItem, "notheader");
                            tempImage = getResources().getDrawable(R.drawable.heartnot);
                            favQuoteTask.execute("0");
                            imgMainItemLike.setImageDrawable(tempImage);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    // The item's isLiked changes only after a successful reply, so it decides
                    // between like and unlike.
                    if(mainListItem.isLiked) {
                        imgMainItemLike.startAnimation(dislikeAnimation);
                    } else {
                        imgMainItemLike.startAnimation(likeAnimation);
                    }
                }
            });
            return convertView;
        }
    }



    /**
     * Finds the row that holds the clicked author label and opens that author by ID and name.
     */
    private void startAuthorIntent(View view) {
        // minus one for the list header
        int clkPosition = listViewMain.getPositionForView((View) view.getParent()) - 1;
        MainListItem tempListItem = mainAdapter.getItem(clkPosition);
        AMLFunctions.gotoAuthor(getActivity(),tempListItem.authorID,tempListItem.authorName);
    }

    /**
     * Starts one background fetch for the header card; the response replaces the header's text,
     * like state and randomPoemID.
     */
    public void getRandomQuotes(int _from, int _count, int _type) {
        class GetDataJSON extends AsyncTask<String, Void, String> {

            int from, count, type;

            public GetDataJSON(int _from, int _count, int _type) {


                from = _from;
                count = _count;
                type = _type;
            }

            @Override
            protected String doInBackground(String... params) {
                // Sends the offset and count with the fixed value 2 and the device ID.
                return dbFunctions.getRandomQuote(from, count, 2,devID);
            }

            @Override
            protected void onPreExecute() {
                imgRandomNext.setVisibility(View.INVISIBLE);
                randomProgress.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onPostExecute(String result) {
                myJSON = result;

                // Views are only touched when the fragment is still attached; a detached result is
                // parsed into nothing.
                if(isAdded()){
                randomProgress.setVisibility(View.INVISIBLE);
                imgRandomNext.setVisibility(View.VISIBLE);
                if(myJSON != null && !myJSON.isEmpty()) {
                    try {
                        JSONObject jsonObj = new JSONObject(myJSON);
                        JSONArray poem_data = jsonObj.getJSONArray("random_quote");

                        // The header response also sets the shared isLast flag, so a random
                        // response with a length other than count stops daily-list paging and
                        // hides the footer.
                        if(poem_data.length() != count) {
                            isLast = true;
                            footer.setVisibility(View.GONE);
                        }
                        // With a count of 1 the loop runs once; if more objects come back, the
                        // last one is what the header shows.
                        for (int j = 0; j < poem_data.length(); j++) {

                            String Name, Text, authorName;

                            Name = poem_data.getJSONObject(j).getString("Name");
                            Text = poem_data.getJSONObject(j).getString("Text");
                            // The header's quote ID comes from the key "ID", not "PoemID" as in
                            // the daily list.
                            randomPoemID = poem_data.getJSONObject(j).getString("ID");
                            // LikeCount is read and discarded, but a missing key still throws and
                            // leaves the header unchanged.
                            poem_data.getJSONObject(j).getString("LikeCount");
                            String poemIsLiked = poem_data.getJSONObject(j).getString("isLiked");
                            authorName = poem_data.getJSONObject(j).getString("AuthorName");
                            // Unlike the daily list, only "0" means not liked here; any other
                            // value shows the filled heart and sets isRandomLiked.
                            if(poemIsLiked.equals("0")) {
                                isRandomLiked = false;
                                imgRandomLike.setImageDrawable(getResources().getDrawable(R.drawable.heartnot));
                            } else {
                                isRandomLiked = true;
                                imgRandomLike.setImageDrawable(getResources().getDrawable(R.drawable.heart));
                            }

                            txtRandomQuote.setText(Text);
                            txtRandomName.setText(Name);
                            txtRandomAuthor.setText(authorName);
                            imgRandomNext.clearAnimation();

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                }
            }
        }

        GetDataJSON g = new GetDataJSON(_from, _count, _type);
        g.execute();
    }

    SearchView searchView;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items already in the menu before menu_search is inflated, so they
        // do not appear twice.
        menu.clear();
// Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_search, menu);



        super.onCreateOptionsMenu(menu, inflater);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){

            case R.id.search:
                // The SearchView built in onCreateView becomes the item's action view; its
                // listeners are set again on every selection.
                MenuItemCompat.setActionView(item, searchView);

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextChange(String newText)
                    {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query)
                    {

                        // The query is passed under "searchText" to a results fragment added on
                        // top of the container and placed on the back stack.
                        FragmentSearchResultType frgSearch = new FragmentSearchResultType();
                        Bundle bundle = new Bundle();
                        bundle.putString("searchText", query);
                        frgSearch.setArguments(bundle);
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, frgSearch, "search").addToBackStack("search").commit();
                        // Returning false leaves the SearchView's default submit handling in
                        // place.
                        return false;
                    }
                });
                searchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                break;
            case R.id.rate:
                // The store app is tried first with the app's package name; if no activity can
                // handle that URI, the web page for the same package is opened.
                final String appPackageName = getContext().getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                break;
        }




        // The superclass is called for every item, including the two handled above, and its result
        // is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requires Constants.actionBar to have been set before this fragment resumes; the title is
        // restored each time the fragment comes back into view.
        Constants.actionBar.setTitle(getResources().getString(R.string.title_home));
    }

    /**
     * Sends a like or unlike for one list item and updates that item's like state and count from
     * the reply.
     */
    private class FavQuoteTask extends AsyncTask<String, Void, String> {

        String result, itemType, likeType;
        MainListItem mainListItem;

        public FavQuoteTask(MainListItem _mainlistItem, String _itemType) {
            mainListItem = _mainlistItem;
            itemType = _itemType;
        }

        @Override
        protected String doInBackground(String... like) {

            try {
                // "1" means like; any other argument sends an unlike.
                if (like[0].equals("1")) {
                    likeType = "1";
                } else {
                    likeType = "0";
                }

                result = dbFunctions.setLikeFav(devID, likeType, "2", mainListItem.poemID);

                // Any reply other than "error" has its newlines removed and is later stored as the
                // like count, e.g. "12\n" becomes "12".
                if (!result.equals("error")) {
                    result = result.replace("\n", "");
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return result;
        }

        protected void onPostExecute(String result) {
            // On failure the item is left as it was and the list is redrawn, which puts back the
            // heart that matches isLiked.
            if (result == null || result.equals("error")) {
                mainAdapter.notifyDataSetChanged();
                return;
            }
            // The item's state follows the requested action, and its count is replaced with the
            // reply string.
            if (likeType.equals("1")) {
                mainListItem.isLiked = true;
            } else {
                mainListItem.isLiked = false;
            }
            mainListItem.likeCount = result;
            mainAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Sends a like or unlike for the header quote; unlike FavQuoteTask, it updates only the
     * isRandomLiked flag, not a like count.
     */
    private class RandomQuoteLike extends AsyncTask<String, Void, String> {

        String result, quoteID, likeType;

        public RandomQuoteLike(String _quoteID) {
            quoteID = _quoteID;
        }

        @Override
        protected String doInBackground(String... like) {

            try {
                // "1" means like; any other argument sends an unlike.
                if (like[0].equals("1")) {
                    likeType = "1";
                } else {
                    likeType = "0";
                }

                result = dbFunctions.setLikeFav(devID, likeType, "2", quoteID);

                // Newlines are stripped from a non-error reply, but only its null or "error" value
                // is checked afterwards.
                if (!result.equals("error")) {
                    result = result.replace("\n", "");
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return result;
        }

        protected void onPostExecute(String result) {
            // On failure the header icon is restored to match isRandomLiked, undoing the icon set
            // when the animation ended.
            if (result == null || result.equals("error")) {
                imgRandomLike.setImageDrawable(getResources().getDrawable(isRandomLiked ? R.drawable.heart : R.drawable.heartnot));
                return;
            }
            // On success the flag is flipped rather than set from likeType, so it stays correct
            // only while each request matches the flag's current state.
            if (isRandomLiked) {
                isRandomLiked = false;
            } else {
                isRandomLiked = true;
            }
        }

    }
}
