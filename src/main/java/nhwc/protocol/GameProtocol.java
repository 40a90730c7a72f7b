package nhwc.protocol;

import com.talriren.protocol.AAA;
import nhwc.protocol.GameEntities.DrawData;
import nhwc.protocol.GameEntities.GameInviteInfo;
import nhwc.protocol.GameEntities.GamerProperty;
import nhwc.protocol.GameEntities.GuessData;
import nhwc.protocol.GameEntities.PictureListRequest;
import nhwc.protocol.GameEntities.PictureListResponse;
import nhwc.protocol.GameEntities.StatusData;

public class GameProtocol {

    public static class PictureList extends AAA.Client2Server<PictureListRequest, PictureListResponse> {}

    public static class Action extends AAA.Client2Server<DrawData, Void> {}

    public static class Guess extends AAA.Client2Server<GuessData, Void> {}

    public static class PushDraw extends AAA.Push<DrawData> {
        public PushDraw(DrawData data) {
            super(data);
        }
    }

    public static class PushGuess extends AAA.Push<String> {
        public PushGuess(String data) {
            super(data);
        }
    }

    public static class PushStatus extends AAA.Push<StatusData> {
        public PushStatus(StatusData data) {
            super(data);
        }
    }

    public static class GameInvite extends AAA.Client2Server<Long, Void> {}

    public static class AgreeInvite extends AAA.Client2Server<Long, Void> {}

    public static class PushInvite extends AAA.Push<GameInviteInfo> {
        public PushInvite(GameInviteInfo data) {
            super(data);
        }
    }

    public static class PushJoinRoom extends AAA.Push<Long> {
        public PushJoinRoom(Long data) {
            super(data);
        }
    }

    public static class SendFlower extends AAA.Client2Server<Long, Void> {}

    public static class PictureLike extends AAA.Client2Server<Long, Void> {}

    public static class PushGamerProperty extends AAA.Push<GamerProperty> {
        public PushGamerProperty(GamerProperty data) {
            super(data);
        }
    }
}
