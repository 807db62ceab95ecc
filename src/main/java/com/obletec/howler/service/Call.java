package com.obletec.howler.service;

/**
 * One call from the phone's call log.
 */
public class Call {
    private final String name;
    private final String phone;
    private final long date;
    private final long duration;

    public Call(String name, String phone, long date, long duration) {
        this.name = name;
        this.phone = phone;
        this.date = date;
        this.duration = duration;
    }
}
