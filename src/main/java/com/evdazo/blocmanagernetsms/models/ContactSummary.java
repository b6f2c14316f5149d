package com.evdazo.blocmanagernetsms.models;

import java.util.Objects;

/**
 * One apartment of the address book. Two summaries with the same id and name are equal, so that
 * ContactsFragment can compare two loaded lists with List.equals.
 */
public class ContactSummary {
    private int id;
    private String name;

    public ContactSummary(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ContactSummary)) {
            return false;
        }
        ContactSummary contactSummary = (ContactSummary) other;
        return id == contactSummary.id && Objects.equals(name, contactSummary.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
