/*
 * Checks that ServerLocator chooses a Region from the device's network operator, falling back to
 * US when neither the operator nor the locale gives one, and turns that region into a server URL
 * through the LocatingAssist set in setUp. The assist builds each RegionInfo from the region's own
 * enum name, so every expected server is the local base followed by the lowercased region code.
 */
package com.dorvitec.business.locating;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.jetbrains.annotations.NotNull;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Locating: the server region comes from the network operator, and its server from the config. */
@RunWith(RobolectricTestRunner.class)
public class ServerLocatorTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setAssist is static, so the assist set here stays in place for every test of the class
        // and is replaced before each one.
        ServerLocator.setAssist(new LocatingAssist() {
            @NotNull
            @Override
            public Context getContext() {
                return app;
            }

            @NotNull
            @Override
            public RegionInfo getRegionConfig(@NotNull Region region) {
                return new RegionInfo() {
                    @NotNull
                    @Override
                    public String getRegionCode() {
                        // Lowercased enum name, so Region.EU gives "eu" and its server URL ends in
                        // /eu.
                        return region.name().toLowerCase();
                    }

                    @NotNull
                    @Override
                    public String getRegionName() {
                        return region.name();
                    }

                    @Override
                    public String getServer() {
                        return "http://127.0.0.1:8080/" + getRegionCode();
                    }

                    @Override
                    public String getLocale() {
                        // No region has a locale here, so only the operator can select a region.
                        return null;
                    }
                };
            }
        });
    }

    @Test
    public void germanOperatorIsServedFromEurope() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // This operator code is expected to map to Region.EU; getActiveRegion(false) reads it and
        // getActiveOperator returns that region's server.
        shadowOf(tm).setNetworkOperator("26201");

        assertEquals(Region.EU, ServerLocator.getActiveRegion(false));
        assertEquals("http://127.0.0.1:8080/eu", ServerLocator.getActiveOperator());
    }

    @Test
    public void unknownOperatorAndLocaleFallBackToUs() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // An empty operator code and no locale match leave the locator with its fallback,
        // Region.US.
        shadowOf(tm).setNetworkOperator("");
        assertEquals(Region.US, ServerLocator.getActiveRegion(false));
    }
}
