package com.lorvenia.dotgethersport.support.bean;

public class CommentBean {

    /**
     * id : 评论id
     * member : 评论者
     * content : 内容
     * created_time : 评论时间，秒级时间戳
     */

    public String id;
    public MemberBean member;
    public String content;
    public String created_time;

}
