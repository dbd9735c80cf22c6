/*
 * Declares a callback interface whose single method reports that loading is complete.
 */
package com.zenlevio.im;

/**
 * @类介绍 网络数据加载监听
 */
public class NetListener {


    public  interface loadListener{
        public void onComplete();
    }


}
