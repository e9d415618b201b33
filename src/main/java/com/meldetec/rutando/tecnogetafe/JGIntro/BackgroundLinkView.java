/*
 * Shows one JGUrlLink either as a styled card with a button label and a two-line title, or, when
 * the link is positioned, as a bare area drawn with pressed and normal drawables at the link's own
 * layout params. init inflates the layout, sends taps on both the enter button and the whole view
 * to the LinkListener, and binds nothing, so outside edit mode the view starts invisible. bindItem
 * chooses between the two modes. onAttachedToWindow records the first layout params so that
 * bindItem can restore them when a non-positioned item follows a positioned one.
 */
package com.meldetec.rutando.tecnogetafe.JGIntro;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.rutando.tecnogetafe.R;

import com.meldetec.rutando.tecnogetafe.Global.JGUrlLink;

import com.meldetec.library.extensions.JGTextManager;
import app.ui.ViewUtils;

import listener.LinkListener;

public class BackgroundLinkView extends RelativeLayout {

  private TextView buttonLabel;
  private TextView titleUpLabel;
  private TextView titleDownLabel;
  private JGUrlLink item;
  private ImageView enterButton;
  private LinkListener listener;
  private ViewGroup.LayoutParams defaultLayoutParams;

  public void init(Context context) {
    inflate(context, R.layout.skview_01_link_view, this);
    buttonLabel = findViewById(R.id.buttonLabel);
    titleUpLabel = findViewById(R.id.titleLabelUp);
    titleDownLabel = findViewById(R.id.titleLabelDown);
    enterButton = findViewById(R.id.btnEnter);

    // The button and the whole view forward taps the same way, and each ignores a tap while no
    // listener or no item is set, so a tap before bindItem does nothing.
    ViewUtils.setClickListener(enterButton, new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (listener == null || item == null) {
          return;
        }

        listener.onLinkClicked(item);
      }
    });

    ViewUtils.setClickListener(this, new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (listener == null || item == null) {
          return;
        }

        listener.onLinkClicked(item);
      }
    });
    // Style 0 gives the dark background and dark label and title colors as the default before any
    // item is bound.
    applyStyle(0);
    // In the layout editor the view stays visible; at runtime binding null hides it until an item
    // arrives.
    if (!isInEditMode()) {
      bindItem(null, null, null);
    }
  }

  /**
   * itemStyle holds three fields: bits 0xf00 pick the background, 0xf0 the title color and 0x0f
   * the button label color. For example 0x211 gives a green background with light title and label,
   * 0x300 gives red with dark texts, and an unknown high field such as 0x400 falls back to dark.
   */
  private void applyStyle(int itemStyle) {
    int backId;
    switch (itemStyle & 0xf00) {
      case 0x200:
        backId = R.drawable.linkview_backgroud_green;
        break;
      case 0x100:
        backId = R.drawable.linkview_backgroud_purple;
        break;
      case 0x300:
        backId = R.drawable.linkview_backgroud_red;
        break;
      default:
        backId = R.drawable.linkview_backgroud_dark;
        break;
    }
    ViewUtils.setBackgroundCompat(this, ViewUtils.getDrawableCompat(getContext(), backId));
    int labelTextId;
    if ((itemStyle & 0x0f) == 0x01) {
      labelTextId = R.color.link_info_light;
    } else {
      labelTextId = R.color.link_info_dark;
    }
    ViewUtils.setTextColor(buttonLabel, ViewUtils.getColorCompat(getContext(), labelTextId));
    int titleTextId;
    if ((itemStyle & 0xf0) == 0x10) {
      titleTextId = R.color.link_title_light;
    } else {
      titleTextId = R.color.link_title_dark;
    }
    ViewUtils.setTextColor(titleUpLabel, ViewUtils.getColorCompat(getContext(), titleTextId));
    ViewUtils.setTextColor(titleDownLabel, ViewUtils.getColorCompat(getContext(), titleTextId));
  }

  /**
   * The pressed state is added before the wildcard because StateListDrawable uses the first state
   * that matches; a null drawable leaves its state out, so with both null nothing is drawn.
   */
  private Drawable buildStateDrawable(Drawable pressedDrawable, Drawable normalDrawable) {
    StateListDrawable drawable = new StateListDrawable();
    if (pressedDrawable != null) {
      drawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
    }
    if (normalDrawable != null) {
      drawable.addState(StateSet.WILD_CARD, normalDrawable);
    }
    return drawable;
  }

  public void bindItem(JGUrlLink aItem, Drawable foreground, Drawable background) {
    item = aItem;
    if (item != null) {
      if (item.isPositioned()) {
        ViewUtils.setBackgroundCompat(this, buildStateDrawable(foreground, background));
        // defaultLayoutParams stays null until the first attach; before then onAttachedToWindow
        // applies the positioned params instead.
        if (defaultLayoutParams != null) {
          setLayoutParams(item.getLayoutParams());
        }
        ViewUtils.setVisibility(enterButton, View.INVISIBLE);
      } else {
        ViewUtils.setVisibility(enterButton, View.VISIBLE);
        if (defaultLayoutParams != null) {
          setLayoutParams(defaultLayoutParams);
        }
        applyStyle(item.getFlags());
        // An empty label falls back to the default link title string.
        ViewUtils.setText(buttonLabel, JGTextManager.isEmpty(item.getLabel()) ?
          JGTextManager.getInstance().getString(R.string.view_01_link_title) : item.getLabel());
        setTitle(item.getTitle());
      }
    }
    ViewUtils.setVisibility(this, (item == null) ? View.INVISIBLE : View.VISIBLE);
  }

  public JGUrlLink getItem() {
    return item;
  }

  public LinkListener getListener() {
    return listener;
  }

  public void setListener(LinkListener listener) {
    this.listener = listener;
  }

  public BackgroundLinkView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  /**
   * With two or more lines the first goes to the upper label and the second to the lower one, and
   * any further lines are dropped: "A\nB\nC" shows "A" and "B". A single line or an empty title
   * goes to the lower label and clears the upper one.
   */
  private void setTitle(String title) {
    String[] lines;
    if (JGTextManager.isEmpty(title)) {
      lines = new String[]{""};
    } else {
      lines = title.split("\n");
    }
    if (lines.length > 1) {
      ViewUtils.setText(titleUpLabel, lines[0]);
      ViewUtils.setText(titleDownLabel, lines[1]);
    } else {
      ViewUtils.setText(titleDownLabel, lines[0]);
      ViewUtils.setText(titleUpLabel, "");
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Recorded only on the first attach, so later attaches keep the original params rather than
    // positioned params set since then.
    if (defaultLayoutParams == null) {
      defaultLayoutParams = getLayoutParams();
      if (item != null && item.isPositioned()) {
        setLayoutParams(item.getLayoutParams());
      }
    }
  }
}
