/*
 * Holds one opening-hours rule as a serializable bean whose times stay strings; nothing here
 * parses or checks them.
 */
package com.dalteria.core.dto.insertions;

import java.io.Serializable;

/**
 * One opening-hours rule of a channel; times are "HH:mm" strings and rules are shown sorted by
 * priority.
 */
public class OpeningRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ruleType;
    /**
     * Zero-padded "HH:mm" strings sort in time order as plain text, e.g. "09:30" before "18:00";
     * an unpadded "9:30" would sort after "18:00".
     */
    private String startTime;
    private String endTime;
    private String openingStatus;
    /**
     * A primitive int that defaults to 0, so rules without a priority tie at 0 when sorted.
     */
    private int priority;

    public OpeningRule() {
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getOpeningStatus() {
        return openingStatus;
    }

    public void setOpeningStatus(String openingStatus) {
        this.openingStatus = openingStatus;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
