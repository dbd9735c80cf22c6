/*
 * Converts text to uppercase Hanyu Pinyin for sorting: getPingYin joins the full spelling of each
 * character, and converterToFirstSpell joins only their first letters. Both use one static output
 * format, turn Latin letters uppercase and any other character into "#", and return "#" for null
 * or empty input.
 */
package com.zenlevio.im.sortlist;

import android.text.TextUtils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PingYinUtil {
    /**
     * Set once in the static block: uppercase, no tone marks, and ü written as v.
     */
    private static HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
    static {
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * 获取全拼
     */
    public static String getPingYin(String str) {
        if (TextUtils.isEmpty(str)) {
            return "#";
        }

        char[] charArray = str.toCharArray();
        String pingyin = "";
        try {
            for (int i = 0; i < charArray.length; i++) {
                String s = Character.toString(charArray[i]);
                //判断是否为汉字字符
                if (s.matches("[\\u4E00-\\u9FA5]+")) {
                    // For a character with several readings only the first array entry is used.
                    String[] pyArray = PinyinHelper.toHanyuPinyinStringArray(charArray[i], format);
                    pingyin += (pyArray != null && pyArray.length > 0) ? pyArray[0] : "#";
                } else  if (s.matches("[A-Z]") || s.matches("[a-z]")) {
                    pingyin += s.toUpperCase();
                } else {
                    pingyin += "#";
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pingyin;
    }

    /**
     * 获取首字母大写
     */
    public static String converterToFirstSpell(String str) {
        if (TextUtils.isEmpty(str)) {
            return "#";
        }

        char[] charArray = str.toCharArray();
        String pingyin = "";
        try {
            for (int i = 0; i < charArray.length; i++) {
                String s = Character.toString(charArray[i]);
                //判断是否为汉字字符
                if (s.matches("[\\u4E00-\\u9FA5]+")) {
                    String[] tPingYingStringArray = PinyinHelper.toHanyuPinyinStringArray(charArray[i], format);
                    // Both ternary branches are char, so a single char is appended; for example
                    // "张a1" gives "ZA#" here, while getPingYin gives "ZHANGA#".
                    pingyin += (tPingYingStringArray != null && tPingYingStringArray.length > 0) ? tPingYingStringArray[0].charAt(0) : '#';
                } else if(s.matches("[A-Z]") || s.matches("[a-z]")) {
                    pingyin += s.toUpperCase();
                } else {
                    pingyin += "#";
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pingyin;
    }

}
