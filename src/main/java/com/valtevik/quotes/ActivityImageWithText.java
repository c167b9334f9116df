/*
 * Builds a shareable picture of a quote: a background image with the quote and author name drawn
 * on it by AMLFunctions.drawTextToBitmap. onCreate reads the quote, author name and author id from
 * the launching intent and starts DownloadImage, which fetches the first background and the author
 * image off the main thread. Background thumbnails, two text-size seek bars and a colour picker
 * each change one shared input (bmpSelected, textSizeQuote/textSizeAuthor,
 * mSelectedColorQuote/mSelectedColorAuthor) and then redraw bmpFinal into imgQuote. The share
 * button writes whatever imgQuote currently shows to a JPEG, asking for the write-storage
 * permission first if it is missing.
 */
package com.valtevik.quotes;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.valtevik.quotes.Functions.AMLFunctions;
import com.valtevik.quotes.Functions.Constants;
import com.valtevik.quotes.Functions.LocaleHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;

import org.xdty.preference.colorpicker.ColorPickerDialog;
import org.xdty.preference.colorpicker.ColorPickerSwatch;

public class ActivityImageWithText extends AppCompatActivity {

    Context context;
    /**
     * Both request codes are 0, so onRequestPermissionsResult cannot tell a read request from a
     * write request; any result with code 0 is handled as a write result.
     */
    public final int READ_STORAGE_PERMISSION_REQUEST_CODE = 0;
    public final int WRITE_STORAGE_PERMISSION_REQUEST_CODE = 0;
    ImageView imgQuote, imgSizeOk, imgSizeCancel;
    LinearLayout lytBackground, lytShare, lytFont, lytImageProperties, lytOpenFont, lytBackImages, lytSize, lytSizeSeekBar, lytColorPic;
    HorizontalScrollView lytOpenBackgrounds;
    RelativeLayout lytLoading;
    private Activity activity;
    String quote;
    String authorName, authorID;
    /**
     * The temp values hold the last sizes confirmed with the OK button, which Cancel restores; 22
     * and 16 equal twice the starting seek bar progress of 11 and 8.
     */
    float textSizeQuote = 22f, tempTextSizeQuote=22f;
    float textSizeAuthor = 16, tempTextSizeAuthor=16;
    int tempSeekProgressQuote=11, tempSeekProgressAuthor=8;
    /**
     * bmpSelected is the current background, bmpAuthor the downloaded author image, and bmpFinal
     * the last composed result; every redraw passes the first two plus the current sizes and
     * colours to drawTextToBitmap.
     */
    Bitmap bmpSelected;
    Bitmap bmpAuthor;
    Bitmap bmpFinal;
    /**
     * Set to "QUOTE" or "BOOK" by the colour popup just before showColorPalette runs; any value
     * other than "QUOTE" makes the palette act on the author colour.
     */
    String COLOR_TYPE;


