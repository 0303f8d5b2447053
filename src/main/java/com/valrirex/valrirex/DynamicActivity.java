/*
 * Shows one post in full and lets the viewer like it, comment on it, reply to comments or delete
 * it. The post arrives either as a serialized DynamicDetial under the "data" extra or, when that
 * is absent, is fetched by the "id" extra; either way it lands in item, and refreshViews draws the
 * whole screen from it. Each network success changes item (a flipped like, or the server's copy
 * after commenting) and then reruns refreshViews, so refreshViews resets visibilities, texts and
 * listeners on every run. appendUser and appendContnet build the clickable liker and comment lines
 * that lead to profiles or to onComment.
 */
package com.valrirex.valrirex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvabex.framework.appbase.BaseActivity;
import com.zenvabex.framework.appbase.ContextUtils;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.zenvabex.framework.imageloader.FFImageLoader;
import com.zenvabex.framework.utils.FFUtils;
import com.valrirex.valrirex.fragment.DynamicFragment;
import com.valrirex.valrirex.resultbean.BaseResult;
import com.valrirex.valrirex.resultbean.CommentResult;
import com.valrirex.valrirex.resultbean.DynamicDetial;

public class DynamicActivity extends BaseActivity {

	/**
	 * The nine grid cells in display order; refreshViews puts image i into slot i, so a post can
	 * show at most nine images.
	 */
	private ImageView[] ivs;
	private ImageView iv_avatar;
	private TextView tv_name, tv_content;
	private ImageView imageView1, imageView2, imageView3, imageView4,
			imageView5, imageView6, imageView7, imageView8, imageView9;
	private TextView tv_location, tv_time, tv_del;
	private CheckBox cb_prise;
	private TextView tv_prise_num;
	private ImageView iv_comment;
	private TextView tv_commet_num;
	private View iv_like_icon;
	private TextView tv_prise_users;
	private ImageView iv_see;
	private TextView tv_train_number;
	private TextView tv_comment_users;

	/**
	 * Grid sizing is computed once per instance: width is a third of contentWidth minus a gap.
	 * With contentWidth 1014 and getPx(8) returning 24, each square cell is 338 − 24 = 314 px.
	 * dp50 sizes the avatar load.
	 */
	final int contentWidth = FFUtils.getDisWidth() - FFUtils.getPx(22);
	final int width = contentWidth / 3 - FFUtils.getPx(8);
	final int dp50 = FFUtils.getPx(50);

