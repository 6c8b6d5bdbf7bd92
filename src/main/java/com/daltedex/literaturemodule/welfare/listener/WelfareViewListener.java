package com.daltedex.literaturemodule.welfare.listener;

/**
 * Callbacks that move the welfare view between loading, empty, error and dialog states.
 */
public interface WelfareViewListener {

    void onHideLoading();

    void onShowEmpty();

    void onToggleState(boolean from);

    void onShowDialog();

    void onDismissDialog();

    void onRefresh();

    void onShowLoading();

    void onShowError();

    void onReset();

    /**
     * Static companions named after lifecycle events; each takes the listener as its first
     * argument.
     */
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
