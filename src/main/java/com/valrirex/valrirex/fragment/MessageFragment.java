/*
 * Runs the main screen's message tab, which switches between a list of recent chats and an
 * expandable list of friend groups. Friend groups are fetched from the server into the static
 * friendData and saved to the local database in a background task, and only after that is the chat
 * list rebuilt from stored conversations, so each friend reload also reloads messages. chatData
 * keeps a NewFriend entry at index 0, whose count of pending friend requests comes from a separate
 * request in getNewFriends. Incoming IM messages arrive through onMessage and replace or append
 * rows after that entry. The static instance lets onPush reach the live fragment between onCreate
 * and onDestory.
 */
package com.valrirex.valrirex.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.zenvabex.framework.appbase.ContextUtils;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.base.FFContext;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.zenvabex.framework.imageloader.FFImageLoader;
import com.zenvabex.framework.utils.AsyncManager;
import com.zenvabex.framework.utils.FFUtils;
import com.zenvabex.framework.utils.PublicDao;
import com.valrirex.valrirex.AddFriendActivity;
import com.valrirex.valrirex.ChatActivity;
import com.valrirex.valrirex.GroupManageActivity;
import com.valrirex.valrirex.MainActivity;
import com.valrirex.valrirex.NewFriendsActivity;
import com.valrirex.valrirex.R;
import com.valrirex.valrirex.SearchActivity;
import com.valrirex.valrirex.UserInfoActivity;
import com.valrirex.valrirex.adapter.AVImClientManager;
import com.valrirex.valrirex.adapter.GroupListAdapter;
import com.valrirex.valrirex.adapter.MyBaseAdapter;
import com.valrirex.valrirex.agents.IMMessageAgent;
import com.valrirex.valrirex.dbbean.ChatManager;
import com.valrirex.valrirex.dbbean.ChatMessage;
import com.valrirex.valrirex.dbbean.DBUser;
import com.valrirex.valrirex.dbbean.Friend;
import com.valrirex.valrirex.dbbean.FriendGroup;
import com.valrirex.valrirex.dbbean.MainMessage;
import com.valrirex.valrirex.resultbean.BaseResult;
import com.valrirex.valrirex.resultbean.UserListResult;

