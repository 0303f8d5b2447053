/*
 * Routes incoming instant messages from the AVIM client to listeners kept in a static list sorted
 * by ascending priority. onMessage ignores messages for any client other than the one stored in
 * SP. Transient or stored conversations are forwarded raw through notifyGroupMessage, while the
 * rest become ChatMessage records tied to the sender. The sender is looked up in the local
 * database first; if not found, it is fetched from the server and saved. Each ChatMessage is shown
 * as a notification, saved through ChatManager on a background task, and then offered to the
 * listeners, whose answers decide whether it is written back as read.
 */
package com.valrirex.valrirex.agents;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.messages.AVIMAudioMessage;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.zenvabex.framework.appbase.APP;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.zenvabex.framework.utils.AsyncManager;
import com.zenvabex.framework.utils.FFLogUtil;
import com.zenvabex.framework.utils.PublicDao;
import com.valrirex.valrirex.MainActivity;
import com.valrirex.valrirex.dbbean.ChatManager;
import com.valrirex.valrirex.dbbean.ChatMessage;
import com.valrirex.valrirex.dbbean.DBUser;
import com.valrirex.valrirex.dbbean.Friend;
import com.valrirex.valrirex.dbbean.MainMessage;
import com.valrirex.valrirex.fragment.MessageFragment;
import com.valrirex.valrirex.resultbean.getChatUsersByClientIdResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class IMMessageAgent {
    /**
     * Public and shared by all callers; startListen keeps it ordered so dispatch follows priority.
     */
    public final static ArrayList<IMMessageListener> listeners = new ArrayList<IMMessageAgent.IMMessageListener>();

    public static void onMessage(final AVIMMessage message, final AVIMConversation conversation, AVIMClient client) {
        // Messages arriving on a client whose id differs from the stored client id are dropped
        // without logging.
        if (client.getClientId().equals(SP.getClienet())) {
            if (message instanceof AVIMTextMessage) {
                FFLogUtil.d("收到文字消息", ((AVIMTextMessage) message).getText());
            } else if (message instanceof AVIMAudioMessage) {
                FFLogUtil.d("收到語音消息", message.getFrom());
            } else if (message instanceof AVIMImageMessage) {
                FFLogUtil.d("收到图片消息", message.getFrom());
            }
            // transient or stored conversations go straight to the listeners
            if (conversation.isTransient() || SP.containes(conversation.getConversationId())) {
                FFLogUtil.d("消息分发isTransient", "isTransient");
                notifyDataSetChanged(message, conversation, client);
            } else {
                // The lookup runs in onExecut and the decision in onOK, so the user field carries
                // the result from one phase to the other.
                AsyncManager.executTask(new AsyncManager.DbTask() {
                    DBUser user;

                    @Override
                    public void onExecut() {
                        user = PublicDao.findById(DBUser.class, "clientid", message.getFrom());
                    }

                    @Override
                    public void onOK() {
                        // A user already stored locally is reused without being saved again
                        // (saveUser is false).
                        if (user != null) {
                            newMessage(message, user, false);
                        } else {
                            ArrayList<String> param = new ArrayList<String>();
                            String from = message.getFrom();
                            // The request param is a JSON array holding one serialized ParamUser
                            // built from the sender's client id, sent together with the stored
                            // token.
                            param.add(JSON.toJSONString(new MessageFragment.ParamUser(from)));
                            FFExtraParams extraParams = new FFExtraParams().setQuiet(false);
                            APP.post("https://api.app.example/api/user/getusersbyclientid", getChatUsersByClientIdResult.class, extraParams,
                                    new FFNetWorkCallBack<getChatUsersByClientIdResult>() {

                                        @Override
                                        public void onSuccess(getChatUsersByClientIdResult response, FFExtraParams extra) {
                                            if (response.getData() != null) {
                                                // Each returned Friend gets its own ChatMessage and
                                                // is saved locally, because saveUser is true here.
                                                for (Friend friend : response.getData()) {
                                                    newMessage(message, friend, false, true);
                                                }
                                            }
                                        };

                                        @Override
                                        public boolean onFail(FFExtraParams extra) {
                                            return false;
                                        };
                                    }, "token", SP.getToken(), "param", JSON.toJSONString(param));
                        }
                    }
                });
            }
        }
    }

    private static void notifyDataSetChanged(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {
        for (IMMessageListener listener : listeners) {
            FFLogUtil.d("消息分发", "");
            listener.notifyGroupMessage(message, conversation, client);
        }
    }

    private static void notifyDataSetChanged(final ChatMessage cm, final MainMessage mm) {
        boolean isReaded = false;
        for (IMMessageListener listener : listeners) {
            // Non-short-circuit | means every listener is called. Each one receives whether an
            // earlier listener already marked the message read; e.g. if the first returns true,
            // the next sees true.
            isReaded = isReaded | listener.onMessage(cm, mm, isReaded);
        }
        // Only when some listener claims the message are both records written back, and the main
        // screen refresh then waits until that write finishes. Otherwise the refresh happens at
        // once, and exceptions from it are caught and dropped.
        if (isReaded) {
            AsyncManager.executTask(new AsyncManager.DbTask() {

                @Override
                public void onExecut() {
                    PublicDao.update(cm);
                    PublicDao.update(mm);

                }

                @Override
                public void onOK() {
                    try {

                        if (MainActivity.instance != null) {
                            MainActivity.instance.refreshMessage(true);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } else {
            try {

                if (MainActivity.instance != null) {
                    MainActivity.instance.refreshMessage(true);
                }
            } catch (Exception e) {
            }
        }
    }

    static void newMessage(AVIMMessage msg, DBUser user, boolean isReaded) {
        newMessage(msg, user, isReaded, false);
    }

    /**
     * Builds the incoming ChatMessage from the raw message and its sender and notifies
     * immediately. It then saves the message, and the sender when saveUser is true, off the main
     * thread before dispatching to listeners.
     */
    static void newMessage(AVIMMessage msg, final DBUser user, boolean isReaded, final boolean saveUser) {
        final ChatMessage message = new ChatMessage();
        message.setFromMe(false);
        message.setUser(user);
        message.setReaded(isReaded);
        message.setTime(msg.getTimestamp());
        message.setMsg(msg);

        APP.showNotify(message);

        AsyncManager.executTask(new AsyncManager.DbTask() {
            MainMessage mm;

            @Override
            public void onExecut() {
                // mm is set here and read in onOK, so listeners receive the record returned by
                // saveChat.
                mm = ChatManager.saveChat(message);
                if (saveUser) {
                    PublicDao.saveOrUpdate(user);
                }
            }

            @Override
            public void onOK() {
                notifyDataSetChanged(message, mm);
            }
        });
    }

    /**
     * Listeners return true from onMessage when they treat the message as read.
     */
    public static interface IMMessageListener {
        public abstract int getPriority();

        public abstract boolean onMessage(ChatMessage cm, MainMessage mm, boolean isReaded);

        /**
         * 收到群聊消息
         */
        public void notifyGroupMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client);
    }

    public static void startListen(IMMessageListener listener) {
        listeners.add(listener);
        // Re-sorts after every add so that lower getPriority values come first; e.g. priorities 5,
        // 1, 3 are called in order 1, 3, 5. Equal priorities keep registration order, since
        // Collections.sort is stable.
        Collections.sort(listeners, new Comparator<IMMessageListener>() {
            @Override
            public int compare(IMMessageListener a1, IMMessageListener a2) {

                return a1.getPriority() > a2.getPriority() ? 1 : a1.getPriority() < a2.getPriority() ? -1 : 0;
            }
        });

    }

    /**
     * Removes only the first matching entry, so a listener registered twice needs two calls.
     */
    public static void endListen(IMMessageListener listener) {
        listeners.remove(listener);
    }

}
