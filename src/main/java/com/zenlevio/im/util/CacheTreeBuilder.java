/*
 * Holds two TreeCache lists, root-node and child-node data, whose references the constructor
 * stores as given.
 */
package com.zenlevio.im.util;

import java.util.List;

public class CacheTreeBuilder {
    /**
     *  根节点数据
     */
    private List<TreeCache> rootList;
    /**
     *  子节点数据
     */
    private List<TreeCache> bodyList;

    public CacheTreeBuilder(List<TreeCache> rootList, List<TreeCache> bodyList){

        this.rootList=rootList;
        this.bodyList=bodyList;
    }

}
