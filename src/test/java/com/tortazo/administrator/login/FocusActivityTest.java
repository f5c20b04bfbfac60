package com.tortazo.administrator.login;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class FocusActivityTest extends ServerCase {
    @Test
    public void addToFocusListAndOpenProfile() throws Exception {
        login("alice");
        FocusActivity focus = open(FocusActivity.class);
        assertEquals(Arrays.asList("bob", "carol"), rows(focus, R.id.listViewFocus, -1));
        assertEquals("不可為空", error(focus, R.id.editFocus, R.id.addFocus, ""));
        assertEquals("已在名單中", error(focus, R.id.editFocus, R.id.addFocus, "bob"));
        assertEquals("不可加自己", error(focus, R.id.editFocus, R.id.addFocus, "alice"));
        error(focus, R.id.editFocus, R.id.addFocus, "dave");
        assertEquals("新增關注成功", toast());
        ListView list = (ListView) focus.findViewById(R.id.listViewFocus);
        waitFor(() -> list.getCount() == 3);
        assertEquals(Arrays.asList("bob", "carol", "dave"), rows(focus, R.id.listViewFocus, -1));
        assertEquals("carol", tapRow(focus, R.id.listViewFocus, 1));
    }

    @Test
    public void connectionFailureOffersRetry() throws Exception {
        login("alice");
        server.stop();
        FocusActivity focus = open(FocusActivity.class);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("確認視窗", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("連線失敗", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("結束", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        startServer();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("bob", "carol"), rows(focus, R.id.listViewFocus, -1));
    }
}
