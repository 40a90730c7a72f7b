/*
 * Drives the home screen's room and online lists with extra players joining through their own
 * clients. The tests cover room rows and quick join, full rooms, inviting and taking invites, the
 * server's notice dialog, music and the sound setting, the feedback menu, pings, and disconnects.
 * They also cover the return to the login screen after the server is lost.
 */
package com.prinotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotia.util.PersistTool;
import com.prinotia.util.SoundManager;
import com.talriren.protocol.AuthProtocol;

import java.time.Duration;

import nhwc.protocol.GameProtocol;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class HomeTest extends NhwcTest {

    private ActivityRoomList home;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // Clears SoundManager's static instance so that each test starts without one;
        // homePlaysMusicAndKeepsTheSoundOff relies on this.
        ReflectionHelpers.setStaticField(SoundManager.class, "mSoundManager", null);
        startServer();
    }

    private void openHome() throws Exception {
        home = loggedInHome().get();
        list = home.findViewById(android.R.id.list);
    }

    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void waitForRow(final int position, final String title) throws InterruptedException {
        // The list fills after the screen opens, so the test waits until the row exists and shows
        // the title.
        waitFor(() -> list.getCount() > position && text(row(position), R.id.textView1).equals(title));
    }

    private static String startedGame(ActivityRoomList from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(ActivityGame.class.getName(), next.getComponent().getClassName());
        // The gid comes back as text, and -1 if the intent carries none.
        return "" + next.getLongExtra("gid", -1);
    }

    @Test
    public void roomListShowsMembersAndQuickJoinPrefersALonePlayer() throws Exception {
        new Player("a").client.group_join(1);
        new Player("b").client.group_join(1);
        new Player("c").client.group_join(2);
        openHome();
        // Titles are the room name, padding, then members and capacity, here 1 of 4.
        waitForRow(1, "房间2        1/4");

        View first = row(0);
        assertEquals("房间1        2/4", text(first, R.id.textView1));
        assertEquals("房间未满", text(first, R.id.textView2));
        assertEquals(R.drawable.nhwc_border_yellow, background(first, R.id.imageView2));
        assertEquals(R.drawable.nhwc_tx, background(first, R.id.imageView3));

        home.findViewById(R.id.nhwc_quick_btn).performClick();
        // Quick join picks room 2, where one player waits alone, over room 1 with two players.
        assertEquals("2", startedGame(home));

        // Clicking a row opens that room directly and plays the click sound.
        list.performItemClick(first, 0, 0);
        assertEquals("1", startedGame(home));
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.list_item_click));
    }

    private static int background(View row, int id) {
        return ((ShadowDrawable) shadowOf(((ImageView) row.findViewById(id)).getBackground())).getCreatedFromResId();
    }

    @Test
    public void fullRoomsCannotBeEntered() throws Exception {
        // Four players in each of the six rooms fill every room.
        for (long gid = 1; gid <= 6; gid++) {
            for (int i = 0; i < 4; i++) {
                new Player("p" + gid + i).client.group_join(gid);
            }
        }
        openHome();
        waitForRow(5, "房间6        4/4");
        assertEquals("房间已满", text(row(0), R.id.textView2));

        list.performItemClick(row(0), 0, 0);
        assertEquals("该房间已满，请选择其它房间^_^", ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.nhwc_quick_btn).performClick();
        assertEquals("没有可以进入的房间", ShadowToast.getTextOfLatestToast());
        // Neither the row click nor quick join started a game.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void onlinePlayersCanBeInvited() throws Exception {
        Player gone = new Player("gone");
        // Logged out, so gone is listed as offline, ahead of the online friend.
        gone.client.logout(gone.profile);
        Player friend = new Player("friend");
        openHome();
        home.findViewById(R.id.btn_online_list).performClick();
        waitFor(() -> list.getCount() == 2);

        View offline = row(0);
        assertEquals("gone", text(offline, R.id.textView1));
        assertEquals("上次在线：刚刚", text(offline, R.id.textView2));
        assertEquals(View.GONE, offline.findViewById(R.id.btn_invite).getVisibility());
        View online = row(1);
        assertEquals("当前在线", text(online, R.id.textView2));
        assertEquals("0", text(online, R.id.textView3));

        online.findViewById(R.id.btn_invite).performClick();
        waitFor(() -> friend.last(GameProtocol.PushInvite.class) != null);
        assertEquals(app().getMyUid(), (long) friend.last(GameProtocol.PushInvite.class).data.inviterUid);
        // After inviting, the row shows a 30 countdown instead of the button, and clicking the row
        // starts nothing.
        View counting = row(1);
        assertEquals(View.GONE, counting.findViewById(R.id.btn_invite).getVisibility());
        assertEquals("30", text(counting, R.id.txt_timer));
        list.performItemClick(online, 1, 1);
        assertNull(shadowOf(home).getNextStartedActivity());

        home.findViewById(R.id.btn_room_list).performClick();
        assertEquals(6, list.getCount());
    }

    @Test
    public void anAcceptedInviteOpensTheSameRoomForBoth() throws Exception {
        Player friend = new Player("friend");
        openHome();
        GameProtocol.GameInvite invite = new GameProtocol.GameInvite();
        // The invite is addressed to the app's own uid.
        invite.question = app().getMyUid();
        friend.client.write(invite);
        waitFor(() -> text(ShadowDialog.getLatestDialog(), R.id.txt_title).equals("您收到新邀请"));
        NhwcDialog dialog = (NhwcDialog) ShadowDialog.getLatestDialog();
        assertEquals("friend 邀请您一起游戏", text(dialog, R.id.txt_content));

        // The left button declines and closes the dialog; a second invite then opens a new dialog,
        // and the right button accepts it.
        dialog.findViewById(R.id.btn_left).performClick();
        assertFalse(dialog.isShowing());
        friend.client.write(invite);
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        waitFor(() -> friend.last(GameProtocol.PushJoinRoom.class) != null && shadowOf(home).peekNextStartedActivity() != null);
        // Both sides end up in the room from the friend's join push.
        assertEquals("" + friend.last(GameProtocol.PushJoinRoom.class).data, startedGame(home));
    }

    private static String text(android.app.Dialog dialog, int id) {
        // Returns an empty string while there is no dialog or view, so waitFor can poll it before
        // the dialog appears.
        return dialog == null || dialog.findViewById(id) == null ? "" : ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theServersNoticeOpensADialog() throws Exception {
        openHome();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof NhwcDialog);
        NhwcDialog dialog = (NhwcDialog) ShadowDialog.getLatestDialog();
        assertEquals("欢迎", text(dialog, R.id.txt_title));
        assertEquals("欢迎来到你画我猜，" + app().getMyProfile().name, text(dialog, R.id.txt_content));
        dialog.findViewById(R.id.btn_right).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void homePlaysMusicAndKeepsTheSoundOff() throws Exception {
        openHome();
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.music1));
        home.finish();

        // With the instance cleared and sound saved as off, a new home that pauses and resumes
        // must create no SoundManager.
        ReflectionHelpers.setStaticField(SoundManager.class, "mSoundManager", null);
        PersistTool.saveBoolean("SP_KEY_SETTING_SOUND_ON", false);
        launchHome().pause().resume();
        assertNull(ReflectionHelpers.getStaticField(SoundManager.class, "mSoundManager"));
    }

    @Test
    public void theMenuAsksForFeedback() throws Exception {
        openHome();
        assertTrue(shadowOf(home).clickMenuItem(R.id.nhwc_menu_feedback));
        // The feedback item is checked only by the log it writes under the tag FeedbackAgent.
        assertFalse(ShadowLog.getLogsForTag("FeedbackAgent").isEmpty());
    }

    @Test
    public void homeSendsPingWhileResumed() throws Exception {
        openHome();
        Recorder heard = new Recorder();
        app().getWeeClient().registerListener(heard);
        // Twenty seconds of main looper time let home's repeated ping go out while it is resumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor(() -> heard.last(AuthProtocol.Ping.class) != null);
    }

    @Test
    public void backOnHomeDisconnects() throws Exception {
        openHome();
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
        assertFalse(app().isConnected());
    }

    @Test
    public void loggingInElsewhereForcesThisClientOffline() throws Exception {
        openHome();
        // A second client logging in with the app's profile forces the app's connection off.
        new Player(null).client.login(app().getMyProfile());
        waitFor(() -> !app().isConnected());
    }

    @Test
    public void aLostServerBringsBackTheLoginWhichAStrangeServerRefuses() throws Exception {
        openHome();
        home.findViewById(R.id.btn_zhanting).performClick();
        ActivityAlbum album = follow(home, ActivityAlbum.class).get();
        // After the server is lost, the album sends the user back to home with automatic login
        // turned off.
        server.stop();
        waitFor(() -> shadowOf(album).peekNextStartedActivity() != null);
        Intent back = shadowOf(album).getNextStartedActivity();
        assertEquals(ActivityRoomList.class.getName(), back.getComponent().getClassName());
        assertFalse(back.getBooleanExtra("extra_auto_login", true));

        waitFor(() -> !app().isConnected());
        // Given that intent, home moves on to the login screen, which shows the connection failure
        // dialog.
        home.onNewIntent(back);
        follow(home, ActivityLogin.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("连接失败", shadowOf(dialog).getTitle().toString());

        startServer();
        waitFor(() -> !app().isConnected());
        // Retrying against the restarted server ends in a toast, and the stored profile is kept.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("connet or login fail", ShadowToast.getTextOfLatestToast());
        assertNotNull(app().getMyProfile());
    }
}
