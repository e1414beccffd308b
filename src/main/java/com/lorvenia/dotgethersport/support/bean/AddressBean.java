/*
 * Gson model of provinces with their cities, parsed from a JSON array by getBeans. This class and
 * ChildrenBean are Serializable, so instances can go into an Intent or Bundle.
 */
package com.lorvenia.dotgethersport.support.bean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;

public class AddressBean implements Serializable {

    /**
     * name : 省名
     * code : 地区编码
     * child : 下属城市
     */

    public String name;
    public String code;
    public ArrayList<ChildrenBean> child;

    /**
     * The TypeToken keeps the element type, so the list holds AddressBean objects rather than
     * generic maps.
     */
    public static ArrayList<AddressBean> getBeans(String json) {
        return new Gson().fromJson(json, new TypeToken<ArrayList<AddressBean>>() {
        }.getType());
    }

    public static class ChildrenBean implements Serializable {
        /**
         * name : 城市名
         * code : 地区编码
         */
        public String name;
        public String code;
    }
}
