/*
 * Provides a per-device serial string: the Android secure ID read through the context from Master,
 * or ten random lowercase letters and digits when that lookup returns null.
 */
package com.zenlevio.im.bean;

import android.provider.Settings;

import com.zenlevio.im.Master;

import java.util.Random;

public class Device {
    private String serial;

    public Device(){
        this.serial =  Settings.Secure.getString(
                Master.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if(serial==null)
            this.serial=getRandomString(10);
    }
    public String getSerial(){
        return serial;
    }
    public void setSerial(String serial){
        this.serial=serial;
    }

    private String getRandomString(int length) { //length表示生成字符串的长度
        String base = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // nextInt(36) returns 0 to 35, always a valid index into base; each new Device without
            // an ID gets a different string.
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }
}
