/*
 * Shows a set of images one at a time in a ViewSwitcher, with a row of indicator buttons and swipe
 * navigation. onCreate reads a database source and an ImageItem array from the intent, builds one
 * button per image and shows the saved or default index. Button clicks and swipes both call
 * setSlideDirection and then showImage. showImage fills the switcher's hidden view from this
 * activity's BitmapCache, keyed by index, or starts an ImageLoadTask that reads a blob or a file,
 * decodes it and stores it on the UI thread. While the activity exists it is registered as an
 * ImageCache listener, so a global flush makes it trim its own cache.
 */
package com.meldetec.rutando.tecnogetafe;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import app.ui.SwipeDetector;
import app.ui.ViewUtils;

import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.database.Rows;
import com.meldetec.rutando.tecnogetafe.JGGallery.ImageItem;

import gallery.ImageItemView;

import services.Analytics;
import services.Device;
import services.ImageCache;

/**
 * Full-screen gallery over the ImageItem array passed in the intent, one indicator button per image,
 * swipes and taps move between them. It also listens to the shared ImageCache so memory can be
 * released on demand.
 */
public class JGGalleryActivity extends Activity
		implements ViewSwitcher.ViewFactory, ImageCache.Listener {

	/**
	 * Opened for each blob read and closed afterwards; stays null only when the intent carries no
	 * source.
	 */
	private JGDatabase dataSource;
	private ArrayList<ImageItem> images;
	/**
	 * Always equals the size of images and of indicatorButtons.
	 */
	private int imageCount;
	/**
	 * -1 until the first image is shown, which tells showImage there is no previous view to
	 * deselect.
	 */
	private int currentIndex;
	/**
	 * Holds the direction of the animation pair now set on the switcher, so the animations are
	 * reloaded only when the direction changes.
	 */
	private boolean slideForward;
	private LinearLayout indicatorLayout;
	private ImageButton[] indicatorButtons;
	private GestureDetector gestureDetector;
	/**
	 * At most one load is pending; it is cancelled before the next image is shown.
	 */
	private ImageLoadTask loadTask;
	private ViewSwitcher switcher;
	/**
	 * Decoded images keyed by index. It is set to null on back press, and after that showImage and
	 * applyImage do nothing.
	 */
	private Device.BitmapCache imageCache;
	/**
	 * Upper bound on the width of each indicator button, in pixels.
	 */
	private int maxCircleSize;

	/*
	 * Layout observer, to update size according to number of images.
	 */
	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
			new ViewTreeObserver.OnGlobalLayoutListener() {
				// Caching the width makes later layout passes do nothing, since changing button
				// params itself triggers another layout pass.
				private int lastWidth = 0;

				@Override
				public void onGlobalLayout() {
					int w;
					if (indicatorLayout.getWidth() != lastWidth) {
						lastWidth = indicatorLayout.getWidth();
						// Gives each button an equal share of the row, capped at maxCircleSize.
						// For example, a 1080 px row with 5 images gives 216 px, reduced to the
						// cap if that is smaller. The listener is only added when imageCount > 1,
						// so the division is never by zero.
						if ((w = lastWidth / imageCount)
								> maxCircleSize)
							w = maxCircleSize;
						for (ImageButton button : indicatorButtons) {
							ViewGroup.LayoutParams params = button.getLayoutParams();
							params.width = w;
							button.setLayoutParams(params);
						}
					}
				}
			};

	/*
	 * Click on indicator, to change current image.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the Integer index set in createIndicatorButton, unboxed here.
			int n = (int) v.getTag();
			if (n != currentIndex) {
				// Clicking a later button slides forward and an earlier one slides back.
				setSlideDirection(n > currentIndex);
				showImage(n);
				Analytics.logEvent(66, String.valueOf(n));
			}
		}
	};

	/**
	 * Each button starts at the full maxCircleSize width until layoutListener sets the shared
	 * width.
	 */
	private ImageButton createIndicatorButton(int n) {
		ImageButton res = new ImageButton(getApplicationContext());
		res.setImageResource(R.drawable.view_help_button);
		res.setTag(n);
		ViewUtils.setBackgroundCompat(res, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				maxCircleSize, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		res.setLayoutParams(params);
		res.setOnClickListener(clickListener);
		return res;
	}

	private void setSlideDirection(boolean value) {
		if (slideForward != value) {
			slideForward = value;
			// Forward enters from the right and leaves to the left; backward is the mirror.
			switcher.setInAnimation(this, slideForward
					? R.anim.slide_in_right : R.anim.slide_in_left);
			switcher.setOutAnimation(this, slideForward
					? R.anim.slide_out_left : R.anim.slide_out_right);
		}
	}

	private void showImage(int n) {
		Device.CachedImage image;
		// Out-of-range indexes and a cleared cache are ignored.
		if (n < imageCount && n >= 0 && imageCache != null) {
			if (currentIndex != -1) {
				cancelLoadTask();
				ViewUtils.setSelectedState(indicatorButtons[currentIndex], false);
				// Keeps the image of the view being replaced, so it can be pinned once the switch
				// is done.
				image = ((ImageItemView) switcher.getCurrentView()).getImageDrawable();
			} else image = null;
			// Set visible item
			currentIndex = n;
			if (switcher != null) {
				// The switcher holds two views, and the one not on screen is reused for the new
				// image.
				ImageItemView view = (ImageItemView) switcher.getNextView();
				ImageItem item = images.get(currentIndex);
				Device.CachedImage value = (Device.CachedImage) imageCache.get(n);
				// A cached bitmap is shown at once; otherwise the view is shown without it until
				// the task delivers one.
				if (value != null)
					view.setImageDrawable(value);
				else {
					loadTask = new ImageLoadTask(view, n);
					loadTask.execute(item);
				}
				view.setImageInfo(item);
				switcher.showNext();
			}
			if (image != null)
				image.setPinned(true);
			ViewUtils.setSelectedState(indicatorButtons[currentIndex], true);
		}
	}

	/*******************************************************************************
	* Cancel any scheduled image loading task.
	*
	*/
	private void cancelLoadTask() {
		if (loadTask != null) {
			// Passing false lets a running decode finish, but AsyncTask then calls onCancelled
			// instead of onPostExecute, so a late result never reaches a reused view.
			loadTask.cancel(false);
			loadTask = null;
		}
	}

	/*
	 * Free cache space and return the released size.
	 */
	@Override
	public long freeSpace(long base) {
		// base is not used. The result is the allocated size before makeSpace minus the size after
		// it, or 0 with no cache.
		long res;
		if (imageCache != null) {
			res = imageCache.getAllocatedSize();
			imageCache.makeSpace();
			res -= imageCache.getAllocatedSize();
		} else res = 0;
		return res;
	}

	/*
	 * Cache flushed notification.
	 */
	@Override
	public void cacheFlushed() {
		freeSpace(0L);
	}

	/*******************************************************************************
	* Swipe gesture detection.
	*
	*/
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event before normal dispatch, and its result is ignored, so
		// child views still receive the touches.
		if (gestureDetector != null)
			gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/*
	 * Create a view for the switcher.
	 */
	@Override
	public View makeView() {
		// Called by the switcher's factory to build each of its views, filling the whole frame.
		ImageItemView res = new ImageItemView(this);
		res.setLayoutParams(new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT));
		return res;
	}

	/*
	 * Back to previous activity.
	 */
	@Override
	public void onBackPressed() {
		// Clearing and dropping the cache here makes any later showImage or applyImage call do
		// nothing.
		if (imageCache != null)
			imageCache.clear();
		imageCache = null;
		Analytics.logScreen(6);
		super.onBackPressed();
	}

	/*
	 * Activity creation.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Resources resources = this.getResources();
		maxCircleSize = resources.getDimensionPixelSize(
				R.dimen.view_gallery_circle_maxsize);
		// The cache size comes from ImageCache given a 0.25 fraction and a 50 MiB figure.
		if (imageCache == null)
			imageCache = new Device.BitmapCache(ImageCache
					.getInstance().memoryCacheSize(0.25f, 50 * 1024 * 1024));
		ImageCache.getInstance().addListener(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cagallery);
		Intent intent = this.getIntent();
		if (intent != null) {
			// The intent is expected to carry both the source and the images extras; no null check
			// is made on them.
			dataSource = ((JGDatabase.JGDatabaseParcelable) intent
					.getParcelableExtra("com.meldetec.rutando.JGGalleryActivity.source")).toDatabase();
			Parcelable[] items = intent.getParcelableArrayExtra("com.meldetec.rutando.JGGalleryActivity.images");
			imageCount = items.length;
			images = new ArrayList<>(imageCount);
			indicatorButtons = new ImageButton[imageCount];
			indicatorLayout = findViewById(R.id.imageIndicator);
			if (indicatorLayout != null) {
				// With one image or none, the indicator row is hidden and the width listener is
				// never added.
				if (imageCount > 1)
					indicatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(
							layoutListener);
				else indicatorLayout.setVisibility(View.GONE);
			}
			for (int i = 0; i < imageCount; i++) {
				images.add((ImageItem) items[i]);
				indicatorButtons[i] = createIndicatorButton(i);
				if (indicatorLayout != null)
					indicatorLayout.addView(indicatorButtons[i]);
			}
			// Set before the first showImage so it skips cancelling and deselecting.
			currentIndex = -1;
			switcher = findViewById(R.id.imageSwitcher);
			if (switcher != null) {
				switcher.setFactory(this);
				// Starting from false means setSlideDirection(true) sees a change and sets the
				// initial forward animations.
				slideForward = false;
				setSlideDirection(true);
			}

			// After recreation the index saved under "image" is used, falling back to the intent
			// default when that key is missing.
			showImage(savedInstanceState == null
					? intent.getIntExtra("com.meldetec.rutando.JGGalleryActivity.default", 0)
					: savedInstanceState.getInt("image", intent
					.getIntExtra("com.meldetec.rutando.JGGalleryActivity.default", 0)));
			final float density = getApplicationContext().getResources()
					.getDisplayMetrics().density;
			if (imageCount > 1)
				gestureDetector = new GestureDetector(this, new SwipeDetector
						.SwipeListener((int) (density * 90),
						(int) (density * 140), 350) {

					@Override
					public void onNext() {
						setSlideDirection(true);
						// Wraps forward; with 4 images, index 3 goes to 0.
						showImage((currentIndex + 1) % imageCount);
						Analytics.logEvent(65,
								String.valueOf(currentIndex));
					}

					@Override
					public void onPrevious() {
						setSlideDirection(false);
						// Wraps backward; from index 0 with 4 images this gives 4 - 1 = 3.
						showImage((currentIndex == 0
								? imageCount : currentIndex) - 1);
						Analytics.logEvent(65,
								String.valueOf(currentIndex));
					}

				});
			else gestureDetector = null;
		}
	}

	/*
	 * Menu creation.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	protected void onDestroy() {
		// Cancels the pending load and unregisters both listeners, so neither ImageCache nor
		// layout passes call back into a destroyed activity.
		cancelLoadTask();
		ImageCache.getInstance().removeListener(this);
		ViewUtils.removeGlobalLayoutListener(indicatorLayout, layoutListener);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (Analytics.getSession() != null)
			Analytics.getSession().pause();
	}

	public void onPressBack(View view) {
		onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Analytics.getSession() != null)
			Analytics.getSession().resume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate to reopen the same image.
		outState.putInt("image", currentIndex);
	}

	/*
	 * Image load task.
	 */
	private class ImageLoadTask extends AsyncTask<ImageItem, Integer, Device.CachedImage> {
		private ImageItemView imageView;
		private int position;

		public ImageLoadTask(ImageItemView view, int position) {
			super();
			imageView = view;
			this.position = position;
		}

		/**
		 * Runs on the worker thread. An id-based item reads its blob from resources_ext; other
		 * items read from their file. A missing digest is computed from the bytes or the file and
		 * stored on the item, then used in decoding. isCancelled is checked between the costly
		 * steps so a cancelled load stops early.
		 */
		protected Device.CachedImage loadImage(ImageItem... params) {
			if (params[0] == null)
				return null;
			ImageItem item = params[0];
			Device.CachedImage res = null;
			if (item.isIdBased()) {
				byte[] data = null;
				if (dataSource == null)
					return null;
				// If the source cannot be opened, data stays null and the task returns null.
				if (dataSource.openWritable()) {
					Rows cursor = dataSource.query("SELECT data FROM resources_ext WHERE id_resource = " + item.getId());
					if (cursor.moveToFirst())
						data = cursor.getBlob(0);
					cursor.close();
					// Each read opens the source and closes it again; it is open only while reading.
					dataSource.close();
				}
				if (!isCancelled() && data != null) {
					if (item.getDigest() == null)
						item.setDigest(Device.getInstance().digest(data));
					if (!isCancelled())
						res = Device.BitmapCache.decodeBytes(data, item.getDigest());
				}
			} else {
				if (item.getDigest() == null)
					item.setDigest(Device.getInstance().digestFile(item.getFile().getPath()));
				if (!isCancelled())
					res = Device.BitmapCache.decodeFile(item.getFile().getPath(), item.getDigest());
			}
			return res;
		}

		protected void releaseImage(Device.CachedImage image) {
			Device.BitmapCache.recycleImage(image);
		}

		protected void applyImage(Device.CachedImage result) {
			// Clears the field first so a later cancelLoadTask does not cancel a task that has
			// already finished.
			loadTask = null;
			if (imageCache != null) {
				// Only non-null results are cached under this task's index; a null result still
				// clears the view's image.
				if (result != null)
					imageCache.put(position, result);
				if (imageView != null)
					imageView.setImageDrawable(result);
			}
		}

		/*
		 * Async task callbacks
		 */
		@Override
		protected Device.CachedImage doInBackground(ImageItem... params) {
			return loadImage(params);
		}

		@Override
		protected void onCancelled(Device.CachedImage result) {
			// A decode that finished after cancellation is recycled, since it will never be shown
			// or cached.
			releaseImage(result);
		}

		@Override
		protected void onPostExecute(Device.CachedImage result) {
			applyImage(result);
		}
	}

}
