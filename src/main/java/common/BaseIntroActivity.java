/*
 * Starts by setting the layout, letting the subclass bind its views in initViews, and wiring the
 * buttons. It then marks itself busy and runs PrepareTask behind the downloading frame. When the
 * task ends it hides that frame, shows the intro content and page 0; if it is cancelled, the
 * activity finishes. showPage rebuilds the link views for each page from R.array.intro_links.
 * Their clicks reach linkListener, which opens an outside URL or calls enter. enter does nothing
 * while isBusy is set.
 */
package common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.tecnogetafe.Global.JGUrlLink;
import com.meldetec.rutando.tecnogetafe.JGIntro.BackgroundLinkView;
import com.meldetec.rutando.tecnogetafe.JGMainActivity;
import com.meldetec.rutando.tecnogetafe.R;

import java.util.Locale;

import action.RouteRequest;
import app.ui.ViewUtils;
import database.DbHelper;
import listener.LinkListener;
import services.Analytics;

/**
 * The launcher: it first prepares the app's data (the databases copied on first run) behind a
 * progress frame, then pages through the intro (titles and links per page). Enter, or a link to a
 * screen, opens the main activity, with the link, or the deep link the app was started with, as
 * its request. Subclasses bind the views to the fields in initViews.
 */
public abstract class BaseIntroActivity extends Activity {

    /**
     * The main activity reads the request inside a Bundle stored under this key.
     */
    public static final String EXTRA_BUNDLE = "bundle";
    /**
     * Key of the Parcelable RouteRequest inside that bundle.
     */
    public static final String EXTRA_REQUEST = "com.meldetec.rutando.JGMainActivity.showItem";

    /**
     * Subclasses fill these in initViews; this class null-checks progressBar,
     * backgroundTransitionTitle and linksLayout before use.
     */
    protected View centerBand;
    protected View background;
    protected View backgroundFootFrame;
    protected View backgroundFootImage;
    protected TextView backgroundTitle;
    protected TextView backgroundTransitionTitle;
    protected ImageButton nextButton;
    protected ImageButton previousButton;
    protected View enterView;
    protected TextView enterLabel;
    protected TextView progressText;
    protected SeekBar progressBar;
    protected Button cancelButton;
    /**
     * Passed as both drawables to every link view.
     */
    protected Drawable backgroundDrawable;
    /**
     * True from onCreate until PrepareTask finishes, which keeps enter from opening the main
     * screen with the data still unprepared.
     */
    protected boolean isBusy;

    private String[] titles;
    private String[] links;
    /**
     * Starting at -1 keeps showPage(0) from being skipped as the same page, and avoids fading a
     * previous title on first show.
     */
    private int page = -1;
    private RelativeLayout linksLayout;
    /**
     * Non-null only while the task runs; clearing it on finish or cancel makes the cancel button a
     * no-op afterwards.
     */
    private PrepareTask prepareTask;

