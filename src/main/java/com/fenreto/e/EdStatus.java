/*
 * Names the ED stage outcomes and the BLOCK reasons by the lower-case strings from getContent,
 * which are what gets reported.
 */
package com.fenreto.e;

/** ED stage of a push: displayed or blocked, with why it was blocked. */
public enum EdStatus {
    SUCCESS("success"), BLOCK("block");

    private final String content;

    EdStatus(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    /**
     * Reason attached to a BLOCK. Each content is the constant's name in lower case.
     */
    public enum Info {
        ED_BLOCK_CATEGORY("ed_block_category"), ED_BLOCK_CONTENT("ed_block_content"),
        ED_BLOCK_DISMISS("ed_block_dismiss"), ED_BLOCK_EXPIRE("ed_block_expire"),
        ED_BLOCK_TARGET("ed_block_target");

        private final String content;

        Info(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }
    }
}
