/*
 * Caches child views of a row view in a SparseArray kept as that view's tag, so repeated lookups
 * of the same id skip findViewById after the first one.
 */
package com.zenlevio.im.util;

import android.util.SparseArray;
import android.view.View;

public class ViewHolder {

    private ViewHolder() {

    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View view, int id) {
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray<View>();
            view.setTag(viewHolder);//findViewById()的查找过程是DFS，所以本质上，它是一种深度搜索
        }

        View childView = viewHolder.get(id);//根据控件ID寻找子View
        if (null == childView) {//sparseArray里没有此控件对应的id，就寻找下去，然后把这ID和控件对应起来，放入sparseArray
            childView = view.findViewById(id);
            // A null result is stored too, so the next call finds null again and repeats the
            // search.
            viewHolder.put(id, childView);
        }
        return (T) childView;
    }
}