    private final LinkListener linkListener = new LinkListener() {
        @Override
        public void onLinkClicked(JGUrlLink link) {
            // Links of kind 2 or lower open their URL in an outside app through ACTION_VIEW;
            // others go to enter, with the link itself as the request.
            if (link.getKind() <= 2) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUrl())));
            } else {
                enter(link);
            }
        }
    };

    /**
     * Opens the databases the app starts from, which copies them from the assets on first run.
     */
    private class PrepareTask extends AsyncTask<Void, Integer, Void> {
        private static final int SLOTS = 2;

        @Override
        protected Void doInBackground(Void... nothing) {
            // Cancellation is checked only between slots, so a slot already opening runs to the
            // end.
            for (int slot = 0; slot < SLOTS && !isCancelled(); slot++) {
                JGDatabase db = DbHelper.getInstance().getDatabase(slot);
                // Only the opening matters here, so the handle is closed right away.
                if (db.openWritable()) {
                    db.close();
                }
                // Integer math gives 50 after slot 0 and 100 after slot 1.
                publishProgress((slot + 1) * 100 / SLOTS);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... percent) {
            if (progressBar != null) {
                progressBar.setProgress(percent[0]);
            }
            // Locale.ENGLISH keeps the digits ASCII on any device; %% prints a literal percent
            // sign.
            ViewUtils.setText(progressText, String.format(Locale.ENGLISH, "%d%%", percent[0]));
        }

        @Override
        protected void onPostExecute(Void result) {
            prepareTask = null;
            isBusy = false;
            ViewUtils.setVisibility(findViewById(R.id.downloadingFrame), View.GONE);
            setContentVisibility(View.VISIBLE);
            showPage(0);
        }

        @Override
        protected void onCancelled(Void result) {
            prepareTask = null;
            // Reached after the cancel button; the intro closes instead of showing content.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skintro);
        initViews();
        titles = getResources().getStringArray(R.array.intro_titles);
        links = getResources().getStringArray(R.array.intro_links);
        ViewUtils.setClickListener(nextButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showPage ignores out-of-range indexes, so at either end this does nothing.
                showPage(page + 1);
            }
        });
        ViewUtils.setClickListener(previousButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(page - 1);
            }
        });
        ViewUtils.setClickListener(enterView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null tells enter to use the deep link the app was started with, if there is one.
                enter(null);
            }
        });
        ViewUtils.setClickListener(cancelButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prepareTask != null) {
                    prepareTask.cancel(false);
                }
            }
        });
        // Set before the task starts, so enter is blocked from the first frame.
        isBusy = true;
        ViewUtils.setVisibility(findViewById(R.id.downloadingFrame), View.VISIBLE);
        prepareTask = new PrepareTask();
        prepareTask.execute();
    }

    /**
     * Finds the views of the intro layout; subclasses call it first and then bind the fields.
     */
    protected void initViews() {
        // Subclasses that override this must call it, or linksLayout stays null and showPage never
        // shows links.
        linksLayout = findViewById(R.id.linksLayout);
    }

    protected void setContentVisibility(int visibility) {
        for (View view : new View[]{centerBand, background, backgroundFootFrame, backgroundTitle,
                backgroundTransitionTitle, nextButton, previousButton, enterView, linksLayout}) {
            ViewUtils.setVisibility(view, visibility);
        }
    }

    /**
     * Shows a page's title (the old one fades out in the transition title) and its links, which
     * are "page|url|label|layout spec|style flags|title" entries of R.array.intro_links.
     */
    private void showPage(int index) {
        // Out-of-range indexes and the current page are ignored.
        if (index < 0 || index >= titles.length || index == page) {
            return;
        }
        if (page >= 0 && backgroundTransitionTitle != null) {
            backgroundTransitionTitle.setText(titles[page]);
            backgroundTransitionTitle.setAlpha(1);
            // The previous title is shown at full opacity and fades to transparent over 400 ms.
            backgroundTransitionTitle.animate().alpha(0).setDuration(400).start();
        }
        page = index;
        ViewUtils.setText(backgroundTitle, titles[page]);
        // Each button is disabled at its end of the pages.
        ViewUtils.setEnabledState(previousButton, page > 0);
        ViewUtils.setEnabledState(nextButton, page < titles.length - 1);
        if (linksLayout == null) {
            return;
        }
        // The previous page's link views are dropped before rebuilding.
        linksLayout.removeAllViews();
        for (String entry : links) {
            // The limit -1 keeps trailing empty fields, so "0|url|Label|spec|0x3|" still splits
            // into 6 fields, with an empty title.
            String[] fields = entry.split("\\|", -1);
            // Entries without exactly 6 fields are skipped; the first field must parse as an
            // integer, or parseInt throws.
            if (fields.length == 6 && Integer.parseInt(fields[0]) == page) {
                // Integer.decode accepts decimal, 0x hex and leading-0 octal: "0x10" gives 16,
                // "010" gives 8.
                JGUrlLink link = new JGUrlLink(fields[1], fields[2], fields[3], Integer.decode(fields[4]));
                link.setTitle(fields[5]);
                BackgroundLinkView view = new BackgroundLinkView(this, null);
                view.setListener(linkListener);
                // Links that carry a position use their own layout params; the others get full
                // width and wrap height.
                linksLayout.addView(view, link.isPositioned() ? link.getLayoutParams()
                        : new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                view.bindItem(link, backgroundDrawable, backgroundDrawable);
            }
        }
    }

    /**
     * Opens the main activity with a request: the given one, or the deep link the app was started
     * with.
     */
    private void enter(RouteRequest request) {
        // Taps during preparation are dropped, not queued.
        if (isBusy) {
            return;
        }
        Intent intent = new Intent(this, JGMainActivity.class);
        // The deep link is used only when no request was given.
        if (request == null && RouteRequest.hasRequest(getIntent())) {
            request = RouteRequest.fromUri(getIntent().getData(), getString(R.string.pathToken));
        }
        if (request != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(EXTRA_REQUEST, request);
            intent.putExtra(EXTRA_BUNDLE, bundle);
        }
        startActivity(intent);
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
