package com.valrirex.valrirex.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zenvabex.framework.appbase.ContextUtils;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.base.FFContext;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.zenvabex.framework.imageloader.FFImageLoader;
import com.zenvabex.framework.utils.FFUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valrirex.valrirex.AddDynamicActivity;
import com.valrirex.valrirex.BigPicActivity;
import com.valrirex.valrirex.DynamicActivity;
import com.valrirex.valrirex.DynamicMessagesActivity;
import com.valrirex.valrirex.MainActivity;
import com.valrirex.valrirex.R;
import com.valrirex.valrirex.adapter.MyBaseAdapter;
import com.valrirex.valrirex.resultbean.BaseResult;
import com.valrirex.valrirex.resultbean.CommentResult;
import com.valrirex.valrirex.resultbean.DynamicDetial;
import com.valrirex.valrirex.resultbean.DynamicListResult;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * One tab page with two feeds on a single pull-to-refresh list. Index 0 is the friends feed
 * (/show/showlist) and index 1 the room feed (/show/roomshowlist). Both arrays and the type values
 * use these indexes.
 */
public class DynamicFragment extends MainFragment {
	public static DynamicFragment instance;
	private RadioGroup rg_maintab_dynamic;
	private ImageView iv_add_dynamic;
	private RadioButton rb_dynamic_friends;
	private PullToRefreshListView lv_dynamic;
	private ListView lv;

	private DynamicAdapter[] adapters = new DynamicAdapter[2];
	/**
	 * Holds the id of the last item loaded per feed. It is sent as "id" to fetch the next page; a
	 * refresh sends 0 instead.
	 */
	private int[] lastID = new int[2];
	private RadioButton rb_dynamic_train;

	/**
	 * The static fragment set here is what the static refresh() and the pull listener use. It is
	 * never cleared, unlike instance.
	 */
	public DynamicFragment(MainActivity activity) {
		super(activity);
		fragment = this;
	}

	public static DynamicFragment fragment;
	private FrameLayout fl_msg_num;
	private TextView tv_num;
	private ImageButton ib_none_message;

