/*
 * Exercises the reader view's paging engine without any network. Small subclasses supply in-memory
 * chapters and no-op config, theme and touch hooks. open builds a view with two chapters of 300
 * paragraphs each and lays it out at 1080 by 1920 so the factory pages the first chapter. The
 * tests then turn pages by direct call, by animation and by drag. finishAnimation advances the
 * main looper and lets the scroller settle, so animated turns are checked both during and after
 * the turn. The last test swaps in a reader that fails part way through, to check that a read
 * error leaves no pages.
 */
package com.dalmeria.readerlib.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalmeria.readerlib.ReadConfig;
import com.dalmeria.readerlib.ReadTheme;
import com.dalmeria.readerlib.ReaderView;
import com.dalmeria.readerlib.anim.PageAnimation;
import com.dalmeria.readerlib.listener.TouchListener;
import com.dalmeria.readerlib.model.ChapterData;
import com.dalmeria.readerlib.model.LinkableData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Each test builds its own view and factory, so no paging state carries over between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderEngineTest {

    /**
     * Fixed chapter whose content is the given text; every chapter reports book 1.
     */
    static class Chapter extends ChapterData {
        private final int id;
        private final String text;

        Chapter(int id, String text) {
            this.id = id;
            this.text = text;
        }

        @Override public String getChapterContent() { return text; }
        @Override public int getChapterId() { return id; }
        @Override public String getChapterTitle() { return "Chapter " + id; }
        @Override public int getBookId() { return 1; }
    }

    /** Chapters held in memory; the factory pages them like the app's network factory does. */
    static class Factory extends PageFactory {
        Factory(ReaderView view, ReadConfig config, ReadTheme theme) {
            super(view, config, theme);
        }

        /**
         * Adds the chapters to the factory's list and marks the list ready, which has to happen
         * before layout pages the first chapter.
         */
        void load(List<ChapterData> chapters) {
            getMChapterList().addAll(chapters);
            setChapterListPrepare(true);
        }

        @Override public String getPageStatusText(PageStatus status) { return status.name(); }
        /**
         * Every chapter counts as already present, so paging reads it at once through
         * getChapterReader.
         */
        @Override protected boolean hasChapterData(ChapterData chapter) { return true; }
        @Override protected BufferedReader getChapterReader(ChapterData chapter) {
            return new BufferedReader(new StringReader(chapter.getChapterContent()));
        }
        /**
         * Preloading and chapter list refresh do nothing, since all chapters are already in
         * memory.
         */
        @Override protected void preLoadNextChapter() { }
        @Override protected void cancelPreLoadNextChapter() { }
        @Override public void refreshChapterList() { }
    }

    /**
     * The setters are no-ops, so the base class's default sizes and spacing apply.
     */
    static class Config extends ReadConfig {
        @Override public void setLineInterval(int lineInterval) { }
        @Override public void setNumSize(int numSize) { }
        @Override public void setParagraphSize(int paragraphSize) { }
        @Override public void setTextSize(float textSize) { }
        @Override public void setTitleInterval(int titleInterval) { }
        @Override public void setTitleParagraphSize(int titleParagraphSize) { }
        @Override public void setTitleSize(float titleSize) { }
        @Override public void setTypeface(Typeface typeface) { }
    }

    static class Theme extends ReadTheme {
        /**
         * The mode is stored with setMPageMode because the public setPageMode below is overridden
         * as a no-op.
         */
        Theme(PageMode mode) { setMPageMode(mode); }
        @Override public void setTextColor(int textColor) { }
        @Override public void setHeaderColor(int textColor) { }
        @Override public void setFooterColor(int textColor) { }
        @Override public void setBgColor(int bgColor) { }
        @Override public void setParagraphSelectionColor(int color) { }
        @Override public void setParagraphSelectionDarkColor(int color) { }
        @Override public void setMarkTextColor(int color) { }
        @Override public void setBgBitmap(Bitmap bg) { }
        @Override public void setPageMode(PageMode pageMode) { }
    }

    static class Touch implements TouchListener {
        @Override public void cancel() { }
        @Override public void center() { }
        @Override public void nextPage() { }
        @Override public void onEventDown(int touchX, int touchY, MotionEvent event) { }
        @Override public void onEventMove(MotionEvent event) { }
        @Override public void onEventUp(int touchX, int touchY, boolean isHighLight, MotionEvent event) { }
        @Override public boolean onInterceptTurnPage(PageAnimation.Direction direction) { return false; }
        @Override public void onMarker(LinkableData data) { }
        /**
         * onTouch returns true and onInterceptTurnPage returns false, so touches reach the view
         * and no turn is blocked.
         */
        @Override public boolean onTouch(int touchX, int touchY) { return true; }
        @Override public void prePage() { }
    }

    private ReaderView view;
    private Factory factory;

    private void open(PageMode mode) {
        view = new ReaderView(RuntimeEnvironment.getApplication());
        factory = new Factory(view, new Config(), new Theme(mode));
        StringBuilder text = new StringBuilder();
        // 300 paragraphs give each chapter more than two pages at this view size, which the first
        // test asserts.
        for (int i = 1; i <= 300; i++) {
            text.append("Paragraph ").append(i).append(" of the chapter, long enough to fill a line of the page.\n");
        }
        // Two chapters, ids 10 and 11, so turning past the last page of the first one has
        // somewhere to go.
        factory.load(Arrays.asList(new Chapter(10, text.toString()), new Chapter(11, text.toString())));
        view.setTouchListener(new Touch());
        // Exact measure and layout at 1080 by 1920 give the view its size; right after open the
        // factory is expected to report STATUS_FINISH with its pages ready.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private void finishAnimation() {
        // Advancing the main looper by one second outlasts the turn animation, and computeScroll
        // then lets the view see that the scroller has finished.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        view.computeScroll();
    }

    @Test
    public void pagesTextAndTurnsForwardAndBack() {
        open(PageMode.NONE);
        assertEquals(PageStatus.STATUS_FINISH, factory.getPageStatus());
        assertTrue(factory.getCurPageList().size() > 2);
        assertEquals(0, factory.getCurPage().getPosition());

        // With PageMode.NONE each turn completes at once: the position goes from 0 to 1 and back
        // to 0.
        assertTrue(view.autoNextPage());
        assertEquals(1, factory.getCurPage().getPosition());
        assertTrue(view.autoPrevPage());
        assertEquals(0, factory.getCurPage().getPosition());
    }

    @Test
    public void lastPageTurnsIntoNextChapter() {
        open(PageMode.NONE);
        // From the last page of chapter 10, next moves to the first page of chapter 11, which is
        // list position 1.
        factory.skipToPage(factory.getCurPageList().size() - 1);
        assertTrue(factory.next());
        assertEquals(1, factory.getChapterPos());
        assertEquals(11, factory.getCurPage().getChapterId());
        assertEquals(0, factory.getCurPage().getPosition());
    }

    @Test
    public void coverAnimationRunsUntilTheScrollerEnds() {
        open(PageMode.COVER);
        // With COVER the current page becomes 1 as soon as the turn starts, while the animation is
        // still running, and it stays 1 after the animation ends.
        assertTrue(view.autoNextPage());
        assertTrue(view.isRunning());
        assertEquals(1, factory.getCurPage().getPosition());
        finishAnimation();
        assertFalse(view.isRunning());
        assertEquals(1, factory.getCurPage().getPosition());
    }

    @Test
    public void dragBackCancelsTheTurn() {
        open(PageMode.SLIDE);
        long t = SystemClock.uptimeMillis();
        // All events share one timestamp; x falls from 800 to 500, a 300 px drag to the left that
        // starts a forward turn to page 1.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 800f, 900f, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 500f, 900f, 0));
        assertEquals(1, factory.getCurPage().getPosition());
        // Moving back right to 600 before lifting reverses the drag, so once the animation ends
        // the turn is cancelled and page 0 is current again.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 600f, 900f, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 600f, 900f, 0));
        finishAnimation();
        assertFalse(view.isRunning());
        assertEquals(0, factory.getCurPage().getPosition());
    }

    @Test
    public void chapterThatFailsToReadIsAnErrorNotAShortChapter() {
        view = new ReaderView(RuntimeEnvironment.getApplication());
        factory = new Factory(view, new Config(), new Theme(PageMode.NONE)) {
            @Override protected BufferedReader getChapterReader(ChapterData chapter) {
                return new BufferedReader(new StringReader(chapter.getChapterContent())) {
                    private int lines;
                    @Override public String readLine() throws IOException {
                        // The first 100 reads succeed and the 101st throws, so the failure hits
                        // part way through the 300 lines.
                        if (++lines > 100) throw new IOException("read failed");
                        return super.readLine();
                    }
                };
            }
        };
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 300; i++) {
            text.append("Paragraph ").append(i).append(" of the chapter, long enough to fill a line of the page.\n");
        }
        factory.load(Arrays.asList(new Chapter(10, text.toString())));
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        // The read error sets the status to STATUS_ERROR and leaves no page list, instead of pages
        // built from the 100 lines that were read.
        assertEquals(PageStatus.STATUS_ERROR, factory.getPageStatus());
        assertNull(factory.getCurPageList());
    }
}
