/*
 * Plays room 1 with the app and one other player. enter joins them in an order that picks the
 * drawer, shows the room, and records the gift texts that appear. The tests check the room header
 * and members, a refused join, strokes and cleaning sent by the app as drawer and followed by it
 * as guesser, pen colour and size changes, guesses and the round's end, flowers, the sound menu
 * and leaving. Drawings are checked by rendering the drawing view to a bitmap and reading pixels
 * near its middle.
 */
package com.prinotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinotia.libs.view.NhwcShouHuiView;
import com.prinotia.libs.view.VerticalSeekBar;
import com.prinotia.util.SoundManager;
import com.talriren.protocol.ChatProtocol;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nhwc.protocol.GameEntities;
import nhwc.protocol.GameProtocol;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest extends NhwcTest {

    private ActivityGame game;
    private Player other;
    private NhwcShouHuiView shouhui;

    /** the app enters room 1 by quick join; the other player joins before it, or after it when the app draws first */
    private void enter(boolean iDraw) throws Exception {
        startServer();
        if (!iDraw) {
            other = new Player("other");
            other.client.group_join(1);
        }
        ActivityRoomList home = loggedInHome().get();
        ListView rooms = home.findViewById(android.R.id.list);
        waitFor(() -> rooms.getCount() == 6);
        home.findViewById(R.id.nhwc_quick_btn).performClick();
        game = follow(home, ActivityGame.class).get();
        // The join dialog is read straight after the activity starts, before the join answer
        // arrives.
        assertEquals("正在加入房间...", ((ShadowProgressDialog) shadowOf((ProgressDialog) ShadowDialog.getLatestDialog())).getMessage());
        if (iDraw) {
            // The other player joins only once the app is the room's sole member, so the app holds
            // the first turn.
            waitFor(() -> users().getCount() == 1);
            other = new Player("other");
            other.client.group_join(1);
        }
        // The round has begun once tips has text here and the other player has had a status push.
        waitFor(() -> text(R.id.tips).length() > 0 && other.last(GameProtocol.PushStatus.class) != null);
        shouhui = game.findViewById(R.id.shouhui);
        ViewGroup content = game.findViewById(android.R.id.content);
        // Each added child is checked for a gift text and recorded when it appears, so a gift
        // animation still counts after its view has gone.
        content.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                TextView desc = child.findViewById(R.id.gift_desc);
                if (desc != null) {
                    gifts.add(desc.getText().toString());
                }
            }

            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    /** the texts of the gift animations shown so far */
    private final List<String> gifts = new ArrayList<String>();

    private GridView users() {
        return game.findViewById(R.id.gridView1);
    }

    private String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    private String chat(int fromEnd) {
        ListView chat = game.findViewById(R.id.listview1);
        // fromEnd 0 is the last chat row and 1 the one before it.
        View row = chat.getAdapter().getView(chat.getCount() - 1 - fromEnd, null, chat);
        return ((TextView) row.findViewById(R.id.textView1)).getText().toString();
    }

    private String word() {
        // Read from the other player's last status push; the tests use it both as the expected
        // word and as the right guess.
        return other.last(GameProtocol.PushStatus.class).data.word;
    }

    private Bitmap canvas() {
        Bitmap b = Bitmap.createBitmap(shouhui.getWidth(), shouhui.getHeight(), Bitmap.Config.ARGB_8888);
        shouhui.draw(new Canvas(b));
        return b;
    }

    /** the colour nearest to (x, y) that is not white, or white */
    private static int ink(Bitmap b, float x, float y) {
        // Scans the 5 by 5 square around (x, y), column by column from (x-2, y-2), and returns the
        // first pixel that is not white.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                int pixel = b.getPixel((int) x + dx, (int) y + dy);
                if (pixel != Color.WHITE) {
                    return pixel;
                }
            }
        }
        return Color.WHITE;
    }

    private void touch(int action, float x, float y) {
        // A bare event with time 0 and no meta state is enough for the view's touch handling.
        shouhui.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void stroke(float y) {
        float w = shouhui.getWidth();
        // The stroke runs from 20% to 80% of the width, so it crosses the centre that ink checks.
        touch(MotionEvent.ACTION_DOWN, w * 0.2f, y);
        touch(MotionEvent.ACTION_MOVE, w * 0.5f, y);
        touch(MotionEvent.ACTION_MOVE, w * 0.8f, y);
        touch(MotionEvent.ACTION_UP, w * 0.8f, y);
    }

    private void drawAs(Player drawer, String type, Float x, Float y, Integer action) throws Exception {
        GameEntities.DrawData d = new GameEntities.DrawData();
        d.gid = 1;
        d.type = type;
        d.x = x;
        d.y = y;
        d.action = action;
        // Every action carries red and size 9, which the guesser test expects to see applied.
        d.color = Color.RED;
        d.size = 9;
        drawer.client.action(d);
    }

    @Test
    public void enteringShowsTheRoomItsMembersAndMyProperties() throws Exception {
        enter(false);
        assertEquals("房间1", text(R.id.title));
        assertEquals(2, users().getCount());
        // Position 1 is the app itself, and its name is shown in red.
        View me = users().getAdapter().getView(1, null, users());
        assertEquals(Color.RED, ((TextView) me.findViewById(R.id.textView1)).getCurrentTextColor());
        assertEquals("系统：[" + app().getMyProfile().name + "]进入了房间", chat(1));
        assertEquals("100", text(R.id.txt_money_sum));
        assertEquals("0", text(R.id.txt_flower_sum));
        assertEquals("送花(3)", text(R.id.btn_flower));
    }

    @Test
    public void aRefusedJoinClosesTheRoom() throws Exception {
        startServer();
        loggedInHome();
        ActivityGame unknown = Robolectric.buildActivity(ActivityGame.class,
                new Intent(app(), ActivityGame.class).putExtra("gid", 99L)).setup().get();
        waitFor(unknown::isFinishing);
        assertEquals("加入房间失败！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDrawerSeesTheWordAndItsStrokesGoOut() throws Exception {
        enter(true);
        assertEquals("你在画：" + word(), text(R.id.tips));
        assertEquals(View.GONE, game.findViewById(R.id.btn_flower).getVisibility());
        assertEquals("系统：游戏开始, 该你画了", chat(0));
        assertEquals("59", text(R.id.time));
        // Idling the main looper by one second counts the round timer down from 59 to 58.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("58", text(R.id.time));

        float y = shouhui.getHeight() / 2f;
        stroke(y);
        assertNotEquals(Color.WHITE, ink(canvas(), shouhui.getWidth() / 2f, y));
        waitFor(() -> other.messages.stream().filter(m -> m instanceof GameProtocol.PushDraw
                && "touch".equals(((GameProtocol.PushDraw) m).data.type)).count() == 4);
        GameEntities.DrawData up = other.last(GameProtocol.PushDraw.class).data;
        assertEquals(MotionEvent.ACTION_UP, (int) up.action);
        // Sent coordinates are scaled to a 720-wide space: x at 0.8 of the width becomes 576, and
        // on a 480-wide view a y of 400 would be sent as 600.
        assertEquals(720 * 0.8f, up.x, 1f);
        assertEquals(y * 720 / shouhui.getWidth(), up.y, 1f);

        // Cleaning wipes the local canvas at once and also sends a clean action.
        shadowOf(game).clickMenuItem(R.id.cleanScreen);
        assertEquals(Color.WHITE, ink(canvas(), shouhui.getWidth() / 2f, y));
        waitFor(() -> "clean".equals(other.last(GameProtocol.PushDraw.class).data.type));
    }

    @Test
    public void theGuesserFollowsTheDrawersPenStrokesAndCleaning() throws Exception {
        enter(false);
        assertEquals("现在由other来画", text(R.id.tips));
        assertEquals(View.VISIBLE, game.findViewById(R.id.btn_flower).getVisibility());
        assertEquals("系统：游戏开始, 该[other]画了", chat(0));
        // A guesser starts with a black pen of size 1.
        assertEquals(Color.BLACK, shouhui.getHandPaintedDrawable().getPaintColor());
        assertEquals(1f, shouhui.getHandPaintedDrawable().getPaintSize(), 0f);

        float y = shouhui.getHeight() / 2f;
        stroke(y);
        // The guesser's own strokes leave no ink on the canvas.
        assertEquals(Color.WHITE, ink(canvas(), shouhui.getWidth() / 2f, y));

        // A pen action with no coordinates carries red and size 9, which the later size check
        // reads.
        drawAs(other, "pen", null, null, null);
        // The view's y is converted to the 720-wide space, so the stroke lands at y on screen; x
        // 360 is half of 720 and so hits the centre.
        float y720 = y * 720 / shouhui.getWidth();
        drawAs(other, "touch", 100f, y720, MotionEvent.ACTION_DOWN);
        drawAs(other, "touch", 360f, y720, MotionEvent.ACTION_MOVE);
        drawAs(other, "touch", 620f, y720, MotionEvent.ACTION_MOVE);
        drawAs(other, "touch", 620f, y720, MotionEvent.ACTION_UP);
        waitFor(() -> ink(canvas(), shouhui.getWidth() / 2f, y) == Color.RED);
        assertEquals(9f, shouhui.getHandPaintedDrawable().getPaintSize(), 0f);

        drawAs(other, "clean", null, null, null);
        waitFor(() -> ink(canvas(), shouhui.getWidth() / 2f, y) == Color.WHITE);
    }

    @Test
    public void theDrawersPenChangesGoOut() throws Exception {
        enter(true);
        View group = game.findViewById(R.id.ll_change_pen_group);
        game.findViewById(R.id.btn_qianbi).performClick();
        assertEquals(View.VISIBLE, group.getVisibility());
        // Clicking the open pen group hides it, and the pencil button shows it again for the
        // colour and size checks.
        group.performClick();
        assertEquals(View.GONE, group.getVisibility());
        game.findViewById(R.id.btn_qianbi).performClick();

        GridView colours = group.findViewById(R.id.gridView1);
        colours.performItemClick(null, 2, 2);
        waitFor(() -> other.last(GameProtocol.PushDraw.class) != null
                && Color.parseColor("#ffe403") == other.last(GameProtocol.PushDraw.class).data.color);

        VerticalSeekBar size = group.findViewById(R.id.verticalSeekBar);
        // A touch at y 0 is the top of the upright seek bar, so the progress becomes max minus 0,
        // the maximum size.
        size.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 0, 0));
        size.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 0, 0));
        waitFor(() -> other.last(GameProtocol.PushDraw.class).data.size == size.getMax());
        assertEquals(size.getMax(), shouhui.getHandPaintedDrawable().getPaintSize(), 0f);
    }

    @Test
    public void guessesShowInTheChatAndTheRightOneEndsTheRound() throws Exception {
        enter(false);
        EditText field = game.findViewById(R.id.nhwc_page_draw_chat_editext);
        // The padding is trimmed before sending, and the field is cleared at once.
        field.setText("  不对  ");
        game.findViewById(R.id.nhwc_page_draw_chat_send_msg_btn).performClick();
        assertEquals("", field.getText().toString());
        String me = app().getMyProfile().name;
        waitFor(() -> chat(0).equals(me + "：不对"));

        field.setText(word());
        game.findViewById(R.id.nhwc_page_draw_chat_send_msg_btn).performClick();
        // A right guess adds 10 coins, taking the balance from 100 to 110.
        waitFor(() -> text(R.id.txt_money_sum).equals("110"));
        assertEquals("系统：本局结束", chat(0));
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.score));
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.coin));
        assertTrue(gifts.contains("猜对了，金币+10"));
    }

    @Test
    public void flowersGoToTheDrawerUntilNoneAreLeft() throws Exception {
        enter(false);
        // The app starts with 3 flowers, so the label counts down 2, 1, 0, one click at a time.
        for (int left = 2; left >= 0; left--) {
            game.findViewById(R.id.btn_flower).performClick();
            final String label = "送花(" + left + ")";
            waitFor(() -> text(R.id.btn_flower).equals(label));
        }
        waitFor(() -> other.last(GameProtocol.PushGamerProperty.class) != null
                && other.last(GameProtocol.PushGamerProperty.class).data.count == 3);
        // A fourth click only shows the toast; after the pause the other player has heard nothing
        // more.
        int heard = other.messages.size();
        game.findViewById(R.id.btn_flower).performClick();
        assertEquals("你已经没花了，请通过金币兑换", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        assertEquals(heard, other.messages.size());
    }

    @Test
    public void theDrawerSeesAFlowerArrive() throws Exception {
        enter(true);
        GameProtocol.SendFlower flower = new GameProtocol.SendFlower();
        flower.question = 1L;
        other.client.write(flower);
        waitFor(() -> text(R.id.txt_flower_sum).equals("1"));
        assertTrue(gifts.contains("other 送你一朵花"));
    }

    @Test
    public void theSoundMenuTurnsTheSettingOver() throws Exception {
        enter(false);
        // A RoboMenu lets the options menu be built and prepared without a shown window.
        Menu menu = new RoboMenu(game);
        game.onCreateOptionsMenu(menu);
        game.onPrepareOptionsMenu(menu);
        assertEquals("声音已开", menu.findItem(R.id.sound).getTitle().toString());
        game.onOptionsItemSelected(menu.findItem(R.id.sound));
        game.onPrepareOptionsMenu(menu);
        assertEquals("声音已关", menu.findItem(R.id.sound).getTitle().toString());
        assertFalse(SoundManager.isSoundEnabled());
    }

    @Test
    public void leavingTellsTheOthers() throws Exception {
        enter(false);
        // Back leaves the room through a progress dialog before the activity finishes.
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("正在离开房间...", ((ShadowProgressDialog) shadowOf((ProgressDialog) ShadowDialog.getLatestDialog())).getMessage());
        waitFor(game::isFinishing);
        waitFor(() -> other.last(ChatProtocol.PushGroupInfo.class).data.left != null);
        // The other player's group info names the app's uid as the member who left.
        assertEquals(app().getMyUid(), other.last(ChatProtocol.PushGroupInfo.class).data.left.uid);
    }
}
