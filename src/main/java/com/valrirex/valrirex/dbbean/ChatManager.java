/*
 * Static helpers over ORMLite DAOs that store chat messages per user and keep a separate
 * recent-conversation table of MainMessage rows. saveChat writes the message and then, unless it
 * is an add-type message, saves or updates a MainMessage built from it. The read methods reload
 * each message's DBUser with refresh, because the foreign user field holds only its id until it is
 * refreshed. setReaded marks rows read in both tables. SQLExceptions are printed and swallowed,
 * and the list queries return an empty list when they fail.
 */
package com.valrirex.valrirex.dbbean;

import com.avos.avoscloud.LogUtil;
import com.zenvabex.framework.utils.DatabaseHelper;
import com.zenvabex.framework.utils.PublicDao;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 用来管理聊天数据库操作类
 * 保存聊天记录是要单独添加一条记录到最近会话表中
 *
 */
public class ChatManager {

    /**
     * 保存聊天记录
     * @param message
     */
    public static MainMessage saveChat(ChatMessage message) {
        // The message row is stored for every type; for TYPE_ADD the method returns null and
        // leaves the recent list as it is.
        PublicDao.save(message);

        MainMessage mainMessage = null;
        //如果是TYPE_ADD类型消息，不修改最近消息列表
        if(message.getType()!=ChatMessage.TYPE_ADD){
            mainMessage = new MainMessage(message);

            // saveOrUpdate inserts or updates depending on the id of the MainMessage built from
            // this message.
            PublicDao.saveOrUpdate(mainMessage);
        }
        return mainMessage;
    }

    public static void saveChatWithoutMessage(ChatMessage message) {
        PublicDao.save(message);
    }

    /**
     * 将消息设置成已读
     * @param user
     */
    public static void setReaded(DBUser user){
        // The two updates run separately, so if the second throws, the first stays applied and the
        // exception is only printed.
        try {
            Dao<ChatMessage, ?> tableDao = DatabaseHelper.getInstance().getDao(ChatMessage.class);
            UpdateBuilder<ChatMessage, ?> tableUpdate = tableDao.updateBuilder();
            // Matches every message linked to this user, whether sent or received.
            tableUpdate.where().eq("user_id", user.getId());
            tableUpdate.updateColumnValue("isReaded", true);
            tableUpdate.update();

            Dao<MainMessage, ?> mainDao = DatabaseHelper.getInstance().getDao(MainMessage.class);
            UpdateBuilder<MainMessage, ?> mainUpdate = mainDao.updateBuilder();
            mainUpdate.where().eq("user_id",user.getId());
            mainUpdate.updateColumnValue("isReaded",true);
            mainUpdate.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows come back in no set order, and each user is refreshed so its other columns are loaded.
     */
    public static List<MainMessage> getMainMessageList(){
        List<MainMessage> list = PublicDao.findAll(MainMessage.class);
        for (MainMessage mainMessage : list) {
            try {
                DatabaseHelper.getInstance().getDao(DBUser.class).refresh(mainMessage.getUser());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static List<ChatMessage> getChatMessagesByUserNoread(DBUser tempUser) {
        List<ChatMessage> list;
        try {
            QueryBuilder<ChatMessage, ?> builder = DatabaseHelper.getInstance().getDao(ChatMessage.class).queryBuilder();
            // Only this user's unread rows match; messages default to read, so only rows saved
            // with isReaded false are returned.
            builder.where().eq("user_id", tempUser.getId()).and().eq("isReaded",false);
            list = builder.query();
            for (ChatMessage chatMessage : list) {
                DatabaseHelper.getInstance().getDao(DBUser.class).refresh(chatMessage.getUser());
            }      
        } catch (SQLException e) {
            e.printStackTrace();
            // A refresh failure also lands here, which drops the whole result rather than only
            // that row.
            list = new ArrayList<ChatMessage>();
        }
        return list;
    }

    /**
     * 联系人聊天记录分多次查询，因此需要查询获取记录的Id
     * @param tempUser
     * @param fromId
     * @return 最多30条id不大于fromId的聊天记录
     */
    public static List<ChatMessage> getChatMessagesByUserHistory(DBUser tempUser,int fromId){
        List<ChatMessage> list;
        try {
            QueryBuilder<ChatMessage, ?> builder = DatabaseHelper.getInstance().getDao(ChatMessage.class).queryBuilder();
            // le is inclusive: with fromId 100, rows with id 100 and below match, the 30 nearest
            // of them, read newest first and returned oldest first.
            builder.where().eq("user_id", tempUser.getId()).and().le("id",fromId);
            builder.orderBy("id", false);
            builder.limit(30L);
            list = builder.query();
            // To page further back, pass this page's smallest id minus one, because the inclusive
            // le would return that row again.
            Collections.reverse(list);
            for (ChatMessage chatMessage : list) {
                DatabaseHelper.getInstance().getDao(DBUser.class).refresh(chatMessage.getUser());
            }
        } catch (SQLException e) {
            e.printStackTrace();
            list = new ArrayList<ChatMessage>();
        }
        return list;
    }
    public static List<ChatMessage> getChatMessagesByUser(DBUser tempUser) {
    	LogUtil.log.e("user", ""+tempUser);
        // Returns every message for the user with no limit, unlike the 30-row history page.
        List<ChatMessage> list = PublicDao.findAllById(ChatMessage.class, "user_id", tempUser.getId());
        for (ChatMessage chatMessage : list) {
            try {
                DatabaseHelper.getInstance().getDao(DBUser.class).refresh(chatMessage.getUser());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static int getChatMessagesNoReadNum() {
        // Counts unread messages across all users, not per conversation.
        return PublicDao.countof(ChatMessage.class, "isReaded", false);
    }
}
