/*
 * Declares callbacks a view implements to refresh the current song, the song list, the play state
 * and message dialogs.
 */
package com.lorvorio.xmini.view;

import com.lorvorio.xmini.bean.Song;

import java.util.List;

public interface IClientView {

    void updateSongUi(int position);

    void updateRv(List<Song> songs);

    void playOrPauseUiChange(int playState);

    void showMsgDialog(String msg, String eventMsg);
}
