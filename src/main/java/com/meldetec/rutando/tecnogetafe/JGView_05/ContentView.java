package com.meldetec.rutando.tecnogetafe.JGView_05;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.tecnogetafe.JGView_00.JGAudioPlayer;
import com.meldetec.rutando.tecnogetafe.R;

import java.io.File;

import app.card.CardAdapter;
import app.card.CardFragment;
import app.ui.ViewUtils;

import model.CardData;
import model.CardItem;

import action.RouteRequest;

import gallery.GalleryListenerAdapter;

import clicks.ItemClickListener;

public class ContentView extends FrameLayout
{
    private CardData content;
    private int itemCount;
    private static final int SHOW_IMAGE_PREFIX_LENGTH = "showimage://".length();
    private JGAudioPlayer audioPlayer;
    private ImageButton playPauseButton;
    private ScrollView scrollView;
    private JGGalleryView gallery;
    private FrameLayout galleryFrame;
    private WebView headerWebView;
    private WebView infoWebView;
    private CardImageInfo cardImageInfo;
    private TextView progressText;
    private String progressFormat;
    /**
     * Set through setParentFragment; while null, showimage links move this view's own gallery and
     * gallery taps do nothing.
     */
    private CardFragment parentFragment;

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs the page's calculateMenu script each time an HTML pane finishes loading, which
            // depends on JavaScript being enabled in initViews.
            view.loadUrl("javascript:calculateMenu()");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.toLowerCase().startsWith("showimage://")) {
                String name = url.substring(SHOW_IMAGE_PREFIX_LENGTH).toLowerCase();
                openImage(name);
                return true;
            }
            // Other URLs go to the parent fragment as a RouteRequest; the WebView's default
            // handling applies only when there is no fragment or it declines.
            if ((parentFragment != null) && parentFragment.handleRequest(new RouteRequest(url))) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    GalleryListenerAdapter galleryListener = new GalleryListenerAdapter() {
        @Override
        public void onStateChanged(int newState) {
            // state 2 marks the slideshow as running
            ViewUtils.setSelectedState(playPauseButton, newState == 2);
            super.onStateChanged(newState);
        }

        @Override
        public void onItemChanged(int currentPosition, Object currentItem) {
            if (progressText != null) {
                // currentPosition is zero-based, so the second of five images passes 2 and 5 to
                // the layout's format string.
                progressText.setText(String.format(progressFormat, currentPosition + 1, itemCount));
            }
            if (cardImageInfo != null) {
                // The cast relies on the gallery's items being CardItems, as held by the
                // CardAdapter built in setupGalleryAdapter.
                cardImageInfo.setImageInfo((CardItem) currentItem);
            }
        }
    };

    private void initViews() {
        inflate(getContext(), R.layout.jgview_05_contentview, this);
        audioPlayer = findViewById(R.id.audioPlayer);
        gallery = findViewById(R.id.cardImageGallery);
        galleryFrame = findViewById(R.id.cardImageGalleryFrame);
        headerWebView = findViewById(R.id.headerContent);
        infoWebView = findViewById(R.id.infoContent);
        scrollView = findViewById(R.id.scrollView);
        cardImageInfo = findViewById(R.id.cardImageInfo);
        progressText = findViewById(R.id.slideshowProgress);
        // The label's text from the layout is kept as the format string before onItemChanged
        // overwrites it with filled-in progress text.
        progressFormat = progressText != null ? (String) progressText.getText() : "";
        if (gallery != null) {
            gallery.setGalleryListener(galleryListener);
        }

        if (headerWebView != null) {
            ViewUtils.setWebBackgroundColor(headerWebView, getContext(), R.color.background_view_05);
            // JavaScript stays off in the layout editor preview, where isInEditMode is true.
            if (!isInEditMode()) {
                headerWebView.getSettings().setJavaScriptEnabled(true);
            }
            // Returning true consumes every touch before the WebView handles it, so the header
            // pane neither scrolls nor reacts to taps.
            headerWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            headerWebView.setVerticalScrollBarEnabled(false);
            headerWebView.setHorizontalScrollBarEnabled(false);
            headerWebView.setWebViewClient(webViewClient);
        }

        if (infoWebView != null) {
            infoWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only move events are consumed, so taps still reach the page's links while
                    // drags are not handled by the WebView itself.
                    return (event.getAction() == MotionEvent.ACTION_MOVE);
                }
            });
            infoWebView.setVerticalScrollBarEnabled(false);
            infoWebView.setHorizontalScrollBarEnabled(false);
            ViewUtils.setWebBackgroundColor(infoWebView, getContext(), R.color.background_view_05);
            if (!isInEditMode()) {
                infoWebView.getSettings().setJavaScriptEnabled(true);
            }
            infoWebView.setWebViewClient(webViewClient);
        }
    }

    private void showNextImage() {
        if (gallery != null) {
            // Manual navigation stops a running slideshow first, so auto-advance does not carry on
            // from the new image.
            stopSlideshow();
            gallery.showNext();
        }
    }

    private void showPreviousImage() {
        if (gallery != null) {
            stopSlideshow();
            gallery.showPrevious();
        }
    }

    private void startSlideshow() {
        // No null check here; togglePlayPause and the navigation methods test gallery before
        // calling this and stopSlideshow.
        gallery.startSlideshow();
    }

    private void togglePlayPause() {
        if (gallery != null) {
            if (gallery.isSlideshowRunning()) {
                stopSlideshow();
            } else {
                startSlideshow();
            }
        }
    }

    private void openImage(String name) {
        if (parentFragment != null) {
            CardAdapter galleryAdapter = (CardAdapter) gallery.getAdapter();
            // Nothing is shown when findPosition reports no match with a negative position.
            int position = galleryAdapter.findPosition(name);
            if (position >= 0) {
                parentFragment.showItem((CardItem) galleryAdapter.getItem(position));
            }
        } else if ((gallery != null) && (scrollView != null)) {
            // Without a fragment the view scrolls back to the top so the gallery is visible, then
            // moves to the image with animation.
            scrollView.smoothScrollTo(0, 0);
            CardAdapter galleryAdapter = (CardAdapter) gallery.getAdapter();
            gallery.setCurrentItem(galleryAdapter.findPosition(name), true);
        }
    }

    private void stopSlideshow() {
        gallery.stopSlideshow();
    }

    private void setupGalleryAdapter(int parentWidth, int parentHeight) {
        // Runs only while the gallery has no adapter, so repeated measure passes build it once;
        // after clearGallery the next measure builds a new one.
        if ((content != null) && (gallery != null) && (gallery.getAdapter() == null)) {
            CardAdapter galleryAdapter = new CardAdapter(getContext(), content.getImages());
            galleryAdapter.setClickListener(new ItemClickListener() {
                @Override
                public void onItemClick(Adapter adapter, Object clickedItem, int position) {
                    if ((parentFragment != null) && (clickedItem != null)) {
                        parentFragment.showItemAt(position);
                    }
                }
            });
            // The adapter receives the measured 4:3 box size before it is attached.
            galleryAdapter.updateRange(parentWidth, parentHeight);
            gallery.setAdapter(galleryAdapter);
        }
    }

    public void clearGallery() {
        if (gallery != null) {
            gallery.setAdapter(null);
        }
    }

    /**
     * Saves the player's position and releases it, and pauses the slideshow; resumeMedia undoes
     * both.
     */
    public void pauseMedia() {
        if (audioPlayer != null) {
            audioPlayer.suspendPlayback();
        }
        if (gallery != null) {
            gallery.onHostPause();
        }
    }

    /**
     * Counterpart of pauseMedia: resumes the audio player and tells the gallery its host has
     * resumed.
     */
    public void resumeMedia() {
        if (audioPlayer != null) {
            audioPlayer.resume();
        }
        if (gallery != null) {
            gallery.onHostResume();
        }
    }

    public ContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (gallery != null) {
            int parentWidth = gallery.getMeasuredWidth();
            // A zero width means the gallery has not been sized yet, so the box and the adapter
            // wait for a later pass.
            if (parentWidth > 0) {
                // Height is three quarters of the measured width, for example 800 px wide gives a
                // 600 px high box.
                int parentHeight = parentWidth * 3 / 4;
                // The frame around the gallery is resized when the layout has one, otherwise the
                // gallery itself.
                View dest = galleryFrame != null ? galleryFrame : gallery;
                ViewGroup.LayoutParams layoutParams = dest.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.height = parentHeight;
                    layoutParams.width = parentWidth;
                    dest.setLayoutParams(layoutParams);
                    setupGalleryAdapter(parentWidth, parentHeight);
                }
            }
        }
    }

    public void setParentFragment(CardFragment fragment) {
        parentFragment = fragment;
    }

    public void setContent(CardData content, boolean autoPlay) {
        this.content = content;
        // content must not be null; its image count feeds both the progress label and the button
        // state.
        this.itemCount = content.getImageCount();
        // Navigation and play/pause are enabled only with two or more images; with one or none
        // they stay disabled and get no click listener.
        boolean buttonsEnabled = this.itemCount > 1;

        ImageButton btnPrevious = findViewById(R.id.btnSlideshowPrevious);
        if (btnPrevious != null) {
            btnPrevious.setEnabled(buttonsEnabled);
            if (buttonsEnabled) {
                btnPrevious.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPreviousImage();
                    }
                });
            }
        }

        ImageButton btnNext = findViewById(R.id.btnSlideshowNext);
        if (btnNext != null) {
            btnNext.setEnabled(buttonsEnabled);
            if (buttonsEnabled) {
                btnNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showNextImage();
                    }
                });
            }
        }

        // playPauseButton is first assigned here, so galleryListener can reflect slideshow state
        // on it only after setContent has run.
        playPauseButton = findViewById(R.id.btnSlideshowPlayPause);
        if (playPauseButton != null) {
            playPauseButton.setEnabled(buttonsEnabled);
            if (buttonsEnabled) {
                playPauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        togglePlayPause();
                    }
                });
            }
        }

        if ((gallery != null) && buttonsEnabled) {
            // The gallery is linked to the enclosing ScrollView only when there is more than one
            // image.
            gallery.setParentScroll(scrollView);
        }

        // Both panes keep whatever they held when the card has no HTML content.
        if (content.getHtmlContent() != null) {
            ViewUtils.loadHtmlData(headerWebView, content.getHtmlContent().getHeaderHtml());
            ViewUtils.loadHtmlData(infoWebView, content.getHtmlContent().getInfoHtml());
        }

        if (audioPlayer != null) {
            File audioFile = content.getAudioFile();
            // The player is shown and loaded only when the card has an audio file; autoPlay is
            // passed through to loadAudio.
            if (audioFile != null) {
                audioPlayer.setVisibility(View.VISIBLE);
                audioPlayer.loadAudio(audioFile, autoPlay);
            } else {
                audioPlayer.setVisibility(View.GONE);
            }
        }
    }
}
