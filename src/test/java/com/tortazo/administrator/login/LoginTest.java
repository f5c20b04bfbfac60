package com.tortazo.administrator.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LoginTest extends ServerCase {
    @Test
    public void seededUserOpensMainScreen() throws Exception {
        LoginActivity login = typeLogin("alice", "alice123");
        waitFor(login::isFinishing);
        assertStarted(MainActivity.class, login);
        assertEquals("alice", act.getUsername());
        assertEquals("alice", act.getInformation());
    }

    @Test
    public void wrongOrEmptyPasswordFails() throws Exception {
        LoginActivity login = typeLogin("alice", "wrong");
        assertEquals("登入失敗", toast());
        assertEquals("不可為空", error(login, R.id.password, R.id.sign_in, ""));
        assertFalse(login.isFinishing());
    }
}
