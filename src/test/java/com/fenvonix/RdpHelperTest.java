/*
 * With no lock set, getLock() returns null and reportRdp on the shared instance throws
 * NullPointerException instead of reporting.
 */
package com.fenvonix;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;

import org.junit.Test;

public class RdpHelperTest {

    @Test
    public void nothingIsReportedBeforeAReporterIsSet() {
        // The analytics tracker only reports while getLock() is non-null.
        assertNull(RdpHelper.Companion.getLock());
        assertThrows(NullPointerException.class,
                () -> RdpHelper.Companion.getInstance().reportRdp(3, new HashMap<>()));
    }
}
