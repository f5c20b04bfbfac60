package com.tortazo.administrator.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends ServerCase {
    MainActivity main;

    @Before
    public void openMain() throws Exception {
        login("alice");
        act.setInformation("bob");
        main = open(MainActivity.class);
    }

    @Test
    public void tabsAndMenuOpenOwnScreens() {
        assertEquals("alice", act.getInformation());
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        String[] titles = {"關注", "最新", "好友", "邀請"};
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], tabs.getTabAt(i).getText());
        int[] items = {R.id.action_information, R.id.action_focus, R.id.action_setting_user, R.id.action_setting_app};
        Class<?>[] screens = {InformationTabActivity.class, FocusActivity.class, SettingUserActivity.class, SettingAppActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            assertStarted(screens[i], main);
        }
    }

    @Test
    public void followedChannelsShowPreviewAndPlayLive() throws Exception {
        View bob = card(main, R.id.channel2, 0), carol = card(main, R.id.channel2, 1);
        assertEquals(Arrays.asList("Bob plays", "bob", "30"), Arrays.asList(text(bob.findViewById(R.id.info_title)), text(bob.findViewById(R.id.info_name)), text(bob.findViewById(R.id.info_viewer))));
        assertEquals("無標題", text(carol.findViewById(R.id.info_title)));
        ImageView preview = (ImageView) bob.findViewById(R.id.info_img);
        waitFor(() -> preview.getDrawable() != null && preview.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        assertEquals("PicassoDrawable", preview.getDrawable().getClass().getSimpleName());
        carol.performClick();
        Intent play = assertStarted(PlayActivity.class, main);
        assertEquals("null", play.getStringExtra("hash"));
        assertEquals("carol", act.getInformation());
        PlayActivity player = Robolectric.buildActivity(PlayActivity.class, play).setup().get();
        assertEquals("http://203.0.113.10/Live/nginx-rtmp-win32/tmp/hls/carol.m3u8",
                shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString());
    }

    @Test
    public void newestChannelsComeFirstAndPlay() throws Exception {
        View dave = card(main, R.id.channel3, 0);
        assertEquals("Dave live", text(dave.findViewById(R.id.info_title)));
        assertEquals("0", text(dave.findViewById(R.id.info_viewer)));
        assertEquals("carol", text(card(main, R.id.channel3, 1).findViewById(R.id.info_name)));
        assertEquals(4, ((RecyclerView) main.findViewById(R.id.channel3)).getAdapter().getItemCount());
        dave.performClick();
        assertEquals("null", assertStarted(PlayActivity.class, main).getStringExtra("hash"));
        assertEquals("dave", act.getInformation());
    }

    @Test
    public void failedRefreshStopsSpinnerAndTells() throws Exception {
        card(main, R.id.channel2, 0);
        card(main, R.id.channel3, 0);
        server.stop();
        for (int layout : new int[]{R.id.refresh_layout2, R.id.refresh_layout3}) {
            SwipeRefreshLayout pulled = pull(main, layout);
            assertEquals("連線失敗", toast());
            assertFalse(pulled.isRefreshing());
        }
    }

    @Test
    public void friendsFromServerAndInvite() throws Exception {
        assertEquals(Arrays.asList("dave"), rows(main, R.id.listViewFriend, 2));
        page(main, 0);
        waitFor(() -> main.findViewById(R.id.listViewFriend) == null);
        assertEquals(Arrays.asList("dave"), rows(main, R.id.listViewFriend, 2));
        assertEquals("不可為空", error(main, R.id.editFriend, R.id.addFriend, ""));
        assertEquals("已在名單中", error(main, R.id.editFriend, R.id.addFriend, "dave"));
        assertEquals("不可加自己", error(main, R.id.editFriend, R.id.addFriend, "alice"));
        error(main, R.id.editFriend, R.id.addFriend, "carol");
        assertEquals("邀請已發送", toast());
        assertEquals("dave", tapRow(main, R.id.listViewFriend, 0));
    }

    @Test
    public void invitesFromServerOpenProfile() throws Exception {
        assertEquals(Arrays.asList("bob"), rows(main, R.id.listViewInvite, 3));
        assertEquals("bob", tapRow(main, R.id.listViewInvite, 0));
    }
}
