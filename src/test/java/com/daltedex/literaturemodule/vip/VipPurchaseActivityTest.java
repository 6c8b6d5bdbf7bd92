/*
 * Robolectric test that shows the VIP success dialog on the purchase screen and recreates the
 * activity, as a rotation does. It then checks that the restored dialog still shows the credited
 * coins as +100. setUp starts a local AppServer on a free port and points the stored host and
 * Retrofit's domain at it; tearDown stops it.
 */
package com.daltedex.literaturemodule.vip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.daltedex.library.core.AppHostUrlManager;
import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.literaturemodule.R;
import com.daltedex.literaturemodule.vip.dialog.VipSuccessDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import me.jessyan.retrofiturlmanager.RetrofitUrlManager;
import server.AppServer;

/** The VIP purchase screen: the success popup after a purchase keeps the coins it credits. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class VipPurchaseActivityTest {

    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        RetrofitUrlManager.getInstance().setGlobalDomain(AppHostUrlManager.INSTANCE.getCurrentHost());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void successPopupKeepsItsCoinsWhenTheScreenRotates() {
        ActivityController<VipPurchaseActivity> controller = Robolectric.buildActivity(VipPurchaseActivity.class).setup();
        // Shown with sku1, order1, 100, 10 and 5. Only the 100 is checked, as the "+100" coin
        // label.
        VipSuccessDialog.Companion.show(controller.get().getSupportFragmentManager(), "sku1", "order1", 100, 10, 5);
        // Idling runs the pending fragment transaction, so the dialog is added before the
        // recreate.
        shadowOf(Looper.getMainLooper()).idle();

        // Recreating destroys and rebuilds the activity. The fragment manager restores the dialog
        // as a new instance, so values kept only in fields set by show are gone afterwards.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        // Found by the tag VipSuccessDialog, so show has to add the dialog under exactly that tag.
        DialogFragment success = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("VipSuccessDialog");
        assertEquals("+100", ((TextView) success.requireView().findViewById(R.id.tv_coin)).getText().toString());
    }
}
