/*
 * Sample data as parallel arrays: four identical group titles, each with the two child labels at
 * the same index.
 */
package com.zenlevio.im.ui.home.adapter;

/**
 * 测试数据
 */
public final class TestData {
    public static final String[] GROUPTITLE = {"北京301医院", "北京301医院", "北京301医院", "北京301医院"};
    public static final String[][] CHILDTITLE = {
            {"按组织架构选择", "按角色选择"},
            {"按组织架构选择", "按角色选择"},
            {"按组织架构选择", "按角色选择"},
            {"按组织架构选择", "按角色选择"}};
}
