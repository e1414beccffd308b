package com.lorvenia.dotgethersport.support.event;

/**
 * 当前用户的资料改变，显示资料的界面需要刷新
 */
public class ProfileChangeEvent {
}
