package com.ba.pictureselector;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the uni-app runtime's part for the picture-selector module: calls selectPicture with the
 * JSON options of -Doptions (or a preselected list), confirms the picker and prints the answer.
 * Run: mvn -B test -Dtest=PictureSelectorExample [-Doptions='{...}']
 */
@RunWith(RobolectricTestRunner.class)
public class PictureSelectorExample {
    @Test
    public void selectPicture() throws Exception {
        UniHost host = new UniHost();
        // -Doptions replaces the default options as a whole. The default preselects one 120 by 80
        // picture, with max 3.
        String given = System.getProperty("options");
        JSONObject options = given != null ? JSON.parseObject(given) : JSON.parseObject(
                "{max: 3, selectedList: '[{\"path\":\"" + host.image("example.jpg", 120, 80)
                        + "\",\"mimeType\":\"image/jpeg\"}]'}");
        host.manager.selectPicture(options, data -> System.out.println("JS callback: " + data));
        Activity picker = host.openStarted();
        // Confirming sends the answer to the callback, which prints it. Nothing is asserted.
        host.click(picker, R.id.ps_complete_select);
    }
}
