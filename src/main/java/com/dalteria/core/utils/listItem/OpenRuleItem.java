package com.dalteria.core.utils.listItem;

/**
 * One row of the opening hours list: the rule type (a day or group of days), the time ranges
 * as text ("09:00-12:00, 15:00-19:00") and the opening status of the rule.
 */
public class OpenRuleItem {

    private String ruleType;
    private String rule;
    private String openingStatus;

    /**
     * Texts are stored as given. None is parsed or checked here, so nulls pass through to whatever
     * shows the row.
     */
    public OpenRuleItem(String ruleType, String rule, String openingStatus) {
        this.ruleType = ruleType;
        this.rule = rule;
        this.openingStatus = openingStatus;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public String getOpeningStatus() {
        return openingStatus;
    }

    public void setOpeningStatus(String openingStatus) {
        this.openingStatus = openingStatus;
    }
}
