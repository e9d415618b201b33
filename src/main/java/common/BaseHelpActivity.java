/*
 * Shows the help pages by loading parallel title and text arrays, then building one indicator
 * ImageButton per title, tagged with its index. A click on an indicator, or the start-up choice,
 * goes through showPage. showPage moves the selected state and sets the title and text. The
 * current page is saved in the instance state and wins over the intent extra on re-creation. The
 * analytics session, when one exists, is paused and resumed with the activity.
 */
package common;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.meldetec.rutando.tecnogetafe.R;

import app.ui.ViewUtils;
import services.Analytics;

/**
 * The help pages (a title and a text each), with one indicator per page. It opens at the page
 * given in the intent (from 1), and Back closes it.
 */
public class BaseHelpActivity extends Activity {

    /**
     * The value is 1-based; a missing extra means page 1.
     */
    public static final String EXTRA_PAGE = "com.meldetec.rutando.JGHelpActivity.default";

    private String[] titles;
    private String[] texts;
    private ImageButton[] indicators;
    /**
     * -1 means nothing is shown yet, so the first showPage has no indicator to deselect.
     */
    private int page = -1;

    private final View.OnClickListener indicatorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the Integer index set in onCreate, so it unboxes straight to a page
            // index.
            showPage((Integer) v.getTag());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skhelp);
        titles = getResources().getStringArray(R.array.help_titles);
        texts = getResources().getStringArray(R.array.help_texts);
        LinearLayout indicatorLayout = findViewById(R.id.imageIndicator);
        // Indicator count follows titles; texts needs at least as many entries, because showPage
        // indexes both arrays with the same page.
        indicators = new ImageButton[titles.length];
        for (int i = 0; i < indicators.length; i++) {
            indicators[i] = new ImageButton(this);
            indicators[i].setImageResource(R.drawable.view_help_button);
            // A null background drops the button's default frame, leaving only the indicator
            // drawable.
            ViewUtils.setBackgroundCompat(indicators[i], null);
            indicators[i].setTag(i);
            indicators[i].setOnClickListener(indicatorListener);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            indicatorLayout.addView(indicators[i], params);
        }
        // The saved value is already 0-based, while the intent's is 1-based; an extra of 3 gives
        // index 2.
        int first = savedInstanceState != null ? savedInstanceState.getInt("page")
                : getIntent().getIntExtra(EXTRA_PAGE, 1) - 1;
        // Clamping keeps odd extras in range: with 4 titles, an extra of 9 gives 8, which clamps
        // to 3; an extra of 0 gives -1, which becomes 0.
        showPage(Math.max(0, Math.min(first, titles.length - 1)));
    }

    private void showPage(int index) {
        // Re-clicking the current indicator changes nothing.
        if (index == page) {
            return;
        }
        if (page >= 0) {
            ViewUtils.setSelectedState(indicators[page], false);
        }
        page = index;
        ViewUtils.setSelectedState(indicators[page], true);
        ViewUtils.setText(findViewById(R.id.helpTitle), titles[page]);
        ViewUtils.setText(findViewById(R.id.helpText), texts[page]);
    }

    /**
     * Its public void (View) signature is the form a layout's onClick attribute calls.
     */
    public void onPressBack(View view) {
        onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back in place of the intent extra.
        outState.putInt("page", page);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A session may not exist, so each call is guarded.
        if (Analytics.getSession() != null) {
            Analytics.getSession().pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Analytics.getSession() != null) {
            Analytics.getSession().resume();
        }
    }
}
