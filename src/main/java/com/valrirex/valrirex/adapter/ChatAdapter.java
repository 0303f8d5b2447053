/*
 * Runs a chat screen for either a one-to-one chat or a group room tied to ChatFragment.train. It
 * binds the activity's input bar and message list, switches the input panels between keyboard,
 * voice, emoji and attachment states, and renders rows through an anonymous MyBaseAdapter over the
 * data list. Sending text, audio or images goes through a Runnable that needs the IM conversation;
 * when that is null, retry looks up or creates the conversation, joins it where needed and then
 * runs the send. Sends also post a record to the app server, whose reply can add an add-friend
 * notice. Incoming messages arrive through IMMessageAgent once init has registered this object,
 * and onDestory unregisters it.
 */
package com.valrirex.valrirex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMConversationQuery;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMAudioMessage;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.zenvabex.framework.appbase.APP;
import com.zenvabex.framework.appbase.BaseFragmentActivity;
import com.zenvabex.framework.appbase.ContextUtils;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.base.FFContext;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFGetFileKeyCallBack;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.zenvabex.framework.imageloader.FFImageLoader;
import com.zenvabex.framework.select_picture.AllFolderImagesActivity;
import com.zenvabex.framework.utils.AsyncManager;
import com.zenvabex.framework.utils.FFLogUtil;
import com.zenvabex.framework.utils.FFUtils;
import com.zenvabex.framework.utils.Player;
import com.zenvabex.framework.utils.PublicDao;
import com.zenvabex.framework.widgets.RecordButton;
import com.valrirex.valrirex.BigPicActivity;
import com.valrirex.valrirex.ChatSerchActivity;
import com.valrirex.valrirex.MainActivity;
import com.valrirex.valrirex.R;
import com.valrirex.valrirex.RequestAddFriendActivity;
import com.valrirex.valrirex.SearchActivity;
import com.valrirex.valrirex.TrainMembersActivity;
import com.valrirex.valrirex.agents.IMMessageAgent;
import com.valrirex.valrirex.dbbean.ChatManager;
import com.valrirex.valrirex.dbbean.ChatMessage;
import com.valrirex.valrirex.dbbean.DBUser;
import com.valrirex.valrirex.dbbean.Friend;
import com.valrirex.valrirex.dbbean.FriendGroup;
import com.valrirex.valrirex.dbbean.MainMessage;
import com.valrirex.valrirex.fragment.ChatFragment;
import com.valrirex.valrirex.fragment.MessageFragment;
import com.valrirex.valrirex.resultbean.BaseResult;
import com.valrirex.valrirex.resultbean.LoginResult;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.EmojiconsFragmentNoGif;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the emoji click and backspace callbacks, both of which edit et_chat, and the
 * IMMessageAgent listener, through which one-to-one messages from the peer and group messages for
 * the joined conversation reach the list.
 */
public class ChatAdapter  implements EmojiconGridFragment.OnEmojiconClickedListener,EmojiconsFragmentNoGif.OnEmojiconBackspaceClickedListener, IMMessageAgent.IMMessageListener{
	/**
	 * Request code for the album picker, matched in onActivityResult to send each chosen picture.
	 */
	private static final int ChatAlbum = 4545;
	/**
	 * Request code for the camera capture, matched in onActivityResult to send the file saved at
	 * path.
	 */
	private static final int ChatCamera = 768;

	/**
	 * Row adapter, created in init; it is null until init runs, so setClient depends on init
	 * having been called first.
	 */
	public MyBaseAdapter<ChatHolder,ChatMessage> adapter;
	
	/**
	 * Holder type handed to MyBaseAdapter by class; the row layouts differ per view type, so some
	 * fields are null for a given row, which is why several uses below check for null first.
	 */
	public static class ChatHolder {		 
		protected TextView tv_time;
		private ImageView iv_avatar;
		private TextView tv_name;
		private TextView tv_content;
		private ImageView iv_content;
		private TextView tv_seat_type;
		private TextView tv_train_car_number;
		private TextView tv_train_type;
		private LinearLayout linearLayout3;
		private LinearLayout chat_ll_container;
		private LinearLayout ll_add_friend;
		private TextView tv_nam;
	}
	
	/**
	 * Fixed at construction; it selects group behaviour (room conversation, seat details, no local
	 * saving of sent messages) or one-to-one behaviour (peer conversation, sent messages saved
	 * through ChatManager).
	 */
	private final boolean isGroupChat;
	
	
	/**
	 * Only stores its arguments and opens the draft store; views and listeners are bound later by
	 * init, which reads views through the activity and so needs its content view in place.
	 */
	public ChatAdapter(BaseFragmentActivity activity, boolean isGroupChat) {
		super();
		this.isGroupChat = isGroupChat;
		this.activity = activity;
		
		sp = activity.getSharedPreferences("asdfasfdasfd", Context.MODE_PRIVATE);
	
	}
	
	/**
	 * Unregisters the listener that init registered with IMMessageAgent.
	 */
	public void onDestory(){
		IMMessageAgent.endListen(this);
	}
	
