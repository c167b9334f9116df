/*
 * Static helpers shared by the screens. Two of them navigate by stacking a poem or author fragment
 * whose ids travel in its arguments. Others build a plain-text share intent and draw a quote card
 * onto a copy of a background bitmap. The rest load and show an interstitial ad unless Constants
 * marks the app as purchased, return the signed-in user's id, and mark each search word in a text
 * case-insensitively. The class holds no state beyond the ad unit constant.
 */
package com.valtevik.quotes.Functions;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.valtevik.quotes.FragmentPoem;
import com.valtevik.quotes.FragmentPoemsByAuthor;
import com.valtevik.quotes.R;

import java.util.Locale;

public class AMLFunctions {

    private static final String AD_UNIT_ID = "ca-app-pub-quotes/interstitial";

    public static void gotoPoem(FragmentActivity activity, String poemID) {
        // The poem screen takes its poem from the "POEM_ID" argument; the tests read that argument
        // back to check which poem opened.
        FragmentPoem frgPoem = new FragmentPoem();
        Bundle bundle = new Bundle();
        bundle.putString("POEM_ID", poemID);
        frgPoem.setArguments(bundle);
        addFragment(activity, frgPoem, "poem");
    }

    public static void gotoAuthor(FragmentActivity activity, String authorID, String authorName) {
        FragmentPoemsByAuthor frgAuthor = new FragmentPoemsByAuthor();
        Bundle bundle = new Bundle();
        bundle.putString("AUTHOR_ID", authorID);
        bundle.putString("AUTHOR_NAME", authorName);
        frgAuthor.setArguments(bundle);
        addFragment(activity, frgAuthor, "author");
    }

    /**
     * The fragment is added, not replaced, so the screen below stays in the container. The tag
     * names the back-stack entry, and back pops that entry to show the earlier screen again.
     */
    private static void addFragment(FragmentActivity activity, Fragment fragment, String tag) {
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    public static Intent createShareIntent(String text) {
        // Only the bare intent is built; callers compose the text and, as the tests show, start it
        // wrapped in a chooser.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        return sharingIntent;
    }

    // the background with the author's picture, the quote and the author's name drawn on it
    public static Bitmap drawTextToBitmap(Context context, Bitmap background, Bitmap author, String quote, String authorName,
                                         float quoteSize, float nameSize, int quoteColor, int nameColor) {
        // Density turns the dp sizes passed in into pixels: a 20 dp quote on a density-2 screen is
        // drawn at 40 px.
        float scale = context.getResources().getDisplayMetrics().density;
        // The copy is mutable because a Canvas can only draw into a mutable bitmap; the caller's
        // background stays unchanged.
        Bitmap bitmap = background.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // Every position derives from the bitmap size. On a 1000 x 800 bitmap the margin is 100
        // px.
        int margin = width / 10;

        int authorSize = 0;
        if (author != null) {
            // The picture is a square whose side is a sixth of the height, set in the bottom-left
            // corner inside the margin. At 800 px high the side is 133, giving the rect (100, 567,
            // 233, 700).
            authorSize = height / 6;
            canvas.drawBitmap(author, null, new Rect(margin, height - margin - authorSize, margin + authorSize, height - margin), null);
        }

        TextPaint namePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        namePaint.setColor(nameColor);
        namePaint.setTextSize(nameSize * scale);
        namePaint.setShadowLayer(1f, 0f, 1f, Color.DKGRAY);
        // The name starts half a margin right of the picture, with its baseline at the picture's
        // middle: x = 100 + 133 + 50 = 283 and y = 700 - 66.5 = 633.5. Without a picture
        // authorSize is 0, so x = 150 and y = 700.
        canvas.drawText(authorName, margin + authorSize + margin / 2, height - margin - authorSize / 2f, namePaint);

        TextPaint quotePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        quotePaint.setColor(quoteColor);
        quotePaint.setTextSize(quoteSize * scale);
        quotePaint.setShadowLayer(1f, 0f, 1f, Color.DKGRAY);
        // The layout wraps the quote to the width between both margins (800 px of 1000) and
        // centres each line.
        StaticLayout textLayout = StaticLayout.Builder.obtain(quote, 0, quote.length(), quotePaint, width - 2 * margin)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
        canvas.save();
        // The quote is centred in the height left above the picture but never rises past the top
        // margin. A 200 px layout starts at (800 - 133 - 200) / 2 = 233.5; a 700 px layout would
        // give -16.5 and starts at 100 instead. The save and restore undo this translation.
        canvas.translate(margin, Math.max(margin, (height - authorSize - textLayout.getHeight()) / 2f));
        textLayout.draw(canvas);
        canvas.restore();
        return bitmap;
    }

    public static void showInterstitialAd(Context context) {
        // A purchase stops any ad request from being made at all.
        if (Constants.isPurchased) {
            return;
        }
        final InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(AD_UNIT_ID);
        // Nothing keeps the ad, so each call makes a new request. The ad is shown from the load
        // callback, and isLoaded is checked again just before show.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public static String getFirebaseID() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // When signed out, the empty string is returned, never null.
        return user == null ? "" : user.getUid();
    }

    // the text with each word of the search marked
    public static CharSequence setHighLight(String text, String searchText) {
        SpannableString spannable = new SpannableString(text);
        // A null search returns the text with no marks.
        if (searchText == null) {
            return spannable;
        }
        String lowerText = text.toLowerCase(Locale.getDefault());
        // Lower-casing both sides in the default locale makes matching case-insensitive. The
        // search splits on runs of whitespace, and leading spaces yield an empty first word, which
        // the next line skips: "  gül ay" gives "", "gül", "ay".
        for (String word : searchText.toLowerCase(Locale.getDefault()).split("\\s+")) {
            if (word.isEmpty()) continue;
            // Each new search resumes after the previous match, so matches never overlap: "aa" in
            // "aaaa" marks 0-2 and 2-4.
            for (int i = lowerText.indexOf(word); i >= 0; i = lowerText.indexOf(word, i + word.length())) {
                // A new span is made for each match because setting an existing span object again
                // would only move it.
                spannable.setSpan(new BackgroundColorSpan(Color.YELLOW), i, i + word.length(), 0);
            }
        }
        return spannable;
    }
}
