/*
 * Shows a run of panoramas in an AR view, one at a time, with points of interest drawn as AR items
 * that can be picked in the view or from a list that slides up. setupView wires the layout,
 * acquires a guide and starts its loads. The load listener sets two flags and calls
 * refreshPanorama, which builds a panorama's items once both loads are done and an index is set.
 * The AR view's listener drives selection: a newly active item slides in a minicard, may play the
 * POI's audio file and hides the list, while an empty active set slides the card out and stops
 * audio. Panorama index, orientation, zoom and selected POI id go into the saved state and are
 * read back on the next setup; the guide acquired in setupView is released in onDestroyView.
 */
package app.panorama;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.ar.ARItem;
import com.meldetec.library.extensions.ar.JGARView;
import com.meldetec.rutando.tecnogetafe.AppConfig;
import com.meldetec.rutando.tecnogetafe.JGMainActivity;
import com.meldetec.rutando.tecnogetafe.R;
import com.meldetec.rutando.tecnogetafe.JGView_00.PoiMinicardView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.guide2.Guide;
import app.guide2.GuideListener;
import app.guide2.PoiRecord;
import app.guide2.SceneListenerAdapter;
import app.guide2.Trail;

import com.meldetec.library.extensions.JGTextManager;
import app.ui.ViewUtils;

import arview.ArViewListener;

import services.Analytics;
import services.ImageLoader;

import model.CardData;
import content.PanoData;

import mapfile.MapFile;

import layers.MarkerLayer;

import fragments.BaseFragment;
import fragments.MinicardListener;
import fragments.MinicardListenerAdapter;

public class PanoFragment extends BaseFragment
{
	/**
	 * Shared by every list and minicard slide, so both ease in and out the same way.
	 */
	private static final Interpolator interpolator = new AccelerateDecelerateInterpolator();

	private ProgressBar loadingView;
	private TextView progressText;
	private TextView subtitleView;
	private View listViewFrame;
	/**
	 * Non-null only while the list is shown or sliding; showListFrame sets it from listViewFrame
	 * and the slide-out end listener clears it.
	 */
	private View listFrame;
	private View loadingFrame;
	private PoiMinicardView minicardView;
	/**
	 * Null when no card is shown; set to minicardView by prepareMinicardFrame or showMinicard,
	 * cleared at the end of the slide-out.
	 */
	private PoiMinicardView activeMinicard;
	private ListView listView;
	private ImageButton showListButton;
	private ImageButton nextButton;
	private ImageButton prevButton;
	private ImageButton audioButton;
	private ImageView logoView;
	private Guide guide;
	private PackageAdapter adapter;
	private JGARView arView;
	private int guideId;
	private String selectedName;
	/**
	 * PanoData entries for the current card; panoIndex indexes it, and -1 means no panorama has
	 * been chosen yet.
	 */
	private ArrayList panoramas;
	private String progressFormat;
	private int panoIndex;
	private boolean panoMapLoaded;
	private boolean poiLayerLoaded;
	/**
	 * Both hold pixel sizes; when the container is wider than thresholdWidth times the image
	 * loader scale, the list and card are narrowed to maxWidth times that scale.
	 */
	private float thresholdWidth;
	private float maxWidth;
	private boolean minicardLaidOut;
	private boolean listLaidOut;
	private boolean audioEnabled;
	private boolean listExpanded;
	/**
	 * Set just before refreshPanorama selects a restored item, so the active-item change this
	 * causes skips the card, audio and analytics path once.
	 */
	private boolean pendingSelection;
	/**
	 * Latest visible items kept while the list is collapsed; expandListView hands them to the
	 * adapter.
	 */
	private ArrayList pendingList;
	private ARItem selectedItem;
	/**
	 * Position onPrepared seeks to; startAudio sets it to 0 and stopAudio to -1.
	 */
	private int playbackPosition;
	private MediaPlayer player;
	private JGMainActivity.NavItem host;

