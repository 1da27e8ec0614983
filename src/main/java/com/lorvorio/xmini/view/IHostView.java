/*
 * Declares callbacks for a view that refreshes the current song, the song list, a count from a
 * client list, the play state and message dialogs.
 */
package com.lorvorio.xmini.view;

import com.lorvorio.xmini.bean.ClientBean;
import com.lorvorio.xmini.bean.Song;

import java.util.List;

public interface IHostView {

    void updateSongUi(int position);

    void updateRv(List<Song> songs);

    void updatePeopleCount(List<ClientBean> list);

    void playOrPauseUiChange(int playState);

    void showMsgDialog(String msg, String eventMsg);
}
