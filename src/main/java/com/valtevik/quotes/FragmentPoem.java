/*
 * Shows one poem, loaded by the ID passed in the fragment arguments, with its author, like count
 * and comment count, and lets the user like or unlike it, share it, open the author or open its
 * comments. onCreateView binds the views, reads the device ID and starts two independent
 * background tasks: one fetches the poem JSON and fills and animates the views, the other fetches
 * the comment count. The fields poemID, devID, authorID, authorName and isLiked are shared by the
 * click listeners and the tasks. isLiked stays null until the poem data parses, and likes are
 * ignored until then.
 */
package com.valtevik.quotes;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.valtevik.quotes.Functions.AMLFunctions;
import com.valtevik.quotes.Functions.Constants;
import com.valtevik.quotes.Functions.DBFunctions;
import com.valtevik.quotes.ListItems.QuoteItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPoem extends Fragment
{

    private ImageView imageViewPoemFavoriteIcon;
    private ImageView imageViewAuthorPoster;
    private TextView txtPoemName;
    private TextView txtViewPoemFavoriteCount;
    private TextView txtQuote, txtAuthorName, txtCommentCount;


    /**
     * One instance serves the poem, comment-count and like requests.
     */
    DBFunctions dbFunctions = new DBFunctions();
    /**
     * poemID starts from the arguments and is overwritten by the server's PoemID; authorID and
     * authorName stay null until the poem data task fills them.
     */
    private String poemID, authorID, authorName, authorYear, likeCount, devID, searchText;
    /**
     * Written by both tasks' onPostExecute, so it holds whichever response arrived last.
     */
    String myJSON = "";
    View view;
    LinearLayout lyt3;
    LinearLayout lytImage;
    /**
     * Boxed so null can mean "not loaded yet"; performFavPoem checks for that before toggling.
     */
    private Boolean isLiked;

    private LinearLayout stickyView;
    private View stickyViewSpacer;
    private ImageView imgComments;
    private ImageView imgShare;
    private Tracker mTracker;
    private AMLFunctions amlFunctions;
    QuoteAdapter quoteAdapter;
    Bundle bundle;
    Context context;

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = getContext();
        view = inflater.inflate(R.layout.fragment_poem, container, false);

        // The action bar is held statically in Constants; onResume sets the same title again when
        // the fragment returns to the front.
        Constants.actionBar.setTitle(getResources().getString(R.string.poem));

        // With no arguments, poemID and searchText stay null.
        bundle = getArguments();
        if (bundle != null) {
            poemID = bundle.getString("POEM_ID", "");
            searchText = bundle.getString("SEARCH_TEXT", "");
        }
        amlFunctions =new AMLFunctions();

        imageViewPoemFavoriteIcon = (ImageView) view.findViewById(R.id.imgMovieFavorite);
        imgComments = (ImageView) view.findViewById(R.id.imgMovieComments);
        txtCommentCount =(TextView) view.findViewById(R.id.txtCommentCount);
        txtAuthorName = (TextView) view.findViewById(R.id.txtAuthorName);
        txtViewPoemFavoriteCount = (TextView) view.findViewById(R.id.txtMovieFavCount);
        imageViewAuthorPoster = (ImageView) view.findViewById(R.id.imgMoviePoster);
        txtQuote = (TextView) view.findViewById(R.id.txt_quote);
        lytImage = (LinearLayout) view.findViewById(R.id.lyt_image);
        lyt3 = (LinearLayout) view.findViewById(R.id.lyt3);

        txtAuthorName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amlFunctions.gotoAuthor(getActivity(), authorID, authorName);

            }
        });
        imgShare = (ImageView) view.findViewById(R.id.imgMovieShare);
        // Read before the tasks start because the poem request and every like request send this
        // device ID.
        devID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Both requests run in parallel, and either may finish first.
        getPoemData();
        getCommentCount();
        // The interstitial is shown only when the purchase flag is not set.
        if(!Constants.isPurchased)
            amlFunctions.showInterstitialAd(context);

       // The heart icon and the count next to it both trigger the same toggle.
       imageViewPoemFavoriteIcon.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               performFavPoem();

           }
       });
       txtViewPoemFavoriteCount.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               performFavPoem();
           }
       });

       imageViewAuthorPoster.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               amlFunctions.gotoAuthor(getActivity(), authorID, authorName);
           }
       });

       imgShare.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // The share menu is anchored on the share icon and offers a text choice and an
               // image choice.
               PopupMenu popup = new PopupMenu(context, imgShare);
               MenuInflater inflater = popup.getMenuInflater();
               inflater.inflate(R.menu.menu_share, popup.getMenu());
               popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                   public boolean onMenuItemClick(MenuItem item) {
                       switch (item.getItemId()) {
                           case R.id.action_text:
                               // The text share is the author name, a newline, then the quote text
                               // and a trailing space.
                               String shareBody = authorName + "\n" + txtQuote.getText() + " ";
                               Intent sharingIntent = amlFunctions.createShareIntent(shareBody);

                               startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.shareVia)));
                               return true;
                           case R.id.action_image:
                               // Passes the text currently displayed in the views, not the parsed
                               // fields.
                               Intent intent = new Intent(getContext(), ActivityImageWithText.class);
                               intent.putExtra("QUOTE", txtQuote.getText());
                               intent.putExtra("AUTHOR_NAME", txtAuthorName.getText());
                               intent.putExtra("AUTHOR_ID", authorID);
                               startActivity(intent);

                               return true;

                           default:
                               return false;
                       }
                   }
               });

               popup.show();
           }
       });

        imgComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comments fragment is added over the container rather than replacing this
                // one, and the back-stack entry lets Back remove it and return here.
                FragmentComments frgComments = new FragmentComments();

                Bundle bundle = new Bundle();
                bundle.putString("POEM_ID", poemID);
                frgComments.setArguments(bundle);

                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, frgComments, "comments").addToBackStack("comments").commit();
            }
        });
        return view;
    }



    /**
     * Fetches the poem JSON for poemID and devID off the main thread, then fills the text, author,
     * like count, image and heart icon, with entry animations.
     */
    public void getPoemData() {
        class GetDataJSON extends AsyncTask<String, Void, String> {


            @Override
            protected String doInBackground(String... params) {

                return dbFunctions.getPoemData(poemID, devID);
            }

            @Override
            protected void onPostExecute(String result) {
                // The fragment may have been detached while the request ran; getResources and
                // getString need it to be attached.
                if (!isAdded()) return;
                myJSON = result;
                // On a null response only the toast is shown, and the loading panel stays visible.
                if(myJSON != null) {
                    JSONObject jsonObj = null;
                    try {
                        jsonObj = new JSONObject(myJSON);
                        // Each field is read with getString, so any missing key throws
                        // JSONException and lands in the catch block.
                        JSONObject poem_data = jsonObj.getJSONObject("poem_data");

                        poemID = poem_data.getString("PoemID");

                        authorYear = poem_data.getString("AuthorYear");
                        authorName = poem_data.getString("AuthorName");
                        authorID = poem_data.getString("AuthorID");
                        likeCount = poem_data.getString("LikeCount");
                        // Only the exact string "1" counts as liked; any other value, such as "0",
                        // leaves the poem unliked.
                        if (poem_data.getString("IsLiked").equals("1"))
                            isLiked = true;
                        else
                            isLiked = false;
                        txtQuote.setText(poem_data.getString("Text"));
                        lyt3.setVisibility(View.VISIBLE);

                        AnimationSet quoteAnimation = new AnimationSet(true);
                        // The quote slides in from 30 pixels to the left over 300 ms while fading
                        // in over 400 ms.
                        TranslateAnimation translateAnimation = new TranslateAnimation(-30, 0, 0, 0);
                        translateAnimation.setDuration(300);
                        Animation quoteFadeIn = new AlphaAnimation(0, 1);
                        quoteFadeIn.setInterpolator(new DecelerateInterpolator());
                        quoteFadeIn.setDuration(400);
                        quoteAnimation.addAnimation(translateAnimation);
                        quoteAnimation.addAnimation(quoteFadeIn);
                        txtQuote.startAnimation(quoteAnimation);

                        view.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                        txtAuthorName.setText(authorName);
                        txtViewPoemFavoriteCount.setText(likeCount);

                        // The author image URL is the base URL plus the author ID plus ".jpg", for
                        // example ID "17" gives base + "17.jpg". The placeholder shows until it
                        // loads.
                        Picasso.with(context)
                                .load(Constants.AUTHOR_IMAGE_URL + authorID + ".jpg")
                                .placeholder(R.drawable.author)
                                .into(imageViewAuthorPoster);

                        Animation fadeIn = new AlphaAnimation(0, 1);
                        fadeIn.setInterpolator(new DecelerateInterpolator());
                        fadeIn.setDuration(1000);
                        imageViewAuthorPoster.startAnimation(fadeIn);

                        // The image block grows from zero to full size about its own centre (0.5
                        // of its width and height) while fading in, both over 300 ms.
                        ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                        scale.setDuration(300);
                        AlphaAnimation alpha = new AlphaAnimation(0, 1);
                        alpha.setDuration(300);
                        AnimationSet animationSet = new AnimationSet(true);
                        animationSet.addAnimation(scale);
                        animationSet.addAnimation(alpha);

                        lytImage.startAnimation(animationSet);
                        lytImage.setVisibility(View.VISIBLE);


                        // The initial heart reflects the server's IsLiked value, not any local
                        // state.
                        if (isLiked)
                            imageViewPoemFavoriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.heart));
                        else
                            imageViewPoemFavoriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.heartnot));
                    } catch (JSONException e) {
                        // If parsing fails before IsLiked is read, isLiked stays null, so later
                        // taps on the heart are ignored.
                        e.printStackTrace();
                        view.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                        Toast.makeText(context, getString(R.string.null_json),Toast.LENGTH_LONG).show();
                    }

                }
                else
                {
                    Toast.makeText(context, getString(R.string.null_json),Toast.LENGTH_LONG).show();
                }
            }
        }
        GetDataJSON g = new GetDataJSON();
        g.execute();
    }

    /**
     * Fetches the comment count for poemID off the main thread and shows it in the counter.
     */
    public void getCommentCount() {
        class GetDataJSON extends AsyncTask<String, Void, String> {

            public GetDataJSON() {

            }

            @Override
            protected String doInBackground(String... params) {

                return dbFunctions.getCommentCount(poemID);
            }

            @Override
            protected void onPostExecute(String result) {
                myJSON = result;
                // Newlines in the response are stripped before display, so "12\n" is shown as
                // "12".
                txtCommentCount.setText(myJSON.replace("\n", ""));

            }
        }
        GetDataJSON g = new GetDataJSON();
        g.execute();
    }

    /**
     * Swaps the heart to the opposite state at once, then sends the change to the server. isLiked
     * itself changes only when the server's reply succeeds.
     */
    public void performFavPoem() {
        // Returns while the poem data has not loaded or did not parse.
        if (isLiked == null) return;

        Drawable tempImage;
        if (!isLiked) {
            tempImage = getResources().getDrawable(R.drawable.heart);
        } else {
            tempImage = getResources().getDrawable(R.drawable.heartnot);
        }
        imageViewPoemFavoriteIcon.setImageDrawable(tempImage);
        favBookTask fTask = new favBookTask(txtViewPoemFavoriteCount);
        fTask.execute();

    }
    @Override
    public void onResume() {
        super.onResume();
        Constants.actionBar.setTitle(getResources().getString(R.string.poem));
    }

    /**
     * List adapter that renders each QuoteItem's text with searchText highlighted, inflating
     * list_item only when no recycled view is given.
     */
    public class QuoteAdapter extends ArrayAdapter<QuoteItem> {
        public QuoteAdapter(Context context, ArrayList<QuoteItem> quotes) {
            super(context, 0, quotes);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            QuoteItem quoteItem = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item, parent, false);
            }

            // Lookup view for data population
            TextView txtQuote = (TextView) convertView.findViewById(R.id.list_item_quote);
            // Populate the data into the template view using the data object
            txtQuote.setText(amlFunctions.setHighLight(quoteItem.text,searchText));

            // Return the completed view to render on screen
            return convertView;
        }
    }

    /**
     * Sends a like or unlike for this poem and device, then either applies the new count or undoes
     * the icon swap.
     */
    private class favBookTask extends AsyncTask<String, Void, String> {

        String result, likeType;
        TextView txtFav;

        /**
         * likeType is fixed from isLiked at construction time, because isLiked does not change
         * until this task's reply arrives.
         */
        public favBookTask(TextView viewFav) {
            this.txtFav = viewFav;
            // "2" removes an existing like, "1" adds one
            if (isLiked) {
                likeType = "2";
            } else
                likeType = "1";
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                // Sends the device ID, the like type, the fixed value "2" and the poem ID.
                result = dbFunctions.setLikeFav(devID, likeType, "2", poemID);
                // The literal "error" is kept as is so onPostExecute can detect it, and any other
                // reply is stripped of newlines.
                if (!result.equals("error")) {
                    result = result.replace("\n", "");
                }
            } catch (Exception e) {
                // If an exception is thrown, result stays null and onPostExecute treats that as a
                // failure.
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return result;
        }

        protected void onPostExecute(String result) {
            if (!isAdded()) return;
            if (result == null || result.equals("error")) {
                // On failure the icon goes back to match the unchanged isLiked, undoing the swap
                // made in performFavPoem.
                imageViewPoemFavoriteIcon.setImageDrawable(getResources().getDrawable(isLiked ? R.drawable.heart : R.drawable.heartnot));
                return;
            }
            // On success the poem counts as liked if this was an add ("1") and unliked if it was a
            // removal. The count shows the server's reply, for example "5".
            isLiked = likeType.equals("1");
            txtFav.setText(result);
        }
    }
}
