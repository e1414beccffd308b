package com.lorvenia.dotgethersport.support.bean;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Objects;

public class FriendsListBean {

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

    public static FriendsListBean getBean(String json) {
        return new Gson().fromJson(json, FriendsListBean.class);
    }

    public static class Results {
        /**
         * invite_code : 成员的邀请码
         * relationship : 与当前用户的关系 unrelated / follower / followee / friend
         * profile : 个人资料
         */
        public String invite_code;
        public String relationship;
        public ProfileBean.Profile profile;

        @Override
        public boolean equals(Object o) {
            return o instanceof Results && Objects.equals(invite_code, ((Results) o).invite_code);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(invite_code);
        }
    }
}
