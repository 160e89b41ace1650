package com.garbenia.library;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.activity.camera.CameraActivity;
import com.rennemex.bmoji.activity.gif.EmojiActivity;
import com.rennemex.bmoji.base.BaseActivity;
import com.rennemex.bmoji.facetrack.ComponentInitializer;
import com.rennemex.bmoji.facetrack.FaceDetectCallback;
import com.rennemex.bmoji.facetrack.FaceDetectTask;
import com.rennemex.bmoji.util.TaskExecutor;
import com.rennemex.bmoji.utils.ToastUtils;
import com.rennemex.bmoji.view.ObservableRecyclerView;
import com.rennemex.bmoji.view.TouchInterceptionFrameLayout;
import com.yalantis.ucrop.view.UCropView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Photo pick: the gallery grid slides over the square crop header; a tapped photo is loaded into
 * the header, Done crops it into crop/, detects the face and opens the emoji editor.
 */
public class PhotoPickActivity2 extends BaseActivity {
    private static final String EXTRA_SHOW_CAMERA = "show_camera";
    private static final int COLUMNS = 4;
    private static final int REQUEST_CAMERA = 1;

    /**
     * With showCamera, grid position p shows photos[p - 1], because position 0 is the camera tile.
     */
    private final List<String> photos = new ArrayList<>();
    private CropLauncher cropLauncher;
    private SlidingPanel slidingPanel;
    private ObservableRecyclerView grid;
    private boolean showCamera;

    /** Opens the picker; with showCamera the grid starts with a camera entry. */
    public static void start(Activity activity, boolean showCamera) {
        activity.startActivity(new Intent(activity, PhotoPickActivity2.class).putExtra(EXTRA_SHOW_CAMERA, showCamera));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_pick);
        // A missing extra means no camera tile.
        showCamera = getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA, false);
        final TouchInterceptionFrameLayout container = findViewById(R.id.photo_pick_container);
        final UCropView cropView = findViewById(R.id.ucrop);
        grid = findViewById(R.id.photo_pick_grid);
        grid.setLayoutManager(new GridLayoutManager(this, COLUMNS));
        grid.setAdapter(new PhotoAdapter());
        cropLauncher = new CropLauncher(this);
        slidingPanel = new SlidingPanel(container, grid, cropView);
        // The panel exists by now, so its saved state can be put back before the first layout.
        if (savedInstanceState != null) {
            slidingPanel.restoreState(savedInstanceState);
        }
        // The header is a square as wide as the screen; the grid starts below it.
        container.post(new Runnable() {
            @Override
            public void run() {
                // The container has its size only after the first layout pass. For a 1080×1920
                // container the header is 1080 high and the grid is 840 high, starting 1080 down.
                int side = container.getWidth();
                cropView.getLayoutParams().height = side;
                ((ViewGroup.MarginLayoutParams) grid.getLayoutParams()).topMargin = side;
                grid.getLayoutParams().height = container.getHeight() - side;
                container.requestLayout();
                int[] location = new int[2];
                container.getLocationOnScreen(location);
                // The screen y of the container, such as the height of any bar above it.
                slidingPanel.setTopInset(location[1]);
                slidingPanel.setHeaderHeight(side);
            }
        });
        findViewById(R.id.photo_pick_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.photo_pick_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropAndDetect();
            }
        });
        loadPhotos();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        slidingPanel.saveState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picture taken meanwhile is in the media store now.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            loadPhotos();
        }
    }

    /** The media store's pictures, newest first; the newest is put under the crop frame. */
    private void loadPhotos() {
        // The list is rebuilt from scratch, so a reload never duplicates entries.
        photos.clear();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.DATA }, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows whose file is gone are skipped, so the list can be shorter than the cursor.
                if (path != null && new File(path).isFile()) {
                    photos.add(path);
                }
            }
            cursor.close();
        }
        grid.getAdapter().notifyDataSetChanged();
        // With no photos, the header keeps whatever it showed before.
        if (!photos.isEmpty()) {
            cropLauncher.startCrop(this, photos.get(0), "album");
        }
    }

    private void cropAndDetect() {
        // Done does nothing until a photo has been put into the header.
        if (!cropLauncher.isImageLoaded()) {
            return;
        }
        // On success the path of the saved crop goes to face detection. On failure the error is
        // only printed and the screen stays as it is.
        cropLauncher.cropAndSave(new com.yalantis.ucrop.a.a() {
            @Override
            public void a(Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight) {
                detectFace(PhotoPickActivity2.this, resultUri.getPath(), cropLauncher.getCaller());
            }

            @Override
            public void a(Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /** Detects the face on a saved crop; the editor opens on it when one is found. */
    public static void detectFace(final Activity activity, final String path, final String caller) {
        FaceDetectTask task = new FaceDetectTask(activity, path);
        task.setShowProgress(true);
        task.setCallback(new FaceDetectCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFailed(int failCode, String failHint) {
                // Only failCode 0 shows the no-face toast; every other failure passes silently.
                if (failCode == 0) {
                    ToastUtils.getInstance().showNoFaceToast(1);
                }
            }

            @Override
            public void onSuccess(Boolean result) {
                // The result value is not checked: any success opens the editor.
                EmojiActivity.start(activity, path, caller);
            }

            @Override
            public void onCancelled() {
            }
        });
        // The task runs on the shared TaskExecutor and gets the ComponentInitializer instance as
        // its parameter.
        task.executeOnExecutor(TaskExecutor.getInstance(), ComponentInitializer.getInstance());
    }

    private void onItemClick(int position) {
        if (showCamera && position == 0) {
            startActivityForResult(new Intent(this, CameraActivity.class), REQUEST_CAMERA);
            return;
        }
        // Undo the camera-tile shift to find the photo index.
        cropLauncher.startCrop(this, photos.get(position - (showCamera ? 1 : 0)), "album");
        // The panel gets the grid position, which counts the camera tile.
        slidingPanel.slideTo(position);
    }

    private class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView view = new ImageView(parent.getContext());
            // Four tiles per row. A 1080-wide grid gives 270 px tiles; on 1081 px, 1 px is left
            // unused.
            int side = parent.getWidth() / COLUMNS;
            view.setLayoutParams(new RecyclerView.LayoutParams(side, side));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setPadding(1, 1, 1, 1);
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
            };
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it follows items that moved after
                    // binding.
                    onItemClick(holder.getAdapterPosition());
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ImageView view = (ImageView) holder.itemView;
            if (showCamera && position == 0) {
                view.setImageResource(R.drawable.ic_pick_camera);
            } else {
                Glide.with(PhotoPickActivity2.this).load(new File(photos.get(position - (showCamera ? 1 : 0))))
                        .centerCrop().into(view);
            }
        }

        @Override
        public int getItemCount() {
            // One extra item for the camera tile.
            return photos.size() + (showCamera ? 1 : 0);
        }
    }
}
