/*
 * Shows the comments for one poem in a paged ListView and lets the user add or delete comments,
 * each server call running in an AsyncTask that calls DBFunctions. onCreateView reads the poem ID
 * from the arguments, builds the adapter and footer, and loads the first page. A scroll listener
 * then asks for the next page whenever the list settles at its end; lastFetched and isLast track
 * the paging. setComment and deleteComment change the adapter in place once the server answers,
 * and CommentsAdapter draws each row and decides whether it offers a delete button. The fields
 * comment, author and clkPosition carry dialog input and row clicks into those tasks, so they must
 * be set before each task is started.
 */
package com.valtevik.quotes;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtevik.quotes.Functions.AMLFunctions;
import com.valtevik.quotes.Functions.Constants;
import com.valtevik.quotes.Functions.DBFunctions;
import com.valtevik.quotes.ListItems.CommentListItem;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentComments extends Fragment {

    /**
     * Page size for every getComments request, and the step by which lastFetched advances.
     */
    private final int howMany = 10;
    private ArrayList<CommentListItem> arrayOfComments;
    private CommentsAdapter commentsAdapter;
    private ListView lstComments;
    private String poemID, poemName;
    /**
     * List position of the row whose delete button was pressed last; deleteComment reads it when
     * its task is constructed.
     */
    int clkPosition = 0;
    /**
     * Footer row below the comments; hidden once a page shows that no more comments are expected.
     */
    private View footer;
    View view;
    Bundle bundle;
    String devID, myJSON, comment;

    DBFunctions dbFunctions = new DBFunctions();
    Context context;
    /**
     * Set when a page comes back with fewer items than asked for; it stops the scroll listener
     * from requesting more.
     */
    private boolean isLast;
    /**
     * Offset of the next page to request; it is advanced as soon as a request is sent, not when
     * the answer arrives.
     */
    private int lastFetched;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_comments, container, false);

        // Without arguments poemID and poemName stay null; with arguments, a missing key yields
        // "".
        bundle = getArguments();
        if (bundle != null) {
            poemID = bundle.getString("POEM_ID", "");
            poemName = bundle.getString("POEM_NAME", "");
        }

        context = getContext();
        lstComments = (ListView) view.findViewById(R.id.lstMovieComments);
        // Construct the data source
        ArrayList<CommentListItem> arrayOfComments = new ArrayList<CommentListItem>();
        // Create the adapter to convert the array to views
        commentsAdapter = new CommentsAdapter(context, arrayOfComments);
        // Attach the adapter to a ListView
        lstComments.setAdapter(commentsAdapter);

        footer = inflater.inflate(R.layout.footer_main, null);

        // The footer is added as non-selectable, so it cannot be clicked, but it is still counted
        // by getCount(), which the end-of-list check relies on.
        lstComments.addFooterView(footer, null, false);

        // The ANDROID_ID is sent with each new comment and compared against each comment's device
        // ID to decide whether a signed-out user may delete it.
        devID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        ImageView imgNewComments = (ImageView) view.findViewById(R.id.imgNewComment);
        imgNewComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty Firebase ID blocks the dialog and shows the sign-to-comment toast
                // instead.
                if(AMLFunctions.getFirebaseID().equals("")) {
                    Toast.makeText(context, getResources().getString(R.string.sign_to_comment),
                            Toast.LENGTH_SHORT).show();
                } else {
                    showDialog();
                }

            }
        });
        isLast = false;
        // Offset 0 is requested on a new instance and lastFetched moves to 10 at once, so a scroll
        // that happens before the answer arrives asks for 10..19 and not 0..9 again.
        getComments(lastFetched, howMany, true);
        lastFetched += howMany;

        lstComments.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // getCount() includes the footer, so the check passes when the footer comes
                    // into view; with 10 comments the count is 11 and the condition holds once the
                    // last visible position reaches 10.
                    if (lstComments.getLastVisiblePosition() >= lstComments.getCount() - 1 && !isLast) {
                        getComments(lastFetched, howMany, false);
                        lastFetched += howMany;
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
     * Filled when the dialog is submitted and sent with the comment by setComment's task.
     */
    String author = "";

    protected void showDialog() {
        AlertDialog.Builder alert =
                new AlertDialog.Builder(context);
        LinearLayout lytDialog = new LinearLayout(context);
        lytDialog.setOrientation(LinearLayout.VERTICAL); //1 is for vertical orientation
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels and are shared by both views added to the dialog.
        layoutParams.setMargins(30, 20, 30, 0);

        final EditText inputAuthor = new EditText(context);
        final EditText inputComment = new EditText(context);
        final TextView txtComment = new TextView(context);
        txtComment.setText(getResources().getString(R.string.comment));
        lytDialog.addView(txtComment, layoutParams);
        lytDialog.addView(inputComment, layoutParams);
        alert.setView(lytDialog);

        alert.setPositiveButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.setNegativeButton(getResources().getString(R.string.add_comment), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Both inputs are copied into fields because setComment's background task reads
                // comment and author later rather than taking parameters.
                author = inputAuthor.getText().toString().trim();
                comment = inputComment.getText().toString().trim();
                setComment();
            }
        });
        alert.create();
        alert.show();
    }

    public void setComment() {
        // Local task class: the insert runs off the UI thread and the adapter is only touched in
        // onPostExecute.
        class GetDataJSON extends AsyncTask<String, Void, String> {

            public GetDataJSON(){
            }

            @Override
            protected String doInBackground(String... params) {
                // Reads the current field values when the task runs, so comment and author must
                // not change between submit and execution.
                return dbFunctions.setComment(devID, poemID, comment, author);
            }

            @Override
            protected void onPostExecute(String result) {
                myJSON = result;
                // Any response containing "error" counts as failure and nothing is inserted;
                // otherwise the whole response, with its newlines stripped, becomes the new
                // comment's ID.
                if (!myJSON.contains("error")) {
                    myJSON = myJSON.replace("\n", "");
                    Calendar c = Calendar.getInstance();
                    // The timestamp is made on the device, because the response supplies only the
                    // ID.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String strDate = sdf.format(c.getTime());
                    // Inserted at index 0 so the new comment appears at the top; the user name and
                    // picture come from the signed-in values in Constants.
                    commentsAdapter.insert(new CommentListItem(myJSON, strDate, comment, Constants.username, devID, poemID, Constants.username, Constants.profileImageURL, AMLFunctions.getFirebaseID()), 0);
                    commentsAdapter.notifyDataSetChanged();
                }
            }
        }
        GetDataJSON g = new GetDataJSON();
        g.execute();
    }

    /**
     * _firstTry marks the initial load, which is the only call that may hide the footer when
     * everything already fits on screen.
     */
    public void getComments(int _from, int _count, final boolean _firstTry) {
        class GetDataJSON extends AsyncTask<String, Void, String> {

            int from;
            int count;

            public GetDataJSON(int _from, int _count){
                from = _from;
                count = _count;
            }

            @Override
            protected String doInBackground(String... params) {
                // from and count were captured in the constructor, so each task keeps its own page
                // even though lastFetched moves on before it finishes.
                return dbFunctions.getComments(poemID, from, count);
            }

            @Override
            protected void onPostExecute(String result) {
                myJSON = result;
                try {
                    JSONObject jsonObj = new JSONObject(myJSON);
                    JSONArray comments = jsonObj.getJSONArray("comments");
                    arrayOfComments = new ArrayList<CommentListItem>();

                    // A short page ends paging: asking for 10 and getting 7 sets isLast and hides
                    // the footer. A full page of 10 lets one more request go out, which may return
                    // 0.
                    if (comments.length() != count) {
                        isLast = true;
                        footer.setVisibility(View.GONE);
                    }

                    for (int j = 0; j < comments.length(); j++) {
                        String ID = comments.getJSONObject(j).getString("ID");
                        String DateTime = comments.getJSONObject(j).getString("DateTime");
                        String PoemID = comments.getJSONObject(j).getString("PoemID");
                        String DeviceID = comments.getJSONObject(j).getString("DeviceID");
                        String Comment = comments.getJSONObject(j).getString("Comment");
                        String Author = comments.getJSONObject(j).getString("Author");
                        String Username = comments.getJSONObject(j).getString("Username");
                        String ImageURL = comments.getJSONObject(j).getString("Image");
                        String firebaseID = comments.getJSONObject(j).getString("FirebaseID");

                        // ArrayAdapter.add notifies the ListView by default, so each parsed
                        // comment shows up without an explicit refresh.
                        commentsAdapter.add(new CommentListItem(ID, DateTime, Comment, Author, DeviceID, PoemID, Username, ImageURL, firebaseID));

                    }
                    if (_firstTry) {
                        // On the first load, reaching the footer without scrolling means the page
                        // fits on screen, so the footer is hidden.
                        if (lstComments.getLastVisiblePosition() >= lstComments.getCount() - 1) {
                            footer.setVisibility(View.GONE);
                        }
                    }
                    //list getting done
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure rolls lastFetched back to this task's offset, so the next
                    // idle scroll at the end retries the same page.
                    lastFetched = from;
                }
            }
        }
        GetDataJSON g = new GetDataJSON(_from, _count);
        g.execute();
    }

    public void deleteComment() {
        class GetDataJSON extends AsyncTask<String, Void, String> {

            CommentListItem item;

            public GetDataJSON(){
                // The item is looked up on the UI thread when the task is built, so later list
                // changes cannot alter which comment gets deleted.
                item = commentsAdapter.getItem(clkPosition);
            }

            @Override
            protected String doInBackground(String... params) {
                return dbFunctions.deleteComment(item.ID);
            }

            @Override
            protected void onPostExecute(String result) {
                // Drops the result if the fragment is no longer attached, since getResources()
                // needs an attached fragment.
                if (!isAdded()) return;
                myJSON = result;

                // Success is recognised only by the substring "ok" in the response; on any other
                // answer the row stays.
                if (myJSON.contains("ok")) {
                    commentsAdapter.remove(item);
                    commentsAdapter.notifyDataSetChanged();
                    Toast.makeText(context, getResources().getString(R.string.comment_deleted),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        GetDataJSON g = new GetDataJSON();
        g.execute();
    }

    public class CommentsAdapter extends ArrayAdapter<CommentListItem> {
        public CommentsAdapter(Context context, ArrayList<CommentListItem> comments) {
            super(context, 0, comments);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            CommentListItem commentListItem = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_comment, parent, false);
            }
            // Lookup view for data population
            TextView txtComment = (TextView) convertView.findViewById(R.id.txtComment);
            TextView txtAuthor = (TextView) convertView.findViewById(R.id.txtAuthor);
            TextView txtDateTime = (TextView) convertView.findViewById(R.id.txtDateTime);
            ImageButton btnDelete = (ImageButton) convertView.findViewById(R.id.btnDelete);
            ImageView imgCommentAuthor = (ImageView) convertView.findViewById(R.id.img_comment_author);

            // An empty URL or the literal text "null" falls back to the bundled user drawable.
            if (commentListItem.imageURL.equals("") || commentListItem.imageURL.equals("null")) {
                Picasso.with(getContext()).load(R.drawable.user).into(imgCommentAuthor);
            } else {
                Picasso.with(getContext()).load(commentListItem.imageURL).into(imgCommentAuthor);
            }

            // The listener is set again on every bind because rows are recycled and must point at
            // their current position.
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button sits two layout levels below the row view, so its grandparent is
                    // what the list maps to a position.
                    clkPosition = lstComments.getPositionForView((View) v.getParent().getParent());
                    new AlertDialog.Builder(getContext())
                            .setMessage(getResources().getString(R.string.delete_comment))
                            .setNegativeButton(getResources().getString(R.string.answer_no_delete), null)
                            .setPositiveButton(getResources().getString(R.string.answer_yes_delete),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            deleteComment();
                                        }
                                    }).show();
                }
            });

            // Populate the data into the template view using the data object
            txtComment.setText(commentListItem.comment);
            txtAuthor.setText(commentListItem.username);
            txtDateTime.setText(commentListItem.dateTime);

            // Every branch sets visibility so a recycled row never keeps the previous row's state.
            // A comment whose firebaseID is "null" is deletable only from the same device while no
            // user is signed in; any other comment only by the matching Firebase ID.
            if (commentListItem.firebaseID.equals("null")) {
                if (AMLFunctions.getFirebaseID().equals("") && commentListItem.devID.equals(devID)) {
                    btnDelete.setVisibility(View.VISIBLE);
                } else {
                    btnDelete.setVisibility(View.GONE);
                }
            } else if (commentListItem.firebaseID.equals(AMLFunctions.getFirebaseID())) {
                btnDelete.setVisibility(View.VISIBLE);
            } else {
                btnDelete.setVisibility(View.GONE);
            }
            // Return the completed view to render on screen
            return convertView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the title on every resume, so it is restored when returning from another screen
        // that changed it.
        Constants.actionBar.setTitle(getResources().getString(R.string.comments));
    }
}
