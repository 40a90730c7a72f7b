/*
 * Contract for a connection that can be opened, closed with listener notification, and checked.
 */
package client;

import java.io.IOException;

public interface Client {
    void connect() throws IOException;

    /**
     * 会主动调用 Listener.onDisconnect 通知所有的监听者
     */
    void disconnect(boolean userAction);

    boolean isConnected();
}
