package com.daltedex.tark.preferences;

public final class R {

    private R() {
    }

    public static final class string {
        public static final int app_name = 2131886145;

        private string() {
        }
    }
}
