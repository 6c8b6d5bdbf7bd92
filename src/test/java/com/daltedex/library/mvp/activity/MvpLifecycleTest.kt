package com.daltedex.library.mvp.activity

import android.os.Bundle
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.base.contract.MvpPresenter
import com.daltedex.library.mvp.model.DefaultModel
import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.library.utils.ShadowMMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A screen creates its presenter, attaches itself, forwards its lifecycle and lets go on destroy. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMMKV::class], instrumentedPackages = ["com.tencent.mmkv"])
class MvpLifecycleTest {

    class RecordingPresenter : BasePresenter<MvpContract, MvpPresenter>(), MvpBinder {
        val calls = mutableListOf<String>()
        override fun getModelClass(): Class<out MvpPresenter> = DefaultModel::class.java
        override fun onCreate() { super.onCreate(); calls += "create" }
        override fun onResume() { calls += "resume" }
        override fun onPause() { calls += "pause" }
        override fun onDestroy() { super.onDestroy(); calls += "destroy" }
    }

    class ScreenActivity : BaseMvpAppCompatActivity<MvpBinder>(), MvpContract {
        var initialised = false
        override fun getLayoutId(): Int = 0
        override fun registerPresenter(): Class<out MvpBinder> = RecordingPresenter::class.java
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
            super.onCreate(savedInstanceState)
        }
        override fun initData() { initialised = true }
        fun presenterNow() = presenter as RecordingPresenter?
    }

    @Test
    fun presenterFollowsTheScreen() {
        val controller = Robolectric.buildActivity(ScreenActivity::class.java).setup()
        val activity = controller.get()
        val presenter = activity.presenterNow()!!
        assertSame(activity, presenter.getView())
        assertEquals(true, activity.initialised)

        controller.pause().stop().destroy()
        assertEquals(listOf("create", "resume", "pause", "destroy"), presenter.calls)
        assertNull(presenter.getView())
        assertNull(activity.presenterNow())
    }
}
