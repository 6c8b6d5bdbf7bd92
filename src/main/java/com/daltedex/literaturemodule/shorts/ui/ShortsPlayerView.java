/*
 * Wraps one player's video output in a frame that stacks a texture surface, a cover image, a
 * centred spinner and a centred error text, drawn in that order. The inner listener drives the
 * overlays from player events: it hides the cover on the first frame, shows the spinner only while
 * buffering and recomputes the error text. The listener, visibility listener and interceptor live
 * in fields, so swapping the player or the controller carries them over. Taps and isShowingError
 * read back the error text's visibility as state.
 */
package com.daltedex.literaturemodule.shorts.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.ErrorMessageProvider;

/**
 * One episode's video surface: the picture, a shutter image (the cover) until the first frame,
 * a loading spinner and an error line. A shared ShortsPlayerControlView may be attached; taps
 * toggle it, and media keys go to the player. Written in Java so Kotlin callers can use both
 * {@code player = x} and {@code setPlayer(x)}.
 */
public class ShortsPlayerView extends FrameLayout {

    private final TextureView surface;
    /**
     * Added after the surface, so it covers the picture until onRenderedFirstFrame hides it;
     * setPlayer makes it visible again for every new player, and for null.
     */
    private final ImageView shutter;
    private final ProgressBar loading;
    private final TextView error;

    @Nullable private Player player;
    @Nullable private ShortsPlayerControlView controller;
    /**
     * Kept here so that a controller attached later gets the same listener and interceptor as one
     * attached earlier.
     */
    @Nullable private ShortsPlayerControlView.VisibilityListener visibilityListener;
    @Nullable private ShortsPlayerControlView.ActionInterceptor actionInterceptor;
    @Nullable private ErrorMessageProvider<? super PlaybackException> errorMessageProvider;
    /**
     * When set, it wins over any player error, and it shows even with no error at all, because
     * updateError shows the text whenever the message is non-null.
     */
    @Nullable private CharSequence customErrorMessage;
    /**
     * When false, taps and showControllerView leave the controller alone; media keys in
     * dispatchKeyEvent still reach the player.
     */
    private boolean controllerEnabled = true;

    private final Player.Listener listener = new Player.Listener() {
        @Override
        public void onRenderedFirstFrame() {
            shutter.setVisibility(View.GONE);
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            loading.setVisibility(playbackState == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
            updateError();
        }

        @Override
        public void onPlayerError(PlaybackException e) {
            // The text comes from player.getPlayerError() inside updateError, not from this
            // argument.
            updateError();
        }
    };

    public ShortsPlayerView(Context context) {
        this(context, null);
    }

    public ShortsPlayerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        surface = new TextureView(context);
        shutter = new ImageView(context);
        shutter.setScaleType(ImageView.ScaleType.CENTER_CROP);
        loading = new ProgressBar(context);
        loading.setVisibility(View.GONE);
        error = new TextView(context);
        error.setVisibility(View.GONE);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(shutter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(loading, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(error, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // An error on screen takes priority: the tap asks the controller to retry instead of
        // toggling it, otherwise it hides a showing controller or shows a hidden one.
        setOnClickListener(v -> {
            if (!controllerEnabled || controller == null) return;
            if (isShowingError()) {
                controller.retry();
            } else if (controller.isShowing()) {
                controller.hide();
            } else {
                controller.show(false);
            }
        });
    }

    @Nullable
    public Player getPlayer() {
        return player;
    }

    /** Shows [player]'s picture here; null detaches the old player. */
    public void setPlayer(@Nullable Player player) {
        // Returning early for the same player keeps the cover from coming back over a picture that
        // is already playing.
        if (this.player == player) return;
        if (this.player != null) {
            // The old player is unhooked first, so its events no longer move this view's cover,
            // spinner or error text, and it stops drawing into the surface.
            this.player.removeListener(listener);
            this.player.clearVideoTextureView(surface);
        }
        this.player = player;
        shutter.setVisibility(View.VISIBLE);
        if (player != null) {
            player.setVideoTextureView(surface);
            player.addListener(listener);
            // Only a controller already attached is pointed at the new player; attachController
            // does not call resumePlay, so a controller attached afterwards is not.
            if (controller != null) controller.resumePlay(player);
        }
        // Recomputed because the shown error belonged to the old player; with null and no custom
        // message the text hides.
        updateError();
    }

    /** The cover shown until the first frame. */
    public ImageView getShutterView() {
        return shutter;
    }

    public void setControlView(@Nullable ShortsPlayerControlView controller) {
        attachController(controller);
    }

    /**
     * Replaces the controller without hiding the previous one; null just drops it, after which
     * taps do nothing.
     */
    public void attachController(@Nullable ShortsPlayerControlView controller) {
        this.controller = controller;
        if (controller != null) {
            controller.setVisibilityListener(visibilityListener);
            controller.setActionInterceptor(actionInterceptor);
        }
    }

    public void setControllerVisibilityListener(@Nullable ShortsPlayerControlView.VisibilityListener listener) {
        this.visibilityListener = listener;
        if (controller != null) controller.setVisibilityListener(listener);
    }

    public void setActionInterceptor(@Nullable ShortsPlayerControlView.ActionInterceptor interceptor) {
        this.actionInterceptor = interceptor;
        if (controller != null) controller.setActionInterceptor(interceptor);
    }

    public void setErrorMessageProvider(@Nullable ErrorMessageProvider<? super PlaybackException> provider) {
        this.errorMessageProvider = provider;
        updateError();
    }

    public void setCustomErrorMessage(@Nullable CharSequence message) {
        this.customErrorMessage = message;
        updateError();
    }

    public void setControllerEnabled(boolean enabled) {
        this.controllerEnabled = enabled;
        if (!enabled && controller != null) controller.hide();
    }

    public void setLoading(boolean show) {
        loading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showControllerView() {
        if (controllerEnabled && controller != null) controller.show(false);
    }

    public boolean isShowingError() {
        return error.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Player current = player;
        // Only key-down is handled here, and only the four media keys; key-ups and all other keys
        // go to the normal dispatch.
        if (current != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    if (current.isPlaying()) current.pause();
                    else current.play();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    current.play();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    current.pause();
                    return true;
                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Source order: custom message, then the provider's text for the player's current error, then
     * the exception's own message. For example, with no custom message, an error and no provider,
     * e.getMessage() shows. A null result hides the text, and only the provider Pair's string is
     * used.
     */
    private void updateError() {
        CharSequence message = customErrorMessage;
        PlaybackException e = player != null ? player.getPlayerError() : null;
        if (message == null && e != null && errorMessageProvider != null) {
            Pair<Integer, String> p = errorMessageProvider.getErrorMessage(e);
            message = p.second;
        }
        if (message == null && e != null) message = e.getMessage();
        error.setText(message);
        error.setVisibility(message != null ? View.VISIBLE : View.GONE);
    }
}
