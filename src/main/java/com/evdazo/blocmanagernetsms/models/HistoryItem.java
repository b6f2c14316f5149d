/*
 * Immutable record of one history entry with name, message, time, phone and status; each getter
 * returns an empty string in place of null.
 */
package com.evdazo.blocmanagernetsms.models;

public class HistoryItem {
    private String name = "";
    private String phoneStr = "";
    private String timeStr = "";
    private String statusStr = "";
    private String message = "";

    /**
     * Arguments come in the order name, message, time, phone, status, which differs from the field
     * order, so callers must pass them in this order.
     */
    public HistoryItem(String name, String message, String timeStr, String phoneStr, String statusStr) {
        this.name = name;
        this.timeStr = timeStr;
        this.phoneStr = phoneStr;
        this.statusStr = statusStr;
        this.message = message;
    }

    public String getName() {
        return name != null ? name: "";
    }

    public String getTimeStr() {
        return timeStr != null ? timeStr: "";
    }

    public String getPhoneStr() {
        return phoneStr != null ? phoneStr: "";
    }

    /**
     * Same rule as Contact: a leading "+4 " is removed only when the phone string is longer than 5
     * characters.
     */
    public String getPhoneForDisplay() {
        String phoneForDisplayStr = getPhoneStr();
        if (phoneForDisplayStr.length() > 5) {
            if (phoneForDisplayStr.substring(0, 3).compareTo("+4 ") == 0) {
                phoneForDisplayStr = phoneForDisplayStr.substring(3);
            }
        }
        return phoneForDisplayStr;
    }

    public String getStatusStr() {
        return statusStr != null ? statusStr: "";
    }

    public String getMessage() {
        return message != null ? message: "";
    }
}
