/*
 * Displays a map image with its POIs as icons and a draggable rectangle for the current
 * DrawableArea, and reports where the rectangle is dropped as a map point. Positions pass through
 * two stages. toPixelX and toPixelY turn map units into image pixels using mapRefBounds and scaleX
 * and scaleY, and baseMatrix then fits image pixels into the view, scaled uniformly and centred.
 * setSelectedMapRef sets the image and scale. onMeasure and updateMatrix rebuild baseMatrix and
 * then reposition the rectangle and POIs. A drop is turned back into map units through the inverse
 * matrix and pixelToPoint.
 */
package com.meldetec.rutando.tecnogetafe.JGView_04.MapRef;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldetec.rutando.tecnogetafe.R;

import java.util.ArrayList;
import java.util.List;

import app.guide2.MapRef;
import app.guide2.PoiRecord;

import geo.MapBounds;
import geo.MapPoint;

import area.AreaController;
import area.DrawableArea;

public class MapRefView extends RelativeLayout
{
	private MapRefListener listener;
	/**
	 * Area rectangle in image pixels, before baseMatrix is applied.
	 */
	private RectF mapBounds;
	/**
	 * mapBounds mapped through baseMatrix into view pixels; it is also the starting position for
	 * drag offsets.
	 */
	private RectF scaledBounds;
	/**
	 * Copy of scaledBounds, grown where it is smaller than minTouchSize, used only to hit-test the
	 * start of a drag.
	 */
	private RectF touchBounds;
	private float minTouchSize;
	private float imageWidth;
	private float imageHeight;
	private MapBounds mapRefBounds;
	/**
	 * Pixels per map unit. Map y grows upward and pixel y grows downward, hence mapRefBounds.top minus
	 * y.
	 */
	private double scaleX;
	private double scaleY;
	private AreaController viewState;
	private View boundsView;
	private ImageView backgroundImage;
	private RelativeLayout poisLayout;
	private List pois;
	private ArrayList poiViews;
	private MapRef selectedMapRef;
	private Matrix baseMatrix;
	/**
	 * Built lazily from baseMatrix and reset to null whenever baseMatrix is recomputed, so endDrag
	 * rebuilds it.
	 */
	private Matrix inverseMatrix;
	private boolean dragging;
	private float dragStartX;
	private float dragStartY;


	////////// Coord. Translation methods:
	private MapPoint pixelToPoint(float pixelX, float pixelY)
	{
		// Inverse of toPixelX and toPixelY. With left 100, top 500 and both scales 2, pixel (20,
		// 40) gives point (110, 480).
		return new MapPoint(mapRefBounds.left + pixelX / scaleX, mapRefBounds.top - pixelY / scaleY);
	}

	private float toPixelX(double pointX)
	{
		return (float)((pointX - mapRefBounds.left) * scaleX);
	}

	/**
	 * Pixel y is measured down from the top edge, so a larger map y gives a smaller pixel y.
	 */
	private float toPixelY(double pointY)
	{
		return (float)((mapRefBounds.top - pointY) * scaleY);
	}
	////////// End of (Coord. Translation methods).




	private void init(Context context)
	{
		inflate(context, R.layout.jgview_04_maprefview, this);

		selectedMapRef = null;
		baseMatrix = new Matrix();
		inverseMatrix = null;
		viewState = new AreaController();
		scaleX = 1;
		scaleY = 1;
		dragging = false;

		mapRefBounds = null;
		mapBounds = new RectF();
		scaledBounds = new RectF();
		touchBounds = new RectF();

		backgroundImage = findViewById(R.id.backgroundMap);
		boundsView = findViewById(R.id.boundsRect);
		poisLayout = findViewById(R.id.poisLayout);

		// 48 density-independent pixels, for example 96 px at density 2.
		minTouchSize = 48.0f * context.getResources().getDisplayMetrics().density; // Standard Android friendly SIZE (touch)

		poiViews = new ArrayList();
	}


	/////////////////////////////// POI Handling:
	private void layoutPois()
	{
		if(poiViews.size()>0)
		{
			PoiRecord poi = null;
			ImageView v = null;
			float[] coords = new float[]{0f, 0f};
			for(int i=0;i<poiViews.size();i++)
			{
				// setPOIS fills pois and poiViews in the same order, so index i pairs each record
				// with its icon view.
				poi = (PoiRecord)pois.get(i);
				v = (ImageView)poiViews.get(i);
				// Get coords
				coords[0] = toPixelX(poi.getPosition().x);
				coords[1] = toPixelY(poi.getPosition().y);
				// Traf to screen:
				baseMatrix.mapPoints(coords);
				// Update pos
				v.setTranslationX((int)coords[0]);
				v.setTranslationY((int)coords[1]);
			}
		}
	}

