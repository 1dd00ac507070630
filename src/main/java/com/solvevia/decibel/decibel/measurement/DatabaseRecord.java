/*
 * Holds one database record as public fields with non-null defaults; Firebase fills it through the
 * no-argument constructor, while the four-argument constructor sets the fields and marks the
 * record unread.
 */
package com.solvevia.decibel.decibel.measurement;

/**
 * Keys in stored data that have no matching field are ignored when mapping onto this class.
 */
@com.google.firebase.database.IgnoreExtraProperties
public class DatabaseRecord {

    public int priority = 0;
    public String name = "";
    public String message = "";
    public String url = "";
    public String appVersion = "";
    public boolean read = false;

    public DatabaseRecord() {
        // Default constructor required
    }

    public DatabaseRecord(int priority, String name, String message, String url) {
        this.priority = priority;
        this.name = name;
        this.message = message;
        this.url = url;
        // Every record built by this constructor gets the same fixed appVersion value.
        this.appVersion = "4.4.3";
        this.read = false;
    }
}
