/*
 * Keeps one TCP socket to the server, over which each message is one line of JSON, and sends
 * request and answer calls separately as blocking HTTP GETs. connect() opens the socket and
 * requires the first line to be a connect-profile push. It stores that profile's sid and token,
 * which request() adds to every HTTP query. A reader thread then parses each incoming line and
 * posts it to the main looper, where listeners are offered it in registration order until one
 * returns true. Writes run on one background looper thread so they go out in order, and
 * disconnect() closes and clears the socket, then posts onDisconnect to every listener on the main
 * thread.
 */
package client;

import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.cedarsoftware.util.io.JsonReader;
import com.cedarsoftware.util.io.JsonWriter;
import com.talriren.protocol.AuthProtocol.Login;
import com.talriren.protocol.AuthProtocol.Logout;
import com.talriren.protocol.AuthProtocol.NextUid;
import com.talriren.protocol.AuthProtocol.Onlines;
import com.talriren.protocol.AuthProtocol.Profile;
import com.talriren.protocol.AuthProtocol.ProfileModify;
import com.talriren.protocol.AuthProtocol.PushConnectProfile;
import com.talriren.protocol.AuthProtocol.PushForceOffline;
import com.talriren.protocol.AuthProtocol.Register;
import com.talriren.protocol.ChatProtocol;
import com.talriren.protocol.ChatProtocol.Chat;
import com.talriren.protocol.ChatProtocol.GroupInfo;
import com.talriren.protocol.ChatProtocol.GroupJoin;
import com.talriren.protocol.ChatProtocol.GroupList;
import com.talriren.protocol.ChatProtocol.GroupLeft;
import com.talriren.protocol.WeeEntities.ConnectProfile;
import com.talriren.protocol.WeeEntities.GroupProfile;
import com.talriren.protocol.WeeEntities.Message;
import com.talriren.protocol.WeeEntities.UserProfile;
import com.talriren.protocol.WeeProtocol.Client2Server;
import com.talriren.protocol.WeeProtocol.ProtocolMessage;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nhwc.protocol.GameEntities.DrawData;
import nhwc.protocol.GameEntities.GuessData;
import nhwc.protocol.GameProtocol;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;

public class WeeClient implements Client {
    private static final String TAG = "WeeClient";


    /**
     * Copy-on-write, so the main, reader and write threads can iterate while activities register
     * or unregister without a ConcurrentModificationException.
     */
    private List<WeeClient.Listener> listeners = new CopyOnWriteArrayList<WeeClient.Listener>();

    /**
     * Every onMsg and onDisconnect callback runs on the main thread through this handler.
     */
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted tasks run one at a time in posting order, so two write() calls never interleave their
     * bytes on the stream.
     */
    private Handler bgThreadHandler; // the thread handle write

    private Socket skt;

    private long uid = -1;

    private String apiUrl;

    private String weeHost;

    private int weePort;

    /**
     * Null until connect() succeeds; request() reads sid and token from it, so request() needs a
     * completed connect() first.
     */
    private ConnectProfile connectProfile; // 连接成功时，服务器回包的 协商数据
    private AndroidHttpClient httpClient = AndroidHttpClient.newInstance("");


    /**
     * HandlerThread.getLooper() waits until the started thread has prepared its looper, so start()
     * must come before it.
     */
    public WeeClient(String apiUrl, String weeHost, int weePort) {

        this.apiUrl = apiUrl;
        this.weeHost = weeHost;
        this.weePort = weePort;

        HandlerThread t = new HandlerThread("weeclient bg");
        t.start();

        Looper writeThreadLooper = t.getLooper();
        bgThreadHandler = new Handler(writeThreadLooper);
    }

    public void registerListener(Listener l) {
        listeners.add(l);
    }

    public void unregisterListener(Listener l) {
        listeners.remove(l);
    }

    /**
     * Socket.isConnected() stays true after close(), so this only reports false because
     * disconnect() and a failed handshake set skt to null.
     */
    public boolean isConnected() {

        return skt != null && skt.isConnected();
    }


    /**
     * One line is one message; a null line means end of stream and becomes an EOFException, which
     * the reader loop's generic catch turns into ERROR_UNKNOWN.
     */
    public ProtocolMessage parseMessage(BufferedReader reader) throws IOException {

        String raw = reader.readLine();
        Log.d(TAG, "receive: " + raw);

        if(raw == null) {
            throw new EOFException("socket maybe closed.");
        }

        return (ProtocolMessage) JsonReader.toJava(raw);
    }

