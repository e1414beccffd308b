package com.lorvenia.dotgethersport.support.bean;

import com.google.gson.Gson;

import java.util.ArrayList;

public class MembersListBean {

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
    public ArrayList<MemberBean> results;

    public static MembersListBean getBean(String json) {
        return new Gson().fromJson(json, MembersListBean.class);
    }

}
