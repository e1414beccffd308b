package com.lorvenia.dotgethersport.support.bean;

import com.google.gson.Gson;

import java.util.ArrayList;

public class NearbySportListBean {

    /**
     * count : 正整数
     * next : 下一页的URL
     * previous : 上一页的URL
     * page : 当前页
     * pages : 总页数
     * results : 当前页的活动列表
     */

    public String count;
    public String next;
    public String previous;
    public String page;
    public String pages;
    public ArrayList<PartyDetailBean> results;

    /**
     * Gson maps JSON keys to these field names; absent keys stay null, and malformed JSON throws
     * JsonSyntaxException.
     */
    public static NearbySportListBean getBean(String json){
        return new Gson().fromJson(json,NearbySportListBean.class);
    }

}