	private BaseFragmentActivity activity;
	private SharedPreferences sp;
	/**
	 * Key for the saved draft of et_chat: the peer's user id as text in a one-to-one chat, the
	 * room's object_id in a group chat, or null for a group chat with no current train, in which
	 * case no draft is read or written. In one-to-one mode user must already be set.
	 */
	private String getId(){
		return !isGroupChat?user.getId()+"":ChatFragment.train==null?null:ChatFragment.train.object_id;
	}
	/**
	 * Registers for incoming messages, binds the views, restores the draft, builds the row adapter
	 * and attaches every input listener, then ends with refreshByStatus so the panels match the
	 * starting status.
	 */
	public void init() {
		IMMessageAgent.startListen(this);
		
		ll_input_content = findViewById(R.id.ll_input_content);
		ib_voice = (ImageButton) findViewById(R.id.ib_voice);
		et_chat = (EditText) findViewById(R.id.et_chat);
		ib_puls = (ImageButton) findViewById(R.id.ib_puls);
		lv_chat = (ListView) findViewById(R.id.lv_chat);
		v_speak = findViewById(R.id.v_speak);
		btn_speak = (RecordButton) findViewById(R.id.btn_speak);
		ib_puls = (ImageButton) findViewById(R.id.ib_puls);

		iv_emoji = (ImageView) findViewById(R.id.iv_emoji);
		v_pic_camera = findViewById(R.id.v_pic_camera);
		v_pic_album = findViewById(R.id.v_pic_album);
		rl_plus = (RelativeLayout) findViewById(R.id.rl_plus);
		fl_emojicontainer = (FrameLayout) findViewById(R.id.fl_emojicontainer);
		ll_add = (LinearLayout) findViewById(R.id.ll_add);
		v_pic_camera = (Button) findViewById(R.id.v_pic_camera);
		v_pic_album = (Button) findViewById(R.id.v_pic_album);
		btn_send = (Button) findViewById(R.id.btn_send);
		
		
		// With no saved draft getString returns null, and setText with null leaves the field
		// empty.
		if(getId()!=null){
		et_chat.setText(sp.getString(getId(), null));
		}
		et_chat.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			// Each edit stores the whole text under the draft key with commit, which writes at
			// once; a successful send clears et_chat and so also overwrites the saved draft with
			// empty text.
			@Override
			public void afterTextChanged(Editable s) {
				if(getId()!=null)
				sp.edit().putString(getId(), s.toString()).commit();
			}
		});
		
		
		// Touching the list folds the keyboard or attachment panel away; returning false lets the
		// list still scroll and take clicks.
		lv_chat.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (status == STATUS_INPUT_SOFTVIS || status == STATUS_INPUT_ADDVIS) {
					status = STATUS_INPUT_NONEVIS;
					refreshByStatus();
				}
				return false;
			}
		});
		// getItemViewType1 and getItemViewId walk the same conditions in the same order, so a
		// row's type number and its layout stay in step; a change to one must be made to the
		// other.
		adapter = new MyBaseAdapter<ChatHolder,ChatMessage>(activity, ChatHolder.class, 0) {
			// Decides which row index counts as having no predecessor in setTime; it starts false
			// and nothing here changes it, so that row is index 0.
			boolean hasMore=false;
			

			@Override
			public void initView(ChatHolder h, int pos,ChatMessage item) {
				setTime(item, pos, h.tv_time);
				
				// Vote rows: the content holds the JSON attributes of the vote message, parsed
				// into toutou; if parsing fails the text fields are blanked so no text from a
				// reused row stays visible.
				if (getItemViewType(pos) == 6) {
					try {
						toutou tou = JSON.parseObject(item.getContent(), ChatAdapter.toutou.class);
						h.tv_name.setText(tou.from_name + " 对 " + tou.to_name + " 发起了投票");
						if (!FFUtils.isStringEmpty(tou.text)) {
							h.tv_content.setText(tou.text);
							h.tv_content.setVisibility(View.VISIBLE);
						} else {
							h.tv_content.setVisibility(View.GONE);
						}
						
						
						h.tv_seat_type.setText(tou.msg);
						h.tv_nam.setText(tou.status);
					} catch (Exception e) {
						h.tv_name.setText("");
						h.tv_seat_type.setText("");
						h.tv_nam.setText("");
						h.tv_content.setText("");
					}
					// Vote and add-friend rows return here and skip the sender-based binding
					// below.
					return;
				} else if (getItemViewType(pos) == 7) {
					// The friendship check runs again at tap time, so a peer who became a friend
					// after the notice was shown gets a toast instead of another request screen.
					h.tv_nam.setText("您与" + item.getUser().getName() + "还不是好友，时光易逝，把握机会......");
					h.ll_add_friend.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (!isFriend()) {
								activity.startActivity(new Intent(activity, RequestAddFriendActivity.class)
										.putExtra("id", ChatAdapter.this.user.getId()));
							} else {
								APP.showToast("你们已经是好友了！", null);
							}
							
						}
					});
					return;
				}
				
				
				
				// The logged-in user from SP for own messages, the message's attached user for
				// received ones.
				final DBUser user;
				if (item.isFromMe()) {
					user = SP.getUser();
				} else {
					user = item.getUser();
				}
				// The avatar click setup needs the train's type, so without a current train the
				// avatar gets no click handler here.
				if (h.iv_avatar != null && ChatFragment.train != null) {
					ContextUtils.setOnClick(h.iv_avatar, user.getId(), true, ChatFragment.train.getType(), activity.getIntent().getBooleanExtra("isFromRoom", false));
				}
				if (h.iv_avatar != null) {
					FFImageLoader.load_base((FFContext) activity, user.getPic(), h.iv_avatar, false, FFUtils.getPx(40), FFUtils.getPx(40), R.drawable.alpha, false, null);					
				}
				h.tv_name.setText(user.getName());
				
				// view types: 0/3 text, 1/4 audio, 2/5 image (sent/received)
				int type = getItemViewType(pos);
				if (type == 0 || type == 3) {
					h.tv_content.setText(item.getContent());
				} else if (type == 1 || type == 4) {
					// The icon sits right of the duration for own messages and left for received
					// ones; icon_play2 marks a row whose item.isPlaying is set, icon_play1 any
					// other.
					h.tv_content.setText(item.getDuration());					
					if (!item.isPlaying) {
						if (item.isFromMe()) {
							h.tv_content.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_play1, 0);							
						}else{
							h.tv_content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_play1, 0, 0, 0);							
						}
					} else {
						if (item.isFromMe()) {
							h.tv_content.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_play2, 0);							
						}else{
							h.tv_content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_play2, 0, 0, 0);							
						}
					}
					// The raw adapter reference is captured so the Player, built on a separate
					// thread, receives it with the message; notifyDataSetChanged runs first on the
					// UI thread before that thread starts.
					MyBaseAdapter o = this;
					h.tv_content.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							notifyDataSetChanged();
							new Thread() {
								@Override
								public void run() {
									Player player = new Player(item,o);
									player.play1();
								}
							}.start();
						}
					});
				} else {
					// Any other type is an image row: the file loads at a 120 by 120 size through
					// getPx, and a tap opens BigPicActivity with the same path.
					FFImageLoader.load_base((FFContext) activity, item.getFile(), h.iv_content, true, FFUtils.getPx(120), FFUtils.getPx(120), R.drawable.alpha, false, null);					
					h.iv_content.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							activity.startActivity(new Intent(activity, BigPicActivity.class).putExtra("img",item.getFile()));
						}
					});
				}
				
				h.tv_seat_type.setText(user.getSeat_level());
				// Seat details are filled only in group chats, gated by the sender's flags:
				// show_seat_level 0 hides the seat level and show_seat_num 0 blanks the seat
				// number.
				if (isGroupChat) {
					if (user.getShow_seat_level() == 0) {
						h.tv_seat_type.setVisibility(View.GONE);
					} else {
						h.tv_seat_type.setVisibility(View.VISIBLE);
					}
					if (user.getShow_seat_num() == 0) {
						h.tv_train_car_number.setText("");
					} else {
						h.tv_train_car_number.setText(user.getSeat_num());
					}
					// The carriage is shown only when present and different from the seat level,
					// so the same text is not repeated; a seat level and carriage both equal to
					// "A" hide the carriage view.
					if (user.getCarriage() != null && !user.getCarriage().equals("") && !user.getCarriage().equals(user.getSeat_level())) {
						h.tv_train_type.setVisibility(View.VISIBLE);
						h.tv_train_type.setText(user.getCarriage());
					} else {
						h.tv_train_type.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public int getViewTypeCount1() {
				// Eight types, numbered 0 to 7 by getItemViewType1.
				return 8;
			}

			@Override
			public int getItemViewType1(int pos) {
				// isTouPiao and TYPE_ADD are checked before isFromMe, so votes and add-friend
				// notices use one layout whichever side sent them.
				return getItem(pos).isTouPiao ? 6 :
					getItem(pos).getType() == ChatMessage.TYPE_ADD ? 7 : getItem(pos).isFromMe() ? getItem(pos).getType() == ChatMessage.TYPE_TEXT ? 0 : (getItem(pos).getType() == ChatMessage.TYPE_AUDIO ? 1 : 2) : (getItem(pos).getType() == ChatMessage.TYPE_TEXT ? 3 : (getItem(pos).getType() == ChatMessage.TYPE_AUDIO ? 4 : 5));
			}

			@Override
			public int getItemViewId(int pos) {
				// Layouts in type order: vote, add-friend, then own text, audio and image, then
				// received text, audio and image; any type other than text or audio falls through
				// to an image layout.
				return getItem(pos).isTouPiao ? R.layout.item_chat_toupiao :
					getItem(pos).getType() == ChatMessage.TYPE_ADD ? R.layout.item_chat_add_friend : getItem(pos).isFromMe() ? getItem(pos).getType() == ChatMessage.TYPE_TEXT ? R.layout.item_chat_me_txt : (getItem(pos).getType() == ChatMessage.TYPE_AUDIO ? R.layout.item_chat_me_audio : R.layout.item_chat_me_img) : (getItem(pos).getType() == ChatMessage.TYPE_TEXT ? R.layout.item_chat_else_txt : (getItem(pos).getType() == ChatMessage.TYPE_AUDIO ? R.layout.item_chat_else_audio : R.layout.item_chat_else_img));
			}

			// One-to-one rows hide the train car number and linearLayout3 and give text and audio
			// bubbles a minimum height of getPx(58); group rows use getPx(38).
			@Override
			public void onGetView(ChatHolder h, int pos) {
				if (!isGroupChat) {
					if (h.tv_train_car_number != null) {
						h.tv_train_car_number.setVisibility(View.GONE);						
					}
					if (h.linearLayout3 != null) {
						h.linearLayout3.setVisibility(View.GONE);						
					}
					if (h.tv_content != null && (getItem(pos).getType() == ChatMessage.TYPE_TEXT || getItem(pos).getType() == ChatMessage.TYPE_AUDIO)) {
						h.tv_content.setMinHeight(FFUtils.getPx(58));
					}
				} else {
					if (h.tv_content != null && (getItem(pos).getType() == ChatMessage.TYPE_TEXT || getItem(pos).getType() == ChatMessage.TYPE_AUDIO)) {
						h.tv_content.setMinHeight(FFUtils.getPx(38));
					}
				}
			}

			// The row at index 0 is compared with time 0, so any real timestamp there is far more
			// than five minutes away and its header is shown; every other row is compared with the
			// row before it.
			private void setTime(ChatMessage item, int pos,TextView tv_time) {
		 
				String time = getTimeString(item.getTime(),pos==(hasMore?1:0)?0:getItem(pos-1).getTime());
				if (time == null) {
					tv_time.setVisibility(View.GONE);
				} else {
					tv_time.setVisibility(View.VISIBLE);
					tv_time.setText(time);
				}
			}

			// Gaps under 300000 ms, five minutes, return null and hide the header. For example
			// 10:00:00 then 10:04:59 differ by 299000 ms and hide it, while 10:05:00 differs by
			// 300000 and shows getChatTime; abs makes the order of the two times irrelevant.
			public String getTimeString(long time, long perviousTime) {
				if (Math.abs(time - perviousTime) < 300000) {
					return null;
				}
				return ContextUtils.getChatTime(time, true);
			}
		};
		// Code that appends to or clears data follows up with notifyDataSetChanged on this
		// adapter.
		adapter.setData(data);
		lv_chat.setAdapter(adapter);
		
		// et_chat is cleared only after a successful send, so text from a failed send stays in the
		// field.
		btn_send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendText(et_chat.getText().toString());
			}

		});

		// RecordButton reports the recorded file path and a length text; sendAudio sends the file
		// with length as the message text.
		btn_speak.setOnFinishedRecordListener(new RecordButton.OnFinishedRecordListener() {

			@Override
			public void onFinishedRecord(final String audioPath, final String length) {
				sendAudio(audioPath,length);
			}
		});

		iv_emoji.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				status = STATUS_EMOJI;
				refreshByStatus();
			}
		});
		ib_puls.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				status = STATUS_INPUT_ADDVIS;
				refreshByStatus();
			}
		});
		// From any input or emoji state the button switches to voice, and from voice back to
		// keyboard input; STATUS_OTHER_TAB falls to default and is left unchanged.
		ib_voice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (status) {
				case STATUS_INPUT_SOFTVIS:
					status = STATUS_VOICE_NONEVIS;
					refreshByStatus();
					break;
				case STATUS_INPUT_NONEVIS:
					status = STATUS_VOICE_NONEVIS;
					refreshByStatus();
					break;
				case STATUS_INPUT_ADDVIS:
					status = STATUS_VOICE_NONEVIS;
					refreshByStatus();
					break;
				case STATUS_VOICE_NONEVIS:
					status = STATUS_INPUT_SOFTVIS;
					refreshByStatus();
					break;
				case STATUS_EMOJI:
					status = STATUS_VOICE_NONEVIS;
					refreshByStatus();
					break;

				default:
					break;
				}
			}
		});

		// Touching the input always enters the keyboard state; returning false lets the EditText
		// still take focus and place its cursor.
		et_chat.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				status = STATUS_INPUT_SOFTVIS;
				refreshByStatus();
				et_chat.requestFocus();
				return false;
			}
		});
		v_pic_album.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AllFolderImagesActivity.skipToForResultMutil(activity,
						ChatAlbum, -1, "发送");
			}
		});

		v_pic_camera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The capture path is kept in path so onActivityResult can send the file the
				// camera writes there.
				path = AllFolderImagesActivity.getCameraCache();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
						path)));
				activity.startActivityForResult(intent,
						ChatCamera);
			}
		});

		refreshByStatus();
	}
	
	/**
	 * Sends a recorded file as an IM audio message, then adds it to the list.
	 */
	protected void sendAudio(String audioPath, String length) {
		// The server-side record of the message is posted before the IM send starts. It is posted
		// even if the IM send later fails. The placeholder text is passed for audio with TYPE_AUDIO.
		onSendMessage("[语音]", null,TYPE_AUDIO);
		 
		 // Retry pattern shared by the three send methods: isTryed is set through toString, which
		 // the conversation lookup calls just before it runs the action. A failure while not yet
		 // tried calls retry, which fetches the conversation again and reruns this same Runnable,
		 // now marked; a second failure shows a toast. When the conversation was null at the
		 // start, the first run already comes through retry and so counts as the try.
		 Runnable act = new Runnable() {
			 private boolean isTryed;
			 private Runnable getThis(){
				 return this;
			 }
			 @Override
			 public String toString() {
				 isTryed=true;
				 return super.toString();
			 }
			 @Override
			 public void run() {
				 try {
					// Building the message from the file can throw IOException, which ends this
					// attempt with a toast; the dialog id links the show to its dismiss.
					final AVIMAudioMessage msg = new AVIMAudioMessage(audioPath);
					msg.setText(length);
					 final int id = activity.showProgressDialog("发送中...");
					 conversation.sendMessage(msg, new AVIMConversationCallback() {
						 public void done(AVIMException e) {
							 // The recording is kept until the send succeeds or its one retry
							 // has failed, since the retry builds the message from it again.
							 File file = new File(audioPath);
							 if (e == null || isTryed)
								 file.delete();
							 activity.dismissProgressDialog(id);
							 // On success a ChatMessage wrapping msg is appended; in a one-to-one
							 // chat it is also saved through ChatManager on a background task,
							 // while group messages are kept only in the list.
							 if (e==null) {
								 final ChatMessage message = new ChatMessage();
								 message.setFromMe(true);
								 message.setUser(user);
								 message.setReaded(true);
								 message.setTime(MainActivity.currentTimeMillis());
								 message.setMsg(msg);
								 data.add(message);
								 adapter.notifyDataSetChanged();
								 
								 if (!isGroupChat) {									 
									 AsyncManager.executTask(new AsyncManager.DbTask() {
										
										@Override
										public void onOK() {
											
										}
										
										@Override
										public void onExecut() {
											ChatManager.saveChat(message);
										}
									});
								 }
							 } else {
								 if (isTryed) {
									 APP.showToast("发送失败", null);
								 } else {
									retry(getThis());

								 }
							 }
						 }

					 });
				} catch (IOException e1) {
					APP.showToast("发送失败", null);
				}
			}
		};
		// With no conversation yet, retry resolves it first and then runs the send; otherwise the
		// send starts at once.
		if (conversation == null) {
			retry(act);
		} else {
			act.run();
		}
	}
	/**
	 * Saves the add-friend notice through PublicDao on a background task and shows it in the list
	 * at once, without waiting for the save.
	 */
	private void onNewChatForAddFriend() {
		 final ChatMessage cm = getNewAddNotify();
		 AsyncManager.executTask(new AsyncManager.DbTask() {
				
				@Override
				public void onOK() {
				
				}
				
				@Override
				public void onExecut() {
					
					PublicDao.save(cm);
				}
			});
		 data.add(cm);
		 adapter.notifyDataSetChanged();

	}
	
	/**
	 * The add-friend notice row is built for the current peer, with TYPE_ADD so it renders with view
	 * type 7.
	 */
	private ChatMessage getNewAddNotify() {
		ChatMessage cm = new ChatMessage();
		cm.setUser(user);
		cm.setReaded(true);
		cm.setTime(MainActivity.currentTimeMillis());
		cm.setType(ChatMessage.TYPE_ADD);
		return cm;
	}
	/**
	 * Scans every group in MessageFragment.friendData for a friend id equal to the peer's; the
	 * labelled break leaves both loops at the first match, and empty data gives false.
	 */
	private boolean isFriend() {
		boolean isFriend = false;
		loop:for (FriendGroup fg : MessageFragment.friendData) {
			for (Friend f : fg.getFriends()) {
				if (f.getId() == user.getId()) {
					isFriend = true;
					break loop;
				}
			}
		}
		return isFriend;
	}
	/**
	 * Posts the server record first, as for audio, then sends through the same one-retry Runnable.
	 */
	protected void sendText(final String text) {
		onSendMessage(text, null,TYPE_TXT);
		Runnable act = new Runnable() {
			 private boolean isTryed;
			 private Runnable getThis(){
				 return this;
			 }
			 @Override
			 public String toString() {
				 isTryed=true;
				 return super.toString();
			 }
			 @Override
			 public void run() {
				 final AVIMTextMessage msg = new AVIMTextMessage();
				 msg.setText(text);
				 final int id = activity.showProgressDialog("发送中...");
				 conversation.sendMessage(msg, new AVIMConversationCallback() {

					 public void done(AVIMException e) {
						
						 activity.dismissProgressDialog(id);
						 if (e == null) {
							 et_chat.setText("");
							
							 final ChatMessage message = new ChatMessage();
							 message.setFromMe(true);
							 message.setUser(user);
							 message.setReaded(true);
							 message.setTime(MainActivity.currentTimeMillis());
							 message.setType(ChatMessage.TYPE_TEXT);
							 message.setMsg(msg);
							 data.add(message);
							 adapter.notifyDataSetChanged();
							 
							 if (!isGroupChat) {								 
								 AsyncManager.executTask(new AsyncManager.DbTask() {
									
									@Override
									public void onOK() {
										
									}
									
									@Override
									public void onExecut() {
										ChatManager.saveChat(message);
									}
								});
							 }
						 } else {
							 if(isTryed){
								 APP.showToast("发送失败", null);
							 }else{
								retry(getThis());
							 }
						 }
					 }

	
				 });
			}
		};
		if(conversation==null){
			retry(act);
		}else{
			act.run();
		}
	}

	/**
	 * Sets panel visibility for the current status. STATUS_OTHER_TAB hides the whole input row,
	 * and a status value outside the listed constants changes nothing.
	 */
	public void refreshByStatus() {

		switch (status) {
		case STATUS_INPUT_ADDVIS:
			v_speak.setVisibility(View.GONE);
			btn_speak.setVisibility(View.GONE);
			// The keyboard is hidden while the attachment panel is shown.
			FFUtils.setSoftInputVis(et_chat, false);
			et_chat.setVisibility(View.VISIBLE);
			rl_plus.setVisibility(View.VISIBLE);
			ll_input_content.setVisibility(View.VISIBLE);
			ll_add.setVisibility(View.VISIBLE);
			fl_emojicontainer.setVisibility(View.GONE);
			ib_voice.setImageResource(R.drawable.icon_voice);
			break;
		case STATUS_INPUT_NONEVIS:
			rl_plus.setVisibility(View.GONE);
			v_speak.setVisibility(View.GONE);
			btn_speak.setVisibility(View.GONE);
			et_chat.setVisibility(View.VISIBLE);
			FFUtils.setSoftInputVis(et_chat, false);
			ll_input_content.setVisibility(View.VISIBLE);
			ll_add.setVisibility(View.VISIBLE);
			ib_voice.setImageResource(R.drawable.icon_voice);
			break;
		case STATUS_INPUT_SOFTVIS:
			v_speak.setVisibility(View.GONE);
			btn_speak.setVisibility(View.GONE);
			FFUtils.setSoftInputVis(et_chat, true);
			et_chat.setVisibility(View.VISIBLE);
			rl_plus.setVisibility(View.GONE);
			ll_input_content.setVisibility(View.VISIBLE);
			ll_add.setVisibility(View.VISIBLE);
			ib_voice.setImageResource(R.drawable.icon_voice);
			fl_emojicontainer.setVisibility(View.GONE);
			break;
		case STATUS_VOICE_NONEVIS:
			v_speak.setVisibility(View.VISIBLE);
			btn_speak.setVisibility(View.VISIBLE);
			FFUtils.setSoftInputVis(et_chat, false);
			et_chat.setVisibility(View.GONE);
			rl_plus.setVisibility(View.GONE);
			ll_input_content.setVisibility(View.VISIBLE);
			ll_add.setVisibility(View.VISIBLE);
			ib_voice.setImageResource(R.drawable.icon_szbz1);
			fl_emojicontainer.setVisibility(View.GONE);
			break;
		case STATUS_EMOJI:
			v_speak.setVisibility(View.GONE);
			btn_speak.setVisibility(View.GONE);
			FFUtils.setSoftInputVis(et_chat, false);
			rl_plus.setVisibility(View.VISIBLE);
			fl_emojicontainer.setVisibility(View.VISIBLE);
			ll_input_content.setVisibility(View.VISIBLE);
			et_chat.setVisibility(View.VISIBLE);
			ll_add.setVisibility(View.GONE);
			ib_voice.setImageResource(R.drawable.icon_voice);
			break;
		case STATUS_OTHER_TAB:
			FFUtils.setSoftInputVis(et_chat, false);
			rl_plus.setVisibility(View.GONE);
			et_chat.setVisibility(View.VISIBLE);
			ll_input_content.setVisibility(View.GONE);
			break;
		}

	}

	/**
	 * Looks the id up in the whole activity's view hierarchy.
	 */
	public View findViewById(int id) {
		return activity.findViewById(id);
	}

	/**
	 * Called when the keyboard appears: the no-keyboard input, emoji and attachment states switch
	 * to STATUS_INPUT_SOFTVIS, while voice mode and STATUS_OTHER_TAB stay. softInputHight is not
	 * read.
	 */
	public void onSoftInputMethVis(int softInputHight) {
		switch (status) {
		case STATUS_OTHER_TAB:
			return;
		case STATUS_INPUT_NONEVIS:
			status = STATUS_INPUT_SOFTVIS;
			refreshByStatus();
			break;
		case STATUS_EMOJI:
			status = STATUS_INPUT_SOFTVIS;
			refreshByStatus();
			break;
		case STATUS_INPUT_ADDVIS:
			status = STATUS_INPUT_SOFTVIS;
			refreshByStatus();
			break;
		}
	}

	/**
	 * Called when the keyboard hides: only STATUS_INPUT_SOFTVIS drops to STATUS_INPUT_NONEVIS, so
	 * open emoji or attachment panels stay as they are.
	 */
	public void onSoftInputMethInvis(int softInputHight) {
		switch (status) {
		case STATUS_OTHER_TAB:
			return;
		case STATUS_INPUT_SOFTVIS:
			status = STATUS_INPUT_NONEVIS;
			refreshByStatus();
			break;
		}
	}

	/**
	 * Voice mode: the record button replaces the text field.
	 */
	public static final int STATUS_VOICE_NONEVIS = 3;

	/**
	 * Type codes sent to the app server in its type parameter; they are separate from the
	 * ChatMessage type constants used to choose rows.
	 */
	private static final int TYPE_AUDIO = 2;
	private static final int TYPE_IMG = 1;
	private static final int TYPE_TXT = 0;

	/**
	 * Input states read by refreshByStatus and the keyboard callbacks; the status field starts as
	 * STATUS_OTHER_TAB.
	 */
	public static final int STATUS_INPUT_NONEVIS = 1;
	public static final int STATUS_INPUT_ADDVIS = 2;
	public static final int STATUS_INPUT_SOFTVIS = 0;
	public static final int STATUS_EMOJI = 4;
	public static final int STATUS_OTHER_TAB = 5;

	private Button btn_send;
	private EditText et_chat;
	private ListView lv_chat;
	private FrameLayout fl_emojicontainer;
	private LinearLayout ll_add;
	private ImageButton ib_puls;
	private ImageView iv_emoji;
	private RelativeLayout rl_plus;
	private View v_speak;
	private RecordButton btn_speak;
	private ImageButton ib_voice;
	private View v_pic_album;
	private View v_pic_camera;
	/**
	 * The conversation every send uses; null until a lookup resolves it and replaced by each later
	 * lookup.
	 */
	protected AVIMConversation conversation;

	/** 当前状态 */
	private int status = STATUS_OTHER_TAB;
	/**
	 * The peer in a one-to-one chat, set by setUser; retry and getConversationSingle do nothing
	 * while it is null.
	 */
	private User user = null;
	/**
	 * Rows in display order; history is loaded only while this list is empty.
	 */
	private List<ChatMessage> data = new ArrayList<ChatMessage>();
	private View ll_input_content;

	/**
	 * Camera output path, set just before the capture starts.
	 */
	private String path;

 

	/**
	 * Hands the picked emoji to EmojiconsFragment.input for et_chat.
	 */
	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		EmojiconsFragment.input(et_chat, emojicon);
	}

	 

	public int getStatus() {
		return status;
	}

	/**
	 * Changes the state without touching the views; refreshByStatus has to be called afterwards
	 * for the panels to follow.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		EmojiconsFragmentNoGif.backspace(et_chat);
	}
 

	/**
	 * Group chats look the room up by the train's object id, one-to-one chats by the peer; with no
	 * train or no user the action is dropped without any message.
	 */
	private void retry(Runnable action){
		if(isGroupChat){
			if (ChatFragment.train != null) {
				getConversationById(ChatFragment.train.getObject_id(),null,null,action);
			}
		}else{
			if(user!=null){
				getConversationSingle(action);
			}
		}
	}
	/**
	 * Records the id through SP.addConversation, gets the IM client, queries the conversation by
	 * objectId, joins it and then runs action. msgI and from carry a received message whose sender
	 * was unknown, so it can be added after the fresh member info is read.
	 */
	private void getConversationById(final String conversationId,final ChatMessage msgI,final String from,final Runnable action) {
		SP.addConversation(conversationId);
		// A held conversation with a different id is quit and cleared before the new lookup.
		if (conversation != null && !conversationId.equals(conversation.getConversationId())) {
			conversation.quit(null);
			conversation = null;
		}
		AVImClientManager.getInstance().getClient(action!=null,new AVIMClientCallback() {

			
			public void done(AVIMClient client, AVIMException clientError) {
				FFLogUtil.d("获取client", client+" "+clientError);
                if(clientError!=null){
                	APP.showToast("聊天室打开失败！", null);
                	FFLogUtil.e("聊天室信息获取失败1 client", clientError);
                }else{
                	getGroupConversation(conversationId, msgI, from, action, client);
                }
            }

			// Entry for the query with one retry allowed; the six-argument form calls itself once
			// with needRetry false after an error.
			private void getGroupConversation(String conversationId, ChatMessage msgI, String from, Runnable action, AVIMClient client) {
				getGroupConversation(conversationId, msgI, from, action, client, true);
			}

			private void getGroupConversation(final String conversationId, final ChatMessage msgI, final String from, final Runnable action, final AVIMClient client, final boolean needRetry) {
                AVIMConversationQuery conversationQuery = client.getQuery();
                FFLogUtil.e("连接服务器get conversation", conversationId);
                conversationQuery.whereEqualTo("objectId", conversationId);
                // NETWORK_ONLY bypasses any cached result, so the returned attributes, userinfos
                // among them, are current.
                conversationQuery.setQueryPolicy(AVQuery.CachePolicy.NETWORK_ONLY);
                conversationQuery.findInBackground(new AVIMConversationQueryCallback() {

                    public void done(List<AVIMConversation> convers, AVIMException e) {
                            if(e!=null){
                            	FFLogUtil.e("聊天室信息获取失败2 converList", e);
                            	if(needRetry){
                            		getGroupConversation(conversationId, msgI, from, action, client,false);
                            	}else{
                            		APP.showToast("聊天室打开失败", null);
                            	}
                            }else{
                            // The first match is used; an empty result ends with a toast and no
                            // join.
                            if (convers != null && convers.size() != 0) {
                                conversation=convers.get(0);
                                join(msgI,from,action);
                                
                            }else{
                            	APP.showToast("聊天室打开失败", null);
                            }

                    }
                }

                        private void join(final ChatMessage msgI, final String from, final Runnable action) {
							join(msgI, from, action, true);
						}
                        // A failed join is tried once more with retry false; a second failure
                        // shows a toast.
                        private void join(final ChatMessage msgI, final String from, final Runnable action,final boolean retry) {
							conversation.join(new AVIMConversationCallback() {
                        		
                        		
                        		@Override
                        		public void done(AVIMException joinError) {
                        			if(joinError!=null){
                        				FFLogUtil.e("聊天室信息获取失败3 join", joinError);
                        				if(retry){
                        					join(msgI,from,action,false);
                        				}else{
                        					APP.showToast("聊天室打开失败", null);
                        				}
                        			}else{
                        				if(action!=null){
                    						// toString marks a send Runnable as tried before it
                    						// runs, so a failure inside it shows a toast instead
                    						// of starting another lookup.
                    						action.toString();
                    						action.run();
                    					}
                                 // History loads only while the list is empty, as on a fresh
                                 // screen or after setClient has cleared it.
                                 if(data.isEmpty()){
                            	 onConversationGetted();
                             }
                                 try {
                                	 // userinfos is a JSON text parsed into MyMap, whose me()
                                	 // gives members by client id; any exception is ignored, which
                                	 // skips the seat refresh and the pending message.
                                	 Object obj  = conversation.getAttribute("userinfos");
                                	 if(obj!=null){
                                		 String str = obj.toString();
                                			TrainMembersActivity.MyMap p = JSON.parseObject(str, TrainMembersActivity.MyMap.class);
											if(p!=null){
												TrainMembersActivity.MyMap me = p.me();
												LoginResult.LoginData loginUser = SP.getUser();
												// refresh the logged-in user's seat info from the room members
												TrainMembersActivity.Member self = me.get(loginUser.getClientid());
												if (self != null) {
													loginUser.setSeat_level(self.getSeat_level());
													loginUser.setSeat_num(self.getSeat_num());
													loginUser.setShow_seat_level(self.show_seat_level);
													loginUser.setShow_seat_num(self.show_seat_num);
													loginUser.setCarriage(self.getCarriage());
													SP.setUser(loginUser);
												}
												// from and msgI are given only by
												// notifyGroupMessage; a pending message is appended
												// once its sender is in the map, and is only logged
												// when the sender is still missing.
												TrainMembersActivity.Member member = me.get(from);
												if (member == null) {
													FFLogUtil.d("ChatAdapter 消息没有发送人信息", str);
												} else if (msgI != null) {
													msgI.setUser(member.gUser());
													data.add(msgI);
													ChatAdapter.this.adapter.notifyDataSetChanged();
													FFLogUtil.d("ChatAdapter收到消息已显示", "["+msgI.getContent()+"]");
												}
											}
                                	 }
								} catch (Exception e) {
								}
                        			}
                        		}
                        	});
                        }
                    });
            }
		});
	}
	
	/**
	 * Loads the first batch of rows while the list is empty: the room's recent messages from the
	 * server for group chats, local ChatManager messages otherwise.
	 */
	protected void onConversationGetted() {
		if(data.isEmpty()){
			if(isGroupChat){
				 if(conversation==null){
					 APP.showToast("聊天室打开失败！", null);
                 	FFLogUtil.e("聊天室信息获取失败4", "不应该啊！");
				 }else{
					 // Asks for up to 100 messages.
					 conversation.queryMessages(100, new AVIMMessagesQueryCallback() {
						

						@Override
						public void done(List<AVIMMessage> messages, AVIMException error) {
							// A failed query gives no list. The list stays empty, so the next
							// join loads the history again.
							if (error != null) {
								APP.showToast("聊天室打开失败！", null);
								return;
							}
							for (AVIMMessage avimMessage : messages) {
								final ChatMessage msgI = new ChatMessage();
								// Messages from the sender "testuser" become vote rows: the text
								// message's attributes are stored as JSON content and isTouPiao is
								// set, with no sender user.
								if(avimMessage.getFrom().equals("testuser")){
									if(avimMessage instanceof AVIMTextMessage){
										msgI.setContent(JSON.toJSONString(((AVIMTextMessage) avimMessage).getAttrs()));
									}
									msgI.setTime(avimMessage.getTimestamp());
									msgI.isTouPiao = true;
									data.add(msgI);
								}else{
									// A message is marked as own when its sender equals the client
									// id from SP.
									msgI.setFromMe(avimMessage.getFrom().equals(SP.getClienet()));
									if(msgI.isFromMe()){
										msgI.setUser(SP.getUser());
									}else{
										// Other senders get their user from userinfos. A sender
										// missing from the map makes the chained get(...).gUser()
										// throw, and the catch skips that message; when the
										// attribute is absent, every message from others is
										// skipped.
										Object obj  = conversation.getAttribute("userinfos");
										if(obj!=null){
											String str = obj.toString();
											try {
												TrainMembersActivity.MyMap p = JSON.parseObject(str, TrainMembersActivity.MyMap.class);
												if (p != null) {
													msgI.setUser(p.me().get(avimMessage.getFrom()).gUser());
												}
											} catch (Exception e) {
												continue;
											}

										}else{
											continue;
										}
									}
									msgI.setReaded(true);
									msgI.setTime(avimMessage.getTimestamp());
									data.add(msgI);
									msgI.setMsg(avimMessage);
								}
							}
							adapter.notifyDataSetChanged();
							// Scrolls to the newest row after the batch is shown.
							lv_chat.setSelection(adapter.getCount() - 1);
						}
					});
				 }
			}else{
				refreshSingleChat();
			}
		}
	}
	 
	/**
	 * Reads the peer's messages and marks them read on a background task, then replaces data with
	 * the result on completion and refreshes MainActivity's message list.
	 */
	public void refreshSingleChat() {
		 
		AsyncManager.executTask(new AsyncManager.DbTask() {
			private List<ChatMessage> da;
			
			@Override
			public void onOK() {
				data.clear();
				data.addAll(da);
				adapter.notifyDataSetChanged();
				// When opened from a search screen, the intent's index picks which exact text
				// match to show. For index 2 and content "hi", the second text row whose content
				// equals "hi" is selected.
				if (activity.isFrom(ChatSerchActivity.class) || activity.isFrom(SearchActivity.class)) {
					int index = activity.getIntent().getIntExtra("index", 0);
					String content = activity.getIntent().getStringExtra("content");
					int i2 = 0;
					for (int i = 0; i < data.size(); i++) {
						if (data.get(i).getType() == ChatMessage.TYPE_TEXT && content.equals(data.get(i).getContent())) {
							i2++;
							if (i2 == index) {
								lv_chat.setSelection(i);
								break;
							}
						}
					}
				}
				try {
					if (MainActivity.instance != null)
						MainActivity.instance.refreshMessage(true);
				} catch (Exception e) {
				}
				// Then the newest row is selected when there are any rows.
				if (data.size() > 0)
					lv_chat.setSelection(data.size() - 1);
			}
			
			@Override
			public void onExecut() {
				da = ChatManager.getChatMessagesByUser(user);
				ChatManager.setReaded(user);
			}
		});
	}

 
	/**
	 * Finds the one-to-one conversation with the peer marked customConversationType 1, or creates
	 * one; on success runs action and then loads the list.
	 */
	private void getConversationSingle(final Runnable action) {
		if(user!=null){
		AVImClientManager.getInstance().getClient(action!=null,new AVIMClientCallback() {

			@Override
			public void done(final AVIMClient client, AVIMException clientError) {
				 if(clientError!=null){
	                	APP.showToast("聊天室打开失败！", null);
	                	FFLogUtil.e("聊天室信息获取失败5 client", clientError);
	                }
	                else if (client == null) {
	                	APP.showToast("聊天室打开失败！", null);
	                	FFLogUtil.e("聊天室信息获取失败", "byga");
	                } else {
				AVIMConversationQuery conversationQuery = client.getQuery();
				FFLogUtil.e("连接服务器get conversation1", user.getClientid());

				// Matches conversations whose members are the peer's client id, with true as the
				// second argument, and whose customConversationType attribute is 1.
				conversationQuery.withMembers(Arrays.asList(new String[] { user.getClientid() }), true);
				conversationQuery.whereEqualTo("customConversationType", 1);

				conversationQuery.findInBackground(new AVIMConversationQueryCallback() {
					@Override
					public void done(List<AVIMConversation> convers, AVIMException e) {
						if(e!=null){
							APP.showToast("聊天室打开失败", null);
							FFLogUtil.e("聊天室信息获取失败7", e);
						}else{
						if (convers != null && convers.size() > 0) {
							conversation=convers.get(0);
							 if(action!=null){
									action.toString();
									action.run();
								}
							onConversationGetted();
						} else {
								// None found: a new conversation is created with the same marker
								// attribute, so the next query finds it.
								HashMap<String, Object> attr = new HashMap<String, Object>();
								attr.put("customConversationType", 1);
								FFLogUtil.e("连接服务器get conversation1", user.getClientid());

								client.createConversation(Arrays.asList(new String[] { user.getClientid() }), null, attr, false, true,
										new AVIMConversationCreatedCallback() {

											@Override
											public void done(AVIMConversation convers, AVIMException e) {
												if (e != null) {
											        FFLogUtil.e("连接服务器get conversation1", user.getClientid());
													APP.showToast("聊天室打开失败", null);
												} else {
													conversation=convers;
													if(action!=null){
														action.toString();
														action.run();
													}
													onConversationGetted();
												}
											}
										});
						}}
					}
				});
	                }
			}
		});}
	}

	/**
	 * Sets the peer and starts the conversation lookup with no action, so the list loads once the
	 * conversation is ready.
	 */
	public void setUser(int uid, String name, String img, String client, String seat_num, String seat_level, String carriage, int show_seat_level, int show_seat_num) {
		user = new User(uid, name, img, client, seat_num, seat_level, carriage, show_seat_level, show_seat_num);
		getConversationSingle(null);
	}

	/**
	 * Returns true when the request code belongs to this class. The data parameter hides the field
	 * of the same name inside this method.
	 */
	public boolean onActivityResult(int requestCodeAdd, int resultCodoe, Intent data) {
		if (resultCodoe == Activity.RESULT_OK) {
			if (requestCodeAdd == ChatAlbum) {
				final ArrayList<String> d = data
						.getStringArrayListExtra("data");
				for (String file : d) {
					sendImage(file);
				}
				return true;
			} else if (requestCodeAdd == ChatCamera) {
				// The path is lost if the activity was made anew while the camera was open.
				if (path != null && new File(path).exists()) {
					sendImage(path);
				} else {
					activity.showToast(
							"保存图片失败！", null);
				}
				return true;
			}
		}
		// Cancelled album or camera results still return true, so the caller treats them as
		// handled.
		if(requestCodeAdd == ChatAlbum||requestCodeAdd==ChatCamera){
			return true;
		}
		
		return false;

	}

	/**
	 * Sends a picture file as an IM image message. Unlike text and audio, the server record is
	 * posted only after the IM send succeeds, uploading the file; an IOException while building
	 * the message ends the attempt without a toast.
	 */
	private void sendImage(String filePath) {

		Runnable act = new Runnable() {
			 private boolean isTryed;
			 private Runnable getThis(){
				 return this;
			 }
			 @Override
			 public String toString() {
				 isTryed=true;
				 return super.toString();
			 }
			 @Override
			 public void run() {
				 try {
					final AVIMImageMessage msg = new AVIMImageMessage(filePath);
					 final int id = activity.showProgressDialog("发送中...");
					 conversation.sendMessage(msg, new AVIMConversationCallback() {
						 public void done(AVIMException e) {
							 activity.dismissProgressDialog(id);
							 if (e==null) {
								 onSendMessage(null, new File(filePath),TYPE_IMG);
								 final ChatMessage message = new ChatMessage();

								 message.setFromMe(true);
								 message.setUser(user);
								 message.setReaded(true);
								 message.setTime(MainActivity.currentTimeMillis());
								 message.setType(ChatMessage.TYPE_IMAGE);
								 message.setMsg(msg);
								 data.add(message);
								 adapter.notifyDataSetChanged();
								 
								 if (!isGroupChat) {
									 AsyncManager.executTask(new AsyncManager.DbTask() {
										@Override
										public void onExecut() {
											ChatManager.saveChat(message);
										}

										@Override
										public void onOK() {
											
										}
									});
								 }
							 } else {
								
								 if(isTryed){
									 APP.showToast("发送失败", null);
								 }else{
									 retry(getThis());
								 }
							 }
						 }

					 });
				} catch (IOException e1) {
				}
			}
		};
		if(conversation==null){
			retry(act);
		}else{
			act.run();
		}
		 
	}

	private void onSendMessage(String text, File file,int type) {
	
		// The array has length 0 for text and audio and 1 for an image, which switches the
		// branches below between post and upload.
		File[] f = new File[file == null ? 0 : 1];
		FFExtraParams exp = null;
		if (file != null) {
			f[0] = file;
			// Every file position is uploaded under the key "image".
			exp = new FFExtraParams().setObj(new FFGetFileKeyCallBack() {

		        @Override
		        public String getKey(int pos) {
		            return "image";
		        }
		    });
		}
		// A reply whose data has a nonzero addfriend makes the adapter send an invite text message
		// and then add the add-friend notice row.
		FFNetWorkCallBack<ChatResult> callBack = new FFNetWorkCallBack<ChatAdapter.ChatResult>() {

			@Override
			public void onSuccess(ChatResult response, FFExtraParams extra) {
				if (response.getData() != null) {
					if (response.getData().getAddfriend() != 0) {
						AVIMTextMessage msg = new AVIMTextMessage();
						msg.setText("您与" + user.getName() + "还不是好友，时光易逝，把握机会......\n发送好友邀请");
						if (msg.getAttrs() == null) {
							msg.setAttrs(new HashMap<String, Object>());
						}
						// The message is tagged with type "3" and a content attribute inside its
						// attributes map, which is created first when absent.
						msg.getAttrs().put("type", "3");
						msg.getAttrs().put("content", "请加好友");
						conversation.sendMessage(msg, new AVIMConversationCallback() {
							public void done(AVIMException e) {
								// The notice is added once the send callback arrives, whatever its
								// error.
								onNewChatForAddFriend();
							}
						});
					}
				}
			}

			@Override
			public boolean onFail(FFExtraParams extra) {
				return true;
			}
		};
		// r_id falls back to 0 when there is no current train.
		int id=0;
		if (ChatFragment.train != null) {
			id = ChatFragment.train.getId();
		}
		if (isGroupChat) {
			if (file == null) {
				activity.post("https://api.travelchat.example/api/room/roommsg", null, exp, ChatAdapter.ChatResult.class, callBack,
						"token", SP.getToken(),
						"r_id", id,
						"type", type,
						"content", text);
			} else {
				activity.mNet.upload("https://api.travelchat.example/api/room/roommsg", null, exp, callBack, ChatAdapter.ChatResult.class,
						f,
						"token", SP.getToken(),
						"r_id", id,
						"type", type);
			}
		} else {
			if (file == null) {
				activity.post("https://api.travelchat.example/api/room/message", null, exp, ChatAdapter.ChatResult.class, callBack,
						"token", SP.getToken(),
						"reply", user.getId(),
						"type", type,
						"content", text);
			} else {
				try {
					activity.mNet.upload("https://api.travelchat.example/api/room/message", null, exp, callBack, ChatAdapter.ChatResult.class,
							f,
							"token", SP.getToken(),
							"reply", user.getId(),
							"type", type);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * DBUser filled from plain values, used for the peer in one-to-one chats.
	 */
	public static class User extends DBUser {
		public User(int uid, String name, String img, String client, String seat_num, String seat_level, String carriage, int show_seat_level, int show_seat_num) {
			setId(uid);
			setName(name);
			setPic(img);
			setClientid(client);
			setSeat_level(seat_level);
			setSeat_num(seat_num);
			setCarriage(carriage);
			setShow_seat_level(show_seat_level);
			setShow_seat_num(show_seat_num);
		}
	}
	
	/**
	 * Server reply for a message post; only its data field is read here.
	 */
	public static class ChatResult extends BaseResult {
		private ChatResultData data;

		public ChatResultData getData() {
			return data;
		}

		public void setData(ChatResultData data) {
			this.data = data;
		}
	}

	/**
	 * addfriend nonzero tells onSendMessage to send the add-friend invite.
	 */
	public static class ChatResultData {
		private int addfriend;

		public int getAddfriend() {
			return addfriend;
		}

		public void setAddfriend(int addfriend) {
			this.addfriend = addfriend;
		}
	}
	/**
	 * Fields of a vote message, parsed by fastjson from the JSON content of vote rows; initView
	 * reads from_name, to_name, text, msg and status.
	 */
	public static class toutou {
		 
			public boolean dev;

	 
			public int id;
			 
			public String from_name;
			
			public String to_name;
			
			public String msg;
			 
			public int room_id;
			
			public String text;
			 
			public String status;
			 
			public int type;


	}




	/**
	 * Clears the list right away and then fetches and joins the current room; the clear happens
	 * before the asynchronous join finishes, so the join finds an empty list and loads the
	 * history.
	 */
	public void setClient() {
		if (ChatFragment.train != null) {
			getConversationById(ChatFragment.train.getObject_id(),null,null,null);
			adapter.getData().clear();
			adapter.notifyDataSetChanged();
			
		}
	}

	/**
	 * Priority value reported to IMMessageAgent.
	 */
	@Override
	public int getPriority() {
		return 1000;
	}

	/**
	 * In a one-to-one chat, a message from the current peer is appended and marked read, along
	 * with mainMessage when given, and true is returned; otherwise, and in every group chat,
	 * isReaded is passed back unchanged.
	 */
	@Override
	public boolean onMessage(ChatMessage cm, MainMessage mainMessage, boolean isReaded) {
		if (!isGroupChat && cm.getUser().getId()==user.getId()) {
			data.add(cm);			
			cm.setReaded(true);
			
			if (mainMessage != null) {
				mainMessage.setReaded(true);
			}
			adapter.notifyDataSetChanged();
			return true;
		} else {
			return isReaded;
		}
	}


	
	 /**
	  * Handles a message only when it belongs to the held conversation; a vote sender becomes a
	  * vote row, and any other sender is resolved from userinfos before the row is added.
	  */
	 @Override
	 public void notifyGroupMessage(AVIMMessage message,AVIMConversation conversation,AVIMClient client) {
		    if(this.conversation!=null&&this.conversation.getConversationId().equals(conversation.getConversationId())){

		  	        FFLogUtil.d("ChatAdapter收到消息", message.getFrom());
		  	 final ChatMessage msgI = new ChatMessage();
		  	 if(message.getFrom().equals("testuser")){
		  		if(message instanceof AVIMTextMessage){
					msgI.setContent(JSON.toJSONString(((AVIMTextMessage) message).getAttrs()));
		  		}
		  		msgI.setTime(message.getTimestamp());
		  		msgI.isTouPiao = true;
		  		data.add(msgI);
		  		adapter.notifyDataSetChanged();
		  		return;
		  	 }
		  	 msgI.setFromMe(false);
		  	 msgI.setReaded(true);
		  	 // Received rows use the local clock, unlike history rows, which use the message
		  	 // timestamp.
		  	 msgI.setTime(MainActivity.currentTimeMillis());
		  	 msgI.setMsg(message);
			        User user = null;
			        

		  	        try {
		  	        	 Object obj  = this.conversation.getAttribute("userinfos");
		      			if(obj==null){
		      				FFLogUtil.d("ChatAdapter收到消息已显示", "刷新conversation");
		      				// With no member info, the conversation is fetched again with this
		      				// message pending, and getConversationById adds it once the fresh
		      				// userinfos names the sender.
		      				getConversationById(this.conversation.getConversationId(),msgI,message.getFrom(),null);
		      				return ;
		      			}
		      			
						String str = obj.toString();
						TrainMembersActivity.MyMap p = JSON.parseObject(str, TrainMembersActivity.MyMap.class);
						TrainMembersActivity.Member u = p.me().get(message.getFrom());
						if(u!=null){
							user=u.gUser();
		  	        	}else{

		      				FFLogUtil.d("ChatAdapter收到消息已显示", "刷新conversation");
		      				getConversationById(this.conversation.getConversationId(),msgI,message.getFrom(),null);
		      				return ;
		  	        	}
					} catch (Exception e) {
						// Without its sender the message cannot be shown, so it is dropped, as
						// in the history.
						FFLogUtil.e("ChatAdapter收到消息123", e);
						return;
					}
		  	 msgI.setUser(user);
		  	 data.add(msgI);
			  adapter.notifyDataSetChanged();
			  
			  FFLogUtil.d("ChatAdapter收到消息已显示", "["+msgI.getContent()+"]");
		  }
		}


	public AVIMConversation getConversation() {
		return conversation;
	}


	/**
	 * Fetches and joins the current room, then reports to callBack. A client error while a
	 * conversation is already held calls done(null) at once; a failed or empty query also calls
	 * done(null), so the callback alone does not show whether a new conversation was joined.
	 */
	public void refreshConversation(final AVIMConversationCallback callBack) {
		 
		 AVImClientManager.getInstance().getClient(true,new AVIMClientCallback() {
				@Override
				public void done(AVIMClient client, AVIMException clientError) {
					if(clientError!=null){
						if(conversation==null){
						APP.showToast("聊天室信息获取失败", null);
						FFLogUtil.e("聊天室信息获取失败1", clientError);
						}else{
							callBack.done(null);
						}
					}else{
						if(ChatFragment.train==null){
							 APP.showToast("聊天室信息获取失败", null);
						 }else{
							 AVIMConversationQuery conversationQuery = client.getQuery();
							 conversationQuery.whereEqualTo("objectId", ChatFragment.train.getObject_id());
							 conversationQuery.setQueryPolicy(AVQuery.CachePolicy.NETWORK_ONLY);
							 conversationQuery.findInBackground(new AVIMConversationQueryCallback() {

								 public void done(List<AVIMConversation> convers, AVIMException e) {
									 if(e==null&&convers!=null&&convers.size()>0){
										 conversation=convers.get(0);
										 conversation.join(callBack);
									 }else{
										 callBack.done(null);
									 } 
								 }
							 });
						 }
					}
				}
	      });
		
	}
	/**
	 * The peer set by setUser, or null before it.
	 */
	public User getUser(){
		return user;
	}

 
}
