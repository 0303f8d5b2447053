/*
 * Shows the profile of the user whose id arrives as the "uid" intent extra, and switches its
 * controls between three cases: the current user, a friend, or someone who is not a friend.
 * getData posts that uid with the session token. On success it stores the result in the shared
 * data field, saves it locally on a background task, fills the adapter and sets button visibility.
 * The chat, remark-name and do-not-disturb handlers read that field, so they act on whatever
 * getData loaded last. The group list is fetched on the first tap and then cached, and any child
 * screen that returns RESULT_OK triggers a full reload.
 */
package com.valrirex.valrirex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvabex.framework.appbase.BaseActivity;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.zenvabex.framework.utils.AsyncManager;
import com.zenvabex.framework.utils.FFUtils;
import com.zenvabex.framework.utils.PublicDao;
import com.valrirex.valrirex.adapter.UserinfoAdapter;
import com.valrirex.valrirex.resultbean.BaseResult;
import com.valrirex.valrirex.resultbean.getUserInfoResult;

import java.util.ArrayList;

public class UserInfoActivity extends BaseActivity {

    private UserinfoAdapter adapter;
    private Button btn_send_msg;
    private Button btn_add_friend;
    /**
     * Profile from the most recent successful getData, replaced on each reload; null until the
     * first response arrives.
     */
    private getUserInfoResult.getUserInfoData data;
    private LinearLayout ll_userinfo;
    private TextView tv_remark_name;
    private TextView tv_group;
    private CheckBox tv_no_disturbing;
    /**
     * Delete-friend menu button, created on the first load that finds a friend; later reloads only
     * toggle its visibility so a second menu is never added.
     */
    ImageButton menu_del = null;
    /**
     * Cached friend groups, null until the first getGroups succeeds; later taps on the group row
     * reuse this list without refetching.
     */
    protected ArrayList<GroupManageActivity.Group> groups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        btn_send_msg = (Button) findViewById(R.id.btn_send_msg);
        btn_add_friend = (Button) findViewById(R.id.btn_add_friend);
        ll_userinfo = (LinearLayout) findViewById(R.id.ll_userinfo);
        tv_remark_name = (TextView) findViewById(R.id.tv_remark_name);
        tv_group = (TextView) findViewById(R.id.tv_group);
        tv_no_disturbing = (CheckBox) findViewById(R.id.tv_no_disturbing);

        adapter = new UserinfoAdapter(findViewById(R.id.container_root), this);
        adapter.init();
        // Content stays hidden until getData's onSuccess makes it visible, so no empty profile is
        // shown while loading.
        getContainer().setVisibility(View.INVISIBLE);

