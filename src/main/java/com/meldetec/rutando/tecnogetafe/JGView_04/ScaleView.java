/*
 * Draws a map scale bar divided into three segments, with separators and labels at one segment and
 * at the full bar. onMeasure takes a third of the bar's pixel width as basePixels, and setScale
 * stores the distance one pixel covers. update rounds the segment distance with niceStep, shortens
 * the bar image to match, and places the separators and labels.
 */
package com.meldetec.rutando.tecnogetafe.JGView_04;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.rutando.tecnogetafe.R;

import com.meldetec.library.extensions.JGTextManager;

import app.ui.ViewUtils;

public class ScaleView extends FrameLayout
{
	// Data
	private int segmentCount;
	private int lastWidth;
	private int basePixels;
	/**
	 * Rounded distance of one segment; the labels show this value and three times it.
	 */
	private float displayedValue;
	/**
	 * Segment distance at the last layout, used to ignore changes of 0.1 or less.
	 */
	private float lastPixels;
	private float scale;

	// Children
	private TextView[] scaleTexts;
	private View[] separators;
	private ImageView scaleImage;



	public ScaleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private String formatValue(float value)
	{
		// Create value string:
		return JGTextManager.getInstance()!=null?JGTextManager.getInstance().formatDistanceFull(value):"";
	}


	private void init(Context context)
	{
		// Init Data:
		segmentCount = 3;
		lastWidth = 0;
		displayedValue = 0;
		lastPixels = 0;
		scale = 1;

		// Load View:
		inflate(context, R.layout.jgview_04_scale_view, this);

		// Init children:
		separators = new View[2];
		separators[0] = findViewById(R.id.separator_1);
		separators[1] = findViewById(R.id.separator_2);
		scaleTexts = new TextView[2];
		scaleTexts[0] = findViewById(R.id.scaleText_1);
		scaleTexts[1] = findViewById(R.id.scaleText_2);
		scaleImage = findViewById(R.id.imgScale);
		if(scaleImage!=null)
			scaleImage.setPivotX(0f);
	}

	// Rounds down to a 1 / 2 / 2.5 / 5 step of the value's decade
	private static float niceStep(float source)
	{
		// Examples: 37 becomes niceStep(3.7) times 10, which is 25; 0.37 becomes 0.25; 15 becomes
		// 10; zero and negative values give 0.5.
		return source<20 ?	(source<1 ?		(source>0 ? niceStep(source*10)*0.1f : 0.5f) :
							(source<2 ?		1f     :
							(source<2.5?	2f     :
							(source<5 ?		2.5f   :
							(source<10?		5f     : 10 )))) ) :
							niceStep(source*0.1f)*10;
	}

	private void placeSeparator(View sep, float x)
	{
		if(sep!=null)
			sep.setX(x);
	}

	private void placeLabel(View scText, float x)
	{
		if(scText!=null)
			scText.setX(x-scText.getWidth()*0.5f);
	}


	/**
	 * Does nothing until the first measure sets lastWidth. Segment length changes of 0.1 or less are
	 * ignored, to avoid redundant relayouts.
	 */
	private void update()
	{
		if(lastWidth > 0)
		{
			// Check for changes do to image or scale change:
			float newPixels=scale*basePixels;
			if(Math.abs(newPixels-lastPixels) > 0.1)
			{
				lastPixels = newPixels;

				float newValue = niceStep(newPixels);
				if(displayedValue != newValue)
				{
					displayedValue = newValue;

					// SetText:
					ViewUtils.setText(scaleTexts[0], formatValue(newValue));
					ViewUtils.setText(scaleTexts[1], formatValue(displayedValue *3));
				}

				// Fit the scale image to the displayed value.
				if(scaleImage!=null)
					scaleImage.setScaleX(displayedValue / newPixels);

				// Move separators&labels 1st and 2nd
				float newInitPos = displayedValue/scale;
				// Continuing the example, the first separator sits at 25 / 0.37, about 68 px, and
				// the second at three times that, about 203 px.
				placeSeparator(separators[0], newInitPos);
				placeLabel(scaleTexts[0], newInitPos);

				newInitPos = (displayedValue*3)/scale;
				placeSeparator(separators[1], newInitPos);
				placeLabel(scaleTexts[1], newInitPos);
			}
		}
	}



	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Only a change of measured width recomputes basePixels.
		if(getMeasuredWidth()!=lastWidth)
		{
			lastWidth = getMeasuredWidth();
			// A parent width of 301 gives (301 - 1) / 3 = 100 pixels per segment, using integer
			// division.
			basePixels = (scaleImage!=null ? ((View)scaleImage.getParent()).getMeasuredWidth() : lastWidth)-1;
			basePixels /= segmentCount;
			update();
		}
	}

	public void setScale(float newScale)
	{
		if(scale!=newScale)
		{
			scale = newScale;
			update();
		}
	}
}
