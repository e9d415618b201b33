/*
 * Wraps common Android view, resource and permission calls so callers can pass a null view or
 * context without checking first. Most helpers do nothing, or return null, 0 or false, when their
 * target is null. Several choose between a newer and an older framework call by comparing
 * Build.VERSION.SDK_INT with a version code, so one call site runs on both. The class keeps no
 * state. loadHtmlData calls setVisibility, setChildImageResource calls setImageResource, and
 * setWebBackgroundColor calls getColorCompat.
 */
package app.ui;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

public abstract class ViewUtils {

    /**
     * Single-entry arrays in the form that drawable state APIs take; each holds one framework
     * attribute id.
     */
    public static final int[] selectedStateSet = { android.R.attr.state_selected };
    public static final int[] activatedStateSet = { android.R.attr.state_activated };
    /**
     * Zero-length array, meaning no state flag is set.
     */
    public static final int[] emptyStateSet = { };

    /**
     * Selection is set before focus is requested, and the boolean result of requestFocus is
     * dropped. A view that cannot take focus therefore ends up selected but unfocused.
     */
    public static void selectAndFocus(View view) {
        if (view != null) {
            view.setSelected(true);
            view.requestFocus();
        }
    }
    /**
     * Returns {@code true} if the currently running android version is < Android 6.0 (Marshmallow),
     * or if the permission has been granted to the activity.
     *
     * @param permission A permission to check. (Ex: android.Manifest.permission.CAMERA)
     * @return {@code true} If permission has been granted or if build.version is < 23
     */
    @SuppressLint("ObsoleteSdkInt")
    public static boolean hasPermission(Activity activity, String permission) {
        // Runtime permissions start at API 23. Below that, the || short-circuits, so
        // checkSelfPermission, which those versions lack, is never reached.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("ObsoleteSdkInt")
    public static int getColorCompat(Context context, @ColorRes int resourceId) {
        // A null context yields 0, the same int as fully transparent black, so a caller cannot
        // tell this fallback from a real transparent color.
        if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                return context.getColor(resourceId);
            else
                return context.getResources().getColor(resourceId);
        }
        return 0;
    }
    @SuppressWarnings("deprecation")
    @SuppressLint("ObsoleteSdkInt")
    @Nullable
    public static Drawable getDrawableCompat(Context context, @DrawableRes int resourceId) {
        // Id 0 never names a resource, so it is handled like a missing context and returns null
        // instead of reaching a lookup that would throw Resources.NotFoundException.
        if (context!=null && resourceId!=0) {
            // Context.getDrawable exists from API 21; older versions use the deprecated
            // Resources.getDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                return context.getDrawable(resourceId);
            else
                return context.getResources().getDrawable(resourceId);
        }
        return null;
    }
    @Nullable
    public static View findChildView(@Nullable View parentView, @IdRes int id) {
        if (parentView == null)
            return null;

        // findViewById searches the parent and all its descendants, and returns null when no view
        // has the id.
        return parentView.findViewById(id);
    }

    @SuppressWarnings("all")
    public static boolean loadHtmlData(WebView webView, String htmlData) {
        // The web view is shown and loaded only when both arguments are non-null; otherwise it is
        // hidden so it takes no layout space. When webView itself is null, setVisibility's own
        // check makes the else branch do nothing.
        if (webView != null && htmlData!=null) {
            setVisibility(webView, VISIBLE);
            // The base URL points at the app's asset folder, so relative links in the HTML resolve
            // to bundled asset files; the trailing null sets no history URL.
            webView.loadDataWithBaseURL("file:///android_asset/", htmlData, "text/html", "utf-8", null);

            return true;
        }
        else
            setVisibility(webView, GONE);

        return false;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("ObsoleteSdkInt")
    public static void removeGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (view!=null && listener != null) {
            int version = Build.VERSION.SDK_INT;
            ViewTreeObserver vto = view.getViewTreeObserver();
            // removeOnGlobalLayoutListener exists from API 16; older versions only have the
            // deprecated removeGlobalOnLayoutListener.
            if (version >= Build.VERSION_CODES.JELLY_BEAN)
                vto.removeOnGlobalLayoutListener(listener);
            else
                vto.removeGlobalOnLayoutListener(listener);
        }
    }

