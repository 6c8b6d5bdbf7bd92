/*
 * Wraps the push's data object and hands out views of its action, show and content sub-objects.
 * Each getter builds a fresh wrapper over the sub-object. A missing sub-object gives a wrapper
 * over null, so every read on it answers absent, false or "".
 */
package com.fenreto.d.A;

import org.json.JSONObject;

import static com.fenreto.d.A.RecommendAndroidPushSchemaV1.Json;

/** The app's own data in a push: the click action, show flags, images and a free extension. */
public final class AndroidCustomData {
    private final JSONObject json;

    AndroidCustomData(JSONObject json) {
        this.json = json;
    }

    public boolean hasAction() {
        return Json.object(json, "action") != null;
    }

    public Action getAction() {
        // Never null: with no action object, getActionType gives OTHER and getActionUrl gives
        // null.
        return new Action(Json.object(json, "action"));
    }

    public boolean hasExtension() {
        return Json.has(json, "extension");
    }

    public String getExtension() {
        return Json.string(json, "extension");
    }

    public Show getShow() {
        return new Show(Json.object(json, "show"));
    }

    public Content getContent() {
        return new Content(Json.object(json, "content"));
    }

    /** What a click on the notification does. */
    public static final class Action {
        private final JSONObject json;

        Action(JSONObject json) {
            this.json = json;
        }

        public boolean hasActionType() {
            return Json.has(json, "action_type", "actionType");
        }

        public ActionType getActionType() {
            // Anything unreadable ends as OTHER. Absent, "9" and "foo" all give OTHER, and
            // "webview" or 2 give WEBVIEW.
            ActionType t = ActionType.parse(Json.value(json, "action_type", "actionType"));
            return t == null ? ActionType.OTHER : t;
        }

        public boolean hasActionUrl() {
            return Json.has(json, "action_url", "actionUrl");
        }

        /** Null when the push names no URL. */
        public String getActionUrl() {
            // Separates absent (null) from present-but-empty (""), which Json.string alone would
            // merge.
            return hasActionUrl() ? Json.string(json, "action_url", "actionUrl") : null;
        }

        public enum ActionType {
            OTHER(0), CUSTOM_TAB(1), WEBVIEW(2), DEEPLINK(3), STORE_LINK(4), PKG_NAME(5), BROWSER(6);

            private final int number;

            ActionType(int number) {
                this.number = number;
            }

            public int getNumber() {
                return number;
            }

            /** The type with this number, or null. */
            public static ActionType forNumber(int number) {
                for (ActionType t : values()) {
                    if (t.number == number) return t;
                }
                return null;
            }

            static ActionType parse(Object v) {
                if (v == null) return null;
                // JSON numbers are cut to int, so 2.7 is taken as 2, WEBVIEW.
                if (v instanceof Number) return forNumber(((Number) v).intValue());
                String s = String.valueOf(v).trim();
                for (ActionType t : values()) {
                    if (t.name().equalsIgnoreCase(s)) return t;
                }
                // Tried after the names, so "3" gives DEEPLINK and an unknown number gives null.
                try {
                    return forNumber(Integer.parseInt(s));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
    }

    /** Show flags: skip when the app was killed by the user; icon only, without text. */
    public static final class Show {
        private final JSONObject json;

        Show(JSONObject json) {
            this.json = json;
        }

        /**
         * False when absent. Only a Boolean true or the text "true" in any case gives true; 1
         * gives false.
         */
        public boolean getNotShowAlive() {
            return Json.bool(json, "not_show_alive", "notShowAlive");
        }

        public boolean getOnlyShowIcon() {
            return Json.bool(json, "only_show_icon", "onlyShowIcon");
        }
    }

    /** Images of the expanded notification. */
    public static final class Content {
        private final JSONObject json;

        Content(JSONObject json) {
            this.json = json;
        }

        public boolean hasLargeImage() {
            // An empty string counts as no image.
            return !getLargeImage().isEmpty();
        }

        public String getLargeImage() {
            return Json.string(json, "large_image", "largeImage");
        }
    }
}
