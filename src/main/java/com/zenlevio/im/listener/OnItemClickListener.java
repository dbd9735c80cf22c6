package com.zenlevio.im.listener;

/**
 *  对每个item设置点击事件
 */
public interface OnItemClickListener {

	 /** 某个条目被点击时回调
     *
     * @param position 被点击的位置
     */
    void onItemClick(int position);
}
