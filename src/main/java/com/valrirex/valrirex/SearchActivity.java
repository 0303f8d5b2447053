/*
 * Runs a keyword search and shows the results as one list of mixed rows: a friends section, a
 * posts section and a chat-message section, each led by a title row. Pressing the button starts
 * three requests in a chain, each sent from the previous one's success callback, so the sections
 * always arrive in that order and a failed step stops the later ones. Every row lives in the
 * shared data list, and the anonymous adapter picks a layout and a binding routine by each row's
 * runtime class. A search counter lets callbacks from an older search drop their answers.
 */
package com.valrirex.valrirex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvabex.framework.appbase.BaseActivity;
import com.zenvabex.framework.appbase.ContextUtils;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.zenvabex.framework.imageloader.FFImageLoader;
import com.zenvabex.framework.utils.AsyncManager;
import com.zenvabex.framework.utils.FFUtils;
import com.zenvabex.framework.utils.PublicDao;
import com.valrirex.valrirex.adapter.MyBaseAdapter;
import com.valrirex.valrirex.dbbean.DBUser;
import com.valrirex.valrirex.resultbean.BaseResult;
import com.valrirex.valrirex.resultbean.DynamicDetial;
import com.valrirex.valrirex.resultbean.getUserInfoResult;
import com.valrirex.valrirex.widgets.CircleImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity {
    private EditText et_search;
    private ListView lv_sesarch_result;
    private Button btn_search;
    /**
     * Keyword of the latest search. ChatSerchActivity receives it with each chat-summary click,
     * and the chained requests read it only after their stale check passes, so every stage of one
     * search sends the same keyword.
     */
    public String word;
    /**
     * Counts the searches started. Each click captures the new value so its callbacks can tell
     * whether they still belong to the latest search.
     */
    private int searches;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        et_search = ((EditText) findViewById(R.id.et_search));

        lv_sesarch_result = ((ListView) findViewById(R.id.lv_sesarch_result));
        btn_search = ((Button) findViewById(R.id.btn_search));
        // The adapter reads the shared data list directly, so each change to that list is followed
        // by notifyDataSetChanged.
        adapter = new MyBaseAdapter<SearchHolder, Object>(this, SearchHolder.class, 0, data) {
            // Side length of each square post thumbnail, fitting three per row after getPx(153) is
            // taken from the display width; with a 1080 px display and getPx(153) returning 459,
            // each is (1080 - 459) / 3 = 207 px.
            int width = (FFUtils.getDisWidth() - FFUtils.getPx(153)) / 3;

            @Override
            public void onGetView(SearchHolder holder) {
                // Only the post layout has imageView1, so only those holders get the three-image
                // array that initView(holder, DynamicDetial) fills; other row kinds leave ivs
                // null.
                if (holder.imageView1 != null) {
                    holder.ivs = new ImageView[]{holder.imageView1, holder.imageView2, holder.imageView3};
                    for (ImageView iv : holder.ivs) {
                        iv.getLayoutParams().width = width;
                        iv.getLayoutParams().height = width;
                        iv.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The tag holds the image address, which initView sets when it
                                // loads the image, so the big-picture screen shows the picture
                                // that was tapped.
                                startActivity(new Intent(context(), BigPicActivity.class).putExtra("img", v.getTag().toString()));
                            }
                        });

                    }
                }
            }

            public void initView(SearchHolder holder, final DynamicDetial item) {
                holder.tv_name.setText(item.getName());
                holder.tv_content.setText(item.getContent());
                // Hide all three first, because a reused row may still show images from an earlier
                // item that had more pictures.
                for (ImageView imageView : holder.ivs) {
                    imageView.setVisibility(View.GONE);
                }
                // Shows at most three images: a post with 5 images shows the first three, and a
                // post with 1 image shows only the first and keeps the other two hidden.
                for (int i = 0, l = item.getImage().size(); i < l && i < 3; i++) {
                    holder.ivs[i].setVisibility(View.VISIBLE);
                    FFImageLoader.load_base(SearchActivity.this, item.getImage().get(i), holder.ivs[i], true, width, width, R.drawable.shape_image_defult, false, null);
                    holder.ivs[i].setTag(item.getImage().get(i));
                }
                ContextUtils.setOnClick(holder.iv_avatar, item.getUid());
                FFImageLoader.load_base(SearchActivity.this, item.getPic(), holder.iv_avatar, true, FFUtils.getPx(50), FFUtils.getPx(50), R.drawable.shape_image_defult, false, null);
                ((View) holder.tv_name.getParent()).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the name's container opens the post by its id.
                        startActivity(new Intent(
                                context(), DynamicActivity.class).putExtra("id", item.getId()));
                    }
                });
            }

            // Binds one row by its class. SearchTitle must be tested before SearchMessageData
            // because it extends it; in the other order, title rows would be bound as chat
            // summaries.
            public void initView(SearchHolder holder, int position, Object row) {
                if (getItem(position) instanceof SearchTitle) {
                    SearchTitle item = (SearchTitle) row;
                    holder.tv_title.setText(item.getTitle());
                } else if (getItem(position) instanceof SearchMessageData) {
                    final SearchMessageData item = (SearchMessageData) row;
                    FFImageLoader.load_base(context(), item.getPic(),
                            holder.iv_avatar, true, FFUtils.getPx(50), FFUtils.getPx(50), R.drawable.alpha, false, null);
                    // Summary row for a user with several matching messages, showing the count the
                    // server sent in num.
                    holder.tv_content.setText("共有 " + item.getNum() + " 条含有相关字段的聊天内容记录");
                    holder.tv_name.setText(item.getName());
                    ((View) holder.tv_content.getParent()).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The matched messages go along as a serializable list, together with
                            // the keyword, so the next screen gets them without another request.
                            startActivity(new Intent(context(), ChatSerchActivity.class).putExtra("name", item.getName()).putExtra("url", item.getPic()).putExtra("data", item.getMsgs())
                                    .putExtra("uid", item.getId()).putExtra("word", word));
                        }
                    });
                } else if (row instanceof DynamicDetial) {
                    // Post rows go to the typed overload, which relies on ivs having been built in
                    // onGetView.
                    DynamicDetial item = (DynamicDetial) row;
                    initView(holder, item);
                } else if (row instanceof DBUser) {
                    final DBUser item = (DBUser) row;
                    FFImageLoader.load_base(context(), item.getPic(),
                            holder.iv_avatar, true, FFUtils.getPx(50), FFUtils.getPx(50), R.drawable.alpha, false, null);
                    holder.tv_content.setText(item.getDescribe());
                    holder.tv_name.setText(item.getName());
                    ((View) holder.tv_content.getParent()).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // User rows open the profile by user id.
                            startActivity(new Intent(context(), UserInfoActivity.class).putExtra("uid", (item.getId())));
                        }
                    });
                } else if (row instanceof SearchMessage) {
                    // Single-message rows rely on data having been set by the collapsing loop in
                    // the chat search callback; the avatar and name come from that owning user.
                    final SearchMessage item = (SearchMessage) row;
                    FFImageLoader.load_base(context(), item.getData().getPic(),
                            holder.iv_avatar, true, FFUtils.getPx(50), FFUtils.getPx(50), R.drawable.alpha, false, null);
                    holder.tv_content.setText(item.getContent());
                    holder.tv_name.setText(item.getData().getName());
                    ((View) holder.tv_content.getParent()).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Fetches the sender's profile before opening the chat, behind a
                            // dialog the user can't cancel, sending the token and the owning
                            // user's id.
                            post("https://api.app.example/api/user/getusermsg", "正在获取...", new FFExtraParams().setProgressDialogcancelAble(false), getUserInfoResult.class, new FFNetWorkCallBack<getUserInfoResult>() {

                                private getUserInfoResult.getUserInfoData userInfo;

                                @Override
                                public boolean onFail(FFExtraParams extraParams) {
                                    return false;
                                }

                                @Override
                                public void onSuccess(getUserInfoResult r, FFExtraParams extraParams) {
                                    getContainer().setVisibility(View.VISIBLE);
                                    userInfo = r.getData();
                                    // When a friend record comes back, its disturb setting is
                                    // copied onto the profile and the profile is saved through an
                                    // AsyncManager DbTask; the chat opens right after the task is
                                    // scheduled, not in onOK.
                                    if (userInfo.getFriendMsg() != null) {
                                        userInfo.setDisturb(userInfo.getFriendMsg().getDisturb());
                                        AsyncManager.executTask(new AsyncManager.DbTask() {

                                            @Override
                                            public void onOK() {
                                            }

                                            @Override
                                            public void onExecut() {
                                                PublicDao.saveOrUpdate(userInfo);
                                            }
                                        });
                                    }
                                    // Title used in the chat: for a non-friend (is_friend 0) the
                                    // name; for a friend, the remark if it isn't empty, else the
                                    // name. For example, a friend with an empty remark gets their
                                    // name. The matched message content and index 0 go along too.
                                    startActivity(
                                            new Intent(context(), ChatActivity.class).
                                                    putExtra("uid", userInfo.getId()).
                                                    putExtra("name", userInfo.getIs_friend() == 0 ? userInfo.getName() : FFUtils.isStringEmpty(userInfo.getFriendMsg().getRemark()) ? userInfo.getName() : userInfo.getFriendMsg().getRemark()).
                                                    putExtra("img", userInfo.getPic()).
                                                    putExtra("client", userInfo.getClientid()).
                                                    putExtra("show_seat_level", userInfo.getShow_seat_level()).
                                                    putExtra("show_seat_num", userInfo.getShow_seat_num()).
                                                    putExtra("seat_leval", String.valueOf(userInfo.getSeat_level())).
                                                    putExtra("seat_num", String.valueOf(userInfo.getSeat_num())).
                                                    putExtra("carriage", String.valueOf(userInfo.getCarriage()))
                                                    .putExtra("content", item.getContent()).putExtra("index", 0));
                                }
                            }, "token", SP.getToken(), "uid", item.getData().getId());
                        }
                    });
                }
            }

            // Five row kinds, matching the indices 0 to 4 returned by getItemViewType1.
            public int getViewTypeCount1() {
                return 5;
            }

            @Override
            public int getItemViewType1(int position) {
                // Title 0, post 1, user 2, chat summary 3, single message 4; any other class falls
                // back to 0. SearchTitle is tested first because it is also a SearchMessageData.
                return getItem(position) instanceof SearchTitle ? 0 : (getItem(position) instanceof DynamicDetial ? 1 : (getItem(position) instanceof DBUser ? 2 : (getItem(position) instanceof SearchMessageData ? 3 : (getItem(position) instanceof SearchMessage ? 4 : 0))));
            }

            public int getItemViewId(int position) {
                // User, chat-summary and single-message rows share one layout, while titles and
                // posts each have their own; an unknown class gets the title layout.
                return getItem(position) instanceof SearchTitle ? R.layout.item_search_title : (getItem(position) instanceof DynamicDetial ? R.layout.item_dynamic_search : (getItem(position) instanceof DBUser ? R.layout.item_search_result : (getItem(position) instanceof SearchMessageData ? R.layout.item_search_result : (getItem(position) instanceof SearchMessage ? R.layout.item_search_result : R.layout.item_search_title))));
            }

        };
        lv_sesarch_result.setAdapter(adapter);
        btn_search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty box only shows a toast asking for a keyword, and no request is sent.
                if (et_search.length() == 0) {
                    showToast("请输入关键字", null);
                } else {
                    word = et_search.getText().toString();
                    // Only the latest search's answers fill the list.
                    final int search = ++searches;
                    // The old results disappear at once, before any answer arrives.
                    data.clear();
                    adapter.notifyDataSetChanged();
                    // Step one is friends. The next request is sent only inside this success
                    // callback, so posts and chats always follow friends in the list.
                    post("https://api.app.example/api/show/searchfriend", "", null, SearchFriendResult.class, new FFNetWorkCallBack<SearchActivity.SearchFriendResult>() {

                        @Override
                        public boolean onFail(FFExtraParams extraParams) {
                            return false;
                        }

                        @Override
                        public void onSuccess(SearchFriendResult r,
                                              FFExtraParams extraParams) {
                            // For example, pressing twice gives search values 1 and 2; an answer
                            // for search 1 that arrives later sees searches equal to 2 and is
                            // dropped, together with the rest of its chain.
                            if (search != searches)
                                return;
                            // Cleared again so that this search's friend section is the first
                            // thing in the list.
                            data.clear();
                            // A section and its title are added only when the server returned a
                            // non-empty list, so an empty result leaves no title row.
                            if (!FFUtils.isListEmpty(r.getData())) {
                                SearchTitle t = new SearchTitle();
                                t.setTitle("好友");
                                data.add(t);
                                data.addAll(r.getData());
                            }
                            adapter.notifyDataSetChanged();
                            // Step two is posts, appended after the friends section.
                            post("https://api.app.example/api/show/search", "", new FFExtraParams().setProgressDialogcancelAble(false), SearchDynamicResult.class, new FFNetWorkCallBack<SearchActivity.SearchDynamicResult>() {

                                @Override
                                public boolean onFail(FFExtraParams extraParams) {
                                    return false;
                                }

                                @Override
                                public void onSuccess(SearchDynamicResult r,
                                                      FFExtraParams extraParams) {
                                    if (search != searches)
                                        return;
                                    if (!FFUtils.isListEmpty(r.getData())) {
                                        SearchTitle t = new SearchTitle();
                                        t.setTitle("动态");
                                        data.add(t);
                                        data.addAll(r.getData());
                                    }
                                    adapter.notifyDataSetChanged();

                                    // Step three is chat messages, the last section.
                                    post("https://api.app.example/api/show/searchmessage", "", new FFExtraParams().setProgressDialogcancelAble(false), SearchMessageResult.class, new FFNetWorkCallBack<SearchActivity.SearchMessageResult>() {

                                        private ArrayList<SearchActivity.SearchMessageData> messageData;

                                        @Override
                                        public boolean onFail(FFExtraParams extraParams) {
                                            return false;
                                        }

                                        @Override
                                        public void onSuccess(SearchMessageResult r,
                                                              FFExtraParams extraParams) {
                                            if (search != searches)
                                                return;
                                            messageData = r.getData();
                                            if (!FFUtils.isListEmpty(messageData)) {
                                                SearchTitle t = new SearchTitle();
                                                t.setTitle("聊天内容");
                                                data.add(t);
                                                // a user with a single matching message is shown as that message
                                                for (int i = 0; i < messageData.size(); i++) {
                                                    // With two or more matches the summary row is added
                                                    // instead. For example, a user with 1 match adds one
                                                    // SearchMessage row, and a user with 4 matches adds
                                                    // one summary row carrying all four in msgs.
                                                    if (messageData.get(i).getMsgs().size() == 1) {
                                                        SearchMessage msg = messageData.get(i).getMsgs().get(0);
                                                        msg.setData(messageData.get(i));
                                                        data.add(msg);
                                                    } else
                                                        data.add(messageData.get(i));
                                                }
                                            }
                                            adapter.notifyDataSetChanged();
                                        }
                                    }, "token", SP.getToken(), "keywords", word);

                                }
                            }, "token", SP.getToken(), "keywords", word);

                        }
                    }, "token", SP.getToken(), "keywords", word);
                }
            }
        });
    }

    /**
     * Response of the friend search: the matching users.
     */
    public static class SearchFriendResult extends BaseResult {
        private ArrayList<DBUser> data;

        public ArrayList<DBUser> getData() {
            return data;
        }

        public void setData(ArrayList<DBUser> data) {
            this.data = data;
        }

    }

    /**
     * Response of the post search: the matching posts.
     */
    public static class SearchDynamicResult extends BaseResult {
        private ArrayList<DynamicDetial> data;

        public ArrayList<DynamicDetial> getData() {
            return data;
        }

        public void setData(ArrayList<DynamicDetial> data) {
            this.data = data;
        }

    }

    /**
     * One user whose chat messages matched: their id, picture and name, the matched messages in
     * msgs, and num, the count shown in the summary row.
     */
    public static class SearchMessageData {
        private int id;
        private String pic;
        private String msg;
        private ArrayList<SearchMessage> msgs;
        private String clientid;
        private int num;
        private String name;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getPic() {
            return pic;
        }

        public void setPic(String pic) {
            this.pic = pic;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public String getClientid() {
            return clientid;
        }

        public void setClientid(String clientid) {
            this.clientid = clientid;
        }

        public int getNum() {
            return num;
        }

        public void setNum(int num) {
            this.num = num;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public ArrayList<SearchMessage> getMsgs() {
            return msgs;
        }

        public void setMsgs(ArrayList<SearchMessage> msgs) {
            this.msgs = msgs;
        }

    }

    /**
     * One matched chat message. It is Serializable so a list of these can be put into an Intent
     * extra.
     */
    public static class SearchMessage implements Serializable {

        private static final long serialVersionUID = 1L;
        private String content;
        private long createtime;
        /**
         * Owning user, set in the chat callback when a user's only match becomes its own row; that
         * row reads the avatar, name and id from it.
         */
        private SearchMessageData data;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public long getCreatetime() {
            return createtime;
        }

        public void setCreatetime(long createtime) {
            this.createtime = createtime;
        }

        public SearchMessageData getData() {
            return data;
        }

        public void setData(SearchMessageData data) {
            this.data = data;
        }

    }

    /**
     * Response of the chat search, with one entry per user.
     */
    public static class SearchMessageResult extends BaseResult {
        private ArrayList<SearchMessageData> data;

        public ArrayList<SearchMessageData> getData() {
            return data;
        }

        public void setData(ArrayList<SearchMessageData> data) {
            this.data = data;
        }

    }

    /**
     * Section heading row. Because it extends SearchMessageData, every instanceof chain in the
     * adapter checks it first.
     */
    public static class SearchTitle extends SearchMessageData {
        private String title;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * Views for one row. Which of them exist depends on the layout chosen by getItemViewId, and
     * ivs is not a view but the array built in onGetView.
     */
    public static class SearchHolder {
        private TextView tv_title;
        private LinearLayout ll_content;
        private ImageView[] ivs;
        private ImageView iv_avatar;
        private TextView tv_name;
        private TextView tv_content;
        private LinearLayout linearLayout1;
        private CircleImageView imageView1;
        private CircleImageView imageView2;
        private CircleImageView imageView3;
        private FrameLayout frameLayout1;
    }

    /**
     * Rows in display order, a mix of titles, users, posts, summaries and single messages. Only
     * the click handler and the search callbacks change it, and each change is followed by
     * notifyDataSetChanged.
     */
    private final List<Object> data = new ArrayList<>();

    /**
     * Created in onCreate; the click handler and the callbacks use it to refresh the list.
     */
    private MyBaseAdapter<SearchHolder, Object> adapter;
}
