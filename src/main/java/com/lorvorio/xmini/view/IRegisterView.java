/*
 * Declares one callback that shows a dialog with content and button text.
 */
package com.lorvorio.xmini.view;

public interface IRegisterView {

    void showDialog(String content, String btnTip);
}
