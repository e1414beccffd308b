package com.lorvenia.dotgethersport.support.event;

/**
 * 活动状态或成员改变，活动列表需要刷新
 */
public class PartyDetailChangeEvent {
}
