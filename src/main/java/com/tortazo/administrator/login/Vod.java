package com.tortazo.administrator.login;

public class Vod {
    String username;
    String hash;
    String title;
    String duration;
    String create_time;

    public Vod(String n, String h, String t, String d, String c) {
        this.username = n;
        this.hash = h;
        this.title = t;
        this.duration = d;
        this.create_time = c;
    }
}
