package com.fenreto.i;

/** Outcome of the REC stage of a push (received and passed on, or blocked), with its reason. */
public enum Rec {
    PASS("pass"), BLOCK("block");

    private final String content;

    Rec(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public enum Info {
        BLOCK_SUPPORT_FAIL("block_support_fail"), BLOCK_PARSE_FAIL("block_parse_fail"),
        BLOCK_EXPIRE("block_expire");

        private final String content;

        Info(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }
    }
}
