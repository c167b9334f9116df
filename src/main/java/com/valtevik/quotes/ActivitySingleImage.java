/*
 * Shows a swipeable pager of images named in the launching intent, opened at the one named by
 * IMAGE_NAME, and shares the page on screen. The pager adapter creates a TouchImageView for each
 * page, tags it with its position and loads its JPEG with Picasso. A successful load makes the
 * share button visible. Tapping share runs a background task that finds the current page by that
 * tag, writes its bitmap to app-specific external pictures storage and opens a share chooser. The
 * task and the UI share the activity fields bitmapDrawable, shareIntent, loadingLayout and
 * imgShare.
 */
package com.valtevik.quotes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.Tracker;
import com.valtevik.quotes.Functions.Constants;
import com.valtevik.quotes.Functions.LocaleHelper;
import com.valtevik.quotes.Functions.TouchImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ActivitySingleImage extends AppCompatActivity {

    String imageName = "";
    ViewPager viewPager;
    int currentItem = 0;
    private ImageView imgShare;
    private ArrayList<String> lstImages;
    private Intent shareIntent;
    private TouchImageView mainImageView;
    private BitmapDrawable bitmapDrawable;
    private RelativeLayout loadingLayout;
    private Tracker mTracker;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is passed through LocaleHelper.onAttach before the superclass attaches
        // it, so resource lookups in this activity use the context that call returns.
        super.attachBaseContext(LocaleHelper.onAttach(base, this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_image);

        ActionBar bar = getSupportActionBar();
        bar.setBackgroundDrawable(getResources().getDrawable(R.color.actionBarColor));


        // IMAGES is the ordered list of names behind the pager. The start page is the index of
        // IMAGE_NAME in it: for names [a, b, c] and IMAGE_NAME b, the pager opens on page 1.
        imageName = getIntent().getExtras().getString("IMAGE_NAME");
        lstImages = (ArrayList<String>) getIntent().getSerializableExtra("IMAGES");
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        ImagePagerAdapter adapterView = new ImagePagerAdapter();
        imgShare = (ImageView) findViewById(R.id.imgShare);

        // The adapter is set before setCurrentItem so the pager knows the page count when it picks
        // the start page.
        viewPager.setAdapter(adapterView);
        viewPager.setCurrentItem(lstImages.indexOf(imageName));
        loadingLayout = (RelativeLayout) findViewById(R.id.loadingPanel_i);
        imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An AsyncTask instance runs only once, so each tap creates a new task.
                new LongOperation().execute("");
            }
        });


    }

    /**
     * Runs in three steps: the UI thread reads the current drawable, the background thread writes
     * the file and builds the intent, and the UI thread then launches the chooser.
     */
    private class LongOperation extends AsyncTask<String, Void, String> {


        protected void onPreExecute() {

            //get the current image
            TouchImageView currentImage = (TouchImageView) viewPager.findViewWithTag(viewPager.getCurrentItem());
            // instantiateItem tags each page with its Integer position, so findViewWithTag with
            // the current item finds the page on screen. The drawable is read here on the UI
            // thread and handed to the background step through the field.
            bitmapDrawable = ((BitmapDrawable) currentImage.getDrawable());


            // The loading panel replaces the share button until onPostExecute restores it.
            loadingLayout.setVisibility(View.VISIBLE);
            imgShare.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... params) {
            // A null drawable or a failed file write returns null, so onPostExecute skips the
            // chooser but still restores the button.
            if (bitmapDrawable == null) return null;
            Uri uri = getLocalBitmapUri(bitmapDrawable.getBitmap());
            if (uri == null) return null;

            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("*/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Replikler ile paylaşılmıştır. https://app.example/share");


            // Any non-null result tells onPostExecute the intent is ready.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) startActivity(Intent.createChooser(shareIntent, "Resmi paylaş"));

            // This runs on success and failure alike, so the button always comes back.
            imgShare.setImageDrawable(getResources().getDrawable(R.drawable.share_white));

            loadingLayout.setVisibility(View.GONE);
            imgShare.setVisibility(View.VISIBLE);

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }


    }

    public Uri getLocalBitmapUri(Bitmap bmp) {
        Uri bmpUri = null;
        try {

            File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            bmpUri = Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmpUri;
    }

    private class ImagePagerAdapter extends PagerAdapter {

        public ImagePagerAdapter() {


        }

        @Override
        public int getCount() {

            return lstImages.size();
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager keeps no adapter state across recreation.
            return null;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its view, so identity comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // This field is overwritten by every page created, including neighbours the pager
            // preloads off screen. It need not hold the visible page; the share task finds that
            // page by tag.
            mainImageView = new TouchImageView(ActivitySingleImage.this);
            mainImageView.setTag(position);
            mainImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The URL is AUTHOR_IMAGE_URL + name + ".jpg": for name 42 it ends in "42.jpg".
            // onError does nothing, so the share button keeps its current visibility.
            Picasso.with(ActivitySingleImage.this).load(Constants.AUTHOR_IMAGE_URL + lstImages.get(position) + ".jpg").into(mainImageView, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    imgShare.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {
                }
            });
            container.addView(mainImageView, 0);

            return mainImageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem returned for this page.
            container.removeView((ImageView) object);
        }
    }


}
