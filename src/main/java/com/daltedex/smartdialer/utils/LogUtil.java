/*
 * Writes trace lines through TPLog that name an object, its class and a method, tagged with the
 * class's simple name and prefixed with "-K- ".
 */
package com.daltedex.smartdialer.utils;

import android.text.TextUtils;

import com.daltedex.base.tplog.TPLog;

public class LogUtil {
	
	public static void log(final Object o, final String method) {
		logDetailed(o, method, null);
	}

	public static void logDetailed(final Object o, final String method, final String msg, Object... extra_args) {
		String hash_code;
		if (o == null) {
			// %12s right-aligns to width 12: null gives six spaces then "[null]", and hash code
			// 0x1a2b gives "[0x00001a2b]", which fills all 12 characters.
			hash_code = String.format("obj=%12s", "[null]");
		} else {
			hash_code = String.format("obj=%12s", String.format("[0x%08x]", o.hashCode()));
		}
		
		String class_name;
		if ((o instanceof Class<?>)) {
			class_name = ((Class<?>) o).getSimpleName();
		} else if (o != null) {
			class_name = o.getClass().getSimpleName();
		} else {
			class_name = "null";
		}

		String method_invocation = String.format("%s %s.%s", hash_code, class_name, method);
        if (TextUtils.isEmpty(msg)) {
            logTagged(class_name, method_invocation);
        } else {
            // msg becomes part of the format string that is filled from extra_args; when msg is
            // empty, the extra arguments are dropped.
            logTagged(class_name, String.format("%s %s", method_invocation, msg), extra_args);
        }
	}

    public static void logTagged(String tag, String format, Object... args) {
        TPLog.write(null, 1, 4, tag, "-K- " + format, args);
    }
	
}
