/*
 * Shows one author's page: a header with the author's name, portrait and like count, a favourite
 * toggle, and below it a list of the author's poem titles. The view is built in onCreateView,
 * which starts a background fetch through getResult. That fetch fills the list and sets the like
 * state from a single JSON response. Tapping the favourite icon swaps the icon at once and sends
 * the like or unlike in the background, and the isLiked field is shared by both paths.
 */
package com.valtevik.quotes;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.valtevik.quotes.Functions.AMLFunctions;
import com.valtevik.quotes.Functions.Constants;
import com.valtevik.quotes.Functions.DBFunctions;
import com.valtevik.quotes.ListItems.SearchItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPoemsByAuthor extends Fragment {
    Bundle bundle;
    private String authorName;
    private String authorID;
    View view;
    SearchAdapter adapter;
    private ArrayList<SearchItem> arrayOfSearchResult;
    Context context;
    FragmentActivity activity;
    String myJSON;
    private ArrayList<SearchItem> arrayOfSearchResultEmpty;
    private ListView listResult;
    private View header;
    private View footer;
    private int lastFetched=0;
    private final int howMany=10;
    ImageView imgAuthor;
    private boolean isLast;
    DBFunctions dbFunctions=new DBFunctions();
    public String devID="";
    private TextView txtFavCount;
    /**
     * True when the server reports this device has liked the author. Both favourite tasks read it,
     * and it changes only after a like request succeeds.
     */
    private boolean isLiked;
    private ImageView imgAuthorFavorite;

    private TextView txtAuthorName;
    private Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view =  inflater.inflate(R.layout.fragment_author, container, false);
        context=getContext();

        // An interstitial ad is requested every time this view is created, including when it is
        // recreated.
        AMLFunctions.showInterstitialAd(context);





        activity=getActivity();

        // The device's ANDROID_ID serves as devID, which goes with both the poem fetch and the
        // like request.
        devID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        bundle=getArguments();
        if(bundle!=null)
        {
            // Missing arguments fall back to empty strings, so the image URL, the fetch and the
            // like call all still run with an empty author ID.
            authorID=bundle.getString("AUTHOR_ID","");

            authorName=bundle.getString("AUTHOR_NAME","");
        }

        // The header is inflated without a parent because it is attached later through
        // addHeaderView rather than added to a ViewGroup.
        header = inflater.inflate(R.layout.header_author, null);

        listResult=(ListView)view.findViewById(R.id.moviesListView);


        footer=getLayoutInflater().inflate(R.layout.footer_main, null);
        // Passing false makes the footer unselectable, so taps on it do not reach the item click
        // listener as poem rows.
        listResult.addFooterView(footer,null, false);





        imgAuthor=(ImageView)header.findViewById(R.id.img_author);
        txtFavCount=(TextView)header.findViewById(R.id.txtMovieFavCount);
        txtAuthorName=(TextView)header.findViewById(R.id.txtAuthorName);
        imgAuthorFavorite=(ImageView)header.findViewById(R.id.imgMovieFavorite);


        listResult.addHeaderView(header);

        txtAuthorName.setText(authorName);


        // The name grows from zero size around its own centre (pivot 0.5, 0.5) while fading in.
        // Both animations run for 300 ms, and the set shares one interpolator.
        ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        scale.setDuration(300);
        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(300);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scale);
        animationSet.addAnimation(alpha);
        txtAuthorName.startAnimation(animationSet);

        txtAuthorName.setVisibility(View.VISIBLE);

        imgAuthorFavorite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                performFavAuthor();
            }
        });
        imgAuthor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ArrayList<String> images = new ArrayList<>();
                images.add(authorID);
                Intent intent = new Intent(context, ActivitySingleImage.class);
                intent.putExtra("IMAGE_NAME", authorID);
                intent.putExtra("IMAGES", images);
                startActivity(intent);
            }
        });


        // The portrait URL is AUTHOR_IMAGE_URL + authorID + ".jpg", and the bundled author
        // drawable is shown while it loads.
        Picasso.with(context).load(Constants.AUTHOR_IMAGE_URL+authorID+".jpg")
                .placeholder(R.drawable.author)
                .into(imgAuthor);
         Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1000);
        imgAuthor.startAnimation(fadeIn);

        // The first call passes true so the adapter is created before any rows are added.
        getResult(lastFetched, howMany,true);
        lastFetched += howMany;

        listResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {


                if (position != 0) { // ensure i didn't click the header
                    // The header occupies list position 0, so rows are offset by one. Tapping the
                    // first poem gives position 1, which maps to adapter item 0.
                    SearchItem poemItem = adapter.getItem(position-1);

                    AMLFunctions.gotoPoem(activity,poemItem.poemID);
                }


            }
        });



        return view;



    }

    /**
     * Starts one background request for the author's poems and author data, then parses the result
     * on the UI thread. Adapter creation and the row loop both rely on _firstTry having been true
     * on an earlier or the current call, so that adapter is not null.
     */
    public void getResult(final int _from, final int _count,final boolean _firstTry)
    {
        class GetDataJSON extends AsyncTask<String, Void, String> {
            int from;
            int count;

            public GetDataJSON(int _from,int _count)
            {
                from=_from;
                count=_count;
            }

            @Override
            protected String doInBackground(String... params) {


                return dbFunctions.getPoemsByAuthor(authorID,devID);
            }

            @Override
            protected void onPostExecute(String result) {
                myJSON = result;
                try {
                    JSONObject jsonObj = new JSONObject(myJSON);
                    // The expected shape is data[0].poem_data (a list of Name and PoemID) and
                    // data[0].author_data[0] (IsLiked and LikeCount). A missing key or an empty
                    // array raises JSONException and ends in the catch below.
                    JSONArray jsonArray = jsonObj.getJSONArray("data");


                    JSONArray poem_data= jsonArray.getJSONObject(0).getJSONArray("poem_data");

                    JSONArray author_data= jsonArray.getJSONObject(0).getJSONArray("author_data");

                    arrayOfSearchResult = new ArrayList<SearchItem>();
                    arrayOfSearchResultEmpty = new ArrayList<SearchItem>();

                    // the answer holds all the author's poems
                    isLast=true;
                    // A single response carries the whole list, so the loading footer is hidden
                    // immediately.
                    footer.setVisibility(View.GONE);

                    for(int j=0;j<poem_data.length();j++)
                    {

                        String name = poem_data.getJSONObject(j).getString("Name");

                        String poemID = poem_data.getJSONObject(j).getString("PoemID");


                        SearchItem searchItem = new SearchItem(name,poemID,"");

                        arrayOfSearchResult.add(searchItem);
                    }


                    if(_firstTry)
                    {
                        adapter =
                                new SearchAdapter(context, arrayOfSearchResultEmpty);

                        listResult.setAdapter(adapter);
                    }




                    for(SearchItem item : arrayOfSearchResult)
                    {
                        adapter.add(item);
                    }


                    // Only the exact string "1" counts as liked. Any other value, such as "0" or
                    // "true", leaves isLiked false.
                    if(author_data.getJSONObject(0).getString("IsLiked").equals("1"))
                    {
                        isLiked=true;
                    }
                    else
                    {
                        isLiked=false;
                    }


                    String likeCount=author_data.getJSONObject(0).getString("LikeCount");

                    txtFavCount.setText(likeCount);

                    if(isLiked)

                    {
                        imgAuthorFavorite.setImageResource(R.drawable.favorite);
                    }
                    else
                    {
                        imgAuthorFavorite.setImageResource(R.drawable.favoritenot);
                    }

                    // The loading panel is hidden on both success and failure, so the spinner
                    // never stays up after a response.
                    view.findViewById(R.id.loadingPanelMoviesByCategory).setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    view.findViewById(R.id.loadingPanelMoviesByCategory).setVisibility(View.GONE);
                    Toast.makeText(context, R.string.null_json, Toast.LENGTH_LONG).show();
                }
            }
        }
        GetDataJSON g = new GetDataJSON(_from,_count);
        g.execute();
    }


    /**
     * Switches the icon before the server answers so the tap feels immediate. The task's
     * onPostExecute puts the icon back if the request fails.
     */
    public void performFavAuthor()
    {
       Drawable tempImage;

        if(!isLiked)
        {
            tempImage=getResources().getDrawable(R.drawable.favorite) ;
        }
        else
        {
            tempImage=getResources().getDrawable(R.drawable.favoritenot) ;

        }

        imgAuthorFavorite.setImageDrawable(tempImage);
        new favAuthorTask(txtFavCount).execute();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Constants.actionBar is shared across screens, so the title is reset here each time this
        // fragment returns to the foreground.
        Constants.actionBar.setTitle(getResources().getString(R.string.poet));
    }

    /**
     * Sends a like or unlike for this author. The type code "1" means like and "2" means unlike,
     * and the "1" passed in setLikeFav's third argument is always the same for an author.
     */
    private class favAuthorTask extends AsyncTask<String, Void, String> {

        String result;
        String likeType;

        TextView txtFav;
        public favAuthorTask(TextView viewFav)
        {
            txtFav=viewFav;
            // likeType is fixed from isLiked at tap time. For example, if isLiked is false,
            // likeType is "1", a like request.
            if(isLiked) {likeType= "2";}
            else {likeType="1";}
        }

        @Override
        protected String doInBackground(String... urls) {

            try {

                result=dbFunctions.setLikeFav(devID,likeType,"1",authorID);

                // A successful reply is the new like count. Its newlines are stripped so a reply
                // like "5\n" displays as "5".
                if(!result.equals("error"))
                {
                    result=result.replace("\n","");
                }


            } catch (Exception e) {
                // If setLikeFav throws, result stays null, and onPostExecute treats that as a
                // failure.
                Log.e("Error", e.getMessage());
                e.printStackTrace();

            }
            return result;

        }
        @Override
        protected void onPostExecute(String result) {
            if(result==null || result.equals("error"))
            {
                // On failure isLiked has not changed, so it restores the icon that matches the
                // state before the tap.
                imgAuthorFavorite.setImageResource(isLiked ? R.drawable.favorite : R.drawable.favoritenot);
                return;
            }
            // isLiked is only flipped after the server accepts the change. A like that succeeds
            // sets it true, and the returned count replaces the displayed one.
            isLiked=likeType.equals("1");
           txtFav.setText(result);
        }
    }


    public class SearchAdapter extends ArrayAdapter<SearchItem> {

        public SearchAdapter(Context context, ArrayList<SearchItem> searchItems) {
            // The resource id is 0 because getView inflates its own row layout instead of relying
            // on ArrayAdapter's default.
            super(context, 0, searchItems);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            SearchItem searchItem = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view

            if (convertView == null) {

                // A new row is inflated only when the list has no recycled view to reuse. A
                // recycled row just gets its title text replaced.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_movies_by_category, parent, false);
            }
            // Lookup view for data population
            TextView txtPoemName= (TextView) convertView.findViewById(R.id.txtCatMovieName1);

            txtPoemName.setText(searchItem.name);

            return convertView;
        }


    }
}
