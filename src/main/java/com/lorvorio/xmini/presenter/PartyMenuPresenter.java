/*
 * Asks a party host to admit this device and, if the host agrees, opens ClientActivity. ZMQReqTask
 * sends "client_ip:<local ip>-<username>" from a REQ socket on a background thread. It counts as a
 * success only if the reply equals that text, ignoring case; the host's request loop echoes
 * accepted requests. onPostExecute then passes hostIp and clientIp on as extras.
 */
package com.lorvorio.xmini.presenter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.lorvorio.xmini.activity.ClientActivity;
import com.lorvorio.xmini.common.BasePresenter;
import com.lorvorio.xmini.view.IPartyMenuView;

import org.zeromq.ZMQ;

public class PartyMenuPresenter extends BasePresenter<IPartyMenuView> {

    /**
     * How long the host's echo is awaited, in ms: longer than JeroMQ's 30 s handshake interval,
     * after which a stalled connection is made again.
     */
    private static final int REPLY_TIMEOUT = 35000;

    public PartyMenuPresenter(Activity activity, IPartyMenuView view) {
        super(activity, view);
    }

    public void enterParty(String hostIp, String localIp, String username) {
        new ZMQReqTask().execute(hostIp, localIp, username);
    }

    class ZMQReqTask extends AsyncTask<String, Void, Boolean> {
        String hostIp;
        String localIp;

        @Override
        protected Boolean doInBackground(String... params) {
            // Kept in fields because onPostExecute needs them for the intent extras.
            hostIp = params[0];
            localIp = params[1];
            ZMQ.Context context = ZMQ.context(1);
            ZMQ.Socket requester = context.socket(ZMQ.REQ);
            // A host that never answers ends the wait, and nothing unsent holds up term().
            requester.setReceiveTimeOut(REPLY_TIMEOUT);
            requester.setLinger(0);
            String sendMsg = "client_ip:" + localIp + "-" + params[2];
            String reply = null;
            try {
                requester.connect("tcp://" + hostIp);
                requester.send(sendMsg.getBytes(), 0);
                // With the receive timeout set, recv returns null when no reply arrives in time,
                // leaving reply null.
                byte[] answer = requester.recv(0);
                if (answer != null) {
                    reply = new String(answer);
                }
            } catch (Exception e) {
                // For example an address that is not host:port.
                e.printStackTrace();
            } finally {
                requester.close();
                context.term();
            }
            // A null reply, from a timeout or an exception, fails the comparison and returns
            // false.
            if (sendMsg.equalsIgnoreCase(reply)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // On failure nothing is shown, and the user stays on this screen.
            if (aBoolean) {
                Intent intent = new Intent(mContext, ClientActivity.class);
                intent.putExtra("hostIp", hostIp);
                intent.putExtra("clientIp", localIp);
                mContext.startActivity(intent);
            }
        }
    }


}
