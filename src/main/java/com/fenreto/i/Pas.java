/*
 * Record kinds, with the sub-type enums that give each record's type string. Each type string is
 * the constant's name in lower snake case.
 */
package com.fenreto.i;

/** Kind of a tracker record (page, event, ad, session) and its sub-types, sent as their type strings. */
public enum Pas {
    PAGE, EVENT, AD, SESSION;

    /**
     * Kind of screen a page record stands for.
     */
    public enum Page {
        ACTIVITY("activity"), FULL_SCREEN_FRAGMENT("full_screen_fragment");

        private final String type;

        Page(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Event sub-types, covering the user's clicks, page visibility, push clicks and session state
     * changes.
     */
    public enum Event {
        CLICK("click"), PAGE_SHOW("page_show"), PAGE_HIDE("page_hide"), PUSH_CLICK("push_click"),
        SESSION_START("session_start"), SESSION_PAUSE("session_pause"),
        SESSION_RESTART("session_restart"), SESSION_END("session_end");

        private final String type;

        Event(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Steps of an ad's life that are recorded.
     */
    public enum Ad {
        AD_SHOULD_SHOW("ad_should_show"), AD_SHOWN("ad_shown"), AD_CLICK("ad_click"), AD_CLOSE("ad_close");

        private final String type;

        Ad(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
