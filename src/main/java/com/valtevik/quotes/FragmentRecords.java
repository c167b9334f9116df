/*
 * Lists the voice recordings stored in the app's internal files directory and plays, shares or
 * deletes them. onCreateView wires the player controls and calls getRecords, which fills
 * recordsAdapter and builds the fast-scroll letter index in mSections. Tapping a row name calls
 * startPlaying, sizes the seek bar to the duration and starts updateRecordTime. That runnable
 * polls the single shared MediaPlayer every 100 ms, and onDestroyView stops the loop and releases
 * the player.
 */
package com.valtevik.quotes;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.valtevik.quotes.Functions.AMLFunctions;
import com.valtevik.quotes.Functions.StringMatcher;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FragmentRecords extends Fragment {
    private View view;
    private Tracker mTracker;
    /**
     * Absolute path of getFilesDir(). Listing and playback both resolve names against it, so it
     * must be set before getRecords or startPlaying runs.
     */
    private String path;
    private ListView listViewRecords;

    private SeekBar seekBar;
    private ImageView imgPlay;
    private TextView txtCurrentTime, txtFinishTime, txtPlayingName;
    private LinearLayout layoutPlayer;

    /**
     * arrayOfRecords holds the matching file names. arrayOfRecordsEmpty starts empty and becomes
     * the adapter's backing list as those names are added through the adapter.
     */
    private ArrayList<String> arrayOfRecords, arrayOfRecordsEmpty;

    private recordsAdapter adapter;

    // variables used for dynamic alphabets
    private ArrayList<String> listLetters = new ArrayList<String>();
    /**
     * Concatenation of the sorted first letters, one character per fast-scroll section.
     * getSections and getPositionForSection both index into it.
     */
    private String mSections = "";

    // audio player variables to play recorded voice
    private MediaPlayer mPlayer = null;

    // int used to hold the wanted position for audio recorder list
    int clkPosition = 0;
    /**
     * Pads to at least two digits, so 5 minutes shows as 05.
     */
    private NumberFormat formatter = new DecimalFormat("#00");
    /**
     * startTime and finalTime are in milliseconds. They are kept as doubles and cast to long or
     * int for formatting and for the seek bar.
     */
    private double startTime = 0;
    private double finalTime = 0;
    /**
     * Created while the fragment builds its view, so updateRecordTime runs on that thread and may
     * update views.
     */
    private Handler myHandler = new Handler();
    
    /**
     * Activity received in onAttach, which runs before onCreateView, so the title can be set
     * there.
     */
    private Activity titleChange;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AMLFunctions.showInterstitialAd(getActivity());
        titleChange.setTitle(R.string.title_fragment_records);
        view = inflater.inflate(R.layout.fragment_records, container, false);

        layoutPlayer = (LinearLayout) view.findViewById(R.id.layout_player);
        // Stays hidden until a recording starts successfully, and is hidden again when opening one
        // fails.
        layoutPlayer.setVisibility(View.INVISIBLE);

        txtCurrentTime = (TextView) view.findViewById(R.id.txtCurrentTime);
        txtFinishTime = (TextView) view.findViewById(R.id.txtFinishTime);
        txtPlayingName = (TextView) view.findViewById(R.id.txt_playing_poem);

        listViewRecords = (ListView) view.findViewById(R.id.recordsListView);
        listViewRecords.setFastScrollEnabled(true);

        seekBar = (SeekBar) view.findViewById(R.id.seekBar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // setMax receives the duration, so progress is in milliseconds and maps directly
                // onto seekTo. A paused player resumes after the user drags.
                if (mPlayer != null) {
                    mPlayer.seekTo(seekBar.getProgress());
                    if (!mPlayer.isPlaying()) mPlayer.start();
                }
            }
        });

        imgPlay = (ImageView) view.findViewById(R.id.imgPlay);
        imgPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only toggles playback. The play/pause icon is swapped by updateRecordTime on its
                // next tick, not here.
                if (mPlayer != null) {
                    if (mPlayer.isPlaying()) mPlayer.pause();
                    else mPlayer.start();
                }
            }
        });

        path = getActivity().getFilesDir().getAbsolutePath();
        
        // Needs path and listViewRecords, so it must stay after both are set.
        getRecords();
        
        return view;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        titleChange = activity;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the polling loop before the player is released, because the loop calls mPlayer
        // without a null check.
        myHandler.removeCallbacks(updateRecordTime);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Collects each file whose name contains 3gp anywhere, not only as an extension. Each distinct
     * upper-cased first letter is also recorded.
     */
    public void getRecords() {
        arrayOfRecordsEmpty = new ArrayList<>();
        arrayOfRecords = new ArrayList<>();
        File directory = new File(path);
        File[] files = directory.listFiles();

        for (int i = 0; i < files.length; i++) {
            if(files[i].getName().contains("3gp")){
                arrayOfRecords.add(files[i].getName());
                if (!listLetters.contains(String.valueOf(files[i].getName().charAt(0)).toUpperCase())) {
                    listLetters.add(String.valueOf(files[i].getName().charAt(0)).toUpperCase());
                }
            }
        }

        // Orders the letters with Turkish collation rules, so letters such as Ç and Ş sort next to
        // C and S instead of by code point.
        Collections.sort(listLetters, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                Collator instance = Collator.getInstance(new Locale("tr", "TR"));
                return instance.compare(s1, s2);
            }
        });

        // Rebuilt from listLetters on every call; for example, letters A and K give the sections
        // AK.
        mSections = "";
        for (String s : listLetters) {
            mSections += s;
        }

        // Names are added after setAdapter so each add notifies the list. They keep the
        // directory's listing order, not the letter order.
        adapter = new recordsAdapter(getActivity(), arrayOfRecordsEmpty);

        listViewRecords.setAdapter(adapter);

        for (String record : arrayOfRecords) {
            adapter.add(record);
        }
    }

    /**
     * Any previous player is released first, so only one recording plays at a time. prepare() is
     * synchronous, so the duration is readable by the caller as soon as this returns.
     */
    public void startPlaying(String fileName) {
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(path + "/" + fileName);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            // On failure the field is nulled so the row click handler returns early. The poll loop
            // is also stopped and the player panel hidden.
            mPlayer.release();
            mPlayer = null;
            myHandler.removeCallbacks(updateRecordTime);
            layoutPlayer.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), "Kayıt açılamadı", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses getFilesDir(), the same directory as path. The list changes only when the file was
     * actually removed, and remove drops the first entry equal to the name.
     */
    private void deleteRecord(String fileName) {
        File dir = getActivity().getFilesDir();
        File file = new File(dir, fileName);
        boolean deleted = file.delete();

        if (deleted) {
            adapter.remove(fileName);
            adapter.notifyDataSetChanged();

            Toast.makeText(getActivity(), "Kayıt silindi", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Shows one row per recording with play, share and delete actions. Fast-scroll sections come
     * from mSections.
     */
    public class recordsAdapter extends ArrayAdapter<String> implements SectionIndexer {

        public recordsAdapter(Context context, ArrayList<String> recordItem) {
            super(context, 0, recordItem);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final String recordItem = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_poem_records, parent, false);
            }

            TextView txtRecordName = (TextView) convertView.findViewById(R.id.txtRecordName);
            // The file name must have at least three parts separated by the pipe character. The
            // second and third parts are joined, so x|Poem|Author.3gp gives Poem-Author once .3gp
            // is stripped.
            final String displayText = recordItem.split("[|]")[1] + "-" + recordItem.split("[|]")[2];
            final String recordName = displayText.replace(".3gp", "");
            txtRecordName.setText(recordName);
            txtRecordName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped text sits two levels inside the row view, so its grandparent is
                    // passed in to find the row's list position. This depends on how the row
                    // layout is nested.
                    clkPosition = listViewRecords.getPositionForView((View) v.getParent().getParent());

                    startPlaying(adapter.getItem(clkPosition));
                    // startPlaying leaves mPlayer null when the file cannot be opened.
                    if (mPlayer == null) return;

                    finalTime = mPlayer.getDuration();
                    startTime = mPlayer.getCurrentPosition();

                    seekBar.setMax((int) finalTime);

                    layoutPlayer.setVisibility(View.VISIBLE);

                    // Shows minutes, then the seconds left over after whole minutes. For 125000
                    // ms, toMinutes gives 2 and 125 - 120 = 5 seconds, shown as 02:05.
                    txtFinishTime.setText(formatter.format(TimeUnit.MILLISECONDS.toMinutes((long) finalTime)) + ":"
                            + formatter.format(TimeUnit.MILLISECONDS.toSeconds((long) finalTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime))));

                    txtCurrentTime.setText(formatter.format(TimeUnit.MILLISECONDS.toMinutes((long) startTime)) + ":"
                            + formatter.format(TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))));

                    txtPlayingName.setText(recordName);
                    seekBar.setProgress((int) startTime);
                    // Starts the 100 ms polling loop that keeps the time, the seek bar and the
                    // icon current.
                    myHandler.postDelayed(updateRecordTime, 100);
                }
            });

            ImageView imgShare = (ImageView) convertView.findViewById(R.id.img_share_record);
            imgShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("audio/*");
                    // Shares a file URI built from the full stored name, not from the display
                    // text.
                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path, recordItem)));
                    startActivity(Intent.createChooser(share, getResources().getString(R.string.shareVia)));
                }
            });

            ImageView imgDelete = (ImageView) convertView.findViewById(R.id.img_delete_record);
            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saved in the field shared with the play handler. The dialog reads
                    // clkPosition only when its positive button is pressed.
                    clkPosition = listViewRecords.getPositionForView((View) v.getParent().getParent());
                    new AlertDialog.Builder(getContext())
                            .setTitle("Kaydı sil")
                            .setMessage("Kaydı silmek istediğinizden emin misiniz ?")
                            .setNegativeButton("Hayır", null)
                            .setPositiveButton("Evet", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteRecord(adapter.getItem(clkPosition));
                                }
                            }).show();
                }
            });
            return convertView;
        }

        @Override
        public Object[] getSections() {
            // Each character of mSections becomes a one-letter section label.
            final String[] sections = new String[mSections.length()];
            for (int i = 0; i < mSections.length(); i++)
                sections[i] = String.valueOf(mSections.charAt(i));
            return sections;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Every position reports the first section.
            return 0;
        }

        @Override
        public int getPositionForSection(int section) {
            // Walks from the requested section back toward the first and returns the first item
            // whose first character matches that letter. A letter with no recordings therefore
            // jumps to the nearest earlier letter that has one. A '#' section matches items
            // starting with a digit 0–9, and 0 is returned when nothing matches.
            for (int i = section; i >= 0; i--) {
                for (int j = 0; j < this.getCount(); j++) {
                    if (mSections.charAt(i) == '#') {
                        for (int k = 0; k <= 9; k++) {
                            if (StringMatcher.match(String.valueOf(this.getItem(j).charAt(0)), String.valueOf(k))) {
                                return j;
                            }
                        }
                    } else {
                        if (StringMatcher.match(String.valueOf(this.getItem(j).charAt(0)), String.valueOf(mSections.charAt(i)))) {
                            return j;
                        }
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Reads the player every 100 ms and reposts itself until it is removed in onDestroyView or
     * after a failed open. It assumes mPlayer is non-null while posted.
     */
    private Runnable updateRecordTime = new Runnable() {
        public void run() {
            startTime = mPlayer.getCurrentPosition();
            txtCurrentTime.setText(formatter.format(TimeUnit.MILLISECONDS.toMinutes((long) startTime)) + ":"
                    + formatter.format(TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))));
            seekBar.setProgress((int) startTime);

            // The icon shows play when the player is paused or finished and pause while it plays,
            // so it also follows the resume triggered by the seek bar.
            if (!mPlayer.isPlaying()) imgPlay.setImageDrawable(getResources().getDrawable(R.drawable.play));
            else imgPlay.setImageDrawable(getResources().getDrawable(R.drawable.pause));

            myHandler.postDelayed(this, 100);
        }
    };
}
