/*
 * Opens a poem's share-as-image editor from Home and checks the drawn bitmap pixel by pixel. It
 * checks the background and author picture against images fetched from the server, and uses counts
 * of white pixels above and below NAME_TOP as baselines. Against these it checks quote and name
 * size changes and their cancel, and a red quote colour picked from the swatch dialog. Finally it
 * shares through the storage-permission flow and decodes the written file. The checks run in order
 * on one editor, so each step starts from the state the previous one left.
 */
package com.valtevik.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.xdty.preference.colorpicker.ColorPickerSwatch;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageWithTextTest extends AppTestBase {

    /**
     * RED is matched by exact colour against the picker's swatches and the drawn pixels.
     */
    static final int RED = 0xFFF44336, NAME_TOP = 290; // the quote is drawn above NAME_TOP, the picture and name below

    /**
     * Set by the share test and read by shown(), so shown() works only after the editor is built.
     */
    ActivityImageWithText editor;

    /**
     * The cast throws if the image view does not hold a BitmapDrawable yet.
     */
    Bitmap shown() {
        return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.img_image_with_text)).getDrawable()).getBitmap();
    }

    /**
     * Fetches the image from the server's images path and returns its colour at (5, 5), the
     * reference the drawn picture's fixed points are compared with.
     */
    int pixel(String image) throws Exception {
        return BitmapFactory.decodeStream(new URL(server.getUrl() + "images/" + image).openStream()).getPixel(5, 5);
    }

    // pixels of exactly this colour in the quote's part (quote true) or the name's part of the picture
    static int count(Bitmap b, int color, boolean quote) {
        int n = 0;
        // With quote true the rows from 0 up to NAME_TOP are scanned, otherwise the rows from
        // NAME_TOP to the bottom. For a bitmap 400 wide the quote part holds 400 × 290 = 116000
        // pixels. Only exact colour matches count, so blended edge pixels are left out.
        for (int y = quote ? 0 : NAME_TOP; y < (quote ? NAME_TOP : b.getHeight()); y++)
            for (int x = 0; x < b.getWidth(); x++) if (b.getPixel(x, y) == color) n++;
        return n;
    }

    @Test
    public void shareAsImageDrawsTheQuoteThenRedrawsAndSharesIt() throws Exception {
        startHome();
        PoemTest.share(PoemTest.openPoem(home, "3"), R.id.action_image);
        // The recorded start intent is fed to a new activity that Robolectric builds and runs
        // through its lifecycle.
        editor = Robolectric.buildActivity(ActivityImageWithText.class, nextStartedActivity()).setup().get();
        waitFor(() -> editor.findViewById(R.id.loadingPanel_home).getVisibility() == ViewGroup.GONE);
        Bitmap first = shown();
        // Point (1, 1) must show the first background, and (70, 330), below NAME_TOP, the first
        // author picture.
        assertEquals(pixel("backgrounds/1.png"), first.getPixel(1, 1));
        assertEquals(pixel("authors/1.jpg"), first.getPixel(70, 330));
        int quoteWhite = count(first, Color.WHITE, true), nameWhite = count(first, Color.WHITE, false);
        // These thresholds only confirm that text was drawn in both parts. The two counts are the
        // baselines for the size checks.
        assertTrue(quoteWhite > 1000 && nameWhite > 20);

        ((ViewGroup) ((ViewGroup) editor.findViewById(R.id.images_linear)).getChildAt(1)).getChildAt(0).performClick();
        // After the second background's thumbnail is clicked, the redraw counts as done when the
        // corner pixel matches that image.
        int back2 = pixel("backgrounds/2.png");
        waitFor(() -> shown().getPixel(1, 1) == back2);
        Bitmap second = shown();

        editor.findViewById(R.id.lyt_size).performClick();
        ((SeekBar) editor.findViewById(R.id.sb_size_quote)).setProgress(20);
        // A quote size of 20 must more than double the white pixels in the quote part.
        assertTrue(count(shown(), Color.WHITE, true) > quoteWhite * 2);
        editor.findViewById(R.id.img_size_cancel).performClick();
        // sameAs compares every pixel, so cancel must bring back exactly the picture that had the
        // second background.
        assertTrue(shown().sameAs(second));
        ((SeekBar) editor.findViewById(R.id.sb_size_book)).setProgress(20);
        assertTrue(count(shown(), Color.WHITE, false) > nameWhite * 2);
        editor.findViewById(R.id.img_size_cancel).performClick();
        assertTrue(shown().sameAs(second));

        editor.findViewById(R.id.lyt_color).performClick();
        PopupMenu colours = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(colours).getOnMenuItemClickListener().onMenuItemClick(colours.getMenu().findItem(R.id.action_quote));
        // Idling the main looper lets the colour dialog show before its swatch grid is read.
        shadowOf(Looper.getMainLooper()).idle();
        GridLayout swatches = (GridLayout) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        // Clicks the swatch whose colour equals RED, which recolours only the quote.
        for (int i = 0; i < swatches.getChildCount(); i++) {
            if (((ColorPickerSwatch) swatches.getChildAt(i)).getColor() == RED) swatches.getChildAt(i).performClick();
        }
        assertTrue(count(shown(), RED, true) > 1000);
        // No red below NAME_TOP means the name part kept its own colour.
        assertEquals(0, count(shown(), RED, false));

        // the device's camera folder, where the image is written
        new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").mkdirs();
        // The first share click asks for the storage permission. Robolectric records this as a
        // started ACTION_REQUEST_PERMISSIONS activity.
        editor.findViewById(R.id.lyt_share).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(editor).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(editor).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result callback is invoked by hand after the grant, with request code 0.
        editor.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The started intent carries the share intent in EXTRA_INTENT.
        Intent sent = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", sent.getType());
        // The stream Uri is a file path, so the saved image can be read back and decoded.
        Bitmap image = BitmapFactory.decodeStream(new FileInputStream(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
        assertEquals(400, image.getWidth());
    }
}
