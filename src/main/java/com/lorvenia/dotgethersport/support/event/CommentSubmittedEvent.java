package com.lorvenia.dotgethersport.support.event;

/**
 * 评论已提交，评论列表需要刷新
 */
public class CommentSubmittedEvent {
}
