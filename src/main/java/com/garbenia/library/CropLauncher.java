/*
 * Configures an on-screen crop view in the host activity for a picked image file and later saves
 * the cropped result. startCrop builds an Intent as a bag of option extras and then reads it back.
 * applyToolbarStyle reads the toolbar options and binds the crop views. startCropping applies
 * every option and loads the image, and applyDefaultGestures sets the gesture mode. The bound
 * views and the compression settings are kept in fields, so cropAndSave and isImageLoaded only
 * work after startCrop has bound and loaded an image.
 */
package com.garbenia.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.animation.AccelerateInterpolator;

import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.util.StorageUtils;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.a.a;
import com.yalantis.ucrop.a_2;
import com.yalantis.ucrop.model.AspectRatio;
import com.yalantis.ucrop.view.GestureCropImageView;
import com.yalantis.ucrop.view.OverlayView;
import com.yalantis.ucrop.view.TransformImageView;
import com.yalantis.ucrop.view.UCropView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CropLauncher {
    /**
     * Held weakly so this launcher does not keep the activity alive; bindViews checks that the
     * activity is still reachable before looking up views.
     */
    private WeakReference<Activity> activityRef;
    private String toolbarTitle;
    private UCropView cropView;
    private GestureCropImageView cropImageView;
    private OverlayView overlayView;
    /**
     * Gesture modes, one per position; only index 0 is applied, via applyDefaultGestures. An
     * intent array replaces this only when it has exactly three entries.
     */
    private int[] allowedGestures = {1, 2, 3};
    private Bitmap.CompressFormat compressFormat = UCropActivity.n_3;
    private int compressQuality = 100;
    private String caller;
    private int toolbarColor;

    public CropLauncher(Activity activity) {
        activityRef = new WeakReference<>(activity);

    }

    public String getCaller() {
        return caller;
    }

    /**
     * Order matters: applyToolbarStyle binds the views that startCropping and applyDefaultGestures
     * use on cropImageView. The output goes to a file with the source's name inside the "crop"
     * external files directory. The caller string is kept for getCaller and also copied onto the
     * intent.
     */
    public void startCrop(Context context, String path, String caller) {
        this.caller = caller;
        File source = new File(path);
        String name = source.getName();
        File destination = StorageUtils.getExternalFilesDir(BMojiApp.instance, "crop");
        a_2.a options = new a_2.a();
        options.a(true);
        options.b(false);
        // This intent is not launched here; the methods below read its extras back to configure
        // the embedded view.
        Intent intent = a_2.a(Uri.fromFile(source), Uri.fromFile(new File(destination, name))).a(1.0F, 1.0F).a(options).a(context);
        intent.putExtra("caller", caller);
        applyToolbarStyle(intent);
        startCropping(intent);
        applyDefaultGestures();
    }


    private void applyToolbarStyle(final Intent intent) {
        int color = ContextCompat.getColor(BMojiApp.getInstance(), R.color.ucrop_color_widget_active);
        // The colour extra falls back to the library's active widget colour when absent.
        toolbarColor = intent.getIntExtra("com.rennemex.bmoji.UcropColorWidgetActive", color);
        toolbarTitle = intent.getStringExtra("com.rennemex.bmoji.UcropToolbarTitleText");

        // A missing title extra falls back to the library's edit-photo label.
        toolbarTitle = toolbarTitle != null ? toolbarTitle : BMojiApp.getInstance().getResources().getString(R.string.ucrop_label_edit_photo);
        bindViews();
    }

    private void bindViews() {
        // Views are looked up in the activity's current layout, which must contain R.id.ucrop; the
        // transform listener is attached here so the fade-in in transformImageListener runs once
        // an image is set.
        if (activityRef != null && activityRef.get() != null) {
            cropView = activityRef.get().findViewById(R.id.ucrop);
            cropImageView = cropView.getCropImageView();
            overlayView = cropView.getOverlayView();
            cropImageView.setTransformImageListener(transformImageListener);
        }
    }

    private void startCropping(Intent intent) {
        Uri inputUri = intent.getParcelableExtra("com.rennemex.bmoji.InputUri");
        Uri outputUri = intent.getParcelableExtra("com.rennemex.bmoji.OutputUri");
        // Options are applied before the image is loaded, so size limits and the aspect ratio are
        // already set on the view when loading starts.
        applyCropOptions(intent);
        // The image loads only when both URIs are present; any exception from loading is printed
        // and not rethrown.
        if (inputUri != null && outputUri != null) {
            try {
                cropImageView.f();
                cropImageView.a(inputUri, outputUri, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void applyCropOptions(Intent intent) {
        String compressionName =intent.getStringExtra("com.rennemex.bmoji.CompressionFormatName");
        // A missing or empty name falls back to the UCropActivity default. A non-empty name must
        // match a Bitmap.CompressFormat constant such as "PNG", because Enum.valueOf throws
        // IllegalArgumentException for anything else.
        this.compressFormat = (compressionName != null&&!TextUtils.isEmpty(compressionName) ? Bitmap.CompressFormat.valueOf(compressionName) : null);
        if (compressFormat==null){
            compressFormat = UCropActivity.n_3;
        }
        this.compressQuality = intent.getIntExtra("com.rennemex.bmoji.CompressionQuality", 100);
        int[] allowedGestures = intent.getIntArrayExtra("com.rennemex.bmoji.AllowedGestures");
        if (allowedGestures != null && allowedGestures.length == 3) {
            this.allowedGestures = allowedGestures;
        }

        Context context = BMojiApp.getInstance();
        this.cropImageView.setMaxBitmapSize(intent.getIntExtra("com.rennemex.bmoji.MaxBitmapSize", 0));
        this.cropImageView.setMaxScaleMultiplier(intent.getFloatExtra("com.rennemex.bmoji.MaxScaleMultiplier", 10.0F));
        this.cropImageView.setImageToWrapCropBoundsAnimDuration(intent.getIntExtra("com.rennemex.bmoji.ImageToCropBoundsAnimDuration", 500));
        this.overlayView.setDimmedColor(intent.getIntExtra("com.rennemex.bmoji.DimmedLayerColor", context.getResources().getColor(R.color.ucrop_color_default_dimmed)));
        this.overlayView.setCropFrameColor(intent.getIntExtra("com.rennemex.bmoji.CropFrameColor", context.getResources().getColor(R.color.ucrop_color_default_crop_frame)));
        this.overlayView.setCropFrameStrokeWidth(intent.getIntExtra("com.rennemex.bmoji.CropFrameStrokeWidth", context.getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_frame_stoke_width)));
        this.overlayView.setCropGridRowCount(intent.getIntExtra("com.rennemex.bmoji.CropGridRowCount", 2));
        this.overlayView.setCropGridColumnCount(intent.getIntExtra("com.rennemex.bmoji.CropGridColumnCount", 2));
        this.overlayView.setCropGridColor(intent.getIntExtra("com.rennemex.bmoji.CropGridColor", context.getResources().getColor(R.color.ucrop_color_default_crop_grid)));
        this.overlayView.setCropGridStrokeWidth(intent.getIntExtra("com.rennemex.bmoji.CropGridStrokeWidth", context.getResources().getDimensionPixelSize(R.dimen.ucrop_default_crop_grid_stoke_width)));
        float aspectRatioX = intent.getFloatExtra("com.rennemex.bmoji.AspectRatioX", 0.0F);
        float aspectRatioY = intent.getFloatExtra("com.rennemex.bmoji.AspectRatioY", 0.0F);
        int aspectRatioSelectedByDefault = intent.getIntExtra("com.rennemex.bmoji.AspectRatioSelectedByDefault", 0);
        ArrayList<AspectRatio> aspectRatioList = intent.getParcelableArrayListExtra("com.rennemex.bmoji.AspectRatioOptions");
        // An explicit X and Y wins, for example 4 and 3 give 1.333. Otherwise the entry at the
        // default index of the options list is used when that index is below the list size.
        // Otherwise 0 is passed.
        if (aspectRatioX > 0.0F && aspectRatioY > 0.0F) {
            this.cropImageView.setTargetAspectRatio(aspectRatioX / aspectRatioY);
        } else if (aspectRatioList != null && aspectRatioSelectedByDefault < aspectRatioList.size()) {
            this.cropImageView.setTargetAspectRatio(aspectRatioList.get(aspectRatioSelectedByDefault).b() / aspectRatioList.get(aspectRatioSelectedByDefault).c());
        } else {
            this.cropImageView.setTargetAspectRatio(0.0F);
        }

        int maxSizeX = intent.getIntExtra("com.rennemex.bmoji.MaxSizeX", 0);
        int maxSizeY = intent.getIntExtra("com.rennemex.bmoji.MaxSizeY", 0);
        // Both limits must be positive; if either is zero or missing, neither is set.
        if (maxSizeX > 0 && maxSizeY > 0) {
            this.cropImageView.setMaxResultImageSizeX(maxSizeX);
            this.cropImageView.setMaxResultImageSizeY(maxSizeY);
        }

    }

    private void applyDefaultGestures() {
        applyGestureMode(0);
    }

    // 1: 缩放, 2: 旋转, 3: 缩放和旋转
    private void applyGestureMode(int position) {
        // Example: a value of 1 at this position enables scaling only, 2 enables rotation only,
        // and 3 enables both. Any other value disables both.
        cropImageView.setScaleEnabled((allowedGestures[position] == 3) || (allowedGestures[position] == 1));
        cropImageView.setRotateEnabled((allowedGestures[position] == 3) || (allowedGestures[position] == 2));
    }

    /**
     * Does nothing when no view is bound or no input path is set, and in that case the callback is
     * never invoked.
     */
    public void cropAndSave(a callback) {
        if (cropImageView!=null&&!TextUtils.isEmpty(cropImageView.getImageInputPath())) {
            cropImageView.a(compressFormat, compressQuality, callback);
        }
    }

    public boolean isImageLoaded() {
        return cropImageView != null && !TextUtils.isEmpty(cropImageView.getImageInputPath());
    }

    private TransformImageView.a transformImageListener = new TransformImageView.a() {
        @Override
        public void a(float currentScale) {

        }

        @Override
        public void a() {
            // On this callback the crop view is made fully transparent and then faded to opaque
            // over 300 ms on an accelerating curve. The other callbacks are left empty.
            cropView.setAlpha(0);
            cropView.animate().alpha(1).setDuration(300).setInterpolator(new AccelerateInterpolator());

        }

        @Override
        public void a(Exception e) {

        }

        @Override
        public void b(float currentAngle) {

        }
    };
}
