/*
 * Holds five string fields of one record, set once by the constructor and read directly by
 * same-package code.
 */
package com.tortazo.administrator.login;

public class Vod {
    String username;
    String hash;
    String title;
    String duration;
    String create_time;

    public Vod(String username, String hash, String title, String duration, String create_time) {
        this.username = username;
        this.hash = hash;
        this.title = title;
        this.duration = duration;
        this.create_time = create_time;
    }
}
