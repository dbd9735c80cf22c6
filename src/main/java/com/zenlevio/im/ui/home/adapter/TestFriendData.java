/*
 * Sample friend groups as parallel arrays: five group titles, each paired with the same four child
 * labels at the matching index.
 */
package com.zenlevio.im.ui.home.adapter;

/**
 * 测试数据
 */
public final class TestFriendData {
    public static final String[] GROUPTITLE = {"默认分组", "同学", "合作伙伴", "其他好友", "好友组"};
    public static final String[][] CHILDTITLE = {
            {"好友一", "好友二", "好友三", "好友四"},
            {"好友一", "好友二", "好友三", "好友四"},
            {"好友一", "好友二", "好友三", "好友四"},
            {"好友一", "好友二", "好友三", "好友四"},
            {"好友一", "好友二", "好友三", "好友四"}};
}