	@Override
	public void onCreate() {
		// Set on create and cleared in onDestory, so onPush only reaches a live page.
		instance = this;
		rg_maintab_dynamic = (RadioGroup) findViewById(R.id.rg_maintab_dynamic);
		rb_dynamic_friends = (RadioButton) findViewById(R.id.rb_dynamic_friends);
		rb_dynamic_train = (RadioButton) findViewById(R.id.rb_dynamic_train);
		fl_msg_num = (FrameLayout) findViewById(R.id.fl_msg_num);
		tv_num = (TextView) findViewById(R.id.tv_num);
		ib_none_message = (ImageButton) findViewById(R.id.ib_none_message);
		iv_add_dynamic = (ImageView) findViewById(R.id.iv_add_dynamic);
		lv_dynamic = (PullToRefreshListView) findViewById(R.id.lv_dynamic);
		lv = lv_dynamic.getRefreshableView();

		fl_msg_num.setVisibility(View.GONE);
		ib_none_message.setVisibility(View.VISIBLE);
		fl_msg_num.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, DynamicMessagesActivity.class));
			}
		});
		ib_none_message.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, DynamicMessagesActivity.class));
			}
		});

		adapters[0] = new DynamicAdapter(activity, DynamicHolder.class, R.layout.item_dynamic, 0);
		adapters[1] = new DynamicAdapter(activity, DynamicHolder.class, R.layout.item_dynamic, 1);
		adapters[0].setLoadMore(true);
		adapters[1].setLoadMore(true);

		lv_dynamic.setAdapter(adapters[0]);
		lv_dynamic.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The checked radio button picks the feed; true replaces the data and requests
				// from id 0.
				fragment.refresh(fragment.rb_dynamic_friends.isChecked() ? 0 : 1, true);
			}
		});
		iv_add_dynamic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.startActivity(AddDynamicActivity.class);
			}
		});
		lv_dynamic.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The ListView's own adapter resolves position the same way the click did,
				// including any header rows. Rows with no item open nothing.
				if (lv.getAdapter().getItem(position) != null) {
					activity.startActivity(new Intent(activity, DynamicActivity.class).putExtra("data", (Serializable) lv
							.getAdapter().getItem(position)));
				}
			}
		});
		rg_maintab_dynamic.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Nothing is fetched here. The chosen feed is emptied and its cursor zeroed, so
				// the next load-more starts from the first page.
				if (checkedId == R.id.rb_dynamic_friends) {
					adapters[0].reset();
					lastID[0] = 0;
					lv_dynamic.setAdapter(adapters[0]);
				} else {
					adapters[1].reset();
					lastID[1] = 0;
					lv_dynamic.setAdapter(adapters[1]);
				}
			}
		});
	}

	private class DynamicAdapter extends MyBaseAdapter<DynamicHolder, DynamicDetial> {

		final int type;

		public DynamicAdapter(Activity activity, Class<? extends DynamicHolder> clazz, int layoutId, int type) {
			super(activity, clazz, layoutId);
			this.type = type;
		}

		public DynamicAdapter(Activity activity, Class<? extends DynamicHolder> clazz, int layoutId, List<DynamicDetial> data, int type) {
			super(activity, clazz, layoutId, data);
			this.type = type;
		}

		/**
		 * Thumbnail side in px. For example, on a 1080 px display at 3 px/dp: 1080 - 66 = 1014,
		 * then 1014 / 3 - 24 = 314.
		 */
		final int contentWidth = FFUtils.getDisWidth() - FFUtils.getPx(22);
		final int width = contentWidth / 3 - FFUtils.getPx(8);
		final int dp58 = FFUtils.getPx(58);

		@Override
		public void loadMore() {
			refresh(type, false);
		}

		/**
		 * Expanded state is keyed by item id, not row, so it survives view recycling. A missing
		 * key means collapsed.
		 */
		private HashMap<Integer, Boolean> isSpan = new HashMap<Integer, Boolean>();

		private boolean isSpan(int id) {
			Boolean is = isSpan.get(id);
			return is == null ? false : is;
		}

		@Override
		public void initView(DynamicHolder holder, final int position, final DynamicDetial item) {
			holder.cb_prise.setChecked(item.getIs_loved() == 0 ? false : true);
			holder.tv_name.setText(item.getName());
			holder.tv_content.setText(item.getContent());
			if (!item.getRights().equals("0")) {
				holder.iv_see.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			} else {
				holder.iv_see.getLayoutParams().width = 0;
			}
			// The toggle appears only when the measured text is longer than five lines of (display
			// width - 30dp). Short text gets 100 lines and no toggle.
			if (FFUtils.getTextViewLength(holder.tv_content, item.getContent()) > (FFUtils.getDisWidth() - FFUtils.getPx(30)) * 5) {
				holder.tv_display_all.setVisibility(View.VISIBLE);
				if (isSpan(item.getId())) {
					holder.tv_content.setMaxLines(1000);
					holder.tv_display_all.setText("收起");
				} else {
					holder.tv_content.setMaxLines(5);
					holder.tv_display_all.setText("全部");
				}
				holder.tv_display_all.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						isSpan.put(item.getId(), !isSpan(item.getId()));
						notifyDataSetChanged();
					}
				});
			} else {
				holder.tv_content.setMaxLines(100);
				holder.tv_display_all.setVisibility(View.GONE);
			}
			holder.tv_location.setText(item.getPosition());
			if (holder.tv_location.length() == 0) {
				holder.tv_location.setVisibility(View.GONE);
			} else {
				holder.tv_location.setVisibility(View.VISIBLE);
			}
			// The count is the size of the embedded comment list; null shows "0".
			holder.tv_commet_num.setText(item.getComment() == null ? "0" : item.getComment().size() + "");
			holder.tv_prise_num.setText(item.getLove_num() + "");
			// createtime is in seconds. The long literal keeps the multiply from overflowing int,
			// since 1.7e9 * 1000 exceeds the int range.
			holder.tv_time.setText(ContextUtils.getFriendlyDate(item.getCreatetime() * 1000l));
			holder.tv_name.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					ContextUtils.getSexResource(item.getSex()), 0);

			if (item.getDel() == 1) {
				holder.tv_del.setVisibility(View.VISIBLE);
				holder.tv_del.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// On success the deleted post's row is dropped locally and no reload
						// follows.
						DynamicFragment.this.activity.post("https://api.app.example/api/show/delshow", "", null, BaseResult.class, new FFNetWorkCallBack<BaseResult>() {

							@Override
							public void onSuccess(BaseResult response, FFExtraParams extra) {
								getData().remove(item);
								notifyDataSetChanged();
							}

							@Override
							public boolean onFail(FFExtraParams extra) {
								return false;
							}
						}, "token", SP.getToken(), "id", item.getId());
					}
				});
			} else {
				holder.tv_del.setVisibility(View.GONE);
			}
			holder.cb_prise.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The endpoint follows the current state: is_loved 0 calls liked, anything
					// else calls cancelliked. On success the flag flips and the count moves with
					// it, for example 0/4 becomes 1/5.
					DynamicFragment.this.activity.post("https://api.app.example/api" + (item.getIs_loved() == 0 ? "/show/liked" : "/show/cancelliked"), "发送中...", null,
							BaseResult.class, new FFNetWorkCallBack<BaseResult>() {

								@Override
								public void onSuccess(BaseResult response, FFExtraParams extra) {
									item.setIs_loved(item.getIs_loved() == 0 ? 1 : 0);
									item.setLove_num(item.getLove_num() + (item.getIs_loved() == 0 ? -1 : 1));
									notifyDataSetChanged();
								}

								@Override
								public boolean onFail(FFExtraParams extra) {
									// The rebind restores the box from item, undoing the tap's
									// local toggle.
									notifyDataSetChanged();
									return false;
								}
							}, "token", SP.getToken(), "id", item.getId());
				}
			});
			// The box always mirrors item.is_loved; it changes only after the server answers.
			holder.cb_prise.setChecked(item.getIs_loved() == 0 ? false : true);
			holder.iv_comment.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onComment(0, item, position, DynamicAdapter.this);
				}
			});

			// INVISIBLE rather than GONE, so the row layout keeps the train label's space.
			if (FFUtils.isStringEmpty(item.getTrain_name())) {
				holder.tv_train_number.setVisibility(View.INVISIBLE);
				holder.tv_train_number.setText(item.getTrain_name());
			} else {
				holder.tv_train_number.setVisibility(View.VISIBLE);
				holder.tv_train_number.setText(item.getTrain_name());
			}
			for (ImageView view : holder.ivs) {
				view.setVisibility(View.GONE);
			}

			int size = FFUtils.isListEmpty(item.getImage()) ? 0 : item.getImage().size();
			((View) holder.imageView3.getParent()).setVisibility(View.INVISIBLE);
			for (int i = 0; i < size && i < 3; i++) {
				holder.ivs[i].setVisibility(View.VISIBLE);
				if (i == 2) {
					((View) holder.imageView3.getParent()).setVisibility(View.VISIBLE);
				}

				FFImageLoader.load_base((FFContext) activity, item.getImage().get(i), holder.ivs[i], true, width, width,
						R.drawable.shape_image_defult, false, null);
				// The tag carries the URL that the click listener in onGetView opens.
				holder.ivs[i].setTag(item.getImage().get(i));
			}
			// With more than three images only three are shown, plus a total count.
			if (size > 3) {
				holder.ivs[2].setTag(item.getImage().get(2));
				holder.tv_num.setVisibility(View.VISIBLE);
				holder.tv_num.setText("共" + size + "张图片");
			} else {
				holder.tv_num.setVisibility(View.GONE);
			}
			ContextUtils.setOnClick(holder.iv_avatar, item.getUid());
			FFImageLoader.load_base((FFContext) activity, item.getPic(), holder.iv_avatar, true, dp58, dp58, R.drawable.shape_image_defult, false, null);
		}

		/**
		 * Runs once per new holder, so sizes and listeners set here stay fixed for that holder's
		 * lifetime.
		 */
		@Override
		public void onGetView(DynamicHolder holder) {
			holder.cb_prise.setClickable(false);
			holder.ivs = new ImageView[] { holder.imageView1, holder.imageView2, holder.imageView3 };
			for (ImageView iv : holder.ivs) {
				iv.getLayoutParams().width = width;
				iv.getLayoutParams().height = width;
			}
			for (ImageView iv : holder.ivs) {
				iv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The tag is read at click time, so a recycled holder opens the image it
						// currently shows.
						DynamicFragment.this.activity.startActivity(new Intent(DynamicFragment.this.activity, BigPicActivity.class).putExtra("img", v.getTag().toString()));
					}
				});
			}
		}

	}

	public static class DynamicHolder {
		private CheckBox cb_prise;
		private ImageView iv_comment;
		private TextView tv_num;
		private TextView tv_prise_num;
		private TextView tv_commet_num;
		private ImageView iv_avatar;
		private TextView tv_name;
		private TextView tv_time;
		private TextView tv_train_number;
		private TextView tv_location;
		private TextView tv_content;
		private ImageView imageView1;
		private ImageView imageView2;
		private ImageView imageView3;
		private ImageView[] ivs;
		private TextView tv_display_all;
		private TextView tv_del;
		private View iv_see;
	}

	/**
	 * Fetches a page when the feed still has more, or always when isRefresh is set. Success with
	 * an empty list ends paging and keeps the existing rows, even on a refresh.
	 */
	private void refresh(final int type, final boolean isRefresh) {
		if (adapters[type].isHasMore() || isRefresh) {
			final DynamicAdapter adapter = adapters[type];
			activity.post("https://api.app.example/api" + (type == 0 ? "/show/showlist" : "/show/roomshowlist"), null, null,
					new FFNetWorkCallBack<DynamicListResult>() {

						@Override
						public void onSuccess(DynamicListResult response, FFExtraParams extra) {
							lv_dynamic.onRefreshComplete();
							adapter.loadSuccess();
							if (FFUtils.isListEmpty(response.getData())) {

								adapter.setHasMore(false);
							} else {
								adapter.setHasMore(true);
								// The next page continues after the last item of this response.
								lastID[type] = response.getData().get(response.getData().size() - 1).getId();
								if (isRefresh) {
									adapter.setData(response.getData());
								} else {
									adapter.addData(response.getData());
								}
							}
							adapter.notifyDataSetChanged();
						}

						@Override
						public boolean onFail(FFExtraParams extra) {
							lv_dynamic.onRefreshComplete();

							// status 15 means there is nothing more to load
							boolean noMore = false;
							try {
								noMore = extra.getReponseString() != null
										&& JSON.parseObject(extra.getReponseString(), BaseResult.class).getStatus() == 15;
							} catch (Exception e) {
								e.printStackTrace();
							}
							// The end-of-list status is treated as a successful load. Other errors
							// and unparsable bodies mark the load as failed.
							if (noMore) {
								adapter.setHasMore(false);
								adapter.loadSuccess();
								adapter.notifyDataSetChanged();
							} else {
								adapters[type].loadFaile();
							}
							adapter.notifyDataSetChanged();
							return false;
						}
					}, "token", SP.getToken(), "id", isRefresh ? 0 : lastID[type]);

		}
	}

	/**
	 * A repleId of 0 comments on the item; any other value replies to that comment. On success the
	 * item at position is replaced with the version the server returns.
	 */
	private void onComment(final int repleId, final DynamicDetial dynamic, final int position,
			final DynamicAdapter dynamicAdapter) {
		AlertDialog.Builder budBuilder = new AlertDialog.Builder(activity);

		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_tv_name, null);
		final Dialog dialog = budBuilder.create();
		// The dialog is shown before setContentView so the custom view replaces the AlertDialog's
		// content.
		dialog.show();
		dialog.setContentView(view);
		// The window is 80% of display width, with height 0.7 of that; 1080 px gives 864 x 604.
		int width = (int) (FFUtils.getDisWidth() * 0.8);
		dialog.getWindow().setLayout(width, (int) (width * 0.7));
		// Clearing this flag lets the soft keyboard open for the EditText inside an AlertDialog.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		final EditText editText1 = (EditText) view.findViewById(R.id.editText1);
		final Button dialog_name_btn_confirm = (Button) view.findViewById(R.id.dialog_name_btn_confirm);
		final Button dialog_name_btn_cancle = (Button) view.findViewById(R.id.dialog_name_btn_cancle);
		final TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_title.setText(repleId == 0 ? "评论:" : "回复:");
		dialog_name_btn_cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog_name_btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				activity.post("https://api.app.example/api/show/comment", "发送中", null, CommentResult.class,
						new FFNetWorkCallBack<CommentResult>() {

							@Override
							public void onSuccess(CommentResult response, FFExtraParams extra) {
								// The post is found again: a refresh meanwhile may have moved or replaced it.
								int at = dynamicAdapter.getData().indexOf(dynamic);
								if (at < 0)
									return;
								dynamicAdapter.getData().remove(at);
								dynamicAdapter.getData().add(at, response.getData());
								dynamicAdapter.notifyDataSetChanged();
							}

							@Override
							public boolean onFail(FFExtraParams extra) {
								return false;
							}
						}, "token", SP.getToken(), "show_id", dynamic.getId(), "content", editText1.getText(), "reply_comment_id", repleId);
			}
		});
	}

	/**
	 * Reloads whichever feed is checked. It uses the static fragment, so it needs the constructor
	 * to have run.
	 */
	public static void refresh() {
		fragment.refresh(fragment.rb_dynamic_friends.isChecked() ? 0 : 1, true);
	}

	public static class NewDynamicMessageNumData {
		private int num;

		public int getNum() {
			return num;
		}

		public void setNum(int num) {
			this.num = num;
		}

	}

	public static class NewDynamicMessageNumResult extends BaseResult {
		private NewDynamicMessageNumData data;

		public NewDynamicMessageNumData getData() {
			return data;
		}

		public void setData(NewDynamicMessageNumData data) {
			this.data = data;
		}

	}

	@Override
	public void onResum() {
		super.onResum();
		// Only the selected tab polls the message count on resume.
		if (isCheck) {
			refreshMessage();
		}
	}

	@Override
	public void onCheck() {
		isCheck = true;
		lastID[0] = 0;
		lastID[1] = 0;
		adapters[0].reset();
		adapters[1].reset();
		lastID[0] = 0;
		lastID[1] = 0;
		adapters[0].notifyDataSetChanged();
		adapters[1].notifyDataSetChanged();
		if (ChatFragment.train != null && ChatFragment.train.getType() != 0) {
			rb_dynamic_train.setText("本航班");
		} else {
			rb_dynamic_train.setText("本车次");
		}
		refreshMessage();
	}

	private void refreshMessage() {
		activity.post("https://api.app.example/api/show/showmessagenum", null, null, NewDynamicMessageNumResult.class,
				new FFNetWorkCallBack<NewDynamicMessageNumResult>() {

					@Override
					public void onSuccess(NewDynamicMessageNumResult response, FFExtraParams extra) {
						// A positive count shows the badge with the number; zero or less shows the
						// plain message button.
						int num = response.getData().getNum();
						if (num > 0) {
							fl_msg_num.setVisibility(View.VISIBLE);
							ib_none_message.setVisibility(View.GONE);
							tv_num.setText(num + "");
						} else {
							fl_msg_num.setVisibility(View.GONE);
							ib_none_message.setVisibility(View.VISIBLE);

						}
					}

					@Override
					public boolean onFail(FFExtraParams extra) {
						return false;
					}
				}, "token", SP.getToken());
	}

	@Override
	public void onDestory() {
		super.onDestory();
		instance = null;
	}

	@Override
	public void onDisCheck() {
		isCheck = false;
	}

	boolean isCheck = false;

	/**
	 * Does nothing before onCreate or after onDestory.
	 */
	public static void onPush() {
		if (instance != null) {
			instance.onNewDynamic();
		}
	}

	private void onNewDynamic() {
		refreshMessage();
	}
}
