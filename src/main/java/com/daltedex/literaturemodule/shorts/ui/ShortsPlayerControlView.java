/*
 * Builds its column of views in code and anchors it to the bottom. A main-thread Handler runs two
 * jobs: hideAction, posted by scheduleHide, and progressAction, which reposts itself each second
 * while polling is allowed. The showing flag ties them together: hide clears it and cancels both
 * jobs, show and forceShow set it, and updateProgress keeps polling only while it is set.
 * resumePlay swaps the player in, and the toggle, retry, seek and progress paths read it.
 */
package com.daltedex.literaturemodule.shorts.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Player;

/**
 * The shorts page's shared controller: title, episode count, like and playlist buttons, a time bar
 * and the play/pause button. It follows the player given to {@link #resumePlay}, hides itself 3 s
 * after being shown (unless told to stay), and reports showing/hiding to its VisibilityListener.
 * Plays and retries pass through the ActionInterceptor first.
 */
public class ShortsPlayerControlView extends FrameLayout {

    /** Told when the controller hides (fullscreen) or shows. */
    public interface VisibilityListener {
        void onControllerVisibilityChanged(boolean isFullscreen, boolean allowAutoHide);
    }

    /** Gets first say on play and retry presses, and hears every control action. */
    public interface ActionInterceptor {
        boolean interceptRetry();

        boolean interceptPlay();

        void onAction(String action);
    }

    private static final long HIDE_DELAY_MS = 3000L;

    public final TextView titleView;
    public final TextView episodesView;
    public final TextView likeView;
    public final TextView playlistsView;
    private final SeekBar timeBar;
    /**
     * Bound to the main looper, so posted hide and progress jobs run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Built once, so removeCallbacks cancels the very Runnable instances that were posted.
     */
    private final Runnable hideAction = this::hide;
    private final Runnable progressAction = this::updateProgress;

    @Nullable private Player player;
    @Nullable private ImageButton playerButton;
    @Nullable private VisibilityListener visibilityListener;
    @Nullable private ActionInterceptor actionInterceptor;
    /**
     * Starts true because the view begins visible; a first show() therefore sees no change and
     * does not call the listener.
     */
    private boolean showing = true;
    private int bottomInset;

    public ShortsPlayerControlView(Context context) {
        this(context, null);
    }