	/**
	 * Each callback only marks its load as done and retries refreshPanorama, which waits for both
	 * flags, so the order in which the loads finish does not matter.
	 */
	private GuideListener loadListener = new SceneListenerAdapter()
	{
		@Override
		public void onPanoMap(Guide guide, MapFile map)
		{
			// The pano map goes to the AR view, and refreshPanorama maps item positions through
			// the same map.
			if (arView!= null)
				arView.setImageListGL(map);
			panoMapLoaded= true;
			refreshPanorama();
		}

		@Override
		public void onPoiLayer(Guide guide, MarkerLayer poiLayer)
		{
			poiLayerLoaded= true;
			refreshPanorama();
		}
	};

	private ARItem.DistanceListener arItemListener = new ARItem.DistanceListenerAdapter()
	{
		@Override
		public void onDistanceChanged(ARItem activeItem, float distance)
		{
			// The update is posted to the card, and the null check is repeated in the runnable
			// because the card can slide out and be cleared between post and run.
			if (activeMinicard!= null)
				activeMinicard.post(new Runnable() { @Override public void run() { if (activeMinicard!= null) activeMinicard.setDistance(distance); }});
		}
	};

	private PackageAdapter.OnSelectListener poiListener = new PackageAdapter.OnSelectListener()
	{
		@Override
		public void onSelect(PackageAdapter adapter, ARItem item)
		{
			// Selection goes through the AR view, so the card and audio follow from
			// onActiveItemsChanged; an empty string is logged when the item has no POI record.
			if (arView!= null)
			{
				arView.selectItem(item);
				PoiRecord poi= (PoiRecord)item.getData();
				Analytics.logEvent(76, poi!= null? poi.getId(): "");
			}
		}
	};

	private final Animator.AnimatorListener listSlideInListener= new AnimatorListenerAdapter()
	{
		@Override
		public void onAnimationEnd(Animator animation)
		{
			if (listFrame!= null) AppConfig.refreshView(listFrame);
		}
	};

	private final Animator.AnimatorListener listSlideOutListener= new AnimatorListenerAdapter()
	{
		@Override
		public void onAnimationEnd(Animator animation)
		{
			// Clearing listFrame makes the next expand call showListFrame again, which puts the
			// list back below its container.
			listExpanded= false;
			ViewUtils.setVisibility(listFrame, View.INVISIBLE);
			listFrame= null;
		}
	};

