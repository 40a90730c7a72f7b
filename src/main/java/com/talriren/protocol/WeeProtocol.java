/*
 * Defines the two message shapes the other classes extend: a request/answer pair with an id and
 * error fields, and a push carrying one payload plus a boxed uid.
 */
package com.talriren.protocol;

public class WeeProtocol {

    public interface ProtocolMessage {

    }

    public static class Client2Server<Question,Answer> implements ProtocolMessage {
        public long id;
        public Question question;
        public Answer answer;
        public String errorMessage;
        public Integer errorCode;
    }

    public static class Push<Data> implements ProtocolMessage {
        public Long uid;
        public Data data;

        /**
         * This is the only constructor, so every Push subclass must call super(data), and uid
         * stays null until assigned.
         */
        public Push(Data p){
            data =p;
        }
    }
}