	///////////////////////////////////////////// Drag&Drop Handlers
	private void startDrag(MotionEvent e)
	{
		if(dragging)	return;
		if(boundsView==null)	return;

		// The hit test uses view-local coordinates. The drag offset uses raw screen coordinates,
		// so this view's own position does not affect it.
		if(touchBounds.contains(e.getX(), e.getY()))
		{
			dragging = true;
			dragStartX = e.getRawX();
			dragStartY = e.getRawY();
			boundsView.setPressed(true);
		}
	}

	private void moveDrag(MotionEvent e)
	{
		if(dragging && boundsView!=null)
		{
			// The rectangle follows the finger: its resting position plus the finger's travel
			// since the drag started.
			boundsView.setTranslationX(scaledBounds.left + e.getRawX()-dragStartX);
			boundsView.setTranslationY(scaledBounds.top + e.getRawY()-dragStartY);
		}
	}

	private void endDrag(MotionEvent e)
	{
		if(!dragging)	return;

		dragging = false;
		// The rectangle stays where it was dropped until updateBounds resets its position.
		boundsView.setTranslationX(scaledBounds.left + e.getRawX()-dragStartX);
		boundsView.setTranslationY(scaledBounds.top + e.getRawY()-dragStartY);
		boundsView.setPressed(false);
		// Find new point
		if(listener!=null)
		{
			if(inverseMatrix==null)
			{
				inverseMatrix = new Matrix();
				baseMatrix.invert(inverseMatrix);
			}
			float[] coords = new float[2];
			// Centre of the dropped rectangle in view pixels. It is mapped back through the
			// inverse matrix to image pixels, then through pixelToPoint to map units.
			coords[0] = scaledBounds.centerX() + e.getRawX()-dragStartX;
			coords[1] = scaledBounds.centerY() + e.getRawY()-dragStartY;
			inverseMatrix.mapPoints(coords);
			listener.onPointSelected( pixelToPoint(coords[0], coords[1]) );
		}
	}


	private void updateBounds()
	{
		if(boundsView == null)	return;
		if(viewState.getArea()==null)	return;

		// Update mapBounds:
		if(viewState.hasBoundsChanged())
		{
			// Corners are the centre plus or minus half the size. The top edge uses centre y plus
			// half height because map y grows upward.
			MapPoint referencePoint = viewState.getArea().getCenter();
			double halfWidth = viewState.getArea().getWidth()*0.5;
			double halfHeight = viewState.getArea().getHeight()*0.5;
			mapBounds.set(
					toPixelX(referencePoint.x-halfWidth), toPixelY(referencePoint.y+halfHeight),
					toPixelX(referencePoint.x+halfWidth), toPixelY(referencePoint.y-halfHeight));
		}
		// scaledBounds = baseMatrix * mapBounds
		baseMatrix.mapRect(scaledBounds, mapBounds);
		// touchBounds = ensure at least minTouchSize:
		insetTouchBounds();

		// Update Size and position:
		if(viewState.hasSizeChanged())
		{
			// Update Layout SIZE:
			ViewGroup.LayoutParams layoutParams = boundsView.getLayoutParams();
			// The size changes only when viewState reports a size change. The position below is
			// reset on every call, which also moves the rectangle back after a drag.
			layoutParams.width = (int)scaledBounds.width();
			layoutParams.height = (int)scaledBounds.height();
			boundsView.setLayoutParams(layoutParams);
		}
		// Update Position:
		boundsView.setTranslationX(scaledBounds.left);
		boundsView.setTranslationY(scaledBounds.top);
		// Update rotation (radians to degrees)
		if(viewState.hasRotationChanged())
		{
			// setRotation turns the rectangle about the view's default pivot, its centre.
			boundsView.setRotation((float)(57.29577951308232*viewState.getArea().getRotation()));
		}
	}

	private void insetTouchBounds()
	{
		// Ensure at least a minTouchSize x minTouchSize square:
		touchBounds.set(scaledBounds);
		float insetX = 0;
		float insetY = 0;
		if(touchBounds.width() < minTouchSize)
			insetX = touchBounds.width() - minTouchSize;
		if(touchBounds.height() < minTouchSize)
			insetY = touchBounds.height() - minTouchSize;
		touchBounds.inset(insetX, insetY);
	}

