/*
 * Keeps one shared holder for the current instant-messaging client and opens it under the client
 * id read from SP.getClienet. Callers either reuse the held client through getClient or force a
 * fresh open. When a client is already held, it is closed first, and the new client is created and
 * opened only inside that close callback. The callback passed in therefore receives the result of
 * the newly opened client.
 */
package com.valrirex.valrirex.adapter;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.utils.FFLogUtil;

public class AVImClientManager {
    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls share one object.
     */
    private static AVImClientManager imClientManager = null;
    private AVIMClient avimClient;

    public static synchronized AVImClientManager getInstance() {
        if (imClientManager == null) {
            imClientManager = new AVImClientManager();
        }
        return imClientManager;
    }

    private AVImClientManager() {
    }

    public void open(final AVIMClientCallback callback) {
        if (null != avimClient) {
            avimClient.close(new AVIMClientCallback() {
                @Override
                public void done(AVIMClient closedClient, AVIMException e) {
                    String client = SP.getClienet();
                    FFLogUtil.e("连接服务器get client", client);
                    avimClient = AVIMClient.getInstance(client);
                    avimClient.open(callback);
                }
            });
        } else {
            String client = SP.getClienet();
            FFLogUtil.e("连接服务器get client", client);
            avimClient = AVIMClient.getInstance(client);
            avimClient.open(callback);
        }
    }

    public void getClient(boolean isRetry, AVIMClientCallback callback) {
        // A retry or a missing client goes through open, which replaces the client. Otherwise the
        // held client is handed back at once with a null exception, without checking that it is
        // still connected.
        if (null == avimClient || isRetry) {
            open(callback);
        } else {
            callback.done(avimClient, null);
        }
    }

    public void logout() {
        if (null != avimClient) {
            avimClient.close(new AVIMClientCallback() {
                @Override
                public void done(AVIMClient closedClient, AVIMException e) {
                }
            });
        }
    }

    public void reOpen(AVIMClientCallback callback) {
        open(callback);
    }

}
