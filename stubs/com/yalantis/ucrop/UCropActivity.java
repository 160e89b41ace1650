package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.garbenia.library.PhotoPickActivity2;
import com.rennemex.bmoji.R;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.UCropView;

import java.io.File;

/**
 * Part of the uCrop replacement, as the app's build of it has it: the crop screen for a photo.
 * The user scales the photo in the square frame; Done saves the crop as a JPEG in the app's
 * crop/ folder, detects the face on it as the pick screen does, and opens the emoji editor.
 */
public class UCropActivity extends Activity {
    public static final Bitmap.CompressFormat n_3 = Bitmap.CompressFormat.JPEG;
    private GestureCropImageView cropImageView;

    public static void a(Activity activity, String path, String caller) {
        File source = new File(path);
        File destination = new File(activity.getExternalFilesDir("crop"), source.getName());
        a_2.a options = new a_2.a();
        options.a(true);
        options.b(false);
        Intent intent = a_2.a(Uri.fromFile(source), Uri.fromFile(destination)).a(1f, 1f).a(options).a(activity);
        intent.putExtra("caller", caller);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ucrop_activity_photobox);
        Intent intent = getIntent();
        UCropView cropView = findViewById(R.id.ucrop);
        cropImageView = cropView.getCropImageView();
        cropImageView.setTargetAspectRatio(intent.getFloatExtra(a_2.EXTRA_PREFIX + "AspectRatioX", 0)
                / intent.getFloatExtra(a_2.EXTRA_PREFIX + "AspectRatioY", 1));
        cropView.getOverlayView().setDimmedColor(getResources().getColor(R.color.ucrop_color_default_dimmed));
        cropView.getOverlayView().setCropFrameColor(getResources().getColor(R.color.ucrop_color_default_crop_frame));
        cropView.getOverlayView().setCropFrameStrokeWidth(getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_frame_stoke_width));
        cropImageView.a((Uri) intent.getParcelableExtra(a_2.EXTRA_PREFIX + "InputUri"),
                (Uri) intent.getParcelableExtra(a_2.EXTRA_PREFIX + "OutputUri"), false);
        // Unlike uCrop's screen, this one sets no activity result and never finishes after a save.
        // Done opens the next screen on top of it, and a failed crop is only logged.
        findViewById(R.id.ucrop_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImageView.a(n_3, 100, new com.yalantis.ucrop.a.a() {
                    @Override
                    public void a(Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight) {
                        PhotoPickActivity2.detectFace(UCropActivity.this, resultUri.getPath(), getIntent().getStringExtra("caller"));
                    }

                    @Override
                    public void a(Throwable t) {
                        Log.w("UCropActivity", "crop failed", t);
                    }
                });
            }
        });
    }
}
