/*
 * Runs any pending main-looper work, prints the activity's visible, non-empty texts to standard
 * output in depth-first view order, then draws its decor view into a PNG file. show drives this:
 * it idles the looper so queued UI work has happened, walks the tree with the recursive print,
 * then renders and compresses the bitmap.
 */
package local.geely.start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;

/** For the app's start (tools/start.sh): prints the screen's texts and saves a screenshot of it. */
public final class Screen {
    private Screen() {}

    public static void show(Activity activity, String png) throws IOException {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(root);
        // A view not yet laid out reports a size of 0 by 0, and createBitmap rejects zero sizes,
        // so Math.max keeps the bitmap at least 1 by 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== снимок: " + png);
    }

    private static void print(View view) {
        // A hidden or gone view ends the walk for its whole subtree, so texts inside an invisible
        // group are never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
