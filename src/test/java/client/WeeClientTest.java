/*
 * Runs the client against the server that startServer starts. One test takes a single client
 * through register, login, profile, room, chat, guess, draw, logout, a raw write and disconnect,
 * checking both the answers and the server's refusals. A second test uses a bare socket that
 * accepts and at once closes, and expects connect to throw and leave the client unconnected.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prinotia.NhwcTest;
import com.talriren.protocol.AuthProtocol;
import com.talriren.protocol.ChatProtocol;
import com.talriren.protocol.WeeEntities.Message;
import com.talriren.protocol.WeeEntities.UserProfile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import nhwc.protocol.GameEntities;
import nhwc.protocol.GameProtocol;

import org.junit.Test;

public class WeeClientTest extends NhwcTest {

    @Test
    public void requestsAreAnsweredAndRefusalsThrowTheServersMessage() throws Exception {
        startServer();
        // Kept in one-element arrays so that the anonymous listener and the lambdas can change
        // them.
        final boolean[] userAction = {false};
        final int[] disconnectsAndErrors = {0};
        Recorder heard = new Recorder() {
            @Override
            public void onDisconnect(boolean user) {
                userAction[0] |= user;
                disconnectsAndErrors[0]++;
            }

            @Override
            public void onError(int error) {
                disconnectsAndErrors[0]++;
            }
        };
        Player player = new Player(null);
        WeeClient c = player.client;
        c.registerListener(heard);
        assertTrue(c.isConnected());

        long uid = c.next_uid();
        UserProfile me = c.register("甲", "pw");
        assertEquals(uid, me.uid);
        me.pwd = "wrong";
        try {
            c.login(me);
            fail();
        } catch (Exception e) {
            // A refusal reaches the caller as an exception carrying the server's own text.
            assertEquals("wrong uid or password", e.getMessage());
        }
        me.pwd = "pw";
        assertEquals("甲", c.login(me).name);
        me.name = "乙";
        assertEquals("乙", c.profile_modify(me).name);
        assertEquals("乙", c.profile(uid).name);

        assertEquals(6, c.group_list().size());
        c.group_join(2);
        assertEquals("房间2", c.group_info(2).name);
        assertEquals(uid, c.group_info(2).members.get(0).uid);
        Message m = new Message();
        m.gid = 2L;
        m.data = "你好";
        c.chat(m);
        GameEntities.GuessData g = new GameEntities.GuessData();
        g.gid = 2;
        g.word = "苹果";
        c.guess(g);
        // Pushes arrive apart from the request answers, so the test waits until both have been
        // heard before it reads them.
        waitFor(() -> heard.last(GameProtocol.PushGuess.class) != null && heard.last(ChatProtocol.PushMessage.class) != null);
        assertEquals("你好", heard.last(ChatProtocol.PushMessage.class).data.data);
        assertEquals("苹果", heard.last(GameProtocol.PushGuess.class).data);
        GameEntities.DrawData d = new GameEntities.DrawData();
        d.gid = 2;
        d.type = "clean";
        try {
            c.action(d);
            fail();
        } catch (Exception e) {
            assertEquals("only the drawer draws", e.getMessage());
        }
        c.group_left(2);
        assertTrue(c.group_info(2).members.isEmpty());

        assertTrue(c.onlines(0).get(0).online);
        c.logout(me);
        assertFalse(c.onlines(0).get(0).online);

        // From here on only heard is registered; the final assertNull shows that the player missed
        // the Ping sent after this point.
        c.unregisterListener(player);
        assertTrue(c.write(new AuthProtocol.Ping()));
        waitFor(() -> heard.last(AuthProtocol.Ping.class) != null);
        c.disconnect(true);
        waitFor(() -> userAction[0]);
        // The sleep and the idle main looper let any late callback run, so a second disconnect or
        // an extra error would push the count to 2.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, disconnectsAndErrors[0]);
        assertFalse(c.isConnected());
        assertFalse(c.write(new AuthProtocol.Ping()));
        assertNull(player.last(AuthProtocol.Ping.class));
    }

    @Test
    public void aServerThatSendsNoConnectProfileLeavesTheClientUnconnected() throws Exception {
        // Port 0 lets the system pick a free port, and the socket listens only on loopback.
        try (ServerSocket strange = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    // Sends nothing before it closes, so the client never gets the profile it
                    // expects after connecting; the IOException is ignored because the socket may
                    // already be closed.
                    strange.accept().close();
                } catch (IOException e) {
                }
            }).start();
            WeeClient c = new WeeClient("http://127.0.0.1/api", "127.0.0.1", strange.getLocalPort());
            try {
                c.connect();
                fail();
            } catch (IOException e) {
            }
            assertFalse(c.isConnected());
        }
    }
}
