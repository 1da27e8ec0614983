/*
 * Declares callbacks to toggle a tip and show a dialog with button text.
 */
package com.lorvorio.xmini.view;

public interface ILoginView {

    void showTip(boolean isShow);

    void showDialog(String content, String btnTip);

}
