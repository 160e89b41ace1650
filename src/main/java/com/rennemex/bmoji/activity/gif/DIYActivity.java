package com.rennemex.bmoji.activity.gif;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

import com.rennemex.bmimage.sticker.BitmapCallback;
import com.rennemex.bmimage.sticker.PackageListener;
import com.rennemex.bmimage.sticker.StickerLoader;
import com.rennemex.bmimage.sticker.StickerPackage;
import com.rennemex.bmimage.stickerfilter.StickerFilterGroup;
import com.rennemex.bmimage.widget.FaceFilterImageView;
import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.adapter.DiyChildAdapter;
import com.rennemex.bmoji.adapter.GroupAdapter;
import com.rennemex.bmoji.base.BaseActivity;
import com.rennemex.bmoji.dao.DiyComposePartsManager;
import com.rennemex.bmoji.data.EmojiDataManager;
import com.rennemex.bmoji.entity.EmojiVo;
import com.rennemex.bmoji.entity.GroupVo;
import com.rennemex.bmoji.facetrack.ComponentInitializer;
import com.rennemex.bmoji.listener.ItemClickListener;
import com.rennemex.bmoji.util.DisplayUtils;
import com.rennemex.bmoji.util.StorageUtils;
import com.rennemex.bmoji.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Composes a DIY emoji: one part from each DIY group, shown on the face as it is chosen. Done
 * stores the composition with its icon and returns RESULT_OK, or returns the path of the built-in
 * emoji that has the same parts.
 */
public class DIYActivity extends BaseActivity {
    /**
     * The caller's onActivityResult receives this code.
     */
    public static final int REQUEST_CODE = 1;

    public static void start(Activity activity, String imagePath) {
        Intent intent = new Intent(activity, DIYActivity.class);
        intent.putExtra("extra_key_image_path", imagePath);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    private FaceFilterImageView faceView;
    private ImageButton doneButton;
    private DiyChildAdapter partAdapter;
    private List<GroupVo> groups;
    /**
     * The chosen part's path for each group, null where none is chosen.
     */
    private String[] chosenParts;
    private int groupPosition;
    private PointF[] points;
    private StickerLoader stickerLoader;
    private StickerPackage stickerPackage;
    private PackageListener packageListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diy);
        faceView = (FaceFilterImageView) findViewById(R.id.diy_giv);
        // Setting the height to the screen width makes the face view square on a full-width
        // layout.
        faceView.getLayoutParams().height = DisplayUtils.getScreenWidth();
        faceView.setImage(BitmapUtils.loadScaledBitmap(getIntent().getStringExtra("extra_key_image_path")));
        points = ComponentInitializer.getInstance().getFacePoints();
        stickerLoader = new StickerLoader(getApplicationContext());
        groups = EmojiDataManager.getInstance().getDiyGroups();
        // One slot per group, indexed like groups. All slots are null until a part is chosen.
        chosenParts = new String[groups.size()];