        // The reminder menu appears only when the screen was opened from one of these two
        // activities with "vis" set to true, and never for the current user's own profile.
        if ((isFrom(TrainMembersActivity.class) || isFrom(TouPiaoSelectMemberActivity.class)) && getIntent().getBooleanExtra("vis", false)) {
            if (getIntent().getIntExtra("uid", 0) != SP.getUser().getId())
                addMenu(R.drawable.icon_tixing3, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Request code 0; onActivityResult ignores the code and reloads on any
                        // RESULT_OK.
                        startActivityForResult(new Intent(context(), SelectReasonActivity.class).putExtra("uid", getIntent().getIntExtra("uid", 0)).putExtra("room", getIntent().getIntExtra("room", 0)), 0);
                    }
                });
        }
        btn_send_msg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (data != null) {
                    // With no friend record attached, the user row is saved locally before the
                    // chat opens; the save runs on a background task and is not awaited.
                    if (data.getFriendMsg() == null) {
                        AsyncManager.executTask(new AsyncManager.DbTask() {

                            @Override
                            public void onOK() {

                            }

                            @Override
                            public void onExecut() {
                                PublicDao.saveOrUpdate(data);
                            }
                        });

                    }
                    // The chat title is the remark when the user is a friend with a non-empty
                    // remark, otherwise the plain name; seat level, seat number and carriage are
                    // sent as strings by concatenating them with an empty string.
                    startActivity(new Intent(context(), ChatActivity.class).putExtra("uid", data.getId()).putExtra("name", data.getIs_friend() == 0 || FFUtils.isStringEmpty(data.getFriendMsg().getRemark()) ? data.getName() : data.getFriendMsg().getRemark()).putExtra("img", data.getPic()).putExtra("client",data.getClientid()).putExtra("show_seat_level",data.getShow_seat_level()).putExtra("show_seat_num",data.getShow_seat_num()).putExtra("seat_leval", data.getSeat_level()+"").putExtra("seat_num",data.getSeat_num()+"").putExtra("carriage",data.getCarriage()+"").putExtra("isFromRoom",getIntent().getBooleanExtra("isFromRoom",false)));
                }
            }
        });
        tv_remark_name.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the current remark, or the name when there is no remark, as the starting
                // text; a RESULT_OK from that screen reloads the profile through onActivityResult.
                startActivityForResult(new Intent(context(), SetMarkOfFriendActivity.class).putExtra("name", (data.getFriendMsg() == null || FFUtils.isStringEmpty(data.getFriendMsg().getRemark())) ? data.getName() : data.getFriendMsg().getRemark()).putExtra("uid", data.getId()), 1285);
            }
        });
        // Hides chat for one's own profile right away, before the data arrives; getData hides it
        // again along with the other actions.
        if (getIntent().getIntExtra("uid", 0) == SP.getUser().getId()) {
            btn_send_msg.setVisibility(View.GONE);
        }
        getData();

        tv_no_disturbing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // Skips the request when the new state already matches the stored flag, which is
                // the case when getData calls setChecked with the loaded value. For example,
                // disturb "1" and setChecked(true) give "1".equals("1"), so nothing is posted.
                if (data != null && (isChecked ? "1" : "0").equals(data.getDisturb()))
                    return;
                // Keeps this listener so onFail can detach it and reattach it around the revert.
                final CompoundButton.OnCheckedChangeListener listener = this;
                post("https://api.app.example/api/friend/setdisturb", null, null, BaseResult.class, new FFNetWorkCallBack<BaseResult>() {

                    @Override
                    public void onSuccess(BaseResult response, FFExtraParams extra) {
                        // The local flag and the stored row change only after the server accepts
                        // the change.
                        data.setDisturb(isChecked ? "1" : "0");
                        AsyncManager.executTask(new AsyncManager.DbTask() {

                            @Override
                            public void onOK() {

                            }

                            @Override
                            public void onExecut() {
                                PublicDao.saveOrUpdate(data);
                            }
                        });

                    }

                    @Override
                    public boolean onFail(FFExtraParams params) {
                        // revert the check without posting the change again
                        tv_no_disturbing.setOnCheckedChangeListener(null);
                        // Restores the previous state (the opposite of isChecked) while the
                        // listener is detached, so the revert does not trigger another request.
                        tv_no_disturbing.setChecked(isChecked ? false : true);
                        tv_no_disturbing.setOnCheckedChangeListener(listener);
                        return false;
                    }
                }, "token", SP.getToken(), "id", getIntent().getIntExtra("uid", 0), "disturb", isChecked ? 1 : 0);
            }

        });
        tv_group.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On the first tap getGroups fetches the list and opens the dialog itself on
                // success; later taps open it straight from the cache.
                if (groups == null) {
                    getGroups();
                } else {
                    showSelectGroupDialog();
                }
            }
        });

    }

    protected void showSelectGroupDialog() {
        // Names are copied in list order, so a dialog index maps straight back to
        // groups.get(which).
        String[] names = new String[groups.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = groups.get(i).getName();
        }
        // An empty list gives a zero-length array; a toast asking the user to create a group is
        // shown instead of an empty dialog.
        if (groups.size() == 0) {
            showToast("您还没有分组,请先创建！", null);
        } else {
            AlertDialog show = new AlertDialog.Builder(this).setTitle("选择分组").setItems(names, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    final GroupManageActivity.Group group = groups.get(which);
                    // Uses the uid from the intent rather than data, so this works even before the
                    // profile has loaded; only a success toast follows, and the profile is not
                    // reloaded.
                    post("https://api.app.example/api/friend/setgroup", "正在提交", null, BaseResult.class, new FFNetWorkCallBack<BaseResult>() {
                        public void onSuccess(BaseResult response, FFExtraParams extra) {
                            showToast("修改成功", null);
                        }
                        public boolean onFail(FFExtraParams extra) {
                            return false;
                        }
                    }, "token", SP.getToken(), "id", getIntent().getIntExtra("uid", 0), "group_id", group.getId());
                }
            }).create();
            show.show();
        }
    }

    private void getGroups() {
        post("https://api.app.example/api/friend/getgroup", "", null, GroupManageActivity.GroupResult.class, new FFNetWorkCallBack<GroupManageActivity.GroupResult>() {

            @Override
            public void onSuccess(GroupManageActivity.GroupResult response, FFExtraParams extra) {
                // Caches the returned list and opens the picker in the same step, completing the
                // tap that started the fetch.
                groups = response.getData();
                showSelectGroupDialog();
            }

            @Override
            public boolean onFail(FFExtraParams extra) {
                return false;
            }
        }, "token", SP.getToken());
    }

    private void getData() {
        // The progress dialog cannot be cancelled, so the user waits for the profile before
        // interacting.
        post("https://api.app.example/api/user/getusermsg", "正在获取...", new FFExtraParams().setProgressDialogcancelAble(false), getUserInfoResult.class, new FFNetWorkCallBack<getUserInfoResult>() {

            @Override
            public void onSuccess(getUserInfoResult response, FFExtraParams extra) {
                getContainer().setVisibility(View.VISIBLE);
                data = response.getData();
                // For friends, the disturb flag is taken from the friend record; otherwise the
                // flag stays as the top-level profile returned it.
                if (data.getFriendMsg() != null) {
                    data.setDisturb(data.getFriendMsg().getDisturb());
                    AsyncManager.executTask(new AsyncManager.DbTask() {

                        @Override
                        public void onOK() {
                        }

                        @Override
                        public void onExecut() {
                            PublicDao.saveOrUpdate(data);
                        }
                    });

                }
                adapter.setData(data);
                adapter.refresh();
                // Sets the checkbox from the loaded flag; the listener sees the two match and
                // returns without posting.
                tv_no_disturbing.setChecked("1".equals(data.getDisturb()));

                // On one's own profile, all friend actions and the friend-info section are hidden.
                if (getIntent().getIntExtra("uid", 0) == SP.getUser().getId()) {
                    btn_send_msg.setVisibility(View.GONE);
                    btn_add_friend.setVisibility(View.GONE);
                    if (menu_del != null)
                        menu_del.setVisibility(View.GONE);
                    ll_userinfo.setVisibility(View.GONE);
                } else {
                    // Zero means not a friend: the add button opens a request screen for this id,
                    // and any delete menu left from an earlier load is hidden.
                    if (data.getIs_friend() == 0) {
                        // not friend
                        ll_userinfo.setVisibility(View.GONE);
                        btn_add_friend.setVisibility(View.VISIBLE);
                        btn_add_friend.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(context(), RequestAddFriendActivity.class).putExtra("id", data.getId()));
                            }
                        });
                        if (menu_del != null) {
                            menu_del.setVisibility(View.GONE);
                        }
                    } else {
                        // is friend
                        btn_add_friend.setVisibility(View.GONE);
                        ll_userinfo.setVisibility(View.VISIBLE);
                        // Reached on the first load that finds a friend; on later reloads the
                        // existing menu is only shown again.
                        if (menu_del == null) {
                            menu_del = addMenu(R.drawable.icon_delete, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // The positive button only dismisses the dialog; the negative
                                    // button sends the delete request.
                                    AlertDialog show = new AlertDialog.Builder(context()).setTitle("删除好友").setMessage("确定删除该好友吗？").setPositiveButton("取消", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                        }
                                    }).setNegativeButton("确定", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            post("https://api.app.example/api/friend/delfriend", "", null, BaseResult.class, new FFNetWorkCallBack<BaseResult>() {

                                                @Override
                                                public void onSuccess(BaseResult response, FFExtraParams extra) {
                                                    // After a successful delete only the menu is hidden;
                                                    // the profile and the other buttons keep their
                                                    // friend state until the next reload.
                                                    menu_del.setVisibility(View.GONE);
                                                }

                                                @Override
                                                public boolean onFail(FFExtraParams extra) {
                                                    return false;
                                                }
                                            }, "token", SP.getToken(), "uid", data.getId());

                                        }
                                    }).create();
                                    show.show();
                                }
                            });
                        } else {
                            menu_del.setVisibility(View.VISIBLE);
                        }
                    }
                }

            }

            @Override
            public boolean onFail(FFExtraParams extra) {
                return false;
            }
        }, "token", SP.getToken(), "uid", getIntent().getIntExtra("uid", 0));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child screen returning RESULT_OK, whatever its request code, refetches the profile
        // so remark, friend and reminder changes appear.
        if (resultCode == RESULT_OK) {
            getData();
        }
    }

}
