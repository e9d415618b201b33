/*
 * Builds a route request that also carries a label, an int of flags and a text layout spec. When
 * the flags mark the link as positioned, the constructor turns the spec into RelativeLayout
 * parameters once and then blanks the spec. Non-positioned links keep their spec and have null
 * layout parameters.
 */
package com.meldetec.rutando.tecnogetafe.Global;

import android.widget.RelativeLayout;

import com.meldetec.rutando.tecnogetafe.JGUtilManager.UnitConverter;

import action.RouteRequest;

public class JGUrlLink extends RouteRequest {

    private int flags;
    private String label, layoutSpec, title;
    private RelativeLayout.LayoutParams layoutParams;

    public JGUrlLink(String url, String label, String layoutSpec, int flags) {
        super(url);
        this.label = label;
        this.layoutSpec = layoutSpec;
        this.flags = flags;

        // isPositioned reads flags, so flags must be assigned before this check.
        if(isPositioned()) {
            // Spec is "x,y,width,height"; a negative x or y anchors to the right or bottom edge
            String[] params = this.layoutSpec.split(",");

            // With fewer than four comma-separated parts, the link falls back to wrap-content
            // sizing below. A part that is not a number makes Float.parseFloat throw
            // NumberFormatException out of the constructor.
            if(params.length >= 4) {
                float marginH = Float.parseFloat(params[0]);
                float marginV = Float.parseFloat(params[1]);
                // Width (the third part) is converted on the X axis and height (the fourth part)
                // on the Y axis, each through the UnitConverter instance.
                layoutParams = new RelativeLayout.LayoutParams(UnitConverter.getInstance().toPixelsX(Float.parseFloat(params[2])), UnitConverter.getInstance().toPixelsY(Float.parseFloat(params[3])));

                // Example: the spec "10,-20,100,50" gives marginV -20, so the link is aligned to
                // the parent bottom with bottomMargin toPixelsY(20). Its marginH of 10 aligns it
                // left with leftMargin toPixelsX(10). A zero margin counts as top or left.
                if (marginV < 0) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.bottomMargin = UnitConverter.getInstance().toPixelsY(-marginV);
                } else {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.topMargin = UnitConverter.getInstance().toPixelsY(marginV);
                }

                if (marginH < 0) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.rightMargin = UnitConverter.getInstance().toPixelsX(-marginH);
                } else {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    layoutParams.leftMargin = UnitConverter.getInstance().toPixelsX(marginH);
                }
            } else {
                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            }

            // Once the spec has been turned into layoutParams, it is cleared, so getLayoutSpec no
            // longer returns it for positioned links.
            this.layoutSpec = "";
        }
    }

    public String getLabel() {
        return label;
    }

    /**
     * The link's title; a "\n" splits it in two lines.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLayoutSpec() {
        return layoutSpec;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Tests bit 0x1000 of flags; the other bits are ignored here.
     */
    public boolean isPositioned() {
        return (flags & 0x1000) != 0;
    }

    public RelativeLayout.LayoutParams getLayoutParams() {
        return layoutParams;
    }
}
