/*
 * Immutable record of an id, apartment, date and message; unlike the other models, its getters
 * return the fields as given, so they can be null.
 */
package com.evdazo.blocmanagernetsms.models;

public class HistoryPayment {
    private int id;
    private String apartment;
    private String date;
    private String message;

    public HistoryPayment(int id, String apartment, String date, String message) {
        this.id = id;
        this.apartment = apartment;
        this.date = date;
        this.message = message;
    }

    public int getId() {
        return id;
    }

    public String getApartment() {
        return apartment;
    }

    public String getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }
}
