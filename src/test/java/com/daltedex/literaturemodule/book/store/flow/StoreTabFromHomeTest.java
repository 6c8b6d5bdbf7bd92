package com.daltedex.literaturemodule.book.store.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.library.utils.ShadowMMKV;
import com.daltedex.smartdialer.home.HomeActivity;
import com.dorvitec.business.config.SettingId;
import com.dorvitec.business.utils.SettingsStore;
import com.dorvitec.business.wwkk;
import com.hifiction.novel.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.AppServer;

/** The home screen's store tab loads the store's modules from the server and lists them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMMKV.class, instrumentedPackages = "com.tencent.mmkv")
public class StoreTabFromHomeTest {

    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start(0);
        wwkk.attach(RuntimeEnvironment.getApplication());
        PreferenceStore.INSTANCE.putString("KEY_CURRENT_HOST_454675869709887654", server.baseUrl());
        PreferenceStore.INSTANCE.putBoolean("LAGREE_AGREEMENT", true);
        // an install activated before: the store waits for activation
        SettingsStore.Companion.getInstance().setString(SettingId.ACTIVATE_TOKEN, "tok");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void storeTabListsTheServersModules() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        activity.findViewById(R.id.item_store).performClick();
        StoreFlowFragment store = null;
        RecyclerView list = null;
        for (int i = 0; i < 100 && (list == null || list.getAdapter().getItemCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof StoreFlowFragment && !f.isHidden()) store = (StoreFlowFragment) f;
            }
            if (store != null) list = store.getView().findViewById(R.id.recycler);
            Thread.sleep(50);
        }
        // the server's modules, with the you-may-like tags put before the you-may-like books
        assertEquals(5, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("Popular Picks", ((TextView) first.findViewById(R.id.tv_module_title)).getText().toString());
        assertEquals("The Cartographer's Lie", ((TextView) first.findViewById(R.id.tv_book_name_new)).getText().toString());
    }
}
