/*
 * Holds a name and phone string; its getters return an empty string in place of null.
 */
package com.evdazo.blocmanagernetsms.models;

public class Contact {
    private String name = "";
    private String phoneStr = "";

    public Contact(String name, String phoneStr) {
        this.name = name;
        this.phoneStr = phoneStr;
    }

    public String getName() {
        return name != null ? name: "";
    }

    public String getPhoneStr() {
        return phoneStr != null ? phoneStr: "";
    }

    /**
     * Strips a leading "+4 " only from strings longer than 5 characters, e.g. "+4 12345" becomes
     * "12345" while "+4 12" stays as is.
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
}
