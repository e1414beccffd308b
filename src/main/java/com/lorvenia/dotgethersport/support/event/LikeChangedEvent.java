/*
 * Event naming, by id, the moment whose like state changed.
 */
package com.lorvenia.dotgethersport.support.event;

/**
 * 动态被点赞，列表中对应的动态需要更新
 */
public class LikeChangedEvent {
    public String momentId;

    public LikeChangedEvent(String momentId) {
        this.momentId = momentId;
    }
}
