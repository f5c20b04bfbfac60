package com.tortazo.administrator.login;

import android.app.Application;

import java.net.CookieManager;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

/**
 * The application: the logged-in user, the profile being viewed and the one client that keeps
 * the server's session cookie.
 */
public class Account extends Application {
    final OkHttpClient client = new OkHttpClient.Builder()
            .cookieJar(new JavaNetCookieJar(new CookieManager()))
            .build();
    private String sUsername;
    private String sInformation;
    private String sHash;

    public String getUsername() {
        return sUsername;
    }

    public void setUsername(String sUsername) {
        this.sUsername = sUsername;
    }

    public String getInformation() {
        return sInformation;
    }

    public void setInformation(String sInformation) {
        this.sInformation = sInformation;
    }

    public void setHash(String sHash) {
        this.sHash = sHash;
    }
}
