package com.lorvenia.dotgethersport.support.bean;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

public class MomentsAlbumListBean {

    /**
     * count : 正整数
     * next : 下一页的URL
     * previous : 上一页的URL
     * page : 当前页
     * pages : 总页数
     * results : 当前页的列表
     */

    public String count;
    public String next;
    public String previous;
    public String page;
    public String pages;
    public ArrayList<Results> results;

    public static MomentsAlbumListBean getBean(String json) {
        return new Gson().fromJson(json, MomentsAlbumListBean.class);
    }

    public static class Results implements Serializable {
        /**
         * title : 标题
         * url : 图片URL
         * moment : 图片所在的动态
         */
        public String title;
        public String url;
        public MomentsBean moment;
    }
}
