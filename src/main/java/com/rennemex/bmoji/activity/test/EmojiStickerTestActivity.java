/*
 * A test screen with two buttons, each of which asks a StickerLoader to load a different named
 * sticker package. onCreate builds the loader with the application context, inflates the layout,
 * looks up the views and then attaches the click handlers. initViews must run after
 * setContentView, because findViewById searches the inflated layout.
 */
package com.rennemex.bmoji.activity.test;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.rennemex.bmimage.sticker.PackageListener;
import com.rennemex.bmimage.sticker.StickerLoader;
import com.rennemex.bmimage.sticker.StickerPackage;
import com.rennemex.bmimage.widget.FaceFilterImageView;
import com.rennemex.bmoji.R;

import java.lang.ref.WeakReference;

public class EmojiStickerTestActivity extends AppCompatActivity {

    private FaceFilterImageView emojiImageView;
    private Button eyeButton;
    private Button noiseButton;

    /**
     * Created in onCreate and read only from click handlers, so it is set before any button can be
     * pressed.
     */
    private StickerLoader stickerLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is only available once the activity is attached
        stickerLoader = new StickerLoader(getApplicationContext());
        setContentView(R.layout.activity_emoji_sticker_test);

        initViews();
        setupListeners();
    }

    private void initViews() {
        // Each cast assumes the layout declares that id with this widget type; a mismatch throws
        // ClassCastException.
        emojiImageView = (FaceFilterImageView) findViewById(R.id.emoji_giv);
        eyeButton = (Button) findViewById(R.id.btnEye);
        noiseButton = (Button) findViewById(R.id.btnNoise);
    }

    private void setupListeners() {
        // Both handlers reach the activity through this weak reference, so a click after the
        // activity has been collected does nothing.
        WeakReference<EmojiStickerTestActivity> weakReference = new WeakReference<>(this);
        eyeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EmojiStickerTestActivity activity = weakReference.get();
                if (activity != null) {
                    // The package path is passed unchanged to loadSticker; the noise button passes
                    // "stickers/upnoise" in the same way.
                    activity.loadSticker("stickers/eyebig");
                }
            }
        });
        noiseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EmojiStickerTestActivity activity = weakReference.get();
                if (activity != null) {
                    activity.loadSticker("stickers/upnoise");
                }
            }
        });
    }

    /**
     * Hands the name to the loader, together with a listener that receives either the loaded
     * package or an integer error code.
     */
    private void loadSticker(String name) {
        stickerLoader.loadPackage(name, new PackageListener() {
            @Override
            public void onPackageLoaded(StickerPackage stickerPackage) {

            }

            @Override
            public void onError(int errorCode) {

            }
        });
    }
}
