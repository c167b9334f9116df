/*
 * Lists the comments the current user has posted. They are fetched once per view creation through
 * dbFunctions.getUserComments with the Firebase ID on an AsyncTask, and added to a
 * CommentsAdapter. Tapping a row pushes a FragmentComments for that poem onto the back stack,
 * while tapping a row's image opens the poem directly. onCreateView also shows an interstitial ad,
 * and onResume sets the action bar title from Constants.username.
 */
package com.valtevik.quotes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtevik.quotes.Functions.AMLFunctions;
import com.valtevik.quotes.Functions.Constants;
import com.valtevik.quotes.Functions.DBFunctions;
import com.valtevik.quotes.ListItems.UserCommentListItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentUserComments extends Fragment {

    View view;
    Bundle bundle;
    ListView lstComments;
    /**
     * Receives a new empty list on each response. The adapter is backed by a separate local list,
     * and rows reach it only through commentsAdapter.add.
     */
    ArrayList<UserCommentListItem> arrayOfComments;
    RelativeLayout lytLoading;
    String userName;

    DBFunctions dbFunctions = new DBFunctions();
    String myJSON = "";

    private CommentsAdapter commentsAdapter;

    /**
     * Captured in onCreateView and used by the adapter's Picasso call.
     */
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        context = getContext();

        AMLFunctions.showInterstitialAd(getActivity());

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_user_comments, container, false);

        // This local shadows the field of the same name and is the adapter's real backing list.
        ArrayList<UserCommentListItem> arrayOfComments = new ArrayList<UserCommentListItem>();
        lstComments = (ListView) view.findViewById(R.id.listView_comments);
        commentsAdapter = new CommentsAdapter(context, arrayOfComments);
        lytLoading = (RelativeLayout) view.findViewById(R.id.loadingPanel);
        lstComments.setAdapter(commentsAdapter);

        lstComments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position maps straight to the adapter item because no header or footer
                // is added to this list.
                UserCommentListItem commentListItem = commentsAdapter.getItem(position);

                FragmentComments frgComments = new FragmentComments();
                Bundle bundle = new Bundle();
                bundle.putString("POEM_ID", commentListItem.PoemID);
                // The poem's ID and name are passed as the new fragment's arguments under POEM_ID
                // and POEM_NAME.
                bundle.putString("POEM_NAME", commentListItem.Name);

                frgComments.setArguments(bundle);
                // The new fragment is added on top of this one, not replacing it, and put on the
                // back stack, so Back returns to this list.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, frgComments, "comments").addToBackStack("comment").commit();
            }
        });

        // One fetch per view creation, with no paging; every comment arrives in a single response.
        getComments();
        return view;
    }

    public void getComments(){
        class GetDataJSON extends AsyncTask<String, Void, String> {

            public GetDataJSON(){
            }

            @Override
            protected String doInBackground(String... params) {
                return dbFunctions.getUserComments(AMLFunctions.getFirebaseID());
            }

            @Override
            protected void onPostExecute(String result){
                myJSON=result;

                try {
                    JSONObject jsonObj = new JSONObject(myJSON);
                    JSONArray comments = jsonObj.getJSONArray("comments");

                    arrayOfComments = new ArrayList<UserCommentListItem>();

                    // Each entry's four fields are read as strings. A missing field throws
                    // JSONException, which ends the loop but keeps the rows already added.
                    for(int j=0; j<comments.length(); j++){
                        String PoemID=comments.getJSONObject(j).getString("PoemID");
                        String Name=comments.getJSONObject(j).getString("Name");
                        String Comment=comments.getJSONObject(j).getString("Comment");
                        String AuthorID=comments.getJSONObject(j).getString("AuthorID");
                        commentsAdapter.add(
                                new UserCommentListItem(PoemID, Comment, Name, AuthorID)
                        );
                    }

                    // The loading panel is hidden whether parsing succeeds or fails.
                    lytLoading.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    lytLoading.setVisibility(View.GONE);
                }
            }
        }
        GetDataJSON g = new GetDataJSON();
        g.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set again on every resume, so it comes back after returning from the pushed
        // comments fragment. It is the username followed by the localized word for comments.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(Constants.username + " " + getResources().getString(R.string.comments));
    }

    /**
     * The resource id is 0 because getView inflates list_item_user_comments itself.
     */
    public class CommentsAdapter extends ArrayAdapter<UserCommentListItem> {
        public CommentsAdapter(Context context, ArrayList<UserCommentListItem> comments) {
            super(context, 0, comments);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final UserCommentListItem commentListItem = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // A recycled row is reused. Its text, image and click listener are all reset
                // below.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_user_comments, parent, false);
            }

            TextView txtComment = (TextView) convertView.findViewById(R.id.txt_comment);
            ImageView imgPoster = (ImageView) convertView.findViewById(R.id.img_poster);
            TextView txtName = (TextView) convertView.findViewById(R.id.txt_name);

            txtComment.setText(commentListItem.Comment);
            txtName.setText(commentListItem.Name);

            // Loads the author image from AUTHOR_IMAGE_URL + AuthorID + ".jpg", with the nomovie
            // drawable shown while it loads.
            Picasso.with(context).load(Constants.AUTHOR_IMAGE_URL + commentListItem.AuthorID + ".jpg")
                    .placeholder(R.drawable.nomovie).into(imgPoster);

            // Only the image opens the poem directly; a tap elsewhere in the row opens its
            // comments.
            imgPoster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AMLFunctions.gotoPoem(getActivity(), commentListItem.PoemID);
                }
            });

            return convertView;
        }
    }
}
