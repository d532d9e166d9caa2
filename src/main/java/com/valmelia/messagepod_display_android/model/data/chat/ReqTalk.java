package com.valmelia.messagepod_display_android.model.data.chat;

/**
 * An outgoing talk request. type stays ChatData.TYPE_MESSAGE and body stays null, so the request
 * goes out as a plain text message.
 */
public class ReqTalk {
    private long room;
    private String msg;
    private String usrChatPK;
    private int type = ChatData.TYPE_MESSAGE;
    private String body;

    private ReqTalk(Builder builder) {
        this.room = builder.room;
        this.msg = builder.msg;
        this.usrChatPK = builder.usrChatPK;
    }

    public long getRoom() {
        return room;
    }

    public String getMsg() {
        return msg;
    }

    public String getUsrChatPK() {
        return usrChatPK;
    }

    public int getType() {
        return type;
    }

    public String getBody() {
        return body;
    }

    public static class Builder {
        private long room;
        private String msg;
        private String usrChatPK;

        public Builder(long room) {
            this.room = room;
        }

        public Builder setMsg(String msg) {
            this.msg = msg;
            return this;
        }

        /**
         * The client-side key the server echoes back in its Talk reply.
         */
        public Builder setUsrChatPK(String usrChatPK) {
            this.usrChatPK = usrChatPK;
            return this;
        }

        public ReqTalk build() {
            return new ReqTalk(this);
        }
    }
}
