package com.daltedex.library.utils

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.daltedex.library.app.AppCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToastUtilsTest {

    @Test
    fun showsTextWithTheApplicationContextAndSkipsBlank() {
        AppCompat.init(ApplicationProvider.getApplicationContext<Application>())
        ToastUtils.showToast("   ")
        assertNull(ShadowToast.getLatestToast())

        ToastUtils.showToast("saved")
        assertEquals("saved", ShadowToast.getTextOfLatestToast())
    }
}
