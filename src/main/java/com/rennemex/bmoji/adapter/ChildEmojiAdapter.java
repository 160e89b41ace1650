/*
 * Binds emoji items into rows whose image comes from a drawable resource, a local file or a
 * network preview, chosen by item type, and draws the row at selectedPosition at the big size and
 * all others at the small size. Network items carry a download status: startDownload marks one
 * downloading, spins its download icon and hands it to the shared DownloadManager, which later
 * calls onDownloaded so the matching item is marked downloaded and its row rebound. selectPosition
 * arms a one-shot pulse that the next bound row plays. Clicks and long clicks go to the two
 * listeners with the adapter position.
 */
package com.rennemex.bmoji.adapter;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.common.http.HttpClient;
import com.rennemex.bmoji.common.statistic.StatisticSender;
import com.rennemex.bmoji.facetrack.DownloadManager;
import com.rennemex.bmoji.entity.EmojiVo;
import com.rennemex.bmoji.listener.ItemClickListener;
import com.rennemex.bmoji.listener.OnGroupUpdateListener;
import com.rennemex.bmoji.utils.ResourceUtils;
import com.rennemex.bmoji.utils.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 预览表情列表适配器
 *
 */
public class ChildEmojiAdapter extends RecyclerView.Adapter implements DownloadManager.DownloadListener {
	private List<EmojiVo> emojis;
	private ItemClickListener listener;
	/**
	 * Position drawn at the big size; -1 means none, which bindEmoji sets when the selected
	 * network item is not downloaded yet.
	 */
	private int selectedPosition = 0;
	private int lastPosition = 0;
	private LayoutInflater inflater;
	private Context context;
	private OnGroupUpdateListener longClickListener;
	private RelativeLayout.LayoutParams emptyParams;
	private RelativeLayout.LayoutParams smallParams;
	private RelativeLayout.LayoutParams bigParams;
	private RecyclerView recyclerView;
	/**
	 * Pixel sizes read from dimension resources in the constructor; the layout params built from
	 * them are shared by every row.
	 */
	private int emptySize;
	private int smallSize;
	private int bigSize;
	/**
	 * One-shot flag set by selectPosition and cleared by the first applyImageStyle call after it,
	 * so only one bind plays the pulse.
	 */
	private boolean pendingAnimation;

	public ChildEmojiAdapter(Context context, List<EmojiVo> dataList, OnGroupUpdateListener longClickListener) {
		this.context = context;
		this.longClickListener = longClickListener;
		this.inflater = LayoutInflater.from(context);
		setEmojis(dataList);
		// getDimension returns pixels as a float and the cast truncates it, e.g. 48.75 becomes 48.
		emptySize = (int) this.context.getResources().getDimension(R.dimen.emoji_empty_image_small_size);
		emptyParams = new RelativeLayout.LayoutParams(emptySize, emptySize);
		emptyParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		smallSize = (int) this.context.getResources().getDimension(R.dimen.emoji_image_small_size);
		bigSize = (int) this.context.getResources().getDimension(R.dimen.emoji_image_big_size);
		smallParams = new RelativeLayout.LayoutParams(smallSize, smallSize);
		smallParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		bigParams = new RelativeLayout.LayoutParams(bigSize, bigSize);
		bigParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		// Registered so onDownloaded can mark the matching item as downloaded and refresh
		// its row.
		DownloadManager.getInstance().addListener(this);
	}

	public RecyclerView getRecyclerView() {
		return recyclerView;
	}

