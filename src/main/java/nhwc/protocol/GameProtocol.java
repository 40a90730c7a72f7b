/*
 * Declares the game message types over the GameEntities payloads: Client2Server subclasses for
 * requests and Push subclasses for notices. Each Push subclass has exactly one constructor, which
 * forwards its payload to WeeProtocol.Push. None of them sets uid, so it stays null unless
 * assigned afterwards.
 */
package nhwc.protocol;

import com.talriren.protocol.WeeProtocol;
import nhwc.protocol.GameEntities.DrawData;
import nhwc.protocol.GameEntities.GameInviteInfo;
import nhwc.protocol.GameEntities.GamerProperty;
import nhwc.protocol.GameEntities.GuessData;
import nhwc.protocol.GameEntities.PictureListRequest;
import nhwc.protocol.GameEntities.PictureListResponse;
import nhwc.protocol.GameEntities.StatusData;

public class GameProtocol {

    /**
     * PictureList is the only request in this class with an answer payload; every other request
     * uses Void, whose answer field can only hold null.
     */
    public static class PictureList extends WeeProtocol.Client2Server<PictureListRequest, PictureListResponse> {}

    public static class Action extends WeeProtocol.Client2Server<DrawData, Void> {}

    public static class Guess extends WeeProtocol.Client2Server<GuessData, Void> {}

    public static class PushDraw extends WeeProtocol.Push<DrawData> {
        public PushDraw(DrawData data) {
            super(data);
        }
    }

    /**
     * PushGuess carries a bare String rather than a GuessData, so no gid travels with it.
     */
    public static class PushGuess extends WeeProtocol.Push<String> {
        public PushGuess(String data) {
            super(data);
        }
    }

    public static class PushStatus extends WeeProtocol.Push<StatusData> {
        public PushStatus(StatusData data) {
            super(data);
        }
    }

    /**
     * GameInvite and AgreeInvite both take a single Long question and return nothing, so the two
     * are told apart only by class.
     */
    public static class GameInvite extends WeeProtocol.Client2Server<Long, Void> {}

    public static class AgreeInvite extends WeeProtocol.Client2Server<Long, Void> {}

    public static class PushInvite extends WeeProtocol.Push<GameInviteInfo> {
        public PushInvite(GameInviteInfo data) {
            super(data);
        }
    }

    /**
     * PushJoinRoom carries only a Long as its payload.
     */
    public static class PushJoinRoom extends WeeProtocol.Push<Long> {
        public PushJoinRoom(Long data) {
            super(data);
        }
    }

    /**
     * SendFlower and PictureLike each take one Long question and have a Void answer.
     */
    public static class SendFlower extends WeeProtocol.Client2Server<Long, Void> {}

    public static class PictureLike extends WeeProtocol.Client2Server<Long, Void> {}

    public static class PushGamerProperty extends WeeProtocol.Push<GamerProperty> {
        public PushGamerProperty(GamerProperty data) {
            super(data);
        }
    }
}
