package com.lorvenia.dotgethersport.support.bean;

import com.google.gson.Gson;

import java.io.Serializable;

public class ProfileBean implements Serializable {

    /**
     * invite_code : 邀请码，也是成员的唯一标识和聊天账号
     * invite_link : 邀请链接
     * is_identified : 是否已认证
     * can_send_message : 是否可以发私信
     * is_block_moments : 是否已屏蔽此人的动态
     * friends_count : 好友数
     * followees_count : 关注数
     * followers_count : 粉丝数
     * relationship : 与当前用户的关系 self / unrelated / follower / followee / friend / block
     * distance : 与当前用户的距离
     * location : 位置
     * profile : 个人资料
     */

    public String invite_code;
    public String invite_link;
    public boolean is_identified;
    public boolean can_send_message;
    public boolean is_block_moments;
    public String friends_count;
    public String followees_count;
    public String followers_count;
    public String relationship;
    public String distance;
    public Location location;
    public Profile profile;

    public static ProfileBean getBean(String json) {
        return new Gson().fromJson(json, ProfileBean.class);
    }

    public static class Profile implements Serializable {
        /**
         * gender : "0" 女, "1" 男
         * charm_level : "1" ~ "5"
         * hometown_detail : 家乡
         */
        public String nickname;
        public String avatar;
        public String gender;
        public String age;
        public String charm_level;
        public String star_sign;
        public String job;
        public String slogan;
        public HometownDetail hometown_detail;
    }

    public static class HometownDetail implements Serializable {
        public String province;
        public String city;
    }

    public static class Location implements Serializable {
        public double latitude;
        public double longitude;
    }
}
