package com.zalrebex.zangi.core.model.sms.info;

/** The info of an invite-result system message: the bonus the invite earned. */
public class SystemMessageInfo {

    private String bonus;

    public SystemMessageInfo() {
    }

    public SystemMessageInfo(String bonus) {
        this.bonus = bonus;
    }

    public String getBonus() {
        return bonus;
    }
}
