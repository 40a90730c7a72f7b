/*
 * Base for the app's Robolectric tests. Subclasses call startServer to bring up a WeeServer on its
 * fixed local ports, and the @After hook stops it after each test. waitFor drains the main looper
 * in a polling loop so that results from other threads can reach the UI. launchHome, follow and
 * loggedInHome walk the activity chain from the launcher through the login screen and back.
 * Recorder keeps every protocol message a WeeClient delivers, and Player adds a second WeeClient
 * that connects and, when given a name, registers and logs in as another user.
 */
package com.prinotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import client.WeeClient;

import com.talriren.protocol.WeeEntities.UserProfile;
import com.talriren.protocol.WeeProtocol.ProtocolMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import server.WeeServer;

/** Runs the app under Robolectric against the stand-in server, with a second player where one is needed. */
@RunWith(RobolectricTestRunner.class)
public abstract class NhwcTest {

    protected WeeServer server;

    /**
     * The ports are WeeServer's fixed constants, so stopServer must release them before the next
     * test binds them again. A test that wants to start with no server simply calls this later or
     * not at all.
     */
    protected void startServer() throws Exception {
        server = new WeeServer();
        server.start(WeeServer.SOCKET_PORT, WeeServer.HTTP_PORT);
    }

    @After
    public void stopServer() {
        // Tests that never call startServer leave server null, so without this check they would
        // throw after their own assertions had passed.
        if (server != null) {
            server.stop();
        }
    }

    /** runs the main looper until the condition holds */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows up to 400 rounds with a 25 ms sleep each, about ten seconds plus idling time,
        // before failing. Each round runs the main thread's pending tasks before checking, and the
        // sleep gives other threads time to post more tasks.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /**
     * This throws ClassCastException unless the manifest's application class is NhwcContext.
     */
    protected static NhwcContext app() {
        return (NhwcContext) RuntimeEnvironment.getApplication();
    }

    /** the launcher activity that the manifest names */
    protected static ActivityController<ActivityRoomList> launchHome() throws Exception {
        // The intent comes from the manifest's launcher entry. The assert pins that entry to
        // ActivityRoomList, and the activity is built with that same intent, as a device would
        // use.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(ActivityRoomList.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityRoomList.class, launch).setup();
    }

    /** opens the activity that the given one started last */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        // If the activity started nothing, next is null and the following line throws instead of
        // failing the assert.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup();
    }

    /** the SoundPool that SoundManager plays on */
    protected static android.media.SoundPool soundPool() {
        // Both private fields are read by name through reflection, so renaming either one in
        // SoundManager breaks this only at run time.
        Object manager = ReflectionHelpers.getStaticField(com.prinotia.util.SoundManager.class, "mSoundManager");
        return ReflectionHelpers.getField(manager, "mSoundPool");
    }

    /** the start: home hands on to the login, which registers, logs in and brings home back */
    protected ActivityController<ActivityRoomList> loggedInHome() throws Exception {
        ActivityController<ActivityRoomList> home = launchHome();
        // Home is paused and stopped first, as when the login screen covers it.
        home.pause().stop();
        ActivityController<ActivityLogin> login = follow(home.get(), ActivityLogin.class);
        // This depends on a running server. The login registers and logs in on its own and
        // finishes only on success; otherwise waitFor times out.
        waitFor(login.get()::isFinishing);
        login.pause().stop().destroy();
        // Restarting and resuming brings home back to the foreground, so its restart and resume
        // callbacks see the logged-in state.
        return home.restart().resume();
    }

    /** records what a WeeClient hears */
    protected static class Recorder implements WeeClient.Listener {
        /**
         * Messages are added in onMsg and read by the test, possibly on different threads. A
         * copy-on-write list lets last iterate without locking.
         */
        public final List<ProtocolMessage> messages = new CopyOnWriteArrayList<ProtocolMessage>();

        @SuppressWarnings("unchecked")
        public <T> T last(Class<T> type) {
            // The scan runs from the end, so the newest match wins. For example, with [start
            // status, guess, over status] and the status type, this returns the over status. It
            // returns null when nothing matches.
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (type.isInstance(messages.get(i))) {
                    return (T) messages.get(i);
                }
            }
            return null;
        }

        public void onConnect() {
        }

        public void onDisconnect(boolean userAction) {
        }

        public void onError(int error) {
        }

        public void onLogin() {
        }

        public void onLogout() {
        }

        public boolean onMsg(String type, long from, ProtocolMessage msg) {
            messages.add(msg);
            return false;
        }
    }

    /** another player: a WeeClient of its own, connected to the stand-in and, given a name, registered and logged in */
    protected static class Player extends Recorder {
        /**
         * Points at the loopback ports and /api path that WeeServer.start binds.
         */
        public final WeeClient client = new WeeClient("http://127.0.0.1:" + WeeServer.HTTP_PORT + "/api",
                "127.0.0.1", WeeServer.SOCKET_PORT);
        public UserProfile profile;

        /**
         * Connecting, registering and logging in all happen here, so the server must already be
         * running. With a null name the player is connected but not logged in, and profile stays
         * null.
         */
        public Player(String name) throws Exception {
            client.registerListener(this);
            client.connect();
            if (name != null) {
                UserProfile p = client.register(name, "pwd");
                // The server's login matches both the uid and the stored password. So the returned
                // profile, which carries the new uid, gets the password before it is passed back.
                p.pwd = "pwd";
                profile = client.login(p);
            }
        }
    }
}
