package com.zalrebex.zangi.core.model.sms;

/** The info of a credit transfer notice: who sent how much to whom, and its error code. */
public class BalanceTransferInfo {

    private String amount;
    private String email;
    private int errCode;
    private String from;
    private String to;

    public String getAmount() {
        return amount;
    }

    public String getEmail() {
        return email == null ? "" : email;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }
}
