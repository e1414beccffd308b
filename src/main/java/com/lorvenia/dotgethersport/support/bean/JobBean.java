/*
 * Gson model of industries, each with the job names under it, read from a JSON array by getBeans.
 */
package com.lorvenia.dotgethersport.support.bean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;

public class JobBean implements Serializable {

    /**
     * name : 行业名
     * child : 下属职业
     */

    public String name;
    public ArrayList<ChildrenBean> child;

    /**
     * The anonymous TypeToken subclass carries ArrayList<JobBean> past erasure, so Gson builds
     * JobBean elements.
     */
    public static ArrayList<JobBean> getBeans(String json) {
        return new Gson().fromJson(json, new TypeToken<ArrayList<JobBean>>() {
        }.getType());
    }

    public static class ChildrenBean implements Serializable {
        /**
         * name : 职业名
         */
        public String name;
    }
}