	/////////////////////////////// REF.MAP:
	private void updateMatrix(int w, int h)
	{
		// Skipped until the view has a size. setSelectedMapRef passes getWidth and getHeight,
		// which are zero before the first layout, and onMeasure repeats the call later.
		if(w>0 && h>0 && backgroundImage!=null)
		{
			// Reset Inverse Matrix
			inverseMatrix = null;

			// Recompute Matrix:
			RectF src = new RectF(0,0, imageWidth, imageHeight);
			RectF dst = new RectF(0,0, w, h);
			baseMatrix.reset();
			// CENTER scales uniformly so the whole image fits, then centres it. A 1000 by 500
			// image in a 400 by 400 view scales by 0.4 and is shifted down 100 px.
			baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
			backgroundImage.setImageMatrix(baseMatrix);
			// Now update BoundsView:
			updateBounds();
			// Layout POIS AGAIN:
			layoutPois();
		}
	}




	// Getters & Setters
	public void setDrawableArea(DrawableArea area)
	{
		viewState.setArea(area);
		// Work is done here only when viewState reports a change.
		if(viewState.hasBoundsChanged() || viewState.hasRotationChanged())
			updateBounds();
	}

	public void setSelectedMapRef(MapRef mapRefData)
	{
		if(mapRefData != selectedMapRef)
		{
			selectedMapRef = mapRefData;

			BitmapDrawable resource = null;
			if(selectedMapRef!=null)
				resource = selectedMapRef.getMapDrawable();
			if(backgroundImage!=null)
				backgroundImage.setImageDrawable( resource );

			if(resource!=null)
			{
				// Intrinsic Sizes:
				imageWidth = resource.getIntrinsicWidth();
				imageHeight = resource.getIntrinsicHeight();
				// For scale conversion:
				if(selectedMapRef.getBounds()!=null)
				{
					// Example: an image 2000 px wide over bounds 1000 units wide gives scaleX 2
					// pixels per unit.
					mapRefBounds = selectedMapRef.getBounds();
					// A null drawable or null bounds leaves the previous scale and mapRefBounds in
					// place.
					scaleX = imageWidth/mapRefBounds.getWidth();
					scaleY = imageHeight/mapRefBounds.getHeight();
				}
			}

			// With no map reference, the rectangle is hidden but keeps its place in the layout.
			boundsView.setVisibility(selectedMapRef!=null?VISIBLE:INVISIBLE);
			// Rebuilds the matrix for the new image size, which also repositions the rectangle and
			// the POIs.
			updateMatrix(getWidth(), getHeight());
		}
	}



	// Public Types
	public interface MapRefListener
	{
		void onPointSelected(MapPoint point);
	}



	// Constructor
	public MapRefView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public MapRefListener getListener()
	{
		return listener;
	}

	public void setListener(MapRefListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Runs on every measure pass, so a size change refits the image, the rectangle and the
		// POIs.
		updateMatrix(getMeasuredWidth(), getMeasuredHeight());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();

		switch(action & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				startDrag(event);
				break;
			case MotionEvent.ACTION_MOVE:
				moveDrag(event);
				break;
			case MotionEvent.ACTION_UP:
				endDrag(event);
				break;
			case MotionEvent.ACTION_CANCEL:
				// The gesture was taken by a parent: the drag ends and the rectangle goes back.
				dragging = false;
				boundsView.setPressed(false);
				updateBounds();
				break;
		}

		// Returning true for every event claims the gesture at ACTION_DOWN, so MOVE and UP keep
		// arriving here.
		return true;
	}

	/////////////////////////////// POI-LAYOUT METHODS
	public void setPOIS(List<PoiRecord> pois)
	{
		this.pois = pois;
		// var Reset:
		if( poisLayout!=null )
		{
			poiViews.clear();
			// Old icon views are removed before new ones are built, so repeated calls do not pile
			// up icons.
			poisLayout.removeAllViews();

			// ADD VIEWS + REfresh:
			if(this.pois!=null)
			{
				poiViews.ensureCapacity(this.pois.size());
				// BITMAP AND IMAGEVIEWS:
				ImageView v=null;
				PoiRecord poi=null;
				Context context = getContext();
				for(Object poiObj : this.pois)
				{
					poi = (PoiRecord)poiObj;
					v = new ImageView(context);
					Drawable icon = poi.getIcon(1);
					v.setImageDrawable(icon);
					RelativeLayout.LayoutParams param=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					// Center the icon on its point:
					if(icon!=null)
					{
						// Negative margins of half the icon size centre each icon on its
						// translated point instead of placing it by its top-left corner.
						param.leftMargin = -icon.getIntrinsicWidth()/2;
						param.topMargin = -icon.getIntrinsicHeight()/2;
					}
					poisLayout.addView(v, param);
					// Add the View to the array:
					poiViews.add(v);
				}
			}

			// Places the new icons using the current matrix and scale.
			layoutPois();
		}
	}
	///////////////////////////////}POI-LAYOUT METHODS:


}
