// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library.adapter.base.entity.MultiItemEntity),
// which Maven Central does not serve (it is published on JitPack only).
package com.chad.library.adapter.base.entity;

/** An item that tells a multi-type adapter which view type it is shown with. */
public interface MultiItemEntity {
    int getItemType();
}