    /**
     * connect to server
     */
    public void connect() throws IOException {

        // Does nothing when a live socket already exists, so calling connect() twice does not open
        // a second connection or reader thread.
        if (skt == null || !skt.isConnected()) {

            skt = new Socket(weeHost, weePort);
            Log.i(TAG, "connected " + weeHost + ":" + weePort);

            // the server first pushes the connect profile
            final BufferedReader reader = new BufferedReader(new InputStreamReader(skt.getInputStream()));
            ProtocolMessage d = null;
            // Any parse failure is only logged and then handled the same as a wrong first message.
            try {
                d = parseMessage(reader);
            } catch (Exception e) {
                Log.d(TAG, "", e);
            }
            // Handshake check: on anything else the socket is closed and nulled so isConnected()
            // is false, and the caller gets an IOException.
            if (d instanceof PushConnectProfile) {
                PushConnectProfile push = (PushConnectProfile) d;
                connectProfile = push.data;
            } else {
                skt.close();
                skt = null;
                throw new IOException("can't connect server: " + weeHost + ":" + weePort);
            }

            // The reader thread keeps its own reference, so its checks still apply to the socket
            // it was started for after skt is nulled by disconnect().
            final Socket socket = skt;
            Thread rThread = new Thread() {

                @Override
                public void run() {
                    try {
                        // Leaves only by an exception, for example when disconnect() closes the
                        // socket or the stream ends.
                        while (true) {

                            final ProtocolMessage msg = parseMessage(reader);

                            if (msg instanceof Client2Server) {
                                // drop messages carrying an error code
                                Client2Server d = (Client2Server) msg;
                                // A null or zero error code counts as success; any other value
                                // drops the message without telling listeners.
                                if (d.errorCode != null && d.errorCode != 0) {
                                    continue;
                                }
                            }

                            mainThreadHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    boolean consumed = false;

                                    // A forced-offline push goes to no listener's onMsg; listeners
                                    // learn of it only through the onDisconnect(false) that
                                    // disconnect posts.
                                    if (msg instanceof PushForceOffline) { // in forcing offline
                                        disconnect(false);
                                    } else {
                                        for (WeeClient.Listener l : listeners) {
                                            // type is always null and from always 0 for socket
                                            // messages.
                                            consumed = l.onMsg(null, 0, msg);
                                            if (consumed) {
                                                break;
                                            }
                                        }
                                    }
                                }

                            });
                        }
                    } catch (SocketException e) {
                        Log.d(TAG, "", e);
                        // A closed socket means disconnect() already posted onDisconnect, so no
                        // error is reported.
                        if (socket.isClosed()) {
                            return; // closed by disconnect(): it has told the listeners already
                        }
                        // onError runs here on the reader thread, not on the main thread, unlike
                        // onMsg and onDisconnect.
                        for (WeeClient.Listener l : listeners) {
                            l.onError(WeeClient.Listener.ERROR_ETIMEDOUT);
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "", e);
                        for (WeeClient.Listener l : listeners) {
                            l.onError(WeeClient.Listener.ERROR_UNKNOWN);
                        }
                    } finally {
                        // Any other exit, such as end of stream or a parse error, still closes the
                        // connection, so listeners get onError first and then onDisconnect(false).
                        if (!socket.isClosed()) {
                            WeeClient.this.disconnect(false);
                        }
                    }
                }
            };

            rThread.start();
        }
    }


    /**
     * write wee protocol message to socket
     */
    public boolean write(final Client2Server c2s) {

        if (isConnected()) {
            bgThreadHandler.post(new Runnable() {

                public void run() {
                    try {
                        String str = JsonWriter.objectToJson(c2s);

                        // skt is read when the task runs, not when it was posted.
                        skt.getOutputStream().write(str.getBytes("UTF-8"));
                        skt.getOutputStream().write("\r\n".getBytes("UTF-8"));
                        skt.getOutputStream().flush();

                        Log.d(TAG, "write: " + str);

                    } catch (Exception e) {
                        e.printStackTrace();
                        for (WeeClient.Listener l : listeners) {
                            l.onError(Listener.ERROR_UNKNOWN);
                        }
                    }
                }

            });

            return true;
        } else {
            return false;
        }
    }

    /**
     * close connection
     */
    public void disconnect(final boolean userAction) {

        try {
            skt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(TAG, "disconnected");

        skt = null;

        mainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                for (WeeClient.Listener l : listeners) {
                    l.onDisconnect(userAction);
                }
            }

        });
    }

    /**
     * The \A delimiter makes the whole stream a single token; an empty stream throws
     * NoSuchElementException and yields null.
     */
    private static String convertStreamToString(java.io.InputStream is) {
        String s = null;
        try {
            s = new java.util.Scanner(is, "utf-8").useDelimiter("\\A").next();
        } catch (java.util.NoSuchElementException e) {
            s = null;
        }
        return s;
    }

    /**
     * Splits on & and then at the first = of each item; values are not URL-decoded and a later
     * duplicate key overwrites an earlier one. Example "a=1&b=x=y&=z&c" gives {a=1, b=x=y},
     * because "=z" has an empty key and "c" has no =.
     */
    public static HashMap<String, String> parse(String raw) {
        HashMap<String, String> map = new HashMap<String, String>();
        String[] split = raw.split("&");
        for (String item : split) {
            int eqPos = item.indexOf('=');
            if (eqPos > 0 && eqPos < item.length()) {
                String key = item.substring(0, eqPos);
                String value = item.substring(eqPos + 1);
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * send a question and wait util got the answer
     *
     * @return answer
     */
    public Object request(Client2Server c2s) throws Exception {

        String data = JsonWriter.objectToJson(c2s);

        String uri = String.format(apiUrl + "?sid=%s&token=%s&data=%s",
                connectProfile.sid, connectProfile.token, URLEncoder.encode(data, "UTF-8"));
        Log.d(TAG, "request: " + data);

        HttpUriRequest request = new HttpGet(uri);
        String response = httpClient.execute(request, new BasicResponseHandler());
        Log.d(TAG, "response: " + response);

        c2s = (Client2Server) JsonReader.jsonToJava(response);

        if (c2s == null) {
            throw new Exception("fail");
        } else if (c2s.errorCode != null && c2s.errorCode != 0) {
            throw new Exception("" + c2s.errorMessage);

        } else {
            return c2s.answer;
        }
    }

    private final Object lock = new Object();

    /**
     * 获取服务器系统分配的唯一用户ID
     *
     * @return 服务器系统分配的唯一用户ID
     */
    public long next_uid() throws Exception {

        NextUid obj = new NextUid();
        // Unboxing the Long answer throws NullPointerException if the server returns no answer.
        return (Long) request(obj);
    }

    public UserProfile register(String name, String pwd) throws Exception {
        // Registers with only name and password set; every other profile field stays at its
        // default.
        UserProfile p = new UserProfile();
        p.name = name;
        p.pwd = pwd;
        return register(p);
    }

    public UserProfile register(UserProfile p) throws Exception {

        Register obj = new Register();
        obj.question = p;
        return (UserProfile) request(obj);
    }

    public UserProfile profile(long uid) throws Exception {

        Profile obj = new Profile();
        obj.question = uid;
        return (UserProfile) request(obj);
    }


    public UserProfile profile_modify(UserProfile p) throws Exception {

        ProfileModify obj = new ProfileModify();
        obj.question = p;
        return (UserProfile) request(obj);
    }

    public UserProfile login(UserProfile p) throws Exception {

        Login obj = new Login();
        obj.question = p;
        return (UserProfile) request(obj);
    }

    public void logout(UserProfile p) throws Exception {

        Logout obj = new Logout();
        obj.question = p;
        request(obj);
    }

    public List<UserProfile> onlines(Integer from) throws Exception {

        Onlines obj = new Onlines();
        obj.question = from;
        // Unchecked cast: the element types of the returned list are not checked here, so a wrong
        // element type fails only where an element is used.
        return (List<UserProfile>) request(obj);
    }


    public void chat(Message m) throws Exception {

        ChatProtocol.Chat obj = new Chat();
        obj.question = m;
        // The answer is discarded, so success means only that no exception was thrown; the same
        // holds for join, left, guess and action.
        request(obj);
    }

    public List<GroupProfile> group_list() throws Exception {

        GroupList obj = new GroupList();
        return (List<GroupProfile>) request(obj);
    }

    public GroupProfile group_info(long gid) throws Exception {

        GroupInfo obj = new GroupInfo();
        obj.question = gid;
        return (GroupProfile) request(obj);
    }

    public void group_join(long gid) throws Exception {

        GroupJoin obj = new GroupJoin();
        obj.question = gid;
        request(obj);
    }

    public void group_left(long gid) throws Exception {

        GroupLeft obj = new GroupLeft();
        obj.question = gid;
        request(obj);
    }

    public void guess(GuessData g) throws Exception {

        GameProtocol.Guess obj = new GameProtocol.Guess();
        obj.question = g;
        request(obj);
    }

    public void action(DrawData d) throws Exception {

        GameProtocol.Action obj = new GameProtocol.Action();
        obj.question = d;
        request(obj);
    }

    public static interface Listener {

        /**
         * Both codes are positive, matching the onError note that the argument is above zero.
         */
        int ERROR_ETIMEDOUT = 9002; // 网络超时
        int ERROR_UNKNOWN = 9001; // 未知错误

        void onConnect();

        void onDisconnect(boolean userAction);

        /**
         * WeeClient会回调该事件，通知异常详情。
         * 一般情况下当网络超时或者网络错误时会出现回调该事件，参数大于0. 具体参见对应定义
         * Listener.ERROR_ETIMEDOUT
         * Listener.ERROR_UNKNOWN
         *
         * @param error 错误码
         */
        void onError(int error);

        void onLogin();

        void onLogout();

        /**
         * 返回ture时，表示该消息被消费，不需要上报给其他Listener采用该消息
         * 返回false时，该消息会被其他Listener采用
         */
        boolean onMsg(String type, long from, ProtocolMessage msg);

    }

}
