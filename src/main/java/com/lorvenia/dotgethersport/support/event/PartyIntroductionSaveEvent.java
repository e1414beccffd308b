/*
 * Event with the saved party introduction text as a public field.
 */
package com.lorvenia.dotgethersport.support.event;

/**
 * 保存了活动介绍
 */
public class PartyIntroductionSaveEvent {
    public String introduction;

    public PartyIntroductionSaveEvent(String introduction) {
        this.introduction = introduction;
    }
}
