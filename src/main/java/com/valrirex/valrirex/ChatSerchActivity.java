/*
 * Shows the search hits from one conversation and opens that chat when a hit is tapped. The hits
 * arrive as a serializable list in the intent. A header row with createtime -1 is inserted at
 * position 0, and the adapter draws it with a title layout, while each hit gets the avatar, the
 * partner's name and its content. At the same time the partner's profile is fetched from the
 * server into userInfo and saved locally when it carries friend data. The tap handler reads that
 * profile to build the ChatActivity intent.
 */
package com.valrirex.valrirex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvabex.framework.appbase.BaseActivity;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.zenvabex.framework.imageloader.FFImageLoader;
import com.zenvabex.framework.utils.AsyncManager;
import com.zenvabex.framework.utils.FFUtils;
import com.zenvabex.framework.utils.PublicDao;
import com.valrirex.valrirex.adapter.MyBaseAdapter;
import com.valrirex.valrirex.resultbean.getUserInfoResult;

import java.util.List;

public class ChatSerchActivity extends BaseActivity {
	ListView listView;
	String name;
	/**
	 * Set only by the profile request; the tap handler reads its id, display name and seat details
	 * from here.
	 */
	private getUserInfoResult.getUserInfoData userInfo;
	private String url;
	private String word;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_serch);
		listView = (ListView) getView(R.id.listView);
		name = getIntent().getStringExtra("name");
		url = getIntent().getStringExtra("url");
		word = getIntent().getStringExtra("word");
		@SuppressWarnings("unchecked")
		List<SearchActivity.SearchMessage> data = (List<SearchActivity.SearchMessage>) getIntent().getSerializableExtra("data");
		SearchActivity.SearchMessage m = new SearchActivity.SearchMessage();
		m.setContent("与 " + name + " 的聊天记录搜索结果");
		// A negative createtime marks the header row; initView and getItemViewType1 both test
		// createtime < 0 to tell it apart from real hits.
		m.setCreatetime(-1);
		// Inserting at index 0 shifts every hit down by one, so adapter positions include the
		// header.
		data.add(0, m);
		post("https://api.chatapp.example/api/user/getusermsg", "正在获取...", new FFExtraParams().setProgressDialogcancelAble(false),
				getUserInfoResult.class, new FFNetWorkCallBack<getUserInfoResult>() {

					@Override
					public void onSuccess(getUserInfoResult b, FFExtraParams ex) {
						// The content area is made visible only after the profile has loaded.
						getContainer().setVisibility(View.VISIBLE);
						userInfo = b.getData();
						if (userInfo.getFriendMsg() != null) {
							// Copies the friend record's disturb flag onto the profile before it
							// is saved in a background database task that has nothing to do on
							// completion.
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
					}

					@Override
					public boolean onFail(FFExtraParams ex) {
						return false;
					}
				}, "token", SP.getToken(), "uid", getIntent().getIntExtra("uid", 0));
		listView.setAdapter(new MyBaseAdapter<ChatSerchHolder, SearchActivity.SearchMessage>(this, ChatSerchHolder.class, 0, data) {

			@Override
			public void initView(ChatSerchHolder h, final int position, final SearchActivity.SearchMessage item) {
				if (item.getCreatetime() < 0)
					h.tv_content.setText(item.getContent());
				else {
					h.tv_content.setText(item.getContent());
					h.tv_name.setText(name);
					FFImageLoader.load_base(context(), url, h.iv_avatar, true, FFUtils.getPx(50), FFUtils.getPx(50),
							R.drawable.alpha, false, null);
					((View) h.tv_content.getParent()).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Walks the list up to and including the tapped position, counting the
							// entries for which equals(word) holds and createtime is non-negative.
							// The count is sent as the "index" extra. For example, a tap at
							// position 2 visits entries 0, 1 and 2 and breaks when i reaches 3.
							int i = 0;
							int index = 0;
							for (SearchActivity.SearchMessage m : data) {
								if (m.equals(word) && m.getCreatetime() >= 0)
									index++;
								i++;
								if (i > position)
									break;
							}
							// The title is the friend remark when is_friend is non-zero and the
							// remark is non-empty, and otherwise the user's name. The seat values
							// are turned into strings because ChatActivity reads them with
							// getStringExtra.
							startActivity(new Intent(context(), ChatActivity.class)
									.putExtra("uid", userInfo.getId())
									.putExtra(
											"name",
											userInfo.getIs_friend() != 0
													&& !FFUtils.isStringEmpty(userInfo.getFriendMsg().getRemark()) ? userInfo
													.getFriendMsg().getRemark() : userInfo.getName()).putExtra("img", userInfo.getPic())
									.putExtra("client", userInfo.getClientid())
									.putExtra("show_seat_level", userInfo.getShow_seat_level())
									.putExtra("show_seat_num", userInfo.getShow_seat_num())
									.putExtra("seat_leval", String.valueOf(userInfo.getSeat_level()))
									.putExtra("seat_num", String.valueOf(userInfo.getSeat_num()))
									.putExtra("carriage", String.valueOf(userInfo.getCarriage()))
									.putExtra("content", item.getContent()).putExtra("index", index));
						}
					});
				}
			}

			@Override
			public int getItemViewType1(int position) {
				// Type 0 is the header and type 1 is a hit; getItemViewId maps these two types to
				// their layouts.
				return getItem(position).getCreatetime() < 0 ? 0 : 1;
			}

			@Override
			public int getViewTypeCount1() {
				return 2;
			}

			@Override
			public int getItemViewId(int position) {
				return getItemViewType(position) == 0 ? R.layout.item_search_chat_detail_title
						: R.layout.item_search_chat_detail;
			}
		});
	}

	public static class ChatSerchHolder {
		private ImageView iv_avatar;
		private TextView tv_name;
		private TextView tv_content;
	}
}
