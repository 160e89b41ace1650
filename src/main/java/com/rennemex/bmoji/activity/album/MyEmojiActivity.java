/*
 * Shows the user's saved GIF and MP4 emoji files in a three-column grid, with sharing,
 * multi-select and delete. The static start gate checks storage permission before launching;
 * onCreate wires views and builds an AlbumLoader that scans two storage directories on a
 * TaskExecutor thread and returns the sorted list through AlbumLoadCallback, which hands it to the
 * adapter on the UI thread. Reloads happen on every onResume and again once GifUpgrader reports
 * completion. A mode number shared with AlbumAdapter decides behaviour: 1 is normal browsing with
 * the title bar, 2 is selection with the select panel shown.
 */
package com.rennemex.bmoji.activity.album;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.activity.animoji.AnimojiActivity;
import com.rennemex.bmoji.activity.feedback.FeedbackGuide;
import com.rennemex.bmoji.adapter.AlbumAdapter;
import com.rennemex.bmoji.base.BaseActivity;
import com.rennemex.bmoji.common.prefs.PreferenceHelper;
import com.rennemex.bmoji.common.statistic.StatisticSender;
import com.rennemex.bmoji.dialog.ShareDialog;
import com.rennemex.bmoji.entity.AlbumVo;
import com.rennemex.bmoji.upgrade.GifUpgradeListener;
import com.rennemex.bmoji.upgrade.GifUpgrader;
import com.rennemex.bmoji.util.DisplayUtils;
import com.rennemex.bmoji.util.Logger;
import com.rennemex.bmoji.util.PermissionUtils;
import com.rennemex.bmoji.util.StorageUtils;
import com.rennemex.bmoji.util.TaskExecutor;
import com.rennemex.bmoji.utils.ResourceUtils;
import com.rennemex.bmoji.view.EmptyRecyclerView;
import com.garbenia.library.PhotoPickActivity2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyEmojiActivity extends BaseActivity implements View.OnClickListener, AlbumAdapter.AlbumClickListener, AlbumAdapter.AlbumLongClickListener {

	private ImageButton backButton;
	private TextView titleView;
	private EmptyRecyclerView recyclerView;
	private View emptyView;
	private TextView createGifView;
	private TextView animojiView;

	private ViewGroup titleLayout;
	private ViewGroup selectPanel;
	private AlbumAdapter adapter;
	private ImageView selectAllImage;
	private ImageView deleteImage;
	private TextView selectAllText;

	private ShareDialog shareDialog;
	private AlbumLoader loader;
	private AlbumLoadCallback loadCallback;

	/**
	 * On API 23 and above the screen opens only when write-storage permission is already held.
	 * Otherwise the permission is requested if the system wants a rationale shown or if the stored
	 * flag says it was never asked; the flag is set before the request, so later denials without a
	 * rationale fall through to the settings dialog. Below API 23 the screen opens directly.
	 */
	public static void start(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (PermissionUtils.getInstance().hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				launchActivity(activity);
			} else {
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						|| !PreferenceHelper.getBoolean(activity, "key_storage_permission_asked", false)) {
					PreferenceHelper.putBoolean(activity, "key_storage_permission_asked", true);
					ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10001);
				} else {
					// When no rationale is to be shown after an earlier request, the user is sent
					// to the app's system settings page instead of being asked again.
					showPermissionSettingsDialog(activity);
				}
			}
		} else {
			launchActivity(activity);
		}
	}

	/**
	 * Records the open event, then starts the screen with a slide-from-right transition that
	 * matches the reverse slide used by the back button.
	 */
	private static void launchActivity(Activity activity) {
		StatisticSender.recordEvent(100038);
		activity.startActivity(new Intent(activity, MyEmojiActivity.class));
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * The dialog theme is switched to the alert variant for one manufacturer on API 22 and above.
	 * The positive button opens this app's system details page, built from a package URI of the
	 * app's package name.
	 */
	private static void showPermissionSettingsDialog(final Activity activity) {

		int theme = android.R.style.Theme_DeviceDefault_Light_Dialog;
		if ("smartisan".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT >= 22) {
			theme = android.R.style.Theme_DeviceDefault_Dialog_Alert;
		}
		new AlertDialog.Builder(activity, theme)
				.setMessage(R.string.access_photo_album)
				.setPositiveButton(R.string.go,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
								Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");  //ACTION_APPLICATION_DETAILS_SETTINGS
								intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
								activity.startActivityForResult(intent, 10001);
							}
						}
				).create().show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ablum);

		backButton = (ImageButton) findViewById(R.id.header_bar_btn_back);
		titleView = (TextView) findViewById(R.id.header_bar_tv_title);
		recyclerView = (EmptyRecyclerView) findViewById(R.id.rcv_album);
		emptyView = findViewById(R.id.layout_empty_view);
		createGifView = (TextView) findViewById(R.id.tv_create_gif);
		animojiView = (TextView) findViewById(R.id.tv_annimoji);

		titleLayout = (ViewGroup) findViewById(R.id.layout_title);
		selectPanel = (ViewGroup) findViewById(R.id.layout_select_panel);

		selectAllImage = (ImageView) findViewById(R.id.img_selectall);
		selectAllText = (TextView) findViewById(R.id.tv_select_all);
		deleteImage = (ImageView) findViewById(R.id.img_delete);


		createGifView.setOnClickListener(this);
		animojiView.setOnClickListener(this);
		backButton.setOnClickListener(this);
		selectAllImage.setOnClickListener(this);
		selectAllText.setOnClickListener(this);
		deleteImage.setOnClickListener(this);
		titleView.setText(getString(R.string.my_emoji));

		// The same spacing value feeds both the adapter and the item decoration, so cell sizing
		// and gaps stay consistent across the three columns.
		int columns = 3;
		int spacing = DisplayUtils.dpToPx(BMojiApp.getInstance(), 3.33f);
		adapter = new AlbumAdapter(this, columns, spacing);
		GridLayoutManager gridLayoutManager = new GridLayoutManager(BMojiApp.getInstance(), columns);
		recyclerView.setLayoutManager(gridLayoutManager);
		recyclerView.setAdapter(adapter);
		recyclerView.setEmptyView(emptyView);
		recyclerView.setHasFixedSize(true);
		recyclerView.addItemDecoration(new GridSpacingDecoration(spacing, columns));

		// The callback is kept in a field because AlbumLoader holds it only weakly; without this
		// strong reference it could be collected and results would be dropped silently.
		loadCallback = new AlbumLoadCallback() {
			@Override
			public void onAlbumsLoaded(final List<AlbumVo> albums) {
				// The loader runs off the main thread, so adapter updates are posted to the UI
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//set data
						adapter.setAlbums(albums);
					}
				});
			}
		};
		loader = new AlbumLoader(loadCallback);

		// Reload the list once the GIF upgrade has finished
		GifUpgrader upgrader = new GifUpgrader(new GifUpgradeListener() {
			@Override
			public void onUpgraded() {
				Logger.info("onGifUpgraded");
				reloadAlbums();
			}
		});
		upgrader.upgrade();
	}

	@Override
	public void onItemClick(int position, AlbumVo albumVo, int mode) {
		// Mode 1 opens the share dialog for the item. Any other mode toggles the item's selection.
		if (mode == 1) {
			StatisticSender.recordEvent(100046);
			showShareDialog(albumVo.getPath());
		} else {
			adapter.toggleSelection(position, recyclerView);
			updateSelectAll(adapter.isAllSelected());
		}
	}

	@Override
	public void onItemLongClick(int position, AlbumVo vo, int mode) {
		// A long press only enters selection mode from mode 1, with the pressed item preselected.
		if (mode == 1) {
			StatisticSender.recordEvent(100058);
			adapter.selectWithMode(recyclerView, 2, position);
			updateSelectAll(adapter.isAllSelected());
			switchTitlePanel(2);
		}
	}

	/**
	 * Mode 1 shows the normal title bar; any other value shows the select-all and delete panel
	 * instead.
	 */
	private void switchTitlePanel(int selectMode) {
		if (selectMode == 1) {
			selectPanel.setVisibility(View.GONE);
			titleLayout.setVisibility(View.VISIBLE);
		} else {
			selectPanel.setVisibility(View.VISIBLE);
			titleLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are set here, not in onCreate, and the album list is rescanned each time the
		// screen returns, so files added elsewhere (for example after creating a GIF) show up.
		adapter.setClickListener(this);
		adapter.setLongClickListener(this);
		reloadAlbums();
	}

	private void reloadAlbums() {
		TaskExecutor.getInstance().executeCached(loader);
	}

	/**
	 * One ShareDialog is created lazily and reused, with only its file path changed per call;
	 * dismissing it clears Glide's memory cache.
	 */
	private void showShareDialog(String path) {

		if (isDestroyed() && isFinishing()) {
			return;
		}

		if (shareDialog == null) {
			shareDialog = new ShareDialog(this);
			shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					com.bumptech.glide.Glide.get(BMojiApp.instance).clearMemory();
				}
			});
		}
		shareDialog.setFilePath(path);
		shareDialog.show();
	}

	/**
	 * Shows a yes/no confirmation. On yes, the selected items are deleted through the adapter,
	 * then the adapter and header return to mode 1. After showing, the dialog window is centred
	 * and widened to the screen width minus the margin dimension on each side.
	 */
	private void confirmDelete() {
		if (isDestroyed() && isFinishing()) {
			return;
		}

		int theme = android.R.style.Theme_DeviceDefault_Light_Dialog;
		if ("smartisan".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT >= 22) {
			theme = android.R.style.Theme_DeviceDefault_Dialog_Alert;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this, theme);
		builder.setMessage(R.string.delete_diy_item_msg).setPositiveButton(R.string.common_yes, new DialogInterface
				.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				StatisticSender.recordEvent(100060);

				if (!isDestroyed() || !isFinishing()) {
					dialog.dismiss();
				}

				// Delete must run before the mode reset, because resetting to mode 1 may drop the
				// current selection.
				adapter.deleteSelected();
				adapter.setSelectMode(recyclerView, 1);
				switchTitlePanel(1);

			}
		}).setNegativeButton(R.string.common_no, new
				DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (isDestroyed() && isFinishing()) {
							return;
						}

						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
		Window w = dialog.getWindow();
		if (w != null) {
			WindowManager.LayoutParams lp = w.getAttributes();
			lp.gravity = Gravity.CENTER;
			lp.width = DisplayUtils.getScreenWidth() - (int) getResources().getDimension(R.dimen
					.reco_fail_dialog_margin) * 2;
			w.setAttributes(lp);
		}

	}

	@Override
	public void onBackPressed() {
		// In selection mode, back leaves selection mode and clears the selection instead of
		// closing the screen.
		if (adapter.isSelectMode()) {
			switchTitlePanel(1);
			adapter.resetSelection(recyclerView);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The Glide cache clear is posted to the main looper, so it runs after onDestroy returns;
		// any exception it throws is only printed.
		adapter.releaseHolders(recyclerView);
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					com.bumptech.glide.Glide.get(BMojiApp.getInstance()).clearMemory();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// The button toggles: with everything selected it clears all, otherwise it selects
			// all; the label is then refreshed from the new state.
			case R.id.img_selectall:
			case R.id.tv_select_all:
				if (adapter.isAllSelected()) {
					adapter.clearSelection(recyclerView);
				} else {
					adapter.selectAll(recyclerView);
				}
				updateSelectAll(adapter.isAllSelected());
				break;
			case R.id.img_delete:
				StatisticSender.recordEvent(100059);
				confirmDelete();
				break;
			case R.id.tv_annimoji:
				Intent intent = new Intent(this, AnimojiActivity.class);
				startActivity(intent);
				break;
			case R.id.tv_create_gif:
				// Starts the photo picker; the GIF it produces is picked up by the rescan in
				// onResume.
				PhotoPickActivity2.start(this, true);
				break;
			// Uses the left/right slide pair, the reverse of the opening transition.
			case R.id.header_bar_btn_back:
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				break;
		}
	}

	/**
	 * The label names the action the button performs next, so when everything is selected it reads
	 * "select none". Delete is enabled whenever at least one item is selected, and disabled only
	 * when none are.
	 */
	private void updateSelectAll(boolean isSelectAll) {
		if (isSelectAll) {
			selectAllText.setText(ResourceUtils.getString(R.string.select_none));
			selectAllImage.setImageResource(R.drawable.ic_album_selectall);
			setDeleteEnabled(true);
		} else {
			if (adapter.isNoneSelected()) {
				setDeleteEnabled(false);
			} else {
				setDeleteEnabled(true);
			}
			selectAllText.setText(ResourceUtils.getString(R.string.select_all));
			selectAllImage.setImageResource(R.drawable.ic_album_unselectall);
		}
	}

	/**
	 * A disabled delete button is also dimmed to 40% alpha, because disabling alone does not
	 * change how the image looks.
	 */
	private void setDeleteEnabled(boolean isEnabled) {
		deleteImage.setEnabled(isEnabled);
		if (isEnabled) {
			deleteImage.setAlpha(1.0f);
		} else {
			deleteImage.setAlpha(0.4f);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When the rating dialog is shown for a back press, super is skipped and false is
		// returned, so that press does not continue into normal back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && FeedbackGuide.getInstance().maybeShowRatingDialog(this)) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Every cell gets left and bottom spacing, and only the last column also gets right spacing,
	 * so the gap at the right edge matches the left. With spanCount 3, positions 2, 5 and 8 get a
	 * right offset while position 4 (4 % 3 = 1) does not. A position of -1 gives -1 % 3 = -1, so
	 * such a view never gets a right offset. No top offset is set.
	 */
	public static class GridSpacingDecoration extends RecyclerView.ItemDecoration {
		private int spacing;
		private int spanCount;

		public GridSpacingDecoration(int spacing, int spanCount) {
			this.spacing = spacing;
			this.spanCount = spanCount;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			outRect.left = spacing;
			outRect.bottom = spacing;
			int position = parent.getChildAdapterPosition(view);
			// only the last column gets a right margin
			if (position % spanCount == spanCount - 1) {
				outRect.right = spacing;
			}
		}
	}

	interface AlbumLoadCallback {
		void onAlbumsLoaded(List<AlbumVo> albums);
	}

	/**
	 * Runs as a task that builds the full album list and also acts as its own comparator for
	 * sorting. The callback is held through a WeakReference, so the loader never keeps the
	 * callback alive on its own.
	 */
	private static class AlbumLoader implements Runnable, Comparator {
		private WeakReference<AlbumLoadCallback> callbackRef;

		public AlbumLoader(AlbumLoadCallback callback) {
			callbackRef = new WeakReference<AlbumLoadCallback>(callback);
		}

		@Override
		public void run() {
			List<AlbumVo> albums = new ArrayList<>();
			File gifDir = StorageUtils.getExternalDir(BMojiApp.getInstance(), "HAHAmoji");
			File vidDir = StorageUtils.getExternalDir(BMojiApp.getInstance(), "video");
			albums.addAll(scanFiles(gifDir, ".gifx"));
			albums.addAll(scanFiles(vidDir, ".mp4"));
			Collections.sort(albums, this);
			// Results are delivered only if the callback is still reachable; otherwise the scan
			// result is discarded.
			if (null != callbackRef && null != callbackRef.get()) {
				callbackRef.get().onAlbumsLoaded(albums);
			}
		}

		/**
		 * Returns an empty list when the directory is missing, is not a directory, or cannot be
		 * listed. Only regular files whose name ends with the extension are included.
		 */
		private ArrayList<AlbumVo> scanFiles(File path, String extension) {
			AlbumVo vo;
			File[] files;
			ArrayList<AlbumVo> fileArray = new ArrayList<>();
			long duration;
			boolean isVideo = ".mp4".equals(extension);
			if (path.exists() && path.isDirectory()) {
				files = path.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						if (files[i].isFile() && files[i].getName().endsWith(extension)) {
							vo = new AlbumVo();
							String pathName = files[i].getAbsolutePath();
							vo.setPath(pathName);
							vo.setLdate(files[i].lastModified());
							if (isVideo) {
								// Empty video files are deleted from disk and left out of the
								// list.
								if (files[i].length() == 0) {
									files[i].delete();
									continue;
								} else {
									// If metadata reading fails, including a null duration making
									// parseLong throw, the exception is printed and the item is
									// still added with its duration unset.
									try {
										MediaMetadataRetriever retriever = new MediaMetadataRetriever();
										try {
											retriever.setDataSource(pathName);
											duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever
													.METADATA_KEY_DURATION));

											vo.setDuration(duration);
										} finally {
											retriever.release();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							fileArray.add(vo);
						}
					}
				}
			}
			return fileArray;
		}

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareByDate((AlbumVo) lhs, (AlbumVo) rhs);
		}

		/**
		 * Compares the second argument's date against the first, which gives newest first. For
		 * dates 100 (lhs) and 200 (rhs), 200 compared with 100 is positive, so the 100 entry sorts
		 * after the 200 entry.
		 */
		public int compareByDate(AlbumVo oldData, AlbumVo newData) {
			return Long.valueOf(newData.getLdate()).compareTo(Long.valueOf(oldData.getLdate()));
		}
	}
}