    public ShortsPlayerControlView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        episodesView = new TextView(context);
        likeView = new TextView(context);
        playlistsView = new TextView(context);
        timeBar = new SeekBar(context);
        column.addView(titleView);
        column.addView(episodesView);
        column.addView(likeView);
        column.addView(playlistsView);
        column.addView(timeBar);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        timeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging cancels the pending hide so the controller stays up during a seek;
                // stopping the drag schedules it again.
                handler.removeCallbacks(hideAction);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (player != null) {
                    // The bar counts whole seconds, as set in updateProgress, so progress 42 seeks
                    // to 42000 ms.
                    player.seekTo(seekBar.getProgress() * 1000L);
                    notifyAction("seek");
                }
                scheduleHide();
            }
        });
        // A tap toggles the controller; a tap-shown controller uses keep=true and stays until the
        // next tap or hide().
        setOnClickListener(v -> {
            if (showing) hide();
            else show(true);
        });
    }

    public void setVisibilityListener(@Nullable VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    public void setActionInterceptor(@Nullable ActionInterceptor interceptor) {
        this.actionInterceptor = interceptor;
    }

    /** The page's own play/pause button, driven by this controller. */
    public void setPlayerButton(@Nullable ImageButton button) {
        this.playerButton = button;
        if (button != null) {
            button.setOnClickListener(v -> togglePlay());
        }
    }

    /** Follows [player] from now on and starts it, unless the interceptor takes the play. */
    public void resumePlay(@Nullable Player player) {
        this.player = player;
        // A null player is still stored, so later toggles, retries and progress updates do
        // nothing.
        if (player == null) return;
        // When the interceptor takes the play, the player is still followed but not started, and
        // the bar is not refreshed.
        if (actionInterceptor != null && actionInterceptor.interceptPlay()) return;
        player.play();
        updateProgress();
    }

    public void togglePlay() {
        Player current = player;
        if (current == null) return;
        if (current.isPlaying()) {
            current.pause();
            notifyAction("pause");
        } else {
            // Only starting asks the interceptor; pausing never does. An idle player (never
            // prepared, or stopped or failed) must be prepared before play, and the interceptor
            // may take that over as a retry.
            if (actionInterceptor != null && actionInterceptor.interceptPlay()) return;
            if (current.getPlaybackState() == Player.STATE_IDLE) {
                if (actionInterceptor != null && actionInterceptor.interceptRetry()) return;
                current.prepare();
            }
            current.play();
            notifyAction("play");
        }
        updateProgress();
    }

    /** Retry after an error: the interceptor may restart the episode itself. */
    public void retry() {
        // Unlike togglePlay, this prepares even when the player is not idle and reports no action.
        if (actionInterceptor != null && actionInterceptor.interceptRetry()) return;
        if (player != null) {
            player.prepare();
            player.play();
        }
    }

    public boolean isShowing() {
        return showing;
    }

    /** Shows the controller; with [keep] it stays until hidden, otherwise it hides after 3 s. */
    public void show(boolean keep) {
        setVisibility(View.VISIBLE);
        // Read before showing is set, so the listener hears only a hidden-to-shown switch, with
        // isFullscreen false and allowAutoHide true when the hide timer runs.
        boolean changed = !showing;
        showing = true;
        handler.removeCallbacks(hideAction);
        if (!keep) scheduleHide();
        if (changed && visibilityListener != null) {
            visibilityListener.onControllerVisibilityChanged(false, !keep);
        }
        updateProgress();
    }

    /** Shows it without telling the listener. */
    public void forceShow(boolean keep) {
        setVisibility(View.VISIBLE);
        // Unlike show, it does not call updateProgress, so progress polling is not restarted here.
        showing = true;
        handler.removeCallbacks(hideAction);
        if (!keep) scheduleHide();
    }

    public void hide() {
        // Both jobs are cancelled before the showing check, so hide on a hidden controller still
        // stops a stray hide or progress job; the listener then gets (true, true).
        handler.removeCallbacks(hideAction);
        handler.removeCallbacks(progressAction);
        if (!showing) return;
        showing = false;
        setVisibility(View.GONE);
        if (visibilityListener != null) {
            visibilityListener.onControllerVisibilityChanged(true, true);
        }
    }

    public void setTimeBarEnable(boolean enable) {
        timeBar.setEnabled(enable);
    }

    /** Keeps the controls above a bottom inset of [inset] pixels. */
    public void setAnimation(int inset) {
        bottomInset = inset;
        // Only the bottom padding changes and the other sides keep their values; the inset applies
        // at once with no animation.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), bottomInset);
    }

    private void scheduleHide() {
        // Removing first keeps at most one hide pending, so repeated shows restart the 3 s count
        // instead of stacking hides.
        handler.removeCallbacks(hideAction);
        handler.postDelayed(hideAction, HIDE_DELAY_MS);
    }

    private void notifyAction(String action) {
        if (actionInterceptor != null) actionInterceptor.onAction(action);
    }

    private void updateProgress() {
        handler.removeCallbacks(progressAction);
        Player current = player;
        if (current == null) return;
        // getDuration is negative while unknown (C.TIME_UNSET), and clamping keeps the bar's max
        // at 0 then. Example: 95400 ms gives max 95, and a position of 12900 ms gives progress 12.
        long duration = Math.max(0, current.getDuration());
        timeBar.setMax((int) (duration / 1000));
        timeBar.setProgress((int) (current.getCurrentPosition() / 1000));
        if (playerButton != null) {
            playerButton.setSelected(current.isPlaying());
        }
        // Polling goes on only while shown and playing, or buffering with play requested. A paused
        // or ended player is drawn once and not polled again until another call.
        if (showing && (current.isPlaying()
                || (current.getPlayWhenReady() && current.getPlaybackState() == Player.STATE_BUFFERING))) {
            handler.postDelayed(progressAction, 1000L);
        }
    }
}