    SeekBar sbSizeQuote, sbSizeAuthor;
    private int MY_PERMISSIONS_REQUEST;
    private int mSelectedColorQuote, mSelectedColorAuthor;
    private Target backgroundTarget; // Picasso holds its target weakly

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context handed to super is the one returned by LocaleHelper.onAttach, so resources
        // this activity resolves come from that wrapped context.
        super.attachBaseContext(LocaleHelper.onAttach(newBase, this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.title_activity_image_on_text);
        setContentView(R.layout.activity_image_with_text);
        context = this;
        activity=this;
        // Any of these extras may be null if the caller left it out; authorID goes into the author
        // image URL and the two strings are drawn as they are.
        quote = getIntent().getStringExtra("QUOTE");
        authorName = getIntent().getStringExtra("AUTHOR_NAME");
        authorID = getIntent().getStringExtra("AUTHOR_ID");

        imgQuote = (ImageView) findViewById(R.id.img_image_with_text);
        lytBackImages = (LinearLayout) findViewById(R.id.images_linear);
        lytOpenBackgrounds = (HorizontalScrollView) findViewById(R.id.lyt_open_backgrounds);
        lytOpenBackgrounds.setVisibility(View.GONE);
        lytOpenFont = (LinearLayout) findViewById(R.id.lyt_open_font);
        lytOpenFont.setVisibility(View.GONE);
        imgSizeOk = (ImageView) findViewById(R.id.img_size_ok);
        imgSizeCancel = (ImageView) findViewById(R.id.img_size_cancel);
        lytSizeSeekBar = (LinearLayout) findViewById(R.id.lyt_size_seek_bar);
        lytImageProperties = (LinearLayout) findViewById(R.id.lyt_image_properties);
        lytLoading = (RelativeLayout) findViewById(R.id.loadingPanel_home);
        // The editing toolbar stays hidden until a composed image has been shown, either after the
        // first download or after a background is picked.
        lytImageProperties.setVisibility(View.GONE);


        imgSizeOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Commits the live sizes and seek bar positions, so a later Cancel returns to
                // these values instead of the ones set before this edit.
                tempTextSizeQuote=textSizeQuote;
                tempSeekProgressQuote=sbSizeQuote.getProgress();
                tempTextSizeAuthor=textSizeAuthor;
                tempSeekProgressAuthor=sbSizeAuthor.getProgress();

                lytSizeSeekBar.setVisibility(View.GONE);
                lytOpenFont.setVisibility(View.VISIBLE);
            }
        });
        imgSizeCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                lytSizeSeekBar.setVisibility(View.GONE);

                // setProgress triggers onProgressChanged when the position differs, which sets the
                // size to twice the progress and redraws; the explicit redraw below also covers
                // the case where the position did not change.
                textSizeQuote=tempTextSizeQuote;
                sbSizeQuote.setProgress(tempSeekProgressQuote);
                textSizeAuthor=tempTextSizeAuthor;
                sbSizeAuthor.setProgress(tempSeekProgressAuthor);

                lytOpenFont.setVisibility(View.VISIBLE);

                bmpFinal = AMLFunctions.drawTextToBitmap(context, bmpSelected,bmpAuthor,
                        quote,
                        authorName,
                        textSizeQuote, textSizeAuthor,
                        mSelectedColorQuote, mSelectedColorAuthor);
                imgQuote.setImageBitmap(bmpFinal);
            }
        });


        sbSizeQuote = (SeekBar) findViewById(R.id.sb_size_quote);
        sbSizeAuthor = (SeekBar) findViewById(R.id.sb_size_book);
        lytSizeSeekBar.setVisibility(View.GONE);
        // Progress runs from 0 to 20 and each listener turns it into a text size of twice the
        // progress, so sizes range from 0 to 40; for example progress 11 gives 22.
        sbSizeQuote.setMax(20);
        // These calls come before the listeners are attached, so they trigger no redraw while the
        // bitmaps have not been downloaded yet.
        sbSizeQuote.setProgress(11);
        sbSizeAuthor.setMax(20);
        sbSizeAuthor.setProgress(8);
        sbSizeQuote.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textSizeQuote=(2*progress);
                // Runs on every progress step while dragging, so the whole image is recomposed for
                // each step.
                bmpFinal = AMLFunctions.drawTextToBitmap(context, bmpSelected,bmpAuthor,
                        quote,
                        authorName,
                        textSizeQuote, textSizeAuthor,
                        mSelectedColorQuote, mSelectedColorAuthor);
                imgQuote.setImageBitmap(bmpFinal);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbSizeAuthor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textSizeAuthor=(2*progress);
                bmpFinal = AMLFunctions.drawTextToBitmap(context, bmpSelected, bmpAuthor,
                        quote,
                        authorName,
                        textSizeQuote, textSizeAuthor,
                        mSelectedColorQuote, mSelectedColorAuthor);
                imgQuote.setImageBitmap(bmpFinal);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        lytBackground = (LinearLayout) findViewById(R.id.lyt_background);
        lytShare = (LinearLayout) findViewById(R.id.lyt_share);
        lytFont = (LinearLayout) findViewById(R.id.lyt_font);

        lytFont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                lytOpenFont.setVisibility(View.VISIBLE);
                // The font, background and size panels are shown one at a time: each toolbar
                // button makes its own panel visible and hides the other two.
                lytOpenBackgrounds.setVisibility(View.GONE);
                lytSizeSeekBar.setVisibility(View.GONE);

            }
        });
        lytBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                lytOpenFont.setVisibility(View.GONE);
                lytOpenBackgrounds.setVisibility(View.VISIBLE);
                lytSizeSeekBar.setVisibility(View.GONE);


            }
        });


        // Both text colours start as the white colour resource, and that colour is also the
        // default the palette first highlights.
        mSelectedColorQuote=ContextCompat.getColor(context, R.color.white);
        mSelectedColorAuthor=ContextCompat.getColor(context, R.color.white);
        lytShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below API 23 the check always returns false, so the share button always goes
                // through the permission request on those versions; on 23 and later it shares at
                // once only when the permission is already granted.
                if (!checkPermissionForWriteExternalStorage()) {
                    try {
                        requestPermissionForWriteExternalStorage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    shareImage();
                }

            }
        });



        // Starts the background download; until onPostExecute runs, bmpSelected and bmpAuthor are
        // null and the loading panel stays visible.
        DownloadImage downloadImage=new DownloadImage();
        downloadImage.execute();



        lytColorPic = (LinearLayout) findViewById(R.id.lyt_color);

        // The same rainbow colour array feeds the palette for both the quote colour and the author
        // colour.
        final int[] mColors = getResources().getIntArray(R.array.default_rainbow);
        // Adds ten thumbnails, for indices 1 to 10; each index is kept as the view's tag so the
        // click handler can rebuild that image's URL.
        for (int i = 1; i < 11; i++) {


            ImageView imgBackground = new ImageView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // These sizes are raw pixels, while Picasso resizes the loaded image to the
            // quote_image_size dimension and centre-crops it to fill that square.
            lp.width = 100;
            lp.height = 100;
            imgBackground.setLayoutParams(lp);
            imgBackground.setTag(i);

            String url = Constants.BACK_IMAGE_FOLDER + i + ".png";
            Picasso.with(activity)
                    .load(url)
                    .resizeDimen(R.dimen.quote_image_size, R.dimen.quote_image_size)
                    .centerCrop()
                    .placeholder(R.drawable.background)
                    .into(imgBackground);

            // Clicking a thumbnail loads the full image at the same URL without resizing and makes
            // it the new background.
            imgBackground.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View clickedView) {
                    drawIntoImageView(clickedView);

                }
            });

            LinearLayout lytBackImage = new LinearLayout(activity);
            LinearLayout.LayoutParams lpBackImage = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each thumbnail sits in its own centred vertical wrapper with a 30 px left margin, so
            // the horizontal strip has even spacing.
            lpBackImage.setMargins(30, 0, 0, 0);
            lytBackImage.setLayoutParams(lpBackImage);
            lytBackImage.setOrientation(LinearLayout.VERTICAL);
            lytBackImage.setGravity(Gravity.CENTER);
            lytBackImage.setHorizontalGravity(Gravity.CENTER);
            lytBackImage.setVerticalGravity(Gravity.CENTER);
            lytBackImage.addView(imgBackground);

            lytBackImages.addView(lytBackImage);
        }

        lytSize = (LinearLayout) findViewById(R.id.lyt_size);
        lytSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                lytOpenBackgrounds.setVisibility(View.GONE);
                lytOpenFont.setVisibility(View.GONE);
                lytSizeSeekBar.setVisibility(View.VISIBLE);

            }
        });
        lytColorPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Popup Menu settings
                PopupMenu popup = new PopupMenu(context, lytColorPic);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_color, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The listener returns false for any menu item other than the two colour
                        // targets, leaving those clicks unhandled.
                        boolean result=true;
                        switch (item.getItemId()) {

                            case R.id.action_quote:
                                COLOR_TYPE="QUOTE";
                                showColorPalette(mColors);

                                break;

                            case R.id.action_book:
                                COLOR_TYPE="BOOK";
                                showColorPalette(mColors);

                                break;
                            default:
                                result=false;
                                break;
                        }

                        return result;
                    }
                });
                popup.show();

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_STORAGE_PERMISSION_REQUEST_CODE: {
                // Shares only if the first permission in the result was granted; a denied or empty
                // result leaves the screen as it is.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareImage();
                }
                break;
            }
            default:
                break;
        }

    }

    private void drawIntoImageView(View view) {

        // The tag is the Integer set when the thumbnail was built, so a tag of 3 gives
        // BACK_IMAGE_FOLDER + "3.png", the same URL the thumbnail used.
        String url = Constants.BACK_IMAGE_FOLDER + view.getTag() + ".png";
        Picasso.with(context)
                .load(url)
                .into(backgroundTarget = new Target() {
                          @Override
                          public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                              // The new background takes effect only once it has loaded; the
                              // current sizes and colours are reapplied in the redraw.
                              bmpSelected = bitmap;
                              bmpFinal = AMLFunctions.drawTextToBitmap(context, bmpSelected,
                                      bmpAuthor,
                                      quote,
                                      authorName,
                                      textSizeQuote,
                                      textSizeAuthor,
                                      mSelectedColorQuote,
                                      mSelectedColorAuthor);
                              imgQuote.setImageBitmap(bmpFinal);
                              lytImageProperties.setVisibility(View.VISIBLE);
                          }

                          @Override
                          public void onBitmapFailed(Drawable errorDrawable) {

                          }

                          @Override
                          public void onPrepareLoad(Drawable placeHolderDrawable) {

                          }
                      }
                );
    }

    private void showColorPalette(int[] mColors) {

        int paletteDefault;
        // Opens the palette with the colour of whichever text is being edited already selected.
        if(COLOR_TYPE.equals("QUOTE"))
        {
            paletteDefault=mSelectedColorQuote;
        }
        else
        {
            paletteDefault=mSelectedColorAuthor;
        }
        ColorPickerDialog dialog = ColorPickerDialog.newInstance(
                R.string.color_picker_default_title,
                mColors,
                paletteDefault,
                5,
                ColorPickerDialog.SIZE_SMALL,
                true,
                1,
                Color.BLACK
        );

        dialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {

            @Override
            public void onColorSelected(int color) {
                // COLOR_TYPE is read again when a colour is picked, so the choice goes to the text
                // chosen in the popup that opened this dialog.
                if(COLOR_TYPE.equals("QUOTE"))
                {
                    mSelectedColorQuote=color;
                }
                else
                {
                    mSelectedColorAuthor=color;
                }
                bmpFinal = AMLFunctions.drawTextToBitmap(context, bmpSelected,
                        bmpAuthor,
                        quote,
                        authorName,
                        textSizeQuote,
                        textSizeAuthor,
                        mSelectedColorQuote,
                        mSelectedColorAuthor);
                imgQuote.setImageBitmap(bmpFinal);
            }
        });

        dialog.show(getFragmentManager(), "color_dialog_test");

    }

    public boolean checkPermissionForReadExternalStorage() {
        boolean flag = false;
        // Returns false on API levels below 23 without checking; only from 23 on is the runtime
        // grant state used.
        if (Build.VERSION.SDK_INT >= 23) {
            int result = context.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            if (result == PackageManager.PERMISSION_GRANTED) {
                flag = true;
            }
        }
        return flag;
    }

    public boolean checkPermissionForWriteExternalStorage() {
        boolean flag = false;
        if (Build.VERSION.SDK_INT >= 23) {
            int result = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result == PackageManager.PERMISSION_GRANTED) {
                flag = true;
            }
        }
        return flag;
    }

    public void requestPermissionForReadExternalStorage() throws Exception {
        try {
            // Any exception is printed and rethrown, so callers must handle it; the share button's
            // handler catches it and prints it again.
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    READ_STORAGE_PERMISSION_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }


    public void requestPermissionForWriteExternalStorage() throws Exception {
        try {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    WRITE_STORAGE_PERMISSION_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void shareImage() {

        if (Build.VERSION.SDK_INT >= 24) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        File root = Environment.getExternalStorageDirectory();
        // Always the same path, so each share overwrites the previous image.jpg.
        File cachePath = new File(root.getAbsolutePath() + "/DCIM/Camera/image.jpg");
        try {


            cachePath.createNewFile();
            try (FileOutputStream ostream = new FileOutputStream(cachePath)) {
                // The cast and getBitmap fail if imgQuote holds no bitmap yet; that error, like
                // any write error, is printed and the method returns before the share intent is
                // built.
                BitmapDrawable drawable = (BitmapDrawable) imgQuote.getDrawable();
                Bitmap bmp = drawable.getBitmap();
                // Quality 100 is the highest JPEG setting for the compressed output.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(cachePath));
        share.putExtra(Intent.EXTRA_TEXT, Constants.APP_HASHTAG);
        startActivity(Intent.createChooser(share, "Share via"));

    }

    /**
     * Both downloads happen in doInBackground and their results go straight into bmpSelected and
     * bmpAuthor; the returned Bitmap is always null and onPostExecute reads the fields instead.
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {
        private String TAG = "DownloadImage";

        private Bitmap downloadImageBitmap() {
            try {

                // The first screen always uses background number 1, the same image as the first
                // thumbnail.
                String backgroundUrl = Constants.BACK_IMAGE_FOLDER + "1" + ".png";
                String authorImageUrl = Constants.AUTHOR_IMAGE_URL + authorID + ".jpg";
                InputStream inputStream =
                        new URL(backgroundUrl).openStream();   // Download Image from URL
                // The author download starts only after the background is decoded; if the
                // background throws, the shared catch skips the author image and bmpAuthor stays
                // null.
                bmpSelected = BitmapFactory.decodeStream(inputStream);       // Decode Bitmap
                inputStream.close();
                InputStream authorInputStream =
                        new URL(authorImageUrl).openStream();   // Download Image from URL
                bmpAuthor = BitmapFactory.decodeStream(authorInputStream);
                authorInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Errors are only printed here; onPostExecute detects a failed background by
            // bmpSelected being null.
            return null;
        }
        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadImageBitmap();
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The loading panel is hidden whether or not the download worked.
            lytLoading.setVisibility(View.GONE);
            // Without a background nothing is drawn and the editing toolbar stays hidden; a
            // missing author image alone does not stop the first drawing.
            if (bmpSelected == null) {
                Toast.makeText(context, R.string.null_json, Toast.LENGTH_LONG).show();
                return;
            }
            bmpFinal = AMLFunctions.drawTextToBitmap(context, bmpSelected,
                    bmpAuthor,
                    quote,
                    authorName,
                    textSizeQuote,
                    textSizeAuthor,
                    mSelectedColorQuote,
                    mSelectedColorAuthor);
            imgQuote.setImageBitmap(bmpFinal);
            lytImageProperties.setVisibility(View.VISIBLE);
        }
    }


}
