package com.talriren.protocol;

import java.util.List;

public class ChatProtocol {
    public static class Chat extends AAA.Client2Server<WeeEntities.Message,Void>{}
    public static class PushMessage extends AAA.Push<WeeEntities.Message>{public PushMessage(WeeEntities.Message data){super(data);}}
    public static class GroupList extends AAA.Client2Server<Void,List<WeeEntities.GroupProfile>>{}
    public static class GroupInfo extends AAA.Client2Server<Long,WeeEntities.GroupProfile>{}
    public static class GroupJoin extends AAA.Client2Server<Long,Void>{}
    public static class GroupLeft extends AAA.Client2Server<Long,Void>{}
    public static class PushGroupInfo extends AAA.Push<WeeEntities.GroupProfile>{public PushGroupInfo(WeeEntities.GroupProfile data){super(data);}}
}
