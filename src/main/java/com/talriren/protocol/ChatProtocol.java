/*
 * Declares the chat and group message types in the same pattern: Client2Server subclasses typed by
 * question and answer, and Push subclasses wrapping a Message or GroupProfile.
 */
package com.talriren.protocol;

import java.util.List;

public class ChatProtocol {
    /**
     * Chat sends a Message and has no answer payload, since a Void field can only be null.
     */
    public static class Chat extends WeeProtocol.Client2Server<WeeEntities.Message,Void>{}
    public static class PushMessage extends WeeProtocol.Push<WeeEntities.Message>{public PushMessage(WeeEntities.Message data){super(data);}}
    public static class GroupList extends WeeProtocol.Client2Server<Void,List<WeeEntities.GroupProfile>>{}
    public static class GroupInfo extends WeeProtocol.Client2Server<Long,WeeEntities.GroupProfile>{}
    public static class GroupJoin extends WeeProtocol.Client2Server<Long,Void>{}
    public static class GroupLeft extends WeeProtocol.Client2Server<Long,Void>{}
    public static class PushGroupInfo extends WeeProtocol.Push<WeeEntities.GroupProfile>{public PushGroupInfo(WeeEntities.GroupProfile data){super(data);}}
}
