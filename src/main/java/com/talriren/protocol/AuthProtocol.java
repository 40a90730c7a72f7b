/*
 * Declares the authentication and user request types as empty subclasses of
 * WeeProtocol.Client2Server, whose two type arguments fix the question and answer payloads. The
 * Push subclasses only pass one payload to the Push constructor. None of the classes has
 * behaviour, so each message kind is told apart only by its class and generic arguments.
 */
package com.talriren.protocol;

import java.util.List;

/**
 * 授权模块 游离的功能 无关的功能
 */
public class AuthProtocol {
    public static class Login extends WeeProtocol.Client2Server<WeeEntities.UserProfile,WeeEntities.UserProfile>{}
    public static class Logout extends WeeProtocol.Client2Server<WeeEntities.UserProfile,Void>{}
    public static class Register extends WeeProtocol.Client2Server<WeeEntities.UserProfile,WeeEntities.UserProfile>{}
    public static class Profile extends WeeProtocol.Client2Server<Long,WeeEntities.UserProfile>{}
    public static class ProfileModify extends WeeProtocol.Client2Server<WeeEntities.UserProfile,WeeEntities.UserProfile>{}
    /**
     * Ping uses Long for both question and answer.
     */
    public static class Ping extends WeeProtocol.Client2Server<Long,Long>{}
    public static class PushUserProfile extends WeeProtocol.Push<WeeEntities.UserProfile> {public PushUserProfile(WeeEntities.UserProfile data){super(data);}}
    public static class PushForceOffline extends WeeProtocol.Push<String> {public PushForceOffline(String data){super(data);}}

    public static class PushConnectProfile extends WeeProtocol.Push<WeeEntities.ConnectProfile>{public PushConnectProfile(WeeEntities.ConnectProfile data){super(data);}}

    /**
     * The question type is Void, so its question field can only hold null.
     */
    public static class NextUid extends WeeProtocol.Client2Server<Void,Long>{}
    public static class Onlines extends WeeProtocol.Client2Server<Integer,List<WeeEntities.UserProfile>>{}

}
