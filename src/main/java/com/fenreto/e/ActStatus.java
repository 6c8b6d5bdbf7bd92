package com.fenreto.e;

/** ACT stage of a push: clicked or cleaned away, with what the click did. */
public enum ActStatus {
    CLICK("click"), CLEAN("clean");

    private final String content;

    ActStatus(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public enum Info {
        /** Returned by a click handler that records the click itself: no record is made. */
        PLACEHOLDER("placeholder"),
        CLICK_OPEN_URL("click_open_url"),
        CLICK_OPEN_APP("click_open_app");

        private final String content;

        Info(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }
    }
}
