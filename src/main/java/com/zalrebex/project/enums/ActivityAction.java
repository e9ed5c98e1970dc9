package com.zalrebex.project.enums;

/**
 * Actions a notification asks the home screen for, by their number in the ZANGI_ACTION extra
 * (the numbers NavigationManagerActivity uses).
 */
public enum ActivityAction {
    ACTION_SHOW_CONTSHARE_SCREEN(3),
    ACTION_SHOW_MISSED_CALL(7);

    private final int code;

    ActivityAction(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
