/*
 * Every callback on the interface has an empty default body, so an implementer overrides only the
 * view events it needs, such as loading, empty, error, dialog, refresh or reset. The nested helper
 * offers static lifecycle-style hooks that take a listener. Each of those hooks also has an empty
 * body, so calling one changes nothing.
 */
package com.daltedex.literaturemodule.welfare.listener;

public interface WelfareViewListener {

    default void onHideLoading() {
    }

    default void onShowEmpty() {
    }

    default void onToggleState(boolean from) {
    }

    default void onShowDialog() {
    }

    default void onDismissDialog() {
    }

    default void onRefresh() {
    }

    default void onShowLoading() {
    }

    default void onShowError() {
    }

    default void onReset() {
    }

    final class WelfareViewListenerHelper {

        public static void onAttach(WelfareViewListener welfareViewListener) {
        }

        public static void onDestroy(WelfareViewListener welfareViewListener) {
        }

        public static void onDetach(WelfareViewListener welfareViewListener) {
        }

        public static void onEmpty(WelfareViewListener welfareViewListener) {
        }

        public static void onPause(WelfareViewListener welfareViewListener) {
        }

        public static void onResume(WelfareViewListener welfareViewListener) {
        }

        public static void onStart(WelfareViewListener welfareViewListener) {
        }

        public static void onStateChanged(WelfareViewListener welfareViewListener, boolean from) {
        }

        public static void onStop(WelfareViewListener welfareViewListener) {
        }
    }
}
