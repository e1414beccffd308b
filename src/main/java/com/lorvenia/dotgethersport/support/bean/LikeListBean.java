package com.lorvenia.dotgethersport.support.bean;

import com.google.gson.Gson;

import java.util.ArrayList;

public class LikeListBean {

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

    public static LikeListBean getBean(String json) {
        return new Gson().fromJson(json, LikeListBean.class);
    }

    public static class Results {
        /**
         * member : 点赞的成员
         * created_time : 点赞时间，秒级时间戳
         */
        public MemberBean member;
        public String created_time;
    }
}
