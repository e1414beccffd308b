/*
 * Gson model of one moment with its author, text, photos, location and like and comment counts,
 * parsed by getBean. Its identity is the id alone, because equals and hashCode compare nothing
 * else. So an updated copy, say with like_count 3 instead of 2, still equals the old one and can
 * replace it in a list through indexOf.
 */
package com.lorvenia.dotgethersport.support.bean;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

public class MomentsBean implements Serializable {

    /**
     * id : 动态id
     * member : 发布者
     * content : 内容
     * created_time : 发布时间，秒级时间戳
     * photos : 图片
     * location : 地点
     * is_like : 当前用户是否已点赞
     * like_count : 点赞数
     * comment_count : 评论数
     */

    public String id;
    public MemberBean member;
    public String content;
    public String created_time;
    public ArrayList<Photo> photos;
    public String location;
    public boolean is_like;
    public int like_count;
    public String comment_count;

    public static MomentsBean getBean(String json) {
        return new Gson().fromJson(json, MomentsBean.class);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MomentsBean && Objects.equals(id, ((MomentsBean) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    public static class Photo implements Serializable {
        /**
         * url : 图片URL
         */
        public String url;
    }
}
