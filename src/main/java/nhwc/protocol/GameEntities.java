/*
 * Defines the game payload records: property changes, notices, invites, round status, picture
 * listing, drawing input and guesses. Each implements ProtocolMessage and consists only of public
 * fields. String and int constants name values for the type, status and order fields, which are
 * plain String or Integer and accept any value.
 */
package nhwc.protocol;

import com.talriren.protocol.WeeEntities;
import com.talriren.protocol.WeeProtocol;

import java.util.ArrayList;

public class GameEntities {

    public static class GamerProperty implements WeeProtocol.ProtocolMessage {
        /**
         * Named values for the type field below; the field itself starts null.
         */
        public static final String TYPE_HOLD_MONEY = "hold_money";
        public static final String TYPE_HOLD_FLOWER = "hold_flower";
        public static final String TYPE_HOLD_RANK = "hold_rank";
        public static final String TYPE_HOLD_SCORE = "hold_score";
        public static final String TYPE_GAIN_FLOWER = "gain_flower";

        public long uid;
        public String type;
        public int count;
        public String reason;
    }

    public static class Notice implements WeeProtocol.ProtocolMessage {
        public String title;
        public String content;
    }

    public static class GameInviteInfo implements WeeProtocol.ProtocolMessage {
        public Long valid;
        public Long time;
        public Long inviterUid;
        public String inviterName;
        public String msg;
    }

    public static class StatusData implements WeeProtocol.ProtocolMessage {
        public static final String STATUS_GAME_START = "game_start";
        public static final String STATUS_GAME_OVER = "game_over";

        public long gid;
        public String status;
        public Long duration;
        /**
         * winner and drawer are full profiles rather than ids, so the whole UserProfile, pwd field
         * included, travels with a status.
         */
        public WeeEntities.UserProfile winner;
        public WeeEntities.UserProfile drawer;
        public String word;
    }

    public static class PictureListRequest implements WeeProtocol.ProtocolMessage {
        public static final int ORDER_NEW = 1;
        public static final int ORDER_HOT = 2;
        /**
         * uid defaults to UID_EMPTY, -1, so a request built without setting it carries -1 rather
         * than null; order defaults to ORDER_NEW while from and limit stay null.
         */
        public static final long UID_EMPTY = -1;

        public Integer order = ORDER_NEW;
        public Integer from;
        public Integer limit;
        public Long uid = UID_EMPTY;
    }

    public static class PictureListResponse implements WeeProtocol.ProtocolMessage {
        /**
         * These constants repeat the request's values, 1 and 2, but are declared separately, so
         * changing one class does not change the other.
         */
        public static final int ORDER_NEW = 1;
        public static final int ORDER_HOT = 2;

        public Integer order = ORDER_NEW;
        public Integer from;
        public Integer limit;
        /**
         * data is typed as a concrete ArrayList and starts null.
         */
        public ArrayList<PictureData> data;
    }

    public static class PictureData implements WeeProtocol.ProtocolMessage {
        public Long pid;
        public String pictureUrl;
        public Long publicTime;
        public Long drawerUid;
        public String drawerName;
        public String drawerPicUrl;
        public Long likeCount;
    }

    public static class DrawData implements WeeProtocol.ProtocolMessage {
        /**
         * These name values for type; x, y, color, size, action and style are all boxed and may be
         * left null.
         */
        public static final String TYPE_PEN = "pen";
        public static final String TYPE_TOUCH = "touch";
        public static final String TYPE_CLEAN = "clean";

        public long gid;
        public String type;
        public Float x;
        public Float y;
        public Integer color;
        public Integer size;
        public Integer action;
        public Integer style;
    }

    public static class GuessData implements WeeProtocol.ProtocolMessage {
        public long gid;
        public String word;
    }
}