	public void setRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
	}

	/**
	 * Copies the given list, so later changes to the caller's list do not reach the adapter until
	 * this is called again; null gives an empty list, and every row is rebound.
	 */
	public void setEmojis(List<EmojiVo> emojis) {
		if (emojis == null) {
			this.emojis = new ArrayList<EmojiVo>();
		} else {
			this.emojis = new ArrayList<EmojiVo>(emojis);
		}
		notifyDataSetChanged();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createEmojiHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindEmoji((EmojiViewHolder) holder, position);
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		// 停止下载图标的旋转动画
		recycleHolder((EmojiViewHolder) holder);
	}

	public EmojiViewHolder createEmojiHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.item_child_emoji, parent, false);
		return new EmojiViewHolder(view);
	}

	/**
	 * Picks the image source by item type; a type other than the four handled here leaves the
	 * holder showing whatever it was bound to before.
	 */
	public void bindEmoji(EmojiViewHolder emojiHolder, int position) {
		EmojiVo emojiVo = emojis.get(position);
		int type = emojiVo.getType();

		if (type == EmojiVo.TYPE_LOCAL || type == EmojiVo.TYPE_DIY_APP) {
			// 显示资源图片
			hideDownloadIcon(emojiHolder);
			String name = emojiVo.getResName();
			if (!TextUtils.isEmpty(name)) {
				// The drawable id is looked up by name on every bind.
				int id = ResourceUtils.getResourceId(context, "drawable", name);
				if (position == selectedPosition) {
					loadResource(emojiHolder.emojiImage, bigParams, id, true);
				} else {
					loadResource(emojiHolder.emojiImage, smallParams, id, false);
				}
			}
		} else if (type == EmojiVo.TYPE_DIY_USER) {
			// 显示本地文件图片
			hideDownloadIcon(emojiHolder);
			// For user-made items resName holds a file path, not a resource name.
			Uri path = Uri.fromFile(new File(emojiVo.getResName()));
			if (position == selectedPosition) {
				loadUri(emojiHolder.emojiImage, bigParams, true, path);
			} else {
				loadUri(emojiHolder.emojiImage, smallParams, false, path);
			}
		} else if (type == EmojiVo.TYPE_NET) {
			// 显示预览图片
			boolean clicked = position == selectedPosition;
			// A network item that is selected but not downloaded cannot stay selected: the
			// selection is cleared, so no row is drawn big until a new position is set. E.g.
			// selectedPosition 3 on a downloading item becomes -1 and row 3 uses smallParams.
			if (clicked && emojiVo.getDownloadStatus() != EmojiVo.STATUS_DOWNLOADED) {
				selectedPosition = -1;
				clicked = false;
			}
			applyStatus(emojiHolder, emojiVo, clicked ? bigParams : smallParams, clicked);
		}
	}

	/**
	 * Stops the spin of a recycled holder so its animator does not keep rotating an icon that will
	 * show another item.
	 */
	public void recycleHolder(EmojiViewHolder holder) {
		super.onViewRecycled(holder);
		holder.stopRotation();
	}

	/**
	 * Stops the spin on rows now on screen; it returns at once for any layout manager other than
	 * LinearLayoutManager, since only that type gives the visible range used here.
	 */
	public void stopVisibleAnimations(RecyclerView recyclerView) {
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		if (layoutManager == null || !(layoutManager instanceof LinearLayoutManager)) {
			return;
		}
		LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
		int first = linearLayoutManager.findFirstVisibleItemPosition();
		int last = linearLayoutManager.findLastVisibleItemPosition();
		for (int i = first; i <= last; i++) {
			// A visible position may have no holder bound yet, so null holders are skipped.
			RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
			if (holder != null && holder instanceof EmojiViewHolder) {
				((EmojiViewHolder) holder).stopRotation();
			}
		}
	}

	/**
	 * Loads the preview, then sets the download icon from the status: not downloaded shows a still
	 * icon, downloaded hides it and stops the spin, downloading shows the downloading icon
	 * spinning. Any other status leaves the icon as it was.
	 */
	private void applyStatus(EmojiViewHolder holder, EmojiVo emoji, RelativeLayout.LayoutParams params, boolean clicked) {
		loadPreview(holder.emojiImage, emoji, params, clicked);
		switch (emoji.getDownloadStatus()) {
			case EmojiVo.STATUS_NOT_DOWNLOADED:
				showDownloadIcon(holder, emoji);
				break;
			case EmojiVo.STATUS_DOWNLOADED:
				hideDownloadIcon(holder);
				holder.stopRotation();
				break;
			case EmojiVo.STATUS_DOWNLOADING:
				showDownloadingIcon(holder, emoji);
				holder.startRotation();
				break;
			default:
				break;
		}
	}

	/**
	 * Returns true when a download was just started or is already running, and false for an
	 * out-of-range position, a non-network item, an item already downloaded, or no network, which
	 * also shows a toast.
	 */
	public boolean startDownload(int pos, EmojiViewHolder holder) {
		if (pos < 0 || pos >= emojis.size()) {
			return false;
		}
		EmojiVo emoji = emojis.get(pos);
		if (emoji.getType() != EmojiVo.TYPE_NET) {
			return false;
		}

		switch (emoji.getDownloadStatus()) {
			case EmojiVo.STATUS_NOT_DOWNLOADED:
				if (!HttpClient.isNetworkAvailable(BMojiApp.getInstance())) {
					ToastUtils.showToast(R.string.network_error);
					return false;
				}
				// Status is set before the hand-off, so a second tap while the download runs
				// reaches the DOWNLOADING case and starts nothing new.
				emoji.setDownloadStatus(EmojiVo.STATUS_DOWNLOADING);
				showDownloadingIcon(holder, emoji);
				holder.startRotation();
				Uri path = Uri.parse(emoji.getDownloadUrl());
				DownloadManager.getInstance().downloadEmoji(path, emoji);
				// The event carries the last path segment of the download URL.
				StatisticSender.recordEvent(200042, path.getLastPathSegment());
			// Reached by falling through after a download starts, so both cases return true.
			case EmojiVo.STATUS_DOWNLOADING:
				return true;
			default:
				return false;
		}

	}
	private void showDownloadIcon(EmojiViewHolder holder, EmojiVo emoji) {
		holder.downloadIcon.setImageResource(R.drawable.ic_download);
		// Clears any rotation a recycled icon kept from an earlier spin.
		holder.downloadIcon.setRotation(0);
		holder.downloadIcon.setVisibility(View.VISIBLE);
	}

	private void showDownloadingIcon(EmojiViewHolder holder, EmojiVo emoji) {
		holder.downloadIcon.setImageResource(R.drawable.ic_downloading);
		holder.downloadIcon.setVisibility(View.VISIBLE);
	}

	private void hideDownloadIcon(EmojiViewHolder holder) {
		holder.downloadIcon.setVisibility(View.GONE);
	}

	@Override
	public int getItemCount() {
		return emojis.size();
	}

	/**
	 * Returns null for a position at or past the end instead of throwing.
	 */
	public EmojiVo getItem(int position) {
		return emojis != null && position < emojis.size() ? emojis.get(position) : null;
	}

	public void setLastPosition(int position) {
		this.lastPosition = position;
	}

	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * Arms the pulse and rebinds only the given row; that row is drawn big only if
	 * setSelectedPosition already holds it. NO_POSITION, which a click on a row being removed can
	 * report, is ignored.
	 */
	public void selectPosition(int position) {
		if (position != RecyclerView.NO_POSITION) {
			pendingAnimation = true;
			notifyItemChanged(position);
		}
	}

	public void setListener(ItemClickListener onItemClickListener) {
		this.listener = onItemClickListener;
	}

	/**
	 * Previews are cached on disk in all forms and show the default image while loading or on
	 * error.
	 */
	private void loadPreview(ImageView view, EmojiVo emoji, RelativeLayout.LayoutParams params, boolean clicked) {
		Glide.with(context).load(emoji.getPreImgUrl()).diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate()
				.placeholder(R.drawable.default_img).error(R.drawable.default_img).into(view);
		applyImageStyle(view, params, clicked);
	}

	private void loadUri(ImageView view, RelativeLayout.LayoutParams params, boolean clicked, Uri path) {
		Glide.with(context).load(path).dontAnimate().into(view);
		applyImageStyle(view, params, clicked);
	}

	/**
	 * Applies the shared big or small params, then plays the pulse if one is pending: the selected
	 * row starts at 0.85 and grows to full size, any other row starts at 1.2 and shrinks, so a
	 * small row briefly looks 20% larger.
	 */
	private void applyImageStyle(ImageView view, RelativeLayout.LayoutParams params, boolean clicked) {
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		view.setAdjustViewBounds(true);
		view.setLayoutParams(params);
		if (pendingAnimation) {
			pendingAnimation = false;
			if (clicked) {
				pulseScale(view, 0.85f);
			} else {
				pulseScale(view, 1.2f);
			}
		}
	}

	private void loadResource(ImageView view, RelativeLayout.LayoutParams params, int id, boolean clicked) {
		Glide.with(context).load(Integer.valueOf(id)).dontAnimate().into(view);
		applyImageStyle(view, params, clicked);
	}

	/**
	 * Animates scaleX and scaleY together from fromScale to 1 over 200 ms, slowing toward the end.
	 */
	private void pulseScale(View target, float fromScale) {
		AnimatorSet pulse = new AnimatorSet();
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(target, "scaleX", fromScale, 1f);
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(target, "scaleY", fromScale, 1f);
		pulse.setDuration(200);
		pulse.setInterpolator(new DecelerateInterpolator());
		pulse.play(scaleX).with(scaleY);
		pulse.start();
	}

	/**
	 * Holds the emoji image, the download icon and the spin animator owned by this holder.
	 */
	public class EmojiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnLongClickListener {
		private ImageView emojiImage;
		private ImageView downloadIcon;
		private ObjectAnimator rotationAnimator;

		public EmojiViewHolder(View itemView) {
			super(itemView);
			emojiImage = (ImageView) itemView.findViewById(R.id.emoji_child_iv);
			downloadIcon = (ImageView) itemView.findViewById(R.id.img_download);
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition can be NO_POSITION while the row is being removed; it is passed
			// on unchanged.
			if (listener != null)
				listener.onItemClick(ChildEmojiAdapter.this, v, getAdapterPosition());
		}

		@Override
		public boolean onLongClick(View v) {
			// Returns true only when a long-click listener exists, which consumes the long press.
			if (longClickListener != null) {
				longClickListener.onItemLongClick(ChildEmojiAdapter.this, v, getAdapterPosition());
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Cancels any running spin first so repeated calls never stack animators, then turns the
		 * download icon through 360 degrees each second without end.
		 */
		public void startRotation() {
			stopRotation();
			rotationAnimator = ObjectAnimator.ofFloat(downloadIcon, "rotation", 0f, 360f);
			rotationAnimator.setDuration(1000);
			rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
			rotationAnimator.start();
		}

		/**
		 * Only a running animator is cancelled and dropped.
		 */
		public void stopRotation() {
			if (rotationAnimator != null && rotationAnimator.isRunning()) {
				rotationAnimator.cancel();
				rotationAnimator = null;
			}
		}
	}

	/**
	 * Matches by download URL rather than by object, so a different EmojiVo instance from the
	 * download manager still finds its row; only the first match is updated and rebound. A null
	 * emoji or a null URL changes nothing.
	 */
	@Override
	public void onDownloaded(EmojiVo emoji) {
		if (emoji != null) {
			for (int i = 0; i < emojis.size(); i++) {
				EmojiVo item = emojis.get(i);
				if (emoji.getDownloadUrl() != null
						&& emoji.getDownloadUrl().equals(item.getDownloadUrl())) {
					item.setDownloadStatus(EmojiVo.STATUS_DOWNLOADED);
					notifyItemChanged(i);
					break;
				}
			}
		}

	}
}
