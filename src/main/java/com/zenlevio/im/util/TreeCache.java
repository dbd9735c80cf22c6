package com.zenlevio.im.util;

/**
 * A node of the cached tree that CacheTreeBuilder holds.
 */
public class TreeCache {

}
