/*
 * Holds the plain data records carried inside protocol messages; each implements the empty
 * ProtocolMessage marker and has only public mutable fields.
 */
package com.talriren.protocol;

import java.util.List;

public class WeeEntities {
    public static class UserProfile implements WeeProtocol.ProtocolMessage {
        public long uid;
        public String pwd;
        public String name;
        public long last_online;
        public boolean online;
    }

    public static class ConnectProfile implements WeeProtocol.ProtocolMessage {
        public String token;
        public Long sid;
    }

    public static class Message implements WeeProtocol.ProtocolMessage {
        public String data;
        /**
         * from, gid and to are boxed Longs, so each may be null, unlike the primitive ids in
         * UserProfile and GroupProfile.
         */
        public Long from;
        public Long gid;
        public Long to;
    }

    public static class GroupProfile implements WeeProtocol.ProtocolMessage {
        public long id;
        /**
         * name and desc start as empty strings rather than null, while members, join and left
         * start null.
         */
        public String name = "";
        public String desc = "";
        public List<UserProfile> members;
        public UserProfile join;
        public UserProfile left;
    }
}
