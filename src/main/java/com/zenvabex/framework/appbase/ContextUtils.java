package com.zenvabex.framework.appbase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.valrirex.valrirex.R;
import com.valrirex.valrirex.UserInfoActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ContextUtils {

	/** Sex 1 is 男, anything else 女. */
	private static final int SEX_MAN = 1;

	/**
	 * How long ago ms (epoch milliseconds) was: 刚刚, N分钟前, N小时前, N天前, then the date.
	 */
	public static String getFriendlyDate(long ms) {
		long seconds = (System.currentTimeMillis() - ms) / 1000;
		if (seconds < 60) {
			return "刚刚";
		}
		if (seconds < 3600) {
			return seconds / 60 + "分钟前";
		}
		if (seconds < 24 * 3600) {
			return seconds / 3600 + "小时前";
		}
		if (seconds < 30 * 24 * 3600) {
			return seconds / (24 * 3600) + "天前";
		}
		return format("yyyy-MM-dd", ms);
	}

	/**
	 * The time of a chat row: HH:mm today, 昨天 HH:mm, MM-dd HH:mm this year, else the full date.
	 * Without withTime only the day part is given (今天 for today).
	 */
	public static String getChatTime(long ms, boolean withTime) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(ms);
		String day;
		if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
			day = format("yyyy-MM-dd", ms);
		} else if (now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
			day = withTime ? null : "今天";
		} else if (now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR) == 1) {
			day = "昨天";
		} else {
			day = format("MM-dd", ms);
		}
		if (!withTime) {
			return day;
		}
		return day == null ? format("HH:mm", ms) : day + " " + format("HH:mm", ms);
	}

	public static int getSexResource(int sex) {
		return sex == SEX_MAN ? R.drawable.icon_man : R.drawable.icon_female;
	}

	/**
	 * A colour value (not a resource id): blue for men, pink for women.
	 */
	public static int getSexColor(int sex) {
		return sex == SEX_MAN ? 0xFF3A8EE6 : 0xFFF06292;
	}

	/**
	 * A click on the view opens the user's profile.
	 */
	public static void setOnClick(View view, final int uid) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openUserInfo(v.getContext(), new Intent(v.getContext(), UserInfoActivity.class).putExtra("uid", uid));
			}
		});
	}

	/**
	 * As setOnClick(view, uid), with the extras UserInfoActivity reads: "vis" (may offer the
	 * room actions) and "isFromRoom" (opened from a train or flight room). trainType is the room's
	 * type, which the profile does not need.
	 */
	public static void setOnClick(View view, final int uid, final boolean vis, int trainType, final boolean isFromRoom) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openUserInfo(v.getContext(), new Intent(v.getContext(), UserInfoActivity.class).putExtra("uid", uid).putExtra("vis", vis)
						.putExtra("isFromRoom", isFromRoom));
			}
		});
	}

	private static void openUserInfo(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	private static String format(String pattern, long ms) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(ms));
	}
}
