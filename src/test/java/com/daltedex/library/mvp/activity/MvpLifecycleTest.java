/*
 * Builds a real activity through Robolectric to check how the MVP base activity drives its
 * presenter. The activity names the presenter class and the base creates it. The presenter records
 * each lifecycle call it gets in a list, and the test compares that list and the attached view
 * before and after destroy. The test finds the presenter instance through a static field set in
 * its constructor.
 */
package com.daltedex.library.mvp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.daltedex.library.base.contract.MvpBinder;
import com.daltedex.library.base.contract.MvpContract;
import com.daltedex.library.base.contract.MvpPresenter;
import com.daltedex.library.mvp.model.DefaultModel;
import com.daltedex.library.mvp.presenter.BasePresenter;
import com.daltedex.library.utils.ShadowMMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A screen creates its presenter, attaches itself, forwards its lifecycle and lets go on destroy. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class MvpLifecycleTest {

    public static class RecordingPresenter extends BasePresenter<MvpContract, MvpPresenter> implements MvpBinder {
        /**
         * Set by the constructor, so it points to the presenter the activity created most
         * recently.
         */
        static RecordingPresenter last;
        final List<String> calls = new ArrayList<>();

        public RecordingPresenter() {
            last = this;
        }

        @Override
        public Class<? extends MvpPresenter> getModelClass() {
            // Returns the stock model class, which the base presenter receives through this hook.
            return DefaultModel.class;
        }

        @Override
        public void onCreate() {
            // super.onCreate runs before recording, so the base presenter's own setup happens
            // first.
            super.onCreate();
            calls.add("create");
        }

        @Override
        public void onResume() {
            // Resume and pause only record; create and destroy also call up to the base.
            calls.add("resume");
        }

        @Override
        public void onPause() {
            calls.add("pause");
        }

        @Override
        public void onDestroy() {
            // super.onDestroy runs first; the test expects the view to be detached after destroy.
            super.onDestroy();
            calls.add("destroy");
        }
    }

    public static class ScreenActivity extends BaseMvpAppCompatActivity<MvpBinder> implements MvpContract {
        boolean initialised;

        @Override
        public int getLayoutId() {
            // Layout id 0: the screen has no layout.
            return 0;
        }

        @Override
        public Class<? extends MvpBinder> registerPresenter() {
            return RecordingPresenter.class;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // An AppCompat theme has to be set before super.onCreate, since AppCompat activities
            // require one.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void initData() {
            // Marks that the base activity called initData during creation.
            initialised = true;
        }
    }

    @Test
    public void presenterFollowsTheScreen() {
        // setup drives create, start, post-create, resume and visible, so the presenter sees
        // create and resume.
        ActivityController<ScreenActivity> controller = Robolectric.buildActivity(ScreenActivity.class).setup();
        ScreenActivity activity = controller.get();
        RecordingPresenter presenter = RecordingPresenter.last;
        assertSame(activity, presenter.getView());
        assertTrue(activity.initialised);

        controller.pause().stop().destroy();
        // Only the four overridden callbacks record anything, so stop leaves no entry.
        assertEquals(Arrays.asList("create", "resume", "pause", "destroy"), presenter.calls);
        assertNull(presenter.getView());
    }
}
