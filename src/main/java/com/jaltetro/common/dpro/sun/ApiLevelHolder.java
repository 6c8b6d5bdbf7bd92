/*
 * Derives four consecutive level numbers, 22 to 25, and maps the running Android version to either
 * the first of them or a legacy value of 0.
 */
package com.jaltetro.common.dpro.sun;

import android.os.Build;

public final class ApiLevelHolder {
    private final static int LEGACY_LEVEL = 0;
    private final static int BASE_LEVEL = 20;
    private final static int BASE_OFFSET = 2;

    private static int LEVEL_A = 22;
    private static int LEVEL_B = 23;
    private static int LEVEL_C = 24;
    private static int LEVEL_D = 25;

    public final static ApiLevelHolder INSTANCE = new ApiLevelHolder();

    static {
        // 20 plus 2 gives 22 for LEVEL_A, and the next three follow as 23, 24 and 25, overwriting
        // the identical declaration values.
        int level = BASE_LEVEL + BASE_OFFSET;
        LEVEL_A = level;
        LEVEL_B = level + 1;
        LEVEL_C = level + 2;
        LEVEL_D = level + 3;
    }

    public final int getLevelA() {
        return LEVEL_A;
    }

    public final int getLevelB() {
        return LEVEL_B;
    }

    public final int getLevelC() {
        return LEVEL_C;
    }

    public final int getLevelD() {
        return LEVEL_D;
    }

    public final int resolveLevel() {
        int result = LEGACY_LEVEL;
        // On API 26 (Android O) or newer resolveLevel returns 22; on older devices it returns 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = LEVEL_A;
        }
        return result;
    }

    private ApiLevelHolder() {
    }
}