        RecyclerView groupRecycler = (RecyclerView) findViewById(R.id.diy_group_rv);
        groupRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        final GroupAdapter groupAdapter = new GroupAdapter(this, groups);
        groupAdapter.setListener(new ItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.Adapter adapter, View view, int position) {
                // A negative position, such as NO_POSITION from a row being changed, is ignored.
                if (position >= 0) {
                    groupAdapter.setSelectedPosition(position);
                    showGroup(position);
                }
            }
        });
        groupRecycler.setAdapter(groupAdapter);

        RecyclerView partRecycler = (RecyclerView) findViewById(R.id.diy_part_rv);
        partRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        partAdapter = new DiyChildAdapter(this, null);
        partAdapter.setClickListener(new DiyChildAdapter.OnChildClickListener() {
            @Override
            public void onChildClick(RecyclerView.Adapter adapter, View view, int position) {
                if (position >= 0) {
                    choosePart(position);
                }
            }
        });
        partRecycler.setAdapter(partAdapter);
        // With no groups the part list stays empty.
        if (!groups.isEmpty()) {
            showGroup(0);
        }

        findViewById(R.id.diy_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        doneButton = (ImageButton) findViewById(R.id.diy_btn_done);
        // Done stays off until a package of the chosen parts has loaded.
        doneButton.setEnabled(false);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so a second tap does not save twice. Only an icon error turns
                // it back on.
                doneButton.setEnabled(false);
                saveComposition();
            }
        });
    }

    private void showGroup(int position) {
        groupPosition = position;
        List<EmojiVo> parts = groups.get(position).getCompList();
        partAdapter.setItems(parts);
        // The selection is cleared first and then restored from chosenParts. A group with nothing
        // chosen shows no selection.
        partAdapter.setSelectedPosition(-1);
        for (int i = 0; parts != null && i < parts.size(); i++) {
            if (parts.get(i).getPath().equals(chosenParts[position])) {
                partAdapter.setSelectedPosition(i);
            }
        }
    }

    /**
     * A part replaces the group's earlier choice; choosing it again takes it off.
     */
    private void choosePart(int position) {
        String path = partAdapter.getItem(position).getPath();
        int lastPosition = partAdapter.getSelectedPosition();
        // Tapping the chosen part again clears it. Any other part replaces the earlier choice.
        if (path.equals(chosenParts[groupPosition])) {
            chosenParts[groupPosition] = null;
            partAdapter.setSelectedPosition(-1);
        } else {
            chosenParts[groupPosition] = path;
            partAdapter.setSelectedPosition(position);
        }
        // Both the old row and the new row are refreshed so each redraws at its new size.
        partAdapter.selectPosition(lastPosition);
        partAdapter.selectPosition(position);
        loadParts();
    }

    /**
     * Chosen parts come in group order and empty groups are skipped. For example, {a, null, c}
     * gives [a, c].
     */
    private List<String> getChosenParts() {
        List<String> parts = new ArrayList<>();
        for (String part : chosenParts) {
            if (part != null) {
                parts.add(part);
            }
        }
        return parts;
    }

    private void loadParts() {
        // The earlier listener is cancelled so that only the load for the current choice can set
        // the package and enable done.
        if (packageListener != null) {
            stickerLoader.cancelLoad(packageListener);
        }
        stickerPackage = null;
        doneButton.setEnabled(false);
        List<String> parts = getChosenParts();
        // With nothing chosen the original image comes back and done stays off.
        if (parts.isEmpty()) {
            faceView.restoreImage();
            return;
        }
        packageListener = new PackageListener() {
            @Override
            public void onPackageLoaded(StickerPackage item) {
                stickerPackage = item;
                faceView.setStickerFilter(new StickerFilterGroup(item, points, true));
                faceView.start();
                doneButton.setEnabled(true);
            }

            // On error done stays disabled and the view keeps its last filter.
            @Override
            public void onError(int errorCode) {
            }
        };
        stickerLoader.loadPackages(parts, packageListener);
    }

    private void saveComposition() {
        final List<String> parts = getChosenParts();
        // If a built-in emoji has the same parts, its joined path is returned instead of storing a
        // copy.
        if (EmojiDataManager.getInstance().containsStickerPath(parts)) {
            Intent data = new Intent();
            data.putExtra("extra_diy_built_in_res_path", DiyComposePartsManager.join(parts));
            setResult(RESULT_OK, data);
            finish();
            return;
        }
        final DiyComposePartsManager partsManager = new DiyComposePartsManager(BMojiApp.getInstance());
        // When touch returns true, the activity finishes without building an icon.
        if (partsManager.touch(parts)) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        // stickerPackage is set here because done is enabled only after onPackageLoaded, and
        // loadParts clears both together.
        stickerPackage.createEmojiIconAsync(this, new BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap icon) {
                String iconPath = StorageUtils.getExternalFilesDir(DIYActivity.this, "diy").getAbsolutePath();
                // The file is named by the current time in milliseconds.
                String iconName = System.currentTimeMillis() + ".png";
                BitmapUtils.saveBitmap(icon, iconPath, iconName);
                partsManager.insert(parts, iconPath, iconName);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(int errorCode) {
                // Done is re-enabled so the user can try again.
                doneButton.setEnabled(true);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The face preview runs only while the activity is resumed.
        faceView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        faceView.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stickerLoader.releaseCache();
    }
}
