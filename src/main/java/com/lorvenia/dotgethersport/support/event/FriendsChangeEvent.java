package com.lorvenia.dotgethersport.support.event;

/**
 * 关注关系改变，关注数需要刷新
 */
public class FriendsChangeEvent {
}