	private View.OnClickListener showListClickListener= new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			expandListView();
			Analytics.logEvent(50);
		}
	};

	private View.OnClickListener hideListClickListener= new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			animateListOut();
			Analytics.logEvent(51);
		}
	};

	private final Animator.AnimatorListener minicardSlideOutListener= new AnimatorListenerAdapter()
	{
		@Override
		public void onAnimationEnd(Animator animation)
		{
			ViewUtils.setVisibility(activeMinicard, View.INVISIBLE);
			// With activeMinicard cleared, showItemCard calls prepareMinicardFrame next time and
			// the card again starts below its container.
			activeMinicard= null;
		}
	};

	private final Animator.AnimatorListener minicardSlideInListener= new AnimatorListenerAdapter()
	{
		@Override
		public void onAnimationEnd(Animator animation)
		{
			if (activeMinicard!= null) AppConfig.refreshView(activeMinicard);
		}
	};

	private final MinicardListener minicardListener= new MinicardListenerAdapter()
	{
		@Override
		public void onMinicardClick(PoiMinicardView view, PoiRecord poi)
		{
			selectPoi(poi);
			Analytics.logEvent(34, poi!= null ? poi.getFicha() : "");
		}

		@Override
		public void onCloseClicked(PoiMinicardView view)
		{
			// Clearing the AR selection yields an empty active-item list, whose handler slides the
			// card out and stops audio.
			if (arView!= null) arView.selectItem(null);
		}
	};

	private View.OnClickListener prevNextClickListener= new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showLoadingFrame();
			// The loading frame fades in before the switch and onReady fades it out;
			// setPanoramaIndex enables next only below the last index and previous only above 0,
			// e.g. with 3 panoramas at index 2 only previous stays enabled.
			setPanoramaIndex(panoIndex + (v == nextButton? 1: -1), null);
			Analytics.logEvent(v == nextButton? 56: 57);
		}
	};
	private final ArViewListener arViewListener= new ArViewListener()
	{
		@Override
		public void onReady(JGARView view)
		{
			animateLoadingOut();
		}

		@Override
		public boolean isSelectable(JGARView view, ARItem item)
		{
			// Only items carrying a POI record can be selected.
			return item.getData() != null;
		}

		@Override
		public void onVisibleItemsChanged(JGARView view, ArrayList list)
		{
			// With the list open, items go straight to the adapter; otherwise only the newest list
			// is kept, replacing any earlier one.
			if (listExpanded) { adapter.setItems(list); return; }
			pendingList= list;
		}

		@Override
		public void onActiveItemsChanged(JGARView view, ArrayList activeItems)
		{
			String itemName= "";
			int action= -1;
			// Only the first active item counts; setSelectedItem returns true only when it differs
			// from the current selection.
			if (activeItems.size() > 0)
			{
				boolean changed= setSelectedItem((ARItem)activeItems.get(0));
				if (changed)
				{
					// a selection made while restoring the saved item is consumed once
					if (pendingSelection)
					{
						pendingSelection= false;
						return;
					}
					view.focusItem(selectedItem, true);
					showItemCard(selectedItem);
					animateListOut();
					// startAudio returns false without playing when the file is null or missing.
					if (audioEnabled && selectedItem.getData()!= null)
						startAudio(((PoiRecord)selectedItem.getData()).getAudioFile());
					PoiRecord poi= selectedItem != null? (PoiRecord)selectedItem.getData(): null;
					itemName= poi!= null? poi.getId(): "";
					action= 41;
				}
				else
				{
					// The same item activated again opens its details, if it has a card.
					if (selectedItem.hasCard())
					{
						PoiRecord poi= (PoiRecord)selectedItem.getData();
						selectPoi(poi);
						itemName= poi!= null? poi.getFicha(): "";
						action= 49;
					}
				}
			}
			else
				if (selectedItem!= null)
				{
					animateMinicardOut();
					stopAudio();
					setSelectedItem(null);
				}
			// action stays -1 when nothing worth logging happened, e.g. an unchanged item without
			// a card.
			if (action!= -1)
				Analytics.logEvent(action, itemName);
		}
	};

	private final View.OnClickListener audioClickListener= new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The event is chosen from the new state, since setAudioOn has already updated
			// audioEnabled.
			setAudioOn(!audioEnabled);
			Analytics.logEvent(audioEnabled ? 30 : 31);
		}
	};

	private void animateListOut()
	{
		// The listener is removed before cancel, because cancelling ends the running animation and
		// would otherwise run its end listener, e.g. clearing listFrame in the middle of a new
		// slide.
		if (listFrame== null || getView()== null) return;
		listFrame.animate().setListener(null);
		listFrame.animate().cancel();
		// Moving the top edge to the parent's height puts the list just below the visible area.
		listFrame.animate().y(((View)(listFrame.getParent())).getHeight()).
				setDuration(500).
				setInterpolator(interpolator).
				setListener(listSlideOutListener).
				start();
	}

	private void animateLoadingOut()
	{
		if (loadingFrame== null) return;
		// After the fade the frame and its progress bar are set GONE so they no longer take space
		// or touches.
		loadingFrame.animate().
				alpha(0).
				setDuration(500).
				setListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						loadingFrame.setVisibility(View.GONE);
						ViewUtils.setVisibility(loadingView, View.GONE);
					}
				}).
				start();
	}

	private void animateMinicardOut()
	{
		if (activeMinicard== null || getView()== null) return;
		activeMinicard.animate().setListener(null);
		activeMinicard.animate().cancel();
		activeMinicard.animate().
				y(((View)(activeMinicard.getParent())).getHeight()).
				setStartDelay(0).
				setDuration(400).
				setInterpolator(interpolator).
				setListener(minicardSlideOutListener).
				start();
	}

	/**
	 * Places the list just below its container and makes it visible, ready for the slide up; e.g.
	 * with scale 2 and thresholdWidth 300, a container wider than 600 px gets a list 2 times
	 * maxWidth wide.
	 */
	private void showListFrame()
	{
		listFrame= listViewFrame;
		if (listFrame== null) return;
		if (listView!= null) listView.setSelectionFromTop(0, 0);
		View container= (View)(listFrame.getParent());
		listFrame.setY(container.getHeight());
		listFrame.setVisibility(View.VISIBLE);
		if (!listLaidOut && container.getWidth() > ImageLoader.getInstance().getScale()*thresholdWidth)
		{
			RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams)listFrame.getLayoutParams();
			params.width= (int)(ImageLoader.getInstance().getScale()*maxWidth);
			listFrame.setLayoutParams(params);
		}
	}

	/**
	 * Same placement and width rule as showListFrame, for the minicard, using minicardLaidOut.
	 */
	private void prepareMinicardFrame()
	{
		activeMinicard= minicardView;
		if (activeMinicard== null) return;
		View container= (View)(activeMinicard.getParent());
		activeMinicard.setY(container.getHeight());
		activeMinicard.setVisibility(View.VISIBLE);
		if (!minicardLaidOut && container.getWidth() > ImageLoader.getInstance().getScale()*thresholdWidth)
		{
			RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams)activeMinicard.getLayoutParams();
			params.width= (int)(ImageLoader.getInstance().getScale()*maxWidth);
			activeMinicard.setLayoutParams(params);
		}
	}

	/**
	 * Returns at once when the index is unchanged. Zoom and angles come from the bundle when one
	 * is given, otherwise the panorama's own horizontal and vertical angles are used and zoom is
	 * left as it is.
	 */
	private void setPanoramaIndex(int index, Bundle icicle)
	{
		if (panoIndex== index) return;
		panoIndex= index;
		if (arView!= null)
		{
			PanoData pano= (PanoData)panoramas.get(panoIndex);

			ViewUtils.setText(subtitleView, pano.getTitle());
			ViewUtils.setSelectedState(subtitleView, true);
			arView.setPanorama(pano.getPanorama());
			arView.setOffsetNorth(pano.getOffsetNorth());
			arView.setFOV(pano.getFov());
			arView.setHorizontalLimits(pano.getHorizontalStart(), pano.getHorizontalEnd());
			arView.setVerticalLimits(pano.getVerticalStart(), pano.getVerticalEnd());
			arView.setZoomLimits(pano.getZoomStart(), pano.getZoomEnd());
			if (icicle!= null)
			{
				arView.setZoom(icicle.getFloat("zoom", 1), false);
				arView.setOrientation(icicle.getFloat("hAngle", pano.getHorizontalAngle()), icicle.getFloat("vAngle", pano.getVerticalAngle()));
			}
			else
				arView.setOrientation(pano.getHorizontalAngle(), pano.getVerticalAngle());
			arView.setCameraPoint(pano.getCameraPoint());
			arView.setRangeVision(pano.getRangeVision());
		}
		ViewUtils.setEnabledState(nextButton, panoIndex < panoramas.size()-1);
		ViewUtils.setEnabledState(prevButton, panoIndex > 0);
		// progressFormat is the layout text of progressText, filled with the 1-based position and
		// the count, e.g. index 0 of 4 gives 1 and 4.
		ViewUtils.setText(progressText, String.format(progressFormat, panoIndex + 1, panoramas.size()));
		// Builds and installs the new panorama's items if both loads have finished.
		refreshPanorama();
	}

	/**
	 * Shows the card in place without a slide: it is made visible, bound and any running animation
	 * is cancelled. Until minicardLaidOut is set, a layout listener narrows a wide card once and
	 * then removes itself.
	 */
	private void showMinicard(ARItem item)
	{
		activeMinicard= minicardView;
		if (activeMinicard== null) return;
		ViewUtils.setVisibility(activeMinicard, View.VISIBLE);
		if (!minicardLaidOut)
			activeMinicard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					View container= (View)(activeMinicard.getParent());
					if (container.getWidth() > ImageLoader.getInstance().getScale()*thresholdWidth)
					{
						RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams)activeMinicard.getLayoutParams();
						params.width= (int)(ImageLoader.getInstance().getScale()*maxWidth);
						activeMinicard.setLayoutParams(params);
					}
					ViewUtils.removeGlobalLayoutListener(minicardView, this);
				}
			});
		bindMinicard(item);
		activeMinicard.animate().setListener(null);
		activeMinicard.animate().cancel();
	}

	public static PanoFragment newInstance()
	{
		return new PanoFragment();
	}

	/**
	 * Stops any current playback first, so a new player replaces the old one. The stream is closed
	 * right after setDataSource takes its descriptor. prepareAsync returns at once; onPrepared
	 * seeks to playbackPosition and starts, and completion releases the player through stopAudio.
	 * On IOException the player is released and false returned.
	 */
	private boolean startAudio(File path)
	{
		stopAudio();
		if (path== null || !path.exists()) return false;
		try
		{
			FileInputStream reader= new FileInputStream(path);
			player= new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try
			{
				player.setDataSource(reader.getFD());
			}
			finally
			{
				reader.close();
			}

			playbackPosition= 0;
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					synchronized (this)
					{
						if (player!= null)
						{
							player.seekTo(playbackPosition);
							player.start();
						}
					}
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer player)
				{
					stopAudio();
				}
			});
			player.prepareAsync();

			return true;
		}
		catch (IOException exc)
		{
			if (player!= null) player.release();
			player= null;
			return false;
		}
	}

	/**
	 * Turning audio on does not start playback; the next item selection does. Turning it off stops
	 * whatever plays.
	 */
	private void setAudioOn(boolean audioOn)
	{
		audioEnabled= audioOn;
		ViewUtils.setSelectedState(audioButton, audioOn);
		if (mapController!= null)
			mapController.setAudioEnabled(audioOn, false);
		if (!audioOn) stopAudio();
	}

	/**
	 * Moves the distance listener from the old item to the new one, only for items with a
	 * location. Returns false when the item is unchanged, including null to null.
	 */
	private boolean setSelectedItem(ARItem item)
	{
		if (selectedItem== item) return false;
		if (selectedItem!= null && selectedItem.hasLocation())
			selectedItem.removeDistanceListener(arItemListener);
		if (item!= null && item.hasLocation())
			item.addDistanceListener(arItemListener);
		selectedItem= item;
		return true;
	}

	private void selectPoi(PoiRecord poi)
	{
		// Only POIs with details open; openPoi also needs a host and stops audio before launching.
		if (poi== null || !poi.hasDetails()) return;
		openPoi(poi.getFicha(), poi.getType());
	}

	private void openPoi(String card, int cardType)
	{
		if (host== null) return;
		stopAudio();
		super.launch(card, cardType, host, host.getTitle(), host.getName());
	}

	private void expandListView()
	{
		// listExpanded is set before showListFrame so a second call returns early. The end
		// position is the container height minus the list height, e.g. 1000 and 400 give 600,
		// aligning the list's bottom with the container's.
		if (listExpanded) return;
		listExpanded= true;
		if (listFrame== null) showListFrame();
		if (listFrame== null) return;

		View container= (View)(listFrame.getParent());
		flushPendingList();
		listFrame.animate().setListener(null);
		listFrame.animate().cancel();
		listFrame.animate().
				y(container.getHeight()-listFrame.getHeight()).
				setDuration(800).
				setInterpolator(interpolator).
				setListener(listSlideInListener).
				start();
	}

	private void showLoadingFrame()
	{
		if (loadingFrame== null) return;
		// The listener is cleared so a pending fade-out listener cannot set the frame GONE after
		// this fade-in.
		loadingFrame.setAlpha(0);
		loadingFrame.setVisibility(View.VISIBLE);
		ViewUtils.setVisibility(loadingView, View.VISIBLE);
		loadingFrame.animate().
				alpha(1).
				setDuration(500).
				setListener(null).
				start();
	}

	/**
	 * An item with a card slides the minicard up; one without slides any shown card out. The 500
	 * ms delay while the list is expanded lets the list, hidden right after this call, slide out
	 * first.
	 */
	private void showItemCard(ARItem item)
	{
		if (item== null) return;
		if (item.hasCard())
		{
			if (activeMinicard== null) prepareMinicardFrame();
			if (activeMinicard== null) return;
			View container= (View)(activeMinicard.getParent());
			bindMinicard(item);
			activeMinicard.animate().setListener(null);
			activeMinicard.animate().cancel();
			activeMinicard.animate().
					y(container.getHeight()-activeMinicard.getHeight()).
					setStartDelay(listExpanded? 500: 0).
					setDuration(400).
					setInterpolator(interpolator).
					setListener(minicardSlideInListener).
					start();
		}
		else
			animateMinicardOut();
	}

	private void stopAudio()
	{
		// With no player this does nothing, so callers may call it freely.
		if (player== null) return;
		synchronized (this)
		{
			player.stop();
			player.reset();
			player.release();
			player= null;
			playbackPosition= -1;
		}
	}



	/**
	 * Hands the held items to the adapter once and drops them.
	 */
	private void flushPendingList()
	{
		if (pendingList== null) return;
		adapter.setItems(pendingList);
		pendingList= null;
	}

	private void bindMinicard(ARItem item)
	{
		activeMinicard.setPoi((PoiRecord)item.getData());
		// A distance of -1 is passed when the item has no location.
		activeMinicard.setDistance(item.hasLocation()? item.getDistance(): -1);
	}
	private void refreshPanorama()
	{
		// Nothing happens until both loads have finished, a panorama index is set and a guide is
		// held.
		if (!poiLayerLoaded || !panoMapLoaded || panoIndex== -1 || guide== null) return;

		PanoData pano= (PanoData)panoramas.get(panoIndex);
		// the AR items of a panorama are built once, when both loads have finished
		if (!pano.isPrepared())
		{
			MapFile map= guide.getPanoMap();
			ArrayList<ARItem> items;

			// Mode 1 takes every guide POI not excluded by the panorama; any other mode takes the
			// listed ids and skips ids the guide does not know. Properties 6 and 7 are mapped
			// through the pano map into positions.
			if (pano.getMode() == 1)
			{
				List<PoiRecord> poiList= guide.getPois(null);
				items= new ArrayList<ARItem>();
				for (PoiRecord poiCheck: poiList)
					if (!pano.isExcluded(poiCheck.getId()))
						items.add(new ARItem(poiCheck.getLatitude(),
								poiCheck.getLongitude(),
								map.mapPosition(poiCheck.getProperty(6)),
								map.mapPosition(poiCheck.getProperty(7)),
								pano.getItemHeight(poiCheck.getId()),
								poiCheck));
			}
			else
			{
				List<String> idList= pano.getPoiIds();
				items= new ArrayList<ARItem>(idList.size());
				for (String id: idList)
				{
					PoiRecord poi= guide.getPoi(id);
					if (poi!= null)
					{
						items.add(new ARItem(poi.getLatitude(),
								poi.getLongitude(),
								map.mapPosition(poi.getProperty(6)),
								map.mapPosition(poi.getProperty(7)),
								pano.getItemHeight(id),
								poi));
					}
				}
			}
			pano.setItems(items);
		}

		ARItem autoPopup= null;
		// selectedName holds a restored POI id; the first item whose POI id matches is reselected.
		if (selectedName!= null)
			for (ARItem item: (List<ARItem>)pano.getItems())
			{
				PoiRecord poi= (PoiRecord)item.getData();
				if (poi!= null && selectedName.equals(poi.getId()))
				{
					autoPopup= item;
					break;
				}
			}
		// The list button shows only when the panorama has items, and an open list is hidden when
		// it has none.
		boolean hasItems= pano.getItems().size() > 0;
		ViewUtils.setVisibility(showListButton, hasItems? View.VISIBLE: View.GONE);
		if (listExpanded && listFrame!= null)
			ViewUtils.setVisibility(listFrame, hasItems? View.VISIBLE: View.INVISIBLE);
		if (arView!= null)
		{
			arView.setItems(pano.getItems());
			if (autoPopup!= null)
			{
				// pendingSelection makes the active-item callback from this selection return
				// early, and showMinicard then shows the card for selectedItem without sliding.
				pendingSelection= true;
				arView.selectItem(autoPopup);
				showMinicard(selectedItem);
			}
		}
		// Cleared so the restore happens once, whether or not a match was found.
		selectedName= null;
	}

	/**
	 * Resets per-view state before returning when view or navItem is null, then wires the layout.
	 * The guide listener is added before startLoad, so the load callbacks can reach it. Next,
	 * previous and progress show only with more than one panorama.
	 */
	private View setupView(View view, JGMainActivity.NavItem navItem, Bundle icicle)
	{
		Resources publicResources= getResources();
		thresholdWidth= publicResources.getDimensionPixelSize(R.dimen.view_00_poi_minicard_threshold_width);
		maxWidth= publicResources.getDimensionPixelSize(R.dimen.view_00_poi_minicard_max_width);
		setScreenMode(6);

		host= navItem;
		panoMapLoaded= false;
		poiLayerLoaded= false;
		setSelectedItem(null);
		minicardLaidOut= false;
		listLaidOut= false;
		playbackPosition= -1;
		audioEnabled= true;
		pendingSelection= false;
		listExpanded= false;
		if (view== null || navItem== null) return view;

		logoView= view.findViewById(R.id.logo);

		guideId= navItem.getGuideId();
		guide= mapController.acquireGuide(guideId);

		adapter= new PackageAdapter(view.getContext());
		adapter.setOnSelectListener(poiListener);

		// Saved instance state wins over the nav item's stored state.
		Bundle args= icicle!= null? icicle: navItem.peekState();
		selectedName= args!= null? args.getString("selected"): null;

		minicardView= view.findViewById(R.id.minicardView);
		if (minicardView!= null) minicardView.setListener(minicardListener);
		listViewFrame= view.findViewById(R.id.listViewFrame);
		listView= view.findViewById(R.id.listView);
		if (listView!= null) listView.setAdapter(adapter);

		if (!navItem.hasTitle())
		{
			Trail trail= navItem.getTrail();
			// Builds the name and value list for replaceText; the trail is released once its texts
			// are read.
			List<String> guideReplacement= JGTextManager.splitLinesInto("guideName", trail.getTitle(), new ArrayList<String>());
			guideReplacement.add("guidePackage");
			guideReplacement.add(trail.getAreaText());
			replaceText(view.findViewById(R.id.bannerTitle), guideReplacement);
			trail.release();
		}
		else
			ViewUtils.setText(view.findViewById(R.id.bannerTitle), navItem.getTitle());
		subtitleView= view.findViewById(R.id.bannerSubTitle);

		loadingFrame= view.findViewById(R.id.loadingFrame);
		loadingView= view.findViewById(R.id.loadingView);

		showListButton= (ImageButton)ViewUtils.setClickListener(view.findViewById(R.id.btnShowItemList), showListClickListener);
		ViewUtils.setClickListener(view.findViewById(R.id.btnHideItemList), hideListClickListener);

		nextButton= view.findViewById(R.id.btnNext);
		prevButton= view.findViewById(R.id.btnPrevious);
		progressText= view.findViewById(R.id.progressText);

		arView= view.findViewById(R.id.arView);

		progressFormat= progressText!= null? (String)progressText.getText(): "";
		if (AppConfig.legacySdk)
			ViewUtils.setVisibility(view.findViewById(R.id.refreshGL), View.VISIBLE);

		// Set to -1 so the first setPanoramaIndex call, even with index 0, passes its same-index
		// check.
		panoIndex= -1;
		if (arView!= null)
		{
			arView.setBitmapLoader(ImageLoader.getInstance());
			guide.loadPanoMap();
			guide.addListener(loadListener);
			guide.startLoad();
			arView.setListener(arViewListener);
			// Near items get 1.5 times the fraction in height and 40 times in width, far items 2.5
			// and 20.
			float fraction= getResources().getFraction(R.fraction.pano_scale, 1, 1);
			arView.setHeightNearARItem(fraction * 1.5f);
			arView.setHeightFarARItem(fraction * 2.5f);
			arView.setWidthNearARItem(fraction * 40);
			arView.setWidthFarARItem(fraction*20);

			panoramas= CardData.getPanoramas(navItem.getCardId(), guideId);
			if (panoramas.size() > 0)
			{
				if (nextButton!= null) nextButton.setOnClickListener(prevNextClickListener);
				if (prevButton!= null) prevButton.setOnClickListener(prevNextClickListener);
				setPanoramaIndex(args!= null? args.getInt("pano", 0): 0, args);
			}
			int visibility= panoramas.size() > 1? View.VISIBLE: View.GONE;
			ViewUtils.setVisibility(nextButton, visibility);
			ViewUtils.setVisibility(prevButton, visibility);
			ViewUtils.setVisibility(progressText, visibility);
		}
		audioButton= (ImageButton)ViewUtils.setClickListener(view.findViewById(R.id.btnAudio), audioClickListener);
		setAudioOn(navItem.isAudioOn());
		return view;
	}

	/**
	 * Replaces the tokens in the view's current text with the given list.
	 */
	private void replaceText(TextView textView, List names)
	{
		if (textView == null) return;
		String text= textView.getText().toString();
		textView.setText(JGTextManager.replaceTokens(text, names));
	}

	@Override
	protected String getFragmentName()
	{
		return "PanoFragment";
	}

	@Override
	public boolean isImmersive()
	{
		return true;
	}

	@Override
	protected void onRotationChanged(boolean immersive)
	{
		if (immersive)
		{
			View rootView= getView();
			View layout= rootView!= null? rootView.findViewById(R.id.rotatedLayout): null;
			// Setting the layout's own params again requests a new layout pass after the rotation.
			if (layout!= null) layout.setLayoutParams(layout.getLayoutParams());
		}
		super.onRotationChanged(immersive);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle)
	{
		View view= inflater.inflate(R.layout.fragment_jgview_05_pano, container, false);
		return setupView(view, getNavItem(), icicle);
	}

	/**
	 * Stops audio and releases the adapter and AR view, then drops the frames and returns the
	 * guide so no load callback reaches this fragment later.
	 */
	@Override
	public void onDestroyView()
	{
		stopAudio();
		if (listView!= null) listView.setAdapter(null);
		if (adapter!= null) adapter.release();
		if (arView!= null)
			arView.release();
		activeMinicard= null;
		listFrame= null;
		if (guide!= null)
		{
			guide.removeListener(loadListener);
			mapController.releaseGuide(guide);
			guide= null;
		}
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putInt("pano", panoIndex);
		if (arView!= null)
		{
			outState.putFloat("hAngle", arView.getHorizontalOrientation());
			outState.putFloat("vAngle", arView.getVerticalOrientation());
			// Keys match those read by setupView and setPanoramaIndex; an empty string is stored
			// when nothing is selected.
			outState.putString("selected", selectedItem!= null? ((PoiRecord)selectedItem.getData()).getId(): "");
			outState.putFloat("zoom", arView.getZoom());
		}
	}

	@Override
	public void onStart()
	{
		// The logo fades in each start and the AR view resumes; onStop reverses both and also
		// stops audio.
		ViewUtils.startAnimation(logoView, getContext(), android.R.anim.fade_in, 500, 500);
		if (arView!= null) arView.onResume();
		super.onStart();
	}

	@Override
	public void onStop()
	{
		ViewUtils.stopAnimation(logoView);
		stopAudio();
		if (arView!= null) arView.onPause();
		super.onStop();
	}
}