	/**
	 * The post being shown; null until the extra is read or the fetch succeeds, and replaced
	 * wholesale after a comment is posted.
	 */
	private DynamicDetial item;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dynamic);

		iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_train_number = (TextView) findViewById(R.id.tv_train_number);
		tv_content = (TextView) findViewById(R.id.tv_content);
		tv_location = (TextView) findViewById(R.id.tv_location);
		imageView1 = (ImageView) findViewById(R.id.imageView1);
		imageView2 = (ImageView) findViewById(R.id.imageView2);
		imageView3 = (ImageView) findViewById(R.id.imageView3);
		imageView4 = (ImageView) findViewById(R.id.imageView4);
		imageView5 = (ImageView) findViewById(R.id.imageView5);
		imageView6 = (ImageView) findViewById(R.id.imageView6);
		imageView7 = (ImageView) findViewById(R.id.imageView7);
		imageView8 = (ImageView) findViewById(R.id.imageView8);
		imageView9 = (ImageView) findViewById(R.id.imageView9);
		iv_like_icon = findViewById(R.id.iv_like_icon);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_del = (TextView) findViewById(R.id.tv_del);
		cb_prise = (CheckBox) findViewById(R.id.cb_prise);
		tv_prise_num = (TextView) findViewById(R.id.tv_prise_num);
		iv_comment = (ImageView) findViewById(R.id.iv_comment);
		tv_commet_num = (TextView) findViewById(R.id.tv_commet_num);
		tv_prise_users = (TextView) findViewById(R.id.tv_prise_users);
		iv_see = (ImageView) findViewById(R.id.iv_see);
		tv_comment_users = (TextView) findViewById(R.id.tv_comment_users);
		cb_prise.setClickable(false);
		ivs = new ImageView[] { imageView1, imageView2, imageView3, imageView4,
				imageView5, imageView6, imageView7, imageView8, imageView9 };

		// Cells are forced square at the computed width before any image loads, so empty
		// placeholders keep the grid shape.
		for (ImageView iv : ivs) {
			iv.getLayoutParams().width = width;
			iv.getLayoutParams().height = width;
		}

		// One shared listener: refreshViews sets each cell's tag to its image URL, so a tap
		// forwards that URL to BigPicActivity.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context(), BigPicActivity.class)
						.putExtra("img", v.getTag().toString()));
			}
		};
		for (ImageView iv : ivs) {
			iv.setOnClickListener(onClickListener);
		}
		item = (DynamicDetial) getIntent().getSerializableExtra("data");

		// With a passed-in post the screen draws at once; otherwise the container stays invisible
		// until the fetch by id returns. Opening from the message list passes only "id" and takes
		// this second path; a missing id falls back to 0.
		if (item != null) {
			refreshViews();
		} else {
			getContainer().setVisibility(View.INVISIBLE);
			post("https://api.app.example/api/show/getshowmsg", "",
					null, DResult.class,
					new FFNetWorkCallBack<DResult>() {
						@Override
						public void onSuccess(DResult response,
								com.zenvabex.framework.http.FFExtraParams extra) {
							getContainer().setVisibility(View.VISIBLE);
							item = response.getData();
							refreshViews();
						}

						@Override
						public boolean onFail(FFExtraParams extra) {
							return false;
						}
					}, "token", SP.getToken(), "id", getIntent().getIntExtra(
							"id", 0));
		}
	}

	/**
	 * Rebuilds every view from item and reattaches all listeners. It runs after each change to
	 * item, so it must not rely on a previous run: it hides all nine cells and resets the liker
	 * and comment text before appending.
	 */
	private void refreshViews() {
		// Delete is offered only when the server sets del to 1; a successful delete closes the
		// screen.
		if (item.getDel() == 1) {
			tv_del.setVisibility(View.VISIBLE);
			tv_del.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					post("https://api.app.example/api/show/delshow", "",
							null, BaseResult.class,
							new FFNetWorkCallBack<BaseResult>() {
								@Override
								public void onSuccess(BaseResult response,
										com.zenvabex.framework.http.FFExtraParams extra) {
									finish();
								}

								@Override
								public boolean onFail(FFExtraParams extra) {
									return false;
								}
							}, "token", SP.getToken(), "id", item.getId());
				}
			});
		} else {
			tv_del.setVisibility(View.GONE);
		}

		// Any rights value other than "0" shows iv_see; "0" hides it by collapsing its width to 0
		// rather than changing its visibility.
		if (!item.getRights().equals("0")) {
			iv_see.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			iv_see.getLayoutParams().width = 0;
		}

		if (item.getLove_num() == 0) {
			iv_like_icon.setVisibility(View.GONE);
		} else {
			iv_like_icon.setVisibility(View.VISIBLE);
		}

		cb_prise.setChecked(item.getIs_loved() != 0);
		tv_name.setText(item.getName());
		tv_content.setText(item.getContent());
		// The count is the size of the comment list held in item, with a null list shown as 0.
		tv_commet_num.setText(item.getComment() == null ? "0" : item
				.getComment().size() + "");
		tv_prise_num.setText(item.getLove_num() + "");
		tv_location.setText(item.getPosition());

		if (tv_location.getText().length() == 0) {
			tv_location.setVisibility(View.GONE);
		} else {
			tv_location.setVisibility(View.VISIBLE);
		}

		// createtime is in seconds; the long literal keeps the millisecond product in long, so
		// 3,000,000 s becomes 3,000,000,000 ms, which is past the int range.
		tv_time.setText(ContextUtils.getFriendlyDate(item.getCreatetime() * 1000L));

		tv_name.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				ContextUtils.getSexResource(item.getSex()), 0);

		// The CheckBox toggles itself when tapped, so its checked state runs ahead of item until
		// the request returns. The endpoint is chosen from the state before the tap: is_loved 0
		// posts /show/liked, any other value posts /show/cancelliked.
		cb_prise.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				post("https://api.app.example/api"
						+ (item.getIs_loved() == 0 ? "/show/liked"
								: "/show/cancelliked"), "发送中...",
						null, BaseResult.class,
						new FFNetWorkCallBack<BaseResult>() {
							@Override
							public void onSuccess(BaseResult response,
									com.zenvabex.framework.http.FFExtraParams extra) {
								// On success item is flipped and the count follows the new state:
								// not loved with 5 likes becomes loved with 6, and loved with 6
								// becomes not loved with 5.
								item.setIs_loved(item.getIs_loved() == 0 ? 1
										: 0);
								item.setLove_num(item.getLove_num()
										+ (item.getIs_loved() == 0 ? -1 : 1));
								refreshViews();
							}

							@Override
							public boolean onFail(FFExtraParams extra) {
								// Redrawing from the unchanged item undoes the CheckBox's own
								// toggle after a failed request.
								refreshViews();
								return false;
							}
						}, "token", SP.getToken(), "id", item.getId());
			}
		});

		cb_prise.setChecked(item.getIs_loved() != 0);
		iv_comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onComment(0, item);
			}
		});
		// An empty train name makes the view INVISIBLE, not GONE, so it still takes up its space.
		if (FFUtils.isStringEmpty(item.getTrain_name())) {
			tv_train_number.setVisibility(View.INVISIBLE);
			tv_train_number.setText(item.getTrain_name());
		} else {
			tv_train_number.setVisibility(View.VISIBLE);
			tv_train_number.setText(item.getTrain_name());
		}

		// All cells are hidden first, so a post with fewer images than the one drawn before leaves
		// no stale cells showing.
		for (ImageView iv : ivs) {
			iv.setVisibility(View.GONE);
		}

		// Image i goes to cell i, so more than nine images would run past the end of ivs. The tag
		// stores the URL for the shared click listener.
		int size = item.getImage().size();
		for (int i = 0; i < size; i++) {
			ivs[i].setVisibility(View.VISIBLE);
			FFImageLoader.load_base(context(), item.getImage().get(i), ivs[i],
					true, width, width, R.drawable.shape_image_defult, false,
					null);
			ivs[i].setTag(item.getImage().get(i));
		}

		ContextUtils.setOnClick(iv_avatar, item.getUid());
		FFImageLoader.load_base(context(), item.getPic(), iv_avatar, true,
				dp50, dp50,
				R.drawable.shape_image_defult, false, null);
		// Likers are joined on one line after a four-space lead, each as a clickable name. " , "
		// follows every entry except the one that is the same object as the list's last element.
		if (!FFUtils.isListEmpty(item.getLoved_name())) {
			tv_prise_users.setVisibility(View.VISIBLE);
			tv_prise_users.setText("    ");
			for (DynamicDetial.UserDynamicLoveUser prise : item.getLoved_name()) {
				appendUser(tv_prise_users, prise.getUserName(),
						prise.getUserId(), item);
				if (prise != item.getLoved_name().get(item.getLoved_name().size() - 1))
					tv_prise_users.append(" , ");
			}
		} else {
			tv_prise_users.setVisibility(View.GONE);
		}

		// Each comment becomes one line: the author's name, then " 回复 " and the replied-to user's
		// name when reply is nonzero, then the clickable ":"-prefixed content.
		if (!FFUtils.isListEmpty(item.getComment())) {
			tv_comment_users.setVisibility(View.VISIBLE);
			tv_comment_users.setText("");
			int cc = 0;
			for (DynamicDetial.UserDynamicComment comment : item.getComment()) {
				appendUser(tv_comment_users, comment.getUser_name(),
						comment.getUid(), item);
				if (comment.getReply() != 0) {
					tv_comment_users.append(" 回复 ");
					appendUser(tv_comment_users, comment.getReply_name(),
							comment.getReply(), item);
				}

				appendContnet(tv_comment_users, comment, item);
				// line break between comments, none after the last one
				if (cc < item.getComment().size() - 1)
					tv_comment_users.append("\n");
				cc++;
			}

		} else {
			tv_comment_users.setVisibility(View.GONE);
		}
	}

	/**
	 * replyId is sent as reply_comment_id. 0 makes a top-level comment, and any other value is a
	 * reply to that comment id.
	 */
	private void onComment(final int replyId, final DynamicDetial dynamic) {
		// The dialog is shown before its content view is set, so the layout set here replaces the
		// default one the AlertDialog builds when it is first shown.
		AlertDialog.Builder budBuilder = new AlertDialog.Builder(this);
		View view = getLayoutInflater().inflate(R.layout.dialog_tv_name, null);
		final Dialog dialog = budBuilder.create();
		dialog.show();
		dialog.setContentView(view);
		// The window is sized to 80% of the display width and 70% of that in height: a 1080 px
		// display gives 864 by 604.
		int width = (int) (FFUtils.getDisWidth() * 0.8);
		dialog.getWindow().setLayout(width, (int) (width * 0.7));
		// Clearing FLAG_ALT_FOCUSABLE_IM lets the EditText in this dialog raise the soft keyboard.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		final EditText editText1 = (EditText) view.findViewById(R.id.editText1);
		Button dialog_name_btn_confirm = (Button) view
				.findViewById(R.id.dialog_name_btn_confirm);
		Button dialog_name_btn_cancle = (Button) view
				.findViewById(R.id.dialog_name_btn_cancle);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_title.setText(replyId == 0 ? "评论:" : "回复:");

		dialog_name_btn_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog_name_btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes before the request is sent. On success the server's copy of
				// the post replaces item, so the new comment and the count come from the response
				// rather than being added locally.
				dialog.dismiss();
				post("https://api.app.example/api/show/comment",
						"发送中", null, CommentResult.class,
						new FFNetWorkCallBack<CommentResult>() {
							@Override
							public void onSuccess(CommentResult response,
									com.zenvabex.framework.http.FFExtraParams extra) {
								item = response.getData();
								refreshViews();
							}

							@Override
							public boolean onFail(FFExtraParams extra) {
								return false;
							}
						}, "token", SP.getToken(), "show_id", dynamic.getId(),
						"content", editText1.getText(), "reply_comment_id",
						replyId);
			}
		});
	}

	/**
	 * Appends userName as a red, non-underlined link that opens UserInfoActivity for userId.
	 * LinkMovementMethod is what makes the spans react to taps, and it is set again on each
	 * append.
	 */
	public void appendUser(final TextView tv, String userName, final int userId,
			final DynamicDetial dynamic) {
		SpannableString spStr = new SpannableString(userName);
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(getResources().getColor(R.color.mainred));
				ds.bgColor = Color.TRANSPARENT;
				ds.setUnderlineText(false);
			}

			@Override
			public void onClick(View widget) {
				startActivity(new Intent(context(), UserInfoActivity.class)
						.putExtra("uid", userId));
			}
		};

		spStr.setSpan(clickableSpan, 0, userName.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.append(spStr);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Appends ":" plus the comment text as a gray link. Tapping it opens a reply to this comment
	 * through onComment, except on the signed-in user's own comment (uid equal to
	 * SP.getUser().getId()), where a toast refuses.
	 */
	public void appendContnet(final TextView tv,
			final DynamicDetial.UserDynamicComment comment, final DynamicDetial dynamic) {
		String text = ":" + comment.getContent();
		SpannableString spStr = new SpannableString(text);
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(getResources().getColor(R.color.text_gray));
				ds.bgColor = Color.TRANSPARENT;
				ds.setUnderlineText(false);
			}

			@Override
			public void onClick(View widget) {
				if (comment.getUid() == SP.getUser().getId()) {
					showToast("不可以回复自己的评论", null);
				} else
					onComment(comment.getId(), dynamic);
			}
		};

		spStr.setSpan(clickableSpan, 0, text.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.append(spStr);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Calls DynamicFragment's static refresh on every exit, whether or not anything changed here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DynamicFragment.refresh();
	}

	/**
	 * Response wrapper for the fetch-by-id request; data holds the post that becomes item.
	 */
	public static class DResult extends BaseResult {
		private DynamicDetial data;

		public DynamicDetial getData() {
			return data;
		}

		public void setData(DynamicDetial data) {
			this.data = data;
		}
	}
}
