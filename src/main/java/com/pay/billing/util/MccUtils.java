package com.pay.billing.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/** The mobile country code of the SIM, recorded with each purchase. */
public final class MccUtils {
    private MccUtils() {
    }

    /** The MCC (first three digits of the SIM operator), or 0 when there is no SIM. */
    public static int getMcc(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm == null ? null : tm.getSimOperator();
            if (operator != null && operator.length() >= 3) {
                return Integer.parseInt(operator.substring(0, 3));
            }
        } catch (RuntimeException e) {
            // no SIM information
        }
        return 0;
    }
}
