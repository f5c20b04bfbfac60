package com.tortazo.administrator.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.VideoView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ProfileTest extends ServerCase {
    @Before
    public void loginAlice() throws Exception {
        login("alice");
    }

    ActivityController<InformationTabActivity> shown;

    /** Opens the profile of username, closing the one shown before, as pressing back does. */
    InformationTabActivity profile(String username) throws InterruptedException {
        if (shown != null)
            shown.pause().stop().destroy();
        act.setInformation(username);
        shown = Robolectric.buildActivity(InformationTabActivity.class).setup();
        InformationTabActivity profile = shown.get();
        waitFor(() -> text(profile.findViewById(R.id.tvFans_Count)).length() > 0);
        return profile;
    }

    @Test
    public void tabsForAnotherUserAndForOneself() throws Exception {
        TabLayout tabs = (TabLayout) profile("bob").findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("好友名單", tabs.getTabAt(2).getText());
        tabs = (TabLayout) profile("alice").findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("影片紀錄", tabs.getTabAt(1).getText());
    }

    @Test
    public void informationShowsCountsAndFriendState() throws Exception {
        InformationTabActivity dave = profile("dave");
        assertEquals("Dave live", text(dave.findViewById(R.id.tvNick)));
        assertEquals("1", text(dave.findViewById(R.id.tvFriend_Count)));
        assertEquals("新增關注", text(dave.findViewById(R.id.btFocus)));
        assertEquals("刪除好友", text(dave.findViewById(R.id.btFriend)));
        assertNull(dave.findViewById(R.id.btRefuse));
        InformationTabActivity alice = profile("alice");
        assertNull(alice.findViewById(R.id.llButton));
    }

    @Test
    public void unfollowAndFriendRequestShowOnReload() throws Exception {
        InformationTabActivity carol = profile("carol");
        assertEquals("刪除關注", text(carol.findViewById(R.id.btFocus)));
        carol.findViewById(R.id.btFocus).performClick();
        assertEquals("取消關注成功", toast());
        assertText("新增關注", carol.findViewById(R.id.btFocus));
        assertText("0", carol.findViewById(R.id.tvFans_Count));
        assertEquals("發送好友邀請", text(carol.findViewById(R.id.btFriend)));
        carol.findViewById(R.id.btFriend).performClick();
        assertText("取消好友邀請", carol.findViewById(R.id.btFriend));
        carol.findViewById(R.id.btFocus).performClick();
        assertText("刪除關注", carol.findViewById(R.id.btFocus));
    }

    @Test
    public void acceptInvite() throws Exception {
        InformationTabActivity bob = profile("bob");
        assertEquals("接受好友邀請", text(bob.findViewById(R.id.btFriend)));
        bob.findViewById(R.id.btFriend).performClick();
        assertText("刪除好友", bob.findViewById(R.id.btFriend));
        assertEquals("1", text(bob.findViewById(R.id.tvFriend_Count)));
    }

    @Test
    public void refuseInviteDropsItAndKeepsFollow() throws Exception {
        InformationTabActivity bob = profile("bob");
        assertEquals("拒絕好友邀請", text(bob.findViewById(R.id.btRefuse)));
        bob.findViewById(R.id.btRefuse).performClick();
        assertEquals("拒絕好友邀請成功", toast());
        assertText("發送好友邀請", bob.findViewById(R.id.btFriend));
        assertEquals("刪除關注", text(bob.findViewById(R.id.btFocus)));
    }

    @Test
    public void failedActionAsksToRetry() throws Exception {
        InformationTabActivity bob = profile("bob");
        bob.findViewById(R.id.btBlack).performClick();
        assertEquals("新增封鎖成功", toast());
        bob.findViewById(R.id.btBlack).performClick();
        assertEquals("新增封鎖失敗請重試", toast());
    }

    @Test
    public void otherUsersListsOpenProfiles() throws Exception {
        InformationTabActivity dave = profile("dave");
        assertEquals(Arrays.asList("bob"), rows(dave, R.id.listViewFocus, 1));
        assertEquals(Arrays.asList("alice"), rows(dave, R.id.listViewFriend, 2));
        assertEquals("alice", tapRow(dave, R.id.listViewFriend, 0));
        assertEquals("bob", tapRow(dave, R.id.listViewFocus, 0));
    }

    @Test
    public void backFromOwnProfileKeepsTheOtherUsers() throws Exception {
        InformationTabActivity bob = profile("bob");
        assertEquals(Arrays.asList("alice"), rows(bob, R.id.listViewFocus, 1));
        assertEquals("alice", tapRow(bob, R.id.listViewFocus, 0));
        shown.pause().stop();
        ActivityController<InformationTabActivity> own = Robolectric.buildActivity(InformationTabActivity.class).setup();
        own.pause().stop().destroy();
        shown.restart().start().resume();
        page(bob, 3);
        assertEquals(4, ((TabLayout) bob.findViewById(R.id.tabs)).getTabCount());
        assertEquals("無標題", text(card(bob, R.id.channel_Record, 0).findViewById(R.id.info_title)));
    }

    @Test
    public void failedRefreshKeepsRecordings() throws Exception {
        InformationTabActivity bob = profile("bob");
        page(bob, 3);
        card(bob, R.id.channel_Record, 1);
        failServer();
        SwipeRefreshLayout pulled = pull(bob, R.id.refresh_Record);
        waitFor(() -> !pulled.isRefreshing());
        assertEquals(2, ((RecyclerView) bob.findViewById(R.id.channel_Record)).getAdapter().getItemCount());
    }

    @Test
    public void recordingsPlay() throws Exception {
        InformationTabActivity bob = profile("bob");
        page(bob, 3);
        View newest = card(bob, R.id.channel_Record, 0);
        assertEquals("無標題", text(newest.findViewById(R.id.info_title)));
        assertEquals("01:00:00", text(newest.findViewById(R.id.info_duration)));
        newest.performClick();
        Intent play = assertStarted(PlayActivity.class, bob);
        PlayActivity player = Robolectric.buildActivity(PlayActivity.class, play).setup().get();
        assertEquals("http://203.0.113.10/Live/nginx-rtmp-win32/tmp/vod/b2/b2.mp4",
                shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString());
        InformationTabActivity alice = profile("alice");
        page(alice, 1);
        card(alice, R.id.channel_Record, 0).performClick();
        assertEquals("a1", assertStarted(PlayRecordActivity.class, alice).getStringExtra("hash"));
    }
}
