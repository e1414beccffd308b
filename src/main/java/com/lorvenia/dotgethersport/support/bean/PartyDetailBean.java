package com.lorvenia.dotgethersport.support.bean;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

public class PartyDetailBean implements Serializable {

    /**
     * id : 活动id
     * title : 标题
     * info : 活动介绍
     * cover : 封面图URL
     * image : 活动图片
     * start_time : 开始时间，秒级时间戳
     * end_time : 结束时间，秒级时间戳
     * location : 地点
     * latitude : 纬度
     * longitude : 经度
     * joined_count : 已加入人数
     * total_count : 总人数
     * member : 发起人
     * members : 成员
     * status : verify / ready / start / over / stop
     * is_join : 当前用户是否已加入
     * is_authority : 当前用户是否是发起人
     * conversation : 群聊的会话id
     * share_url : 分享链接
     */

    public String id;
    public String title;
    public String info;
    public String cover;
    public ArrayList<ImageDetail> image;
    public String start_time;
    public String end_time;
    public String location;
    public double latitude;
    public double longitude;
    public String joined_count;
    public String total_count;
    public MemberBean member;
    public ArrayList<MemberBean> members;
    public String status;
    public boolean is_join;
    public boolean is_authority;
    public String conversation;
    public String share_url;

    public static PartyDetailBean getBean(String json) {
        return new Gson().fromJson(json, PartyDetailBean.class);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PartyDetailBean && Objects.equals(id, ((PartyDetailBean) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    public static class ImageDetail implements Serializable {
        /**
         * image : 图片URL
         */
        public String image;
    }
}
