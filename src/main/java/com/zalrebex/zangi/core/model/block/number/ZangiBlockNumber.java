/*
 * Plain holder of a blocked number and its block-kind string. It is filled either by the
 * two-argument constructor or by the no-argument one followed by setters. No value is checked, so
 * either field may be null.
 */
package com.zalrebex.zangi.core.model.block.number;

/** A number the user has blocked, with the kind of block (blockedExField). */
public class ZangiBlockNumber {

    private String blockedNumber;
    private String blockedExField;

    public ZangiBlockNumber() {
    }

    public ZangiBlockNumber(String blockedNumber, String blockedExField) {
        this.blockedNumber = blockedNumber;
        this.blockedExField = blockedExField;
    }

    public String getBlockedNumber() {
        return blockedNumber;
    }

    public void setBlockedNumber(String blockedNumber) {
        this.blockedNumber = blockedNumber;
    }

    public String getBlockedExField() {
        return blockedExField;
    }

    public void setBlockedExField(String blockedExField) {
        this.blockedExField = blockedExField;
    }
}
