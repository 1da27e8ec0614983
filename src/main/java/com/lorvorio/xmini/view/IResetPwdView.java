/*
 * Declares a callback named eamilSendedTip and one that shows a dialog with content and button
 * text.
 */
package com.lorvorio.xmini.view;

public interface IResetPwdView {

    void eamilSendedTip();

    void showDialog(String content, String btnTip);
}