    public static void setBackgroundCompat(View view, Drawable drawable) {
        // Unlike most helpers here, view must not be null. setBackground exists from API 16.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            view.setBackgroundDrawable(drawable);
        else
            view.setBackground(drawable);
    }

    /**
     * Returns the view it was given, null included, so the call can be chained or assigned inline.
     */
    public static View setClickListener(View view, View.OnClickListener clickListener) {
        if (view!=null)
            view.setOnClickListener(clickListener);

        return view;
    }
    public static void setEnabledState(View view, boolean isEnabled) {
        if (view!=null)
            view.setEnabled(isEnabled);
    }
    public static void setChildImageResource(View parentView, int childId, @DrawableRes int resourceId) {
        if (parentView!=null) {
            View childView = parentView.findViewById(childId);
            // instanceof is false for null, so a missing child and a child that is not an
            // ImageView are both skipped silently.
            if (childView instanceof ImageView)
                setImageResource((ImageView)childView, resourceId);
        }
    }
    public static void setImageResource(ImageView iv, @DrawableRes int resourceId) {
        if (iv != null)
            iv.setImageResource(resourceId);
    }
    public static void setSelectedState(View view, boolean isSelected) {
        if (view!=null)
            view.setSelected(isSelected);
    }
    public static void setText(TextView textView, String text) {
        if (textView != null)
            textView.setText(text);
    }
    public static void setTextColor(TextView textView, @ColorInt int textColor) {
        if (textView!=null)
            textView.setTextColor(textColor);
    }

    public static void setWebBackgroundColor(WebView webView, Context context, @ColorRes int resourceId) {
        if (webView==null)
            return;

        int backgroundColor;
        // Above API 15 the resource id is ignored and the background is always transparent. For
        // example, on API 30 any id gives Color.TRANSPARENT. Only on API 15 or lower is the color
        // resource read, and there a null context leaves the background unchanged.
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            backgroundColor = Color.TRANSPARENT;
        else if (context==null)
            return;
        else
            backgroundColor = getColorCompat(context, resourceId);

        webView.setBackgroundColor(backgroundColor);
    }

    public static void setVisibility(View view, int visibility) {
        if (view!=null) view.setVisibility(visibility);
    }
    public static void setViewX(View view, float xPos) {
        if (view != null) view.setX(xPos);
    }

    public static void startAnimation(ImageView iv, Context context, int animResourceId, int enterFadeDuration, int exitFadeDuration) {
        if (iv==null)
            return;

        Drawable drawable = iv.getDrawable();

        // Only AnimationDrawable images are started; other drawables and an empty ImageView are
        // left as they are.
        if (drawable != null && AnimationDrawable.class.isInstance(drawable)) {
            // The view animation and fade durations are applied only with a context and a nonzero
            // animation id. Without them, the frame animation still starts with its current
            // settings.
            if (context != null && animResourceId != 0) {
                Animation animation = AnimationUtils.loadAnimation(context, animResourceId);
                iv.setAnimation(animation);
                AnimationDrawable anim = (AnimationDrawable)drawable;
                // Both fade durations are in milliseconds.
                anim.setEnterFadeDuration(enterFadeDuration);
                anim.setExitFadeDuration(exitFadeDuration);
            }
            ((AnimationDrawable)drawable).start();
        }
    }
    public static void stopAnimation(ImageView iv) {
        if (iv==null)
            return;
        Drawable drawable = iv.getDrawable();
        // Uses the same check as startAnimation. AnimationDrawable.stop leaves the current frame
        // showing rather than resetting to the first one.
        if (drawable != null && AnimationDrawable.class.isInstance(drawable))
            ((AnimationDrawable)drawable).stop();
    }
}
