package com.tortazo.administrator.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Switch;

import java.io.File;
import java.nio.file.Files;

import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class SettingsTest extends ServerCase {
    @Before
    public void loginAlice() throws Exception {
        login("alice");
    }

    static Switch loaded(Activity screen, int id, boolean expected) throws InterruptedException {
        Switch view = (Switch) screen.findViewById(id);
        waitFor(() -> view.isChecked() == expected);
        assertEquals(expected, view.isChecked());
        return view;
    }

    @Test
    public void userSettingsSaveAndShowOnReopening() throws Exception {
        SettingUserActivity settings = open(SettingUserActivity.class);
        assertText("Alice 的頻道", settings.findViewById(R.id.eChangeName));
        loaded(settings, R.id.swFocus, true).setChecked(false);
        loaded(settings, R.id.swFriend, false).setChecked(true);
        assertEquals("不可為空", error(settings, R.id.eChangeName, R.id.bSave, ""));
        error(settings, R.id.eChangeName, R.id.bSave, "New name");
        assertEquals("更改成功", toast());
        assertStarted(MainActivity.class, settings);
        settings = open(SettingUserActivity.class);
        assertText("New name", settings.findViewById(R.id.eChangeName));
        loaded(settings, R.id.swFocus, false);
        loaded(settings, R.id.swFriend, true);
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("未儲存", toast());
        assertStarted(MainActivity.class, settings);
    }

    @Test
    public void appSettingsSaveAndNotify() throws Exception {
        SettingAppActivity settings = open(SettingAppActivity.class);
        loaded(settings, R.id.swFocus_Notifications, true).setChecked(false);
        loaded(settings, R.id.swHot_Notifications, true);
        settings.findViewById(R.id.bSaveApp).performClick();
        assertEquals("更改成功", toast());
        assertStarted(MainActivity.class, settings);
        settings = open(SettingAppActivity.class);
        loaded(settings, R.id.swFocus_Notifications, false);
        settings.findViewById(R.id.tv111111).performClick();
        NotificationManager manager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("通知測試", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void failedSavesStayAndSaySo() throws Exception {
        SettingAppActivity app = open(SettingAppActivity.class);
        loaded(app, R.id.swFocus_Notifications, true);
        SettingUserActivity user = open(SettingUserActivity.class);
        assertText("Alice 的頻道", user.findViewById(R.id.eChangeName));
        error(user, R.id.eChangeName, R.id.bSave, "New name");
        // Once the stand-in holds the new name, its answer is on the way; the switches then meet a failing server.
        Request info = new Request.Builder().url("http://203.0.113.10/Live/api/user_info.php?target_username=alice").build();
        for (long end = System.currentTimeMillis() + 10000; !act.client.newCall(info).execute().body().string().contains("New name") && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        failServer();
        assertEquals("更改失敗", toast());
        assertFalse(user.isFinishing());
        app.findViewById(R.id.bSaveApp).performClick();
        assertEquals("更改失敗", toast());
        assertFalse(app.isFinishing());
    }

    @Test
    public void changedPasswordLogsIn() throws Exception {
        ChangePasswordActivity change = open(ChangePasswordActivity.class);
        assertEquals("不可為空", error(change, R.id.ePassword, R.id.bChangePassword, ""));
        error(change, R.id.ePassword, R.id.bChangePassword, "secret");
        assertEquals("更改成功", toast());
        assertTrue(change.isFinishing());
        typeLogin("alice", "alice123");
        assertEquals("登入失敗", toast());
        LoginActivity login = typeLogin("alice", "secret");
        waitFor(login::isFinishing);
        assertTrue(login.isFinishing());
    }

    @Test
    public void chosenHeadImageIsServed() throws Exception {
        ChangeHeadActivity change = open(ChangeHeadActivity.class);
        change.findViewById(R.id.bChooseHead).performClick();
        Intent pick = shadowOf(change).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File file = new File("src/main/res/drawable/no_image.png");
        byte[] image = Files.readAllBytes(file.toPath());
        shadowOf(change).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("更改成功", toast());
        String info = act.client.newCall(new Request.Builder().url("http://203.0.113.10/Live/api/user_info.php?target_username=alice").build()).execute().body().string();
        String head = new JSONObject(info).getString("user_img");
        assertArrayEquals(image, act.client.newCall(new Request.Builder().url(head).build()).execute().body().bytes());
    }
}
