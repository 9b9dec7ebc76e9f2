// Stand-in for CC's build of the ijk player (tv.danmaku.ijk.media.player): the player's listener types.
package tv.danmaku.ijk.media.player;

import java.util.List;

public interface IMediaPlayer {
    interface OnRequestUpdateTexture {
        void onRequestUpdateTexture();
    }

    interface onGetVbrListListener {
        void setVbrList(List<String> list, String source);
    }

    interface onNotifyIsFreeStreamListener {
        void notifyIsFreeStream(int isFreeStream);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer player, int percent);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer player, int what, int extra);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer player);
    }

    interface onReportStatics {
        void reportHttpStatics(String url);
    }
}