import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends MainFragment implements IMMessageAgent.IMMessageListener {
	private ExpandableListView el_frend_list;
	private ListView lv_msglist;
	/**
	 * Set in onCreate and cleared in onDestory; onPush checks it for null, so a push that arrives
	 * with no live fragment is dropped.
	 */
	public static MessageFragment instance;
	/**
	 * Backs adapterMessage. Index 0 holds newFriendData: onCreate adds it first, refreshMessages
	 * re-adds it after each clear, and onMessage only touches indexes from 1 on.
	 */
	private final List<MainMessage> chatData = new ArrayList<>();
	/**
	 * Static and shared, so onCreate clears it to keep a new fragment from showing groups left by
	 * an earlier one; refreshFriends clears and refills it on every successful load.
	 */
	public static final ArrayList<FriendGroup> friendData = new ArrayList<>();

	private RadioGroup rg_maintab_msg;
	private ImageButton ib_addFrend;
	private ImageButton ib_search;
	private GroupListAdapter adapterFriend;
	MyBaseAdapter<MessageHolder, MainMessage> adapterMessage;
	private NewFriend newFriendData;
	private boolean isChecked = true;

	public MessageFragment(MainActivity activity) {
		super(activity);
	}

	@Override
	public void onCreate() {
		friendData.clear();
		instance = MessageFragment.this;
		newFriendData = new NewFriend();
		chatData.add(newFriendData);

		ib_addFrend = (ImageButton) findViewById(R.id.ib_addFrend);
		ib_search = (ImageButton) findViewById(R.id.ib_search);
		lv_msglist = (ListView) findViewById(R.id.lv_msglist);
		rg_maintab_msg = (RadioGroup) findViewById(R.id.rg_maintab_msg);
		el_frend_list = (ExpandableListView) findViewById(R.id.el_frend_list);
		el_frend_list
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						Friend friend = adapterFriend.getChild(groupPosition, childPosition);
						activity.startActivity(new Intent(activity,
								UserInfoActivity.class).putExtra("uid",
								friend.getId()));
						return true;
					}
				});
		// getItemViewType1 gives 0 for the entry row and 1 for chat rows, which matches the count
		// of 2 in getViewTypeCount1, so the list never recycles a view of one kind into the other.
		adapterMessage = new MyBaseAdapter<MessageHolder, MainMessage>(activity, MessageHolder.class, R.layout.item_fragment_tabmsg_msg, chatData) {

			@Override
			public void initView(MessageHolder holder, int position, MainMessage msg) {
				// The cast relies on index 0 holding newFriendData. The pending count is shown in
				// tv_name and hidden when zero; for example, a count of 3 shows "3".
				if (position == 0) {
					int num = ((NewFriend) msg).getNum();
					if (num == 0) {
						holder.tv_name.setVisibility(View.GONE);
					} else {
						holder.tv_name.setVisibility(View.VISIBLE);
						holder.tv_name.setText("" + num);
					}
				} else {
					DBUser user = msg.getUser();
					if (user != null) {
						FFImageLoader.load_base((FFContext) activity, msg.getUser().getPic(), holder.iv_avatar, true, FFUtils.getPx(50), FFUtils.getPx(50), R.drawable.alpha, false, null);
						holder.tv_name.setText(user.getName());
						holder.tv_content.setText(msg.getContent());
						// The span from 0 to 4 covers all four characters of "[未读]", so the whole
						// unread marker is red, while read messages get plain "[已读]" text.
						SpannableString string = new SpannableString("[未读]");
						string.setSpan(new ForegroundColorSpan(Color.RED), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.tv_status.setText(msg.isReaded() ? "[已读]" : string);
						holder.tv_time.setText(ContextUtils.getFriendlyDate(msg.getTime()));

					} else {
						// A row whose message has no user is shown as offline, with dashes and the
						// placeholder avatar.
						holder.tv_name.setText("--");
						holder.tv_content.setText("--");
						holder.tv_status.setText("[离线]");
						holder.iv_avatar.setImageResource(R.drawable.alpha);
					}
				}
			}

			@Override
			public int getItemViewId(int position) {
				return position == 0 ? R.layout.item_entrance_new_friend : 0;
			}

			@Override
			public int getViewTypeCount1() {
				return 2;
			}

			@Override
			public int getItemViewType1(int position) {
				return position == 0 ? 0 : 1;
			}
		};
		lv_msglist.setAdapter(adapterMessage);
		lv_msglist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					activity.startActivity(new Intent(activity, NewFriendsActivity.class));
				} else if (adapterMessage.getItem(position).getUser() != null) {
					// An offline placeholder row has no user to chat with, so a tap on it does nothing.
					MainMessage item = adapterMessage.getItem(position);
					// The user's seat level, seat number and carriage are turned into strings with
					// String.valueOf before they are passed to the chat screen.
					activity.startActivity(new Intent(activity, ChatActivity.class).putExtra("uid", item.getUser().getId())
										   .putExtra("name", item.getUser().getName())
										   .putExtra("img", item.getUser().getPic())
										   .putExtra("client", item.getUser().getClientid())
											.putExtra("show_seat_level", item.getUser().getShow_seat_level())
											.putExtra("show_seat_num", item.getUser().getShow_seat_num())
											.putExtra("seat_leval", String.valueOf(item.getUser().getSeat_level()))
											.putExtra("seat_num", String.valueOf(item.getUser().getSeat_num()))
											.putExtra("carriage", String.valueOf(item.getUser().getCarriage()))
					);
				}
			}
		});
		adapterFriend = new GroupListAdapter(activity, false);
		adapterFriend.setData(friendData);
		el_frend_list.setAdapter(adapterFriend);
		el_frend_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Only views that carry the ff_tag_imageLoader tag are handled, and the Integer in
				// that tag is used as an index into friendData. For any other view the method
				// returns false, so the long click is not consumed.
				if (view.getTag(R.id.ff_tag_imageLoader) != null) {
					final int posi = (Integer) view.getTag(R.id.ff_tag_imageLoader);
					AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("选择操作").setNegativeButton("设置分组", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							// Request code 888 comes back through onActivityResult, which reloads
							// the friend groups.
							activity.startActivityForResult(new Intent(activity, GroupManageActivity.class), 888);
						}
					});

					// the built-in default group (id -2) cannot be renamed
					if (friendData.get(posi).getId() != -2) {
						builder.setPositiveButton("编辑分组", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								final EditText et = new EditText(activity);
								et.setText(friendData.get(posi).getName());
								final int id = friendData.get(posi).getId();
								new AlertDialog.Builder(activity).setTitle("编辑分组").setIcon(android.R.drawable.ic_dialog_info).setView(et).setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String input = et.getText().toString();
										// An empty name is rejected with a toast. Any other input
										// is sent together with the group id and token, and a
										// successful reply reloads the groups.
										if (input.equals("")) {
											Toast.makeText(activity, "分组名称不能为空！" + input, Toast.LENGTH_LONG).show();
										} else {
											activity.post("https://api.sample-app.example/api/friend/updategroupname", "正在修改...", null, BaseResult.class, new FFNetWorkCallBack<BaseResult>() {
												@Override
												public void onSuccess(BaseResult response, FFExtraParams extra) {
													refreshFriends();
												}

												@Override
												public boolean onFail(FFExtraParams extra) {
													return false;
												}
											}, "token", SP.getToken(), "id", id, "name", input);
										}
									}
								}).setNegativeButton("取消", null).show();
							}
						});
					}

					builder.create().show();

					return true;
				} else {

					return false;
				}
			}
		});
		el_frend_list.setGroupIndicator(null);
		// The friend tab shows the group list and the add-friend button; any other choice shows
		// the chat list and the search button.
		rg_maintab_msg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rb_msg_frend) {
					el_frend_list.setVisibility(View.VISIBLE);
					lv_msglist.setVisibility(View.GONE);
					ib_addFrend.setVisibility(View.VISIBLE);
					ib_search.setVisibility(View.GONE);
				} else {
					el_frend_list.setVisibility(View.GONE);
					lv_msglist.setVisibility(View.VISIBLE);
					ib_addFrend.setVisibility(View.GONE);
					ib_search.setVisibility(View.VISIBLE);
				}
			}
		});
		ib_addFrend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, AddFriendActivity.class));
			}
		});
		ib_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, SearchActivity.class));
			}
		});
		// Pairs with endListen in onDestory, so onMessage is called only while the fragment is
		// alive. onCheck then starts the first load of friends, messages and the pending count.
		IMMessageAgent.startListen(this);
		AVImClientManager.getInstance().open(null);
		onCheck();
	}

	@Override
	public void onDestory() {
		super.onDestory();
		instance = null;
		IMMessageAgent.endListen(this);
	}

	/**
	 * If the default group is present and not empty, it is placed first under a fixed name with id
	 * -2, and the server's other groups follow in response order. The list is then saved, the chat
	 * list is reloaded, and the adapter is notified.
	 */
	private void refreshFriends() {
		activity.post("https://api.sample-app.example/api/friend/getallgroup", null, null, UserListResult.class, new FFNetWorkCallBack<UserListResult>() {
			@Override
			public void onSuccess(UserListResult response, FFExtraParams extra) {
				friendData.clear();
				// 默认分组
				if (response.getData().getDefault_group() != null && !response.getData().getDefault_group().isEmpty()) {
					FriendGroup groupFriend = new FriendGroup();
					groupFriend.setName("示例好友");
					groupFriend.setId(-2);
					groupFriend.setFriends(response.getData().getDefault_group());
					friendData.add(groupFriend);
				}

				friendData.addAll(response.getData().getGroup());
				// The friends are saved before messages are reloaded in onOK, so the message list
				// is rebuilt only after the friend records are written. The task saves a copy of the
				// groups, as a later reload clears and refills friendData while it runs.
				final ArrayList<FriendGroup> groups = new ArrayList<>(friendData);
				AsyncManager.executTask(new AsyncManager.DbTask() {
					@Override
					public void onOK() {
						refreshMessages();
					}

					@Override
					public void onExecut() {
						ArrayList<Friend> friends = new ArrayList<>();
						for (FriendGroup group : groups) {
							friends.addAll(group.getFriends());
						}
						PublicDao.saveOrUpdataAll(friends);
					}
				});
				adapterFriend.notifyDataSetChanged();
				// expandedOnce ensures only the first successful load auto-expands group 0. The 500 ms
				// delay runs the expansion after the adapter has been notified.
				if (!expandedOnce) {
					expandedOnce = true;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							el_frend_list.expandGroup(0);
						}
					}, 500);
				}

			}

			@Override
			public boolean onFail(FFExtraParams extra) {
				return false;
			}
		}, "token", SP.getToken());
	}

	@Override
	public void onResum() {
		super.onResum();
		getNewFriends();
	}

	private void refreshMessages() {
		// The stored conversations are read in onExecut, and chatData changes only in onOK after
		// that read ends. A null result leaves just the new-friend entry.
		AsyncManager.executTask(new AsyncManager.DbTask() {
			private List<MainMessage> mainMessageList;

			@Override
			public void onOK() {
				chatData.clear();
				chatData.add(newFriendData);
				if (mainMessageList != null) {
					chatData.addAll(mainMessageList);
				}
				adapterMessage.notifyDataSetChanged();
			}

			@Override
			public void onExecut() {
				mainMessageList = ChatManager.getMainMessageList();
			}
		});
	}

	@Override
	public void onCheck() {
		isChecked = true;
		getNewFriends();
	}

	private void getNewFriends() {
		// A single call starts two independent requests: the group reload, which in turn reloads
		// messages, and the pending-count request. Their replies may arrive in either order. The
		// count goes into newFriendData, which is row 0, so notifying the adapter is enough to
		// redraw it.
		refreshFriends();
		activity.post("https://api.sample-app.example/api/friend/getapplynum", null, null, NewFriendsResult.class, new FFNetWorkCallBack<NewFriendsResult>() {
			@Override
			public void onSuccess(NewFriendsResult response, FFExtraParams extra) {
				newFriendData.setNum(response.getData().getNum());
				adapterMessage.notifyDataSetChanged();

			}

			@Override
			public boolean onFail(FFExtraParams extra) {
				return false;

			}
		}, "token", SP.getToken());
	}

	@Override
	public void onDisCheck() {
		isChecked = false;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCodoe, Intent data) {
		// Both 777 and 888 reload the groups and report the result as handled; any other code goes
		// to the parent.
		if (requestCode == 777 || requestCode == 888) {
			refreshFriends();
			return true;
		} else {
			return super.onActivityResult(requestCode, resultCodoe, data);
		}
	}

	@Override
	public int getPriority() {
		return 0;
	}

	/**
	 * 推送处理
	 */
	public static void onPush() {
		if (instance != null) {
			instance.onNewDynamic();
		}
	}

	/**
	 * 有新动态
	 */
	private void onNewDynamic() {
		getNewFriends();
	}

	/**
	 * Kept per instance, so each newly created fragment expands group 0 once, on its first
	 * successful friend load.
	 */
	boolean expandedOnce = false;

	@Override
	public void notifyGroupMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {

	}

	@Override
	public boolean onMessage(ChatMessage cm, MainMessage mm, boolean isReaded) {
		// The loop starts at 1 to skip the NewFriend entry at index 0. A conversation already
		// listed is replaced in the same position, and a new one is appended at the end. Offline
		// placeholder rows have no user and match no message.
		for (int i = 1; i < chatData.size(); i++) {
			if (chatData.get(i).getUser() != null && chatData.get(i).getUser().getId() == mm.getUser().getId()) {
				chatData.remove(i);
				chatData.add(i, mm);
				adapterMessage.notifyDataSetChanged();
				return isReaded;
			}
		}
		chatData.add(mm);
		adapterMessage.notifyDataSetChanged();

		return isReaded;
	}

	/**
	 * View slots that initView fills for each chat row; the entry row uses only tv_name.
	 */
	public static class MessageHolder {
		private ImageView iv_avatar;
		private TextView tv_name;
		private TextView tv_status;
		private TextView tv_content;
		private TextView tv_time;
	}

	/**
	 * Extends MainMessage so that it can sit in chatData at index 0. It also serves as the payload
	 * of NewFriendsResult, and onSuccess copies its num into newFriendData.
	 */
	public static class NewFriend extends MainMessage {
		private int num;

		public int getNum() {
			return num;
		}

		public void setNum(int num) {
			this.num = num;
		}
	}

	/**
	 * Response type of the pending-request count call, where data carries num.
	 */
	public static class NewFriendsResult extends BaseResult {
		private NewFriend data;

		public NewFriend getData() {
			return data;
		}

		public void setData(NewFriend data) {
			this.data = data;
		}
	}

	/**
	 * Holds one client id, with a getter and a setter.
	 */
	public static class ParamUser {
		private String clientid;

		public ParamUser(String clientid) {
			this.clientid = clientid;
		}

		public String getClientid() {
			return clientid;
		}

		public void setClientid(String clientid) {
			this.clientid = clientid;
		}
	}
}
