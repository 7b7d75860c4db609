/*
 * Starts the backend server through StandIn and marks the app as launched before. It then builds
 * ListWatchesActivity from the package's own launch intent under Robolectric, so the entry screen
 * is the one the launcher would open. Once the list has loaded, it prints the action bar title and
 * every visible, non-empty text in the window's view tree. It then draws the decor view into a
 * bitmap saved as target/screen.png and stops the server last.
 */
package com.cyvevio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevio.androidapp.ListWatchesActivity;
import com.cyvevio.androidapp.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.BackendServer;

/**
 * The start (mvn -B test -Dtest=StartApp): the stand-in server, then the app from its launcher
 * under Robolectric; prints the list screen's visible text and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        BackendServer server = StandIn.start();
        StandIn.launchedBefore();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ListWatchesActivity activity = Robolectric.buildActivity(ListWatchesActivity.class, launcher).setup().get();
        // The progress bar going GONE is the sign that the first page has loaded, so the texts
        // printed below belong to a filled list.
        StandIn.waitUntil(() -> activity.findViewById(R.id.ProgressBarListWatches).getVisibility() == View.GONE);
        StandIn.waitUntil(() -> true);

        View screen = activity.getWindow().getDecorView();
        System.out.println("---- " + activity.getActionBar().getTitle());
        print(screen);
        // The bitmap takes the decor view's laid-out size, and it gets real pixels only because
        // the class runs in NATIVE graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative, so it resolves against the working directory the test runs in;
        // getAbsoluteFile makes the printed location unambiguous.
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screen written to " + png);
        server.stop();
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE cuts off its whole subtree, so text
     * inside an INVISIBLE or GONE parent is never printed. Empty TextViews print nothing but are
     * still descended into when they are groups.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
