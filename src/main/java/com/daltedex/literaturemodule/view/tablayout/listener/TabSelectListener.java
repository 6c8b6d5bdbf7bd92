/*
 * Callback fired when a tab is selected, or selected again.
 */
package com.daltedex.literaturemodule.view.tablayout.listener;

public interface TabSelectListener {
    void onTabSelect(int position);

    /**
     * reselect 允许外层判断，是否要处理reselect事件
     */
    void onTabReselect(int position);
}
