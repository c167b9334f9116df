/*
 * Shows a fast-scrollable list of authors loaded in the background as JSON through
 * DBFunctions.getAuthors, sending the device's ANDROID_ID. The parsed authors go into an
 * AuthorsAdapter, which loads each author's picture by ID. The distinct upper-cased first letters,
 * sorted with Turkish collation, are joined into mSections. The adapter's SectionIndexer methods
 * read mSections to map the fast-scroll index to rows. Tapping a row opens that author through
 * AMLFunctions.gotoAuthor, and an interstitial ad is requested each time the view is created.
 */
package com.valtevik.quotes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.valtevik.quotes.Functions.AMLFunctions;
import com.valtevik.quotes.Functions.Constants;
import com.valtevik.quotes.Functions.DBFunctions;
import com.valtevik.quotes.Functions.StringMatcher;
import com.valtevik.quotes.ListItems.AuthorListItem;
import com.squareup.picasso.Picasso;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAuthors extends Fragment {

    View view;
    DBFunctions dbFunctions = new DBFunctions();
    String myJSON;
    AuthorsAdapter authorsAdapter;
    String devID = "";
    /**
     * This field is never cleared, so letters found by earlier loads in the same fragment instance
     * stay. The contains check keeps each letter once.
     */
    ArrayList<String> listLetters = new ArrayList<>();
    private ArrayList<AuthorListItem> arrayOfAuthors;
    /**
     * The adapter's backing list starts empty and is filled through adapter.add, so it ends up
     * holding the same items as arrayOfAuthors.
     */
    private ArrayList<AuthorListItem> arrayOfAuthorsEmpty;
    private ListView listViewAuthors;
    RelativeLayout loadingLayout;
    private Tracker mTracker;
    /**
     * Holds one character per fast-scroll section, in sorted order.
     */
    private String mSections = "";
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {


        AMLFunctions.showInterstitialAd(getActivity());
        devID = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_authors, container, false);

        listViewAuthors = (ListView) view.findViewById(R.id.categoriesListView);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.loadingPanel_category);

        // Fast scroll takes its index letters from AuthorsAdapter, which implements
        // SectionIndexer.
        listViewAuthors.setFastScrollEnabled(true);
        listViewAuthors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row's ID and name go to the author screen.
                AuthorListItem authorListItem = authorsAdapter.getItem(i);
                AMLFunctions.gotoAuthor(getActivity(), authorListItem.ID, authorListItem.name);


            }
        });

        // The fetch runs again each time the view is created.
        getAuthors();

        return view;
    }

    public void getAuthors(){
        class GetDataJSON extends AsyncTask<String, Void, String> {


            public GetDataJSON() {
            }

            @Override
            protected String doInBackground(String... params) {

                // The query runs off the UI thread and returns the raw JSON string parsed below.
                return dbFunctions.getAuthors(devID);
            }

            @Override
            protected void onPostExecute(String result) {
                // A detached fragment has no activity for getActivity, getString or the views, so
                // the result is dropped.
                if (!isAdded()) return;
                myJSON = result;

                loadingLayout.setVisibility(View.GONE);

                try {
                    // The expected shape is {"authors":[{"Name":...,"ID":...},...]}.
                    JSONObject jsonObj = new JSONObject(myJSON);
                    JSONArray author_data = jsonObj.getJSONArray("authors");
                    arrayOfAuthorsEmpty = new ArrayList<>();
                    arrayOfAuthors = new ArrayList<>();

                    for (int j = 0; j < author_data.length(); j++) {
                        String name = author_data.getJSONObject(j).getString("Name");
                        String ID = author_data.getJSONObject(j).getString("ID");
                        AuthorListItem authorListItem = new AuthorListItem(ID,name);

                        arrayOfAuthors.add(authorListItem);

                        // For example, names Ahmet, ali and Cem add A and C.
                        if (!listLetters.contains(String.valueOf(name.charAt(0)).toUpperCase())) {
                            listLetters.add(String.valueOf(name.charAt(0)).toUpperCase());

                        }

                    }


                    // A Turkish collator orders letters such as Ç and Ş after C and S rather than
                    // by code point.
                    Collections.sort(listLetters, new Comparator<String>() {
                        @Override
                        public int compare(String s1, String s2) {
                            Collator collator = Collator.getInstance(new Locale("tr", "TR"));
                            return collator.compare(s1,s2);
                        }
                    });

                    // For example, letters [A, C, Ç] give mSections "ACÇ".
                    mSections = "";
                    for (String listLetter : listLetters) {
                        mSections += listLetter;

                    }

                    authorsAdapter = new AuthorsAdapter(getActivity(), arrayOfAuthorsEmpty);
                    listViewAuthors.setAdapter(authorsAdapter);

                    // Rows keep the order of the JSON array; only the section letters are sorted.
                    for (AuthorListItem author : arrayOfAuthors) {
                        authorsAdapter.add(author);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a parse error the list stays empty. The loading panel was hidden before
                    // parsing began.
                    Toast.makeText(getActivity(), getString(R.string.null_json), Toast.LENGTH_LONG).show();
                }


            }

        }
        GetDataJSON g = new GetDataJSON();
        g.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume through the shared Constants.actionBar.
        Constants.actionBar.setTitle(getResources().getString(R.string.title_fragment_authors));

    }

    public class AuthorsAdapter extends ArrayAdapter<AuthorListItem> implements SectionIndexer {
        public AuthorsAdapter(Context context, ArrayList<AuthorListItem> authorsListItem) {
            super(context, 0, authorsListItem);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final AuthorListItem authorListItem = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // A row layout is inflated only when there is no recycled view to reuse.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_author, parent, false);

            }
            final TextView txtAuthorName = (TextView) convertView.findViewById(R.id.txtCategoryName);
            final ImageView imgAuthor = (ImageView) convertView.findViewById(R.id.img_author);
            // Each bind starts a Picasso request for base + ID + ".jpg", showing the author
            // placeholder until the picture arrives.
            Picasso.with(getActivity())
                    .load(Constants.AUTHOR_IMAGE_URL +authorListItem.ID+".jpg")
                    .placeholder(R.drawable.author)
                    .into(imgAuthor);

            txtAuthorName.setText(authorListItem.name);


            return convertView;
        }

        @Override
        public Object[] getSections() {
            // Each character of mSections becomes one section: "ACÇ" gives ["A", "C", "Ç"].
            String[] sections = new String[mSections.length()];
            for (int i = 0; i < mSections.length(); i++)
                sections[i] = String.valueOf(mSections.charAt(i));

            return sections;
        }

        @Override
        public int getPositionForSection(int section) {
            // Searches from the requested section back toward 0 and returns the first row whose
            // first character StringMatcher matches to that section's letter. Section 0 matches
            // only the digits 0 to 9, not its letter. For example, section 1 "C" returns the first
            // C row in list order. If nothing matches at any step, the result is row 0.
            for (int i = section; i >= 0; i--) {
                for (int j = 0; j < getCount(); j++) {
                    if (i == 0) {
                        for (int k = 0; k <= 9; k++) {
                            if (StringMatcher.match(String.valueOf(getItem(j).name.charAt(0)), String.valueOf(k)))
                                return j;
                        }

                    } else {
                        if (StringMatcher.match(String.valueOf(getItem(j).name.charAt(0)), String.valueOf(mSections.charAt(i))))
                            return j;
                    }
                }
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Every position reports section 0.
            return 0;
        }
    }
}
