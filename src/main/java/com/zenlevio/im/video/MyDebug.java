/*
 * Holds one constant boolean flag, LOG, fixed at true.
 */
package com.zenlevio.im.video;

@SuppressWarnings("ConstantConditions")
class MyDebug {
	final static boolean LOG = true;
}
