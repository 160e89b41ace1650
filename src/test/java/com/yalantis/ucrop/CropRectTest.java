package com.yalantis.ucrop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;

import com.rennemex.bmoji.R;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.UCropView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropRectTest {

    @Test
    public void frameShowsCentreSquareScalingNarrowsItAndTheImageAlwaysCoversIt() throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        File photo = new File(host.getCacheDir(), "wide.jpg");
        Bitmap wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            wide.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        UCropActivity.a(host, photo.getPath(), "camera");
        Intent crop = shadowOf(host).getNextStartedActivity();
        UCropActivity screen = Robolectric.buildActivity(UCropActivity.class, crop).setup().visible().get();
        GestureCropImageView image = ((UCropView) screen.findViewById(R.id.ucrop)).getCropImageView();
        image.layout(0, 0, 300, 300);

        assertEquals(new Rect(100, 0, 300, 200), image.getCropSourceRect());
        image.zoomBy(2f, 150, 150);
        assertEquals(new Rect(150, 50, 250, 150), image.getCropSourceRect());
        // zooming out at the corner would uncover the frame: the image is moved back over it
        image.zoomBy(0.5f, 300, 300);
        assertEquals(new Rect(50, 0, 250, 200), image.getCropSourceRect());
        image.zoomBy(100f, 150, 150);
        assertEquals(20, image.getCropSourceRect().width());

        screen.findViewById(R.id.ucrop_done).performClick();
        File saved = new File(host.getExternalFilesDir("crop"), "wide.jpg");
        Bitmap result = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(20, result.getWidth());
        assertEquals(20, result.getHeight());
    }
}
