package com.rennemex.bmoji;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command of the README (mvn -B test -Dtest=StartRunner), not a test. Robolectric is the
 * host: it builds the Application from the manifest; this runner does the rest of the host's part:
 * external storage in target/sdcard (or -Dsdcard=DIR), the storage permission granted, the
 * launcher activity started, each activity the program starts in turn started, the main looper
 * run, and the screen drawn to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    @Test
    public void start() throws Exception {
        // Resolved against the working directory and made absolute, so the storage path printed at
        // the end names the directory actually used.
        File sdcard = new File(System.getProperty("sdcard", "target/sdcard")).getAbsoluteFile();
        sdcard.mkdirs();
        // Set before any activity is built, so every path the program derives from external
        // storage lands in this directory.
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // Each activity the program starts replaces the one before it. The loop ends at the first
        // activity that starts none, and that is the one drawn.
        while (intent != null) {
            System.out.println("start: " + intent);
            // asSubclass throws ClassCastException if the started component's class is not an
            // Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            runMainLooper();
            // getNextStartedActivity consumes the intent it returns, so each started intent is
            // followed once.
            intent = shadowOf(activity).getNextStartedActivity();
        }

        View screen = activity.getWindow().getDecorView();
        // The decor view's size decides the bitmap's; createBitmap throws IllegalArgumentException
        // on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("first screen: " + activity.getClass().getName() + ", storage: " + sdcard + ", screenshot: " + png);
    }

    /** Lets three seconds pass: the program's threads run, and the main thread runs what they post and draws frames. */
    private static void runMainLooper() throws InterruptedException {
        // 30 passes of 100 ms make three seconds. The sleep gives background threads real time,
        // and idleFor advances the main looper's clock by the same amount, so delayed posts come
        // due.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
