/*
 * Holds one live-stream entry: owner username, nickname, title, category and viewer count, all set
 * by the constructor.
 */
package com.tortazo.administrator.login;

public class Live {
    String username;
    String nickname;
    String title;
    String category;
    int viewer;

    public Live(String username, String nickname, String title, String category, int viewer) {
        this.username = username;
        this.nickname = nickname;
        this.title = title;
        this.category = category;
        this.viewer = viewer;
    }
}
