/*
 * Drives the album and profile screens. setUp logs in two drawing players and the app, and
 * twoRounds has each player finish one round as drawer, so the album holds two pictures and the
 * second one is liked. The tests read the newest and the most-liked pages, replay a picture before
 * and after the server stops, like a picture twice, open a drawer's profile from the avatar, and
 * rename the app's own user when the keyboard closes.
 */
package com.prinotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talriren.protocol.AuthProtocol;
import com.talriren.protocol.WeeEntities.UserProfile;

import java.util.ArrayList;
import java.util.List;

import nhwc.protocol.GameEntities;
import nhwc.protocol.GameProtocol;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTest extends NhwcTest {

    private Player a;
    private Player b;
    private ActivityRoomList home;

    @Before
    public void setUp() throws Exception {
        startServer();
        a = new Player("画家甲");
        b = new Player("画家乙");
        // The app's home screen opens only after both players exist, so all three are logged in
        // when the tests start.
        home = loggedInHome().get();
    }

    /** two finished rounds by different drawers: 画家甲's in room 1, then 画家乙's in room 2, which then gets a like */
    private void twoRounds() throws Exception {
        // Room 2 finishes last, so 画家乙's picture is the newest and comes first on the first page.
        round(1, a, b);
        round(2, b, a);
        GameProtocol.PictureLike like = new GameProtocol.PictureLike();
        like.question = 2L;
        // Sent from 画家乙's own client; with this one like, 画家乙 ranks first on the most-liked page.
        b.client.request(like);
    }

    private static void round(long gid, Player drawer, Player guesser) throws Exception {
        drawer.client.group_join(gid);
        guesser.client.group_join(gid);
        // Waits for a status push for this room, because the guess below takes its word from that
        // push.
        waitFor(() -> guesser.messages.stream().anyMatch(m -> m instanceof GameProtocol.PushStatus
                && ((GameProtocol.PushStatus) m).data.gid == gid));
        // One stroke from x 100 to x 620 at y 600: the down event is at 100, and the move and up
        // events are both at 620.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            GameEntities.DrawData d = new GameEntities.DrawData();
            d.gid = gid;
            d.type = "touch";
            d.x = action == MotionEvent.ACTION_DOWN ? 100f : 620f;
            d.y = 600f;
            d.action = action;
            drawer.client.action(d);
        }
        GameEntities.GuessData g = new GameEntities.GuessData();
        g.gid = gid;
        g.word = guesser.last(GameProtocol.PushStatus.class).data.word;
        // Guessing the pushed word is the right answer, which ends the round and stores the
        // picture.
        guesser.client.guess(g);
    }

    private static List<ListView> pages(ViewPager pager) {
        List<ListView> pages = new ArrayList<ListView>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Only ListView children count as pages, and they are kept in child order, so index 0
            // is taken as the first tab.
            if (pager.getChildAt(i) instanceof ListView) {
                pages.add((ListView) pager.getChildAt(i));
            }
        }
        return pages;
    }

    private static View row(ListView page, int position) {
        // Builds a new row with no recycled view, so it reflects the adapter's current data rather
        // than what is on screen.
        return page.getAdapter().getView(position, null, page);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** whether the row's picture shows the stroke drawn across its middle at y 600 of 720 */
    private static boolean replayed(View row) {
        ImageView picture = row.findViewById(R.id.img_picture);
        // The drawable is drawn into a fixed 480 by 800 bitmap, and (240, 400) is its centre,
        // which the stroke should cross.
        picture.getDrawable().setBounds(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        picture.getDrawable().draw(new Canvas(b));
        return b.getPixel(240, 400) != Color.WHITE;
    }

    private ActivityAlbum openAlbum() {
        home.findViewById(R.id.btn_zhanting).performClick();
        return follow(home, ActivityAlbum.class).get();
    }

    @Test
    public void theAlbumShowsTheNewestAndTheMostLikedAndReplaysThemFromItsCache() throws Exception {
        twoRounds();
        ViewPager pager = openAlbum().findViewById(R.id.viewpager);
        assertEquals("最新", pager.getAdapter().getPageTitle(0));
        assertEquals("最火", pager.getAdapter().getPageTitle(1));
        final List<ListView> pages = pages(pager);
        waitFor(() -> pages.get(0).getCount() == 2 && pages.get(1).getCount() == 2);
        assertEquals("画家乙", text(row(pages.get(0), 0), R.id.txt_name));
        assertEquals("画家甲", text(row(pages.get(0), 1), R.id.txt_name));
        assertEquals("画家乙", text(row(pages.get(1), 0), R.id.txt_name));
        // Timestamp.toString starts with yyyy-mm-dd, so the first 10 characters are today's date,
        // which the newest row's date must begin with.
        assertTrue(text(row(pages.get(0), 0), R.id.tv_date).startsWith(new java.sql.Timestamp(System.currentTimeMillis()).toString().substring(0, 10)));

        final View first = row(pages.get(0), 1);
        waitFor(() -> replayed(first));
        // Once the server is stopped, a newly built row must still replay, so the picture has to
        // come from the album's cache.
        server.stop();
        server = null;
        final View cached = row(pages.get(0), 1);
        waitFor(() -> replayed(cached));
    }

    @Test
    public void aPictureIsLikedOnce() throws Exception {
        twoRounds();
        final List<ListView> pages = pages((ViewPager) openAlbum().findViewById(R.id.viewpager));
        waitFor(() -> pages.get(0).getCount() == 2);
        View row = row(pages.get(0), 1);
        assertEquals("赞一个", text(row, R.id.btn_like));
        row.findViewById(R.id.btn_like).performClick();
        assertEquals("1人赞过", text(row, R.id.btn_like));
        row.findViewById(R.id.btn_like).performClick();
        // The second click leaves the count at one, and a newly built row from the adapter agrees.
        assertEquals("1人赞过", text(row(pages.get(0), 1), R.id.btn_like));

        GameProtocol.PictureList list = new GameProtocol.PictureList();
        list.question = new GameEntities.PictureListRequest();
        // Lists 画家甲's pictures only, so data.get(0) is that player's one picture from room 1.
        list.question.uid = a.profile.uid;
        waitFor(() -> likes(list) == 1);
        // Waiting and checking again catches a second like that would arrive late.
        Thread.sleep(300);
        assertEquals(1, likes(list));
    }

    private long likes(GameProtocol.PictureList list) {
        try {
            return ((GameEntities.PictureListResponse) a.client.request(list)).data.get(0).likeCount;
        } catch (Exception e) {
            // Rethrown unchecked so that likes can be called inside a waitFor lambda.
            throw new AssertionError(e);
        }
    }

    @Test
    public void aDrawersAvatarOpensTheirProfile() throws Exception {
        twoRounds();
        ActivityAlbum album = openAlbum();
        final List<ListView> pages = pages((ViewPager) album.findViewById(R.id.viewpager));
        waitFor(() -> pages.get(0).getCount() == 2);
        row(pages.get(0), 1).findViewById(R.id.img_touxiang).performClick();
        ActivityProfile profile = follow(album, ActivityProfile.class).get();
        // The count shows 1 because 画家甲 drew exactly one round.
        waitFor(() -> text(profile.getWindow().getDecorView(), R.id.txt_zuopin).equals("我的作品（1）"));
        assertEquals("画家甲", text(profile.getWindow().getDecorView(), R.id.txt_name));
        // On another player's profile the name field is disabled, so the name cannot be edited
        // there.
        assertFalse(profile.findViewById(R.id.txt_name).isEnabled());
    }

    @Test
    public void myNameChangesWhenTheKeyboardClosesOnAChangedName() throws Exception {
        home.findViewById(R.id.btn_profile).performClick();
        ActivityProfile profile = follow(home, ActivityProfile.class).get();
        final View screen = profile.getWindow().getDecorView();
        final UserProfile me = app().getMyProfile();
        // The profile fills in after the screen opens, so the test waits for the name to appear.
        waitFor(() -> text(screen, R.id.txt_name).equals(me.name));
        assertEquals("我的总得分 0", text(screen, R.id.txt_defen));
        assertEquals("我的作品（0）", text(screen, R.id.txt_zuopin));
        Recorder heard = new Recorder();
        app().getWeeClient().registerListener(heard);

        ViewGroup proxy = (ViewGroup) ((ViewGroup) profile.findViewById(android.R.id.content)).getChildAt(0);
        // An empty name and the unchanged name must not change the profile; only 新名字 should send a
        // change.
        for (String name : new String[] {"", me.name, "新名字"}) {
            ((TextView) profile.findViewById(R.id.txt_name)).setText(name);
            // Shrinking and then restoring the height of the content's first child acts as the
            // keyboard opening and closing, and that close triggers the name check.
            proxy.layout(0, 0, 320, 200);
            proxy.layout(0, 0, 320, 470);
            if (!name.equals("新名字")) {
                Thread.sleep(300);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                // Checked after a pause and an idle main looper, so a late profile push would
                // still be caught.
                assertNull(heard.last(AuthProtocol.PushUserProfile.class));
            }
        }
        waitFor(() -> heard.last(AuthProtocol.PushUserProfile.class) != null);
        // The app now holds a different profile object, and the name has reached the server as
        // well.
        assertNotEquals(me, app().getMyProfile());
        assertEquals("新名字", app().getMyProfile().name);
        assertEquals("新名字", a.client.profile(me.uid).name);
    }
}
