/*
 * Event with the chosen job text as a public field.
 */
package com.lorvenia.dotgethersport.support.event;

/**
 * 选好了职业
 */
public class JobSelectedEvent {
    public String job;

    /**
     * The job string is stored exactly as passed.
     */
    public JobSelectedEvent(String job) {
        this.job = job;
    }
}
