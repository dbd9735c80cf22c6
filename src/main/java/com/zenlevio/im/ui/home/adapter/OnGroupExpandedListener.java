/*
 * Callback that receives the position of a group the adapter reports expanded.
 */
package com.zenlevio.im.ui.home.adapter;

/**
 * 用于回调 事件的接口
 */

public interface OnGroupExpandedListener {
    void onGroupExpanded(int groupPosition);
}
