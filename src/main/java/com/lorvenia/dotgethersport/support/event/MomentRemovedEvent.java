package com.lorvenia.dotgethersport.support.event;

/**
 * 动态被删除、屏蔽或新发布，动态列表需要刷新
 */
public class MomentRemovedEvent {
}
