// Stand-in for RxBinding's RxRecyclerView (rxbinding-recyclerview-v7): that artifact binds the old
// support-library RecyclerView, not the androidx one the app uses, so the one call the store pages
// make is written here against androidx.
package com.jakewharton.rxbinding2.support.v7.widget;

import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;

public final class RxRecyclerView {
    private RxRecyclerView() {
    }

    /** The list's scroll state (SCROLL_STATE_IDLE, _DRAGGING, _SETTLING) each time it changes; the listener goes on dispose. */
    public static Observable<Integer> scrollStateChanges(RecyclerView view) {
        return Observable.create(emitter -> {
            RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (!emitter.isDisposed()) emitter.onNext(newState);
                }
            };
            view.addOnScrollListener(listener);
            emitter.setCancellable(() -> view.removeOnScrollListener(listener));
        });
    }
}
