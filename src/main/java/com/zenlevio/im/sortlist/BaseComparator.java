/*
 * Orders BaseSortModel items by whole spelling with String.compareTo, placing items whose first
 * letter is "#" after all others and ordering those among themselves by whole spelling too.
 */
package com.zenlevio.im.sortlist;

import java.util.Comparator;

/** 根据拼音排序。排列顺序为：字母A-Z-->#
 *
 */
public class BaseComparator<T> implements Comparator<BaseSortModel<T>> {

    public int compare(BaseSortModel<T> obj, BaseSortModel<T> o){
        // 判断首字符是否为#
        if(obj.getFirstLetter().equals("#")){
            if(o.getFirstLetter().equals("#")){
                return obj.getWholeSpell().compareTo(o.getWholeSpell());
            } else {
                return 1;
            }
        } else {
            if(o.getFirstLetter().equals("#")){
                return -1;
            } else {
                return obj.getWholeSpell().compareTo(o.getWholeSpell());
            }
        }

    }

}
