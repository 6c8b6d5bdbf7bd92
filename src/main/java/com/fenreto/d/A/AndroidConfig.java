/*
 * Reads a push's Android config from its JSON, which may be null. The only field read is priority,
 * mapped onto the platform notification priority numbers.
 */
package com.fenreto.d.A;

import org.json.JSONObject;

import static com.fenreto.d.A.RecommendAndroidPushSchemaV1.Json;

/** Android delivery options of a push. */
public final class AndroidConfig {
    private final JSONObject json;

    AndroidConfig(JSONObject json) {
        this.json = json;
    }

    public boolean hasPriority() {
        return Json.has(json, "priority");
    }

    /**
     * Gives DEFAULT both when priority is absent and when it is unreadable, so use hasPriority to
     * tell the two apart.
     */
    public Priority getPriority() {
        return Priority.parse(Json.value(json, "priority"));
    }

    /** Notification priority; the numbers are the platform's (NotificationCompat.PRIORITY_*). */
    public enum Priority {
        MIN(-2), LOW(-1), DEFAULT(0), HIGH(1), MAX(2);

        private final int number;

        Priority(int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }

        /**
         * Accepts the name, the PRIORITY_ prefixed name (in any case) or the number as text.
         * "high", "PRIORITY_HIGH" and 1 all give HIGH, while 1.0 reads as "1.0" and falls back to
         * DEFAULT.
         */
        static Priority parse(Object v) {
            if (v == null) return DEFAULT;
            String s = String.valueOf(v).trim();
            for (Priority p : values()) {
                if (p.name().equalsIgnoreCase(s) || ("PRIORITY_" + p.name()).equalsIgnoreCase(s)
                        || String.valueOf(p.number).equals(s)) {
                    return p;
                }
            }
            return DEFAULT;
        }
    }
}
