/*
 * Builds the settings screen: notification on/off and hour, language choice, app version, and
 * links to store, privacy page and purchase screen. Each control's listener starts a small
 * AsyncTask that calls DBFunctions with Constants.DEV_ID off the main thread. getStateTask loads
 * the saved notification state and hour when the view is created and fills the switch and spinner.
 * Changing the language updates the server first, then signs out, applies the new locale and
 * restarts ActivityHome.
 */
package com.valtevik.quotes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.auth.FirebaseAuth;
import com.valtevik.quotes.Functions.AMLFunctions;
import com.valtevik.quotes.Functions.Constants;
import com.valtevik.quotes.Functions.DBFunctions;
import com.valtevik.quotes.Functions.LocaleHelper;
import com.valtevik.quotes.Functions.SharedPrefHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSettings extends Fragment {
    View view;
    /**
     * Server access for all four tasks; each call blocks, so it is only called from
     * doInBackground.
     */
    DBFunctions dbFunctions = new DBFunctions();
    AMLFunctions amlFunctions = new AMLFunctions();
    private TextView txtPrivacy;
    private TextView txtLanguage;
    private TextView txtPurchase;
    private RelativeLayout lyt_language;
    Switch switchNotification;
    Spinner spinnerTime;
    SharedPrefHelper prefHelper;
    ArrayAdapter<CharSequence> adapter;
    private Tracker mTracker;
    /**
     * Row of R.array.language_items currently in use, 0 for English and 1 for Turkish; -1 until
     * onCreateView sets it.
     */
    private int selectedIndex  = -1;

    public FragmentSettings() {

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shows an interstitial ad each time the view is built, before any settings are loaded.
        AMLFunctions.showInterstitialAd(getActivity());
        prefHelper = new SharedPrefHelper(getContext());
        view = inflater.inflate(R.layout.fragment_settings,
                container, false);
        spinnerTime = (Spinner) view.findViewById(R.id.spinner_time);

        adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.hours, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerTime.setAdapter(adapter);
        spinnerTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
            // setNotifTime reads the spinner's current item itself in the background, so the
            // position passed here is not forwarded.
            new setNotifTime().execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        // Starts disabled; only a checked notification switch enables it.
        spinnerTime.setEnabled(false);
        TextView txtVersion = (TextView) view.findViewById(R.id.txtVersion);

        try {
            // Gives text like "<app name> v 1.2-12", versionName and versionCode joined by a dash;
            // the package info is looked up twice.
            txtVersion.setText(getApplicationName(getContext())+ " v "+ getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName + "-" + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView txtOyla = (TextView) view.findViewById(R.id.txt_oyla);

        txtOyla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens a market store search for the publisher's apps.
                intent.setData(Uri.parse("market://search?q=pub:SamplePublisher"));
                startActivity(intent);
            }
        });
        txtPrivacy = (TextView) view.findViewById(R.id.txt_privacy);
        txtPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.privacy_url)));
                startActivity(intent);
            }
        });

        final String[] languages = getResources().getStringArray(R.array.language_items);

        // Any language other than "tr" maps to row 0.
        if(Constants.LANGUAGE.equals("tr")){
            selectedIndex = 1;
        }
        else {
            selectedIndex = 0;
        }

        txtLanguage = (TextView) view.findViewById(R.id.txt_language);
        txtLanguage.setText(languages[selectedIndex]);
        lyt_language = (RelativeLayout) view.findViewById(R.id.lyl_lan);
        lyt_language.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.language)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).setSingleChoiceItems(R.array.language_items, selectedIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Choosing the row already in use does nothing but close the dialog.
                        if (which == 0 && selectedIndex != 0) {
                            // The language code is not sent to the server; changeNotifLanguage
                            // uses it only to set the local locale afterwards.
                            new changeNotifLanguage("en").execute();

                        } else if (which == 1 && selectedIndex != 1) {

                            new changeNotifLanguage("tr").execute();
                        }
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Its result arrives in onPostExecute after this method returns, so the switch listener
        // below is already attached by then.
        new getStateTask().execute();

        switchNotification = (Switch) view.findViewById(R.id.switchNotification);
        switchNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The server stores the state as the string "1" or "0".
                String state;
                if (isChecked) {
                    state = "1";
                    spinnerTime.setEnabled(true);
                } else {
                    state = "0";
                    spinnerTime.setEnabled(false);

                }
                // A setChecked call made by getStateTask also runs this listener when it changes
                // the switch, so the loaded state is sent back as well.
                new setStateTask(state).execute();
            }
        });

        txtPurchase = (TextView) view.findViewById(R.id.txt_purchase);
        txtPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ActivityPurchase.class);
                startActivity(intent);
            }
        });

        return view;
    }


    /**
     * Uses the label resource when the manifest gives one (labelRes not 0), otherwise the literal
     * nonLocalizedLabel.
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Returns the stored "regID" from the "RegDetailsquotes" preferences, or an empty string when
     * none is stored.
     */
    private String getToken() {
        return getActivity().getBaseContext().getSharedPreferences("RegDetailsquotes", Context.MODE_PRIVATE).getString("regID", "");
    }

    /**
     * Starts a new ActivityHome and finishes the current activity, so every screen is rebuilt
     * under the locale just set.
     */
    public void refreshFragment() {
        Intent homeActivity = new Intent(getActivity(), ActivityHome.class);
        startActivity(homeActivity);
        getActivity().finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Writes to the action bar held in Constants, which the host activity must have set before
        // this fragment resumes.
        Constants.actionBar.setTitle(getResources().getString(R.string.title_settings));
    }

    /**
     * Sends the chosen hour; the server's reply is stored but not acted on.
     */
    private class setNotifTime extends AsyncTask<String, Void, String> {

        String result;

        public setNotifTime() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {
            // Strips the colon from the spinner text, e.g. "08:30" becomes "0830", the form
            // getStateTask reads back.
            result = dbFunctions.setNotifTime(Constants.DEV_ID, spinnerTime.getSelectedItem().toString().replace(":",""));
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    /**
     * Registers the Firebase ID with the server, then applies lang locally once the call returns.
     */
    private class changeNotifLanguage extends AsyncTask<String, Void, String> {

        String result;
        String lang;
        public changeNotifLanguage(String _lang) {
            lang = _lang;
        }

        @Override
        protected String doInBackground(String... urls) {
            result = dbFunctions.changeNotifLanguage(Constants.DEV_ID, AMLFunctions.getFirebaseID());
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            // Runs whatever the server replied: Firebase and Facebook sessions are ended before
            // the locale change and restart.
            FirebaseAuth.getInstance().signOut();
            LoginManager.getInstance().logOut();
            LocaleHelper.setLocale(getActivity(), lang);
            refreshFragment();
        }
    }

    private class getStateTask extends AsyncTask<String, Void, String> {

        String result;

        public getStateTask() {
        }

        @Override
        protected String doInBackground(String... urls) {
            result = dbFunctions.getNotificationState(Constants.DEV_ID);

            // The "error" reply is passed on unchanged, so onPostExecute's JSON parse fails and
            // only a stack trace is printed.
            if (result.equals("error")){

            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Expects {"State":[{"State":"1","Time":"0830"}]}; only the first array element is
                // read.
                JSONObject jsonObj = new JSONObject(result);
                JSONArray state_data = jsonObj.getJSONArray("State");
                String state = state_data.getJSONObject(0).getString("State");
                String time = state_data.getJSONObject(0).getString("Time");

                // Stored as "HHMM", shown in the spinner as "HH:MM"
                if (!(time.equals("")) && !(time.equals("null"))){
                    // "0830" becomes "08:30", which must match an entry of R.array.hours to be
                    // found by getPosition.
                    time = time.substring(0,2) +":"+ time.substring(2,4);
                    int spinnerPosition = adapter.getPosition(time);
                    spinnerTime.setSelection(spinnerPosition);
                }

                // Any value other than "0" or "1" leaves the switch and spinner as they were.
                if (state.equals("0")) {
                    switchNotification.setChecked(false);
                    spinnerTime.setEnabled(false);
                } else if (state.equals("1")) {
                    // The spinner is not enabled here directly; the switch listener enables it
                    // when this call changes the state.
                    switchNotification.setChecked(true);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends "1" or "0" as the notification state; the reply is not used.
     */
    private class setStateTask extends AsyncTask<String, Void, String> {

        String result;
        String state;
        public setStateTask(String state) {
            this.state = state;
        }

        @Override
        protected String doInBackground(String... urls) {

            result = dbFunctions.setNotificationState(Constants.DEV_ID, state);

            if (result.equals("error")){

            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }
}
