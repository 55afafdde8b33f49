/*
 * A plain holder for one event entry: its date, name, image and action addresses as strings, plus
 * an integer aid. It is filled either through the full constructor or through the no-argument
 * constructor and setters. Unlike the Parcelable models here, it has no parcel or serialization
 * code.
 */
package com.eltavo.tintinapp.model;

public class EventItemData {
    /**
     * event_date is kept as text, so no parsing or validation happens in this class.
     */
    private String event_date;

    private String event_name;

    private String event_image_URL;

    private String event_action_URL;

    private int aid;


    public EventItemData() {
    }

    public EventItemData(String event_date, String event_name, String event_image_URL, String event_action_URL, int aid) {
        this.event_date = event_date;
        this.event_name = event_name;
        this.event_image_URL = event_image_URL;
        this.event_action_URL = event_action_URL;
        this.aid = aid;
    }

    public String getEvent_name() {
        return event_name;
    }

    public void setEvent_name(String event_name) {
        this.event_name = event_name;
    }

    public String getEvent_date() {
        return event_date;
    }

    public void setEvent_date(String event_date) {
        this.event_date = event_date;
    }

    public int getAid() {
        return aid;
    }

    public void setAid(int aid) {
        this.aid = aid;
    }

    public String getEvent_image_URL() {
        return event_image_URL;
    }

    public void setEvent_image_URL(String event_image_URL) {
        this.event_image_URL = event_image_URL;
    }

    public String getEvent_action_URL() {
        return event_action_URL;
    }

    public void setEvent_action_URL(String event_action_URL) {
        this.event_action_URL = event_action_URL;
    }
}
