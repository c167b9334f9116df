/*
 * Starts Home under Robolectric with native graphics and waits until the list has loaded, the
 * random quote is filled in and the second list row's author picture is drawn. It then prints the
 * title, the random quote and each daily quote from the wrapped adapter. Last, it draws the whole
 * window into a bitmap and writes it out as a PNG.
 */
package com.valtevik.quotes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.valtevik.quotes.ListItems.MainListItem;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

// The start (README): the server replacement and ActivityHome under Robolectric; prints what Home shows
// and saves the screen as target/home.png. Run by `mvn test -Dtest=HomeStart`, not part of the tests.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Quotes server replacement at " + server.getUrl());
        startHome();
        final ListView list = (ListView) home.findViewById(R.id.homeListView);
        // More than two rows means at least one daily quote besides the two extra views the
        // HeaderViewListAdapter adds. The random quote must also be filled in before anything is
        // printed.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2 && !text(R.id.txtRandomQuote).isEmpty());
        // the authors' pictures, through Picasso
        waitFor(() -> ((android.widget.ImageView) list.getChildAt(1).findViewById(R.id.imgMainItemPoster)).getDrawable()
                instanceof android.graphics.drawable.BitmapDrawable);

        System.out.println("\n== " + home.getTitle() + " ==");
        System.out.println("Random quote: " + text(R.id.txtRandomName1) + " (" + text(R.id.txtRandomAuthor) + ")");
        System.out.println("  " + text(R.id.txtRandomQuote).replace("\n", "\n  "));
        System.out.println("Daily quotes:");
        // The wrapped adapter holds only the daily quotes, so index 0 is the first quote and not a
        // header view.
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getWrappedAdapter().getCount(); i++) {
            MainListItem item = (MainListItem) adapter.getWrappedAdapter().getItem(i);
            System.out.println((i + 1) + ". " + item.name + " - " + item.authorName + " (" + item.likeCount + " likes)");
            System.out.println("   " + item.text.replace("\n", "\n   "));
        }

        View screen = home.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the window must already be laid out. A 0
        // width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path is resolved against the working directory, so under mvn test the file
        // lands in the project's target folder.
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("\nScreen saved to " + png.getAbsolutePath());
    }
}
