/*
 * Fills a user profile screen from a getUserInfoData object: name, friend count, age, city,
 * signature, avatar, gender icon, up to four photo thumbnails and up to four travel cards. The
 * caller builds it with an already inflated root view and calls init once to look up child views,
 * size the eight image slots and attach click handlers. After that, each new profile is shown by
 * calling setData and then refresh. The two click handlers read the current data through getData,
 * so they act on whatever setData last stored. Travel entries are drawn by inflating a train or
 * flight layout off screen and rendering it into a bitmap for the image slot.
 */
package com.valrirex.valrirex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvabex.framework.appbase.ContextUtils;
import com.zenvabex.framework.base.FFContext;
import com.zenvabex.framework.imageloader.FFImageLoader;
import com.zenvabex.framework.utils.FFUtils;
import com.zenvabex.framework.utils.ViewUtil;
import com.valrirex.valrirex.R;
import com.valrirex.valrirex.UserDynamicActivity;
import com.valrirex.valrirex.UserTravelActivity;
import com.valrirex.valrirex.resultbean.getUserInfoResult;

public class UserinfoAdapter {
    private View root;
    private Activity activity;
    private TextView tv_name;
    private LinearLayout ll_dynamic_container;
    private LinearLayout ll_lvcheng_container;
    private ImageView imageView5;
    private ImageView imageView6;
    private ImageView imageView7;
    private ImageView imageView8;
    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;
    private ImageView imageView4;
    private TextView tv_know_people_num;
    private ImageView iv_gender;
    private TextView tv_age;
    private TextView tv_location;
    private TextView tv_personalized_signature;
    /**
     * Profile being shown; it is null until setData is called, and while it is null both click
     * handlers do nothing.
     */
    private getUserInfoResult.getUserInfoData data;
    private ImageView iv_me_picture;

    /**
     * Only stores the root and activity; no views are looked up until init runs. The activity must
     * also be an FFContext, because refresh casts it for image loading.
     */
    public UserinfoAdapter(View root, Activity activity) {
        this.root = root;
        this.activity = activity;
    }

    public void init() {
        // Slot width is a quarter of the display width after removing getPx(20) of margin, then
        // reduced by getPx(8); e.g. with a 1080 px display, getPx(20)=60 and getPx(8)=24, this
        // gives (1080-60)/4-24 = 231.
        width = FFUtils.getDisWidth() - FFUtils.getPx(20);
        width = width / 4;
        width -= FFUtils.getPx(8);
        tv_name = (TextView) findViewById(R.id.tv_name);
        ll_dynamic_container = (LinearLayout) findViewById(R.id.ll_dynamic_container);
        ll_lvcheng_container = (LinearLayout) findViewById(R.id.ll_lvcheng_container);
        tv_know_people_num = (TextView) findViewById(R.id.tv_know_people_num);
        iv_gender = (ImageView) findViewById(R.id.iv_gender);
        tv_age = (TextView) findViewById(R.id.tv_age);
        tv_location = (TextView) findViewById(R.id.tv_location);
        tv_personalized_signature = (TextView) findViewById(R.id.tv_personalized_signature);
        iv_me_picture = (ImageView) findViewById(R.id.iv_me_picture);
        imageView1 = ((ImageView) findViewById(R.id.imageView1));
        imageView2 = ((ImageView) findViewById(R.id.imageView2));
        imageView3 = ((ImageView) findViewById(R.id.imageView3));
        imageView4 = ((ImageView) findViewById(R.id.imageView4));
        imageView5 = ((ImageView) findViewById(R.id.imageView5));
        imageView6 = ((ImageView) findViewById(R.id.imageView6));
        imageView7 = ((ImageView) findViewById(R.id.imageView7));
        imageView8 = ((ImageView) findViewById(R.id.imageView8));
        // Slots 1-4 (photos) become square, while slots 5-8 (travel cards) keep the width and get
        // 0.625 of it as height; e.g. 231 wide gives 144 high after the int cast. The counter
        // starts at 1, so i < 5 selects the first four entries.
        ImageView[] ivs = {imageView1, imageView2, imageView3, imageView4, imageView5, imageView6, imageView7, imageView8};
        int i = 1;
        for (ImageView imageView : ivs
                ) {
            imageView.getLayoutParams().width = width;
            if (i < 5) {
                imageView.getLayoutParams().height = width;
            } else {
                imageView.getLayoutParams().height = (int) (width * 0.625f);
            }
            i++;
        }

        // Opens the dynamic list for the shown user, passing both id and name.
        ll_dynamic_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getData() != null) {
                    activity.startActivity(new Intent(activity, UserDynamicActivity.class).putExtra("uid", getData().getId()).putExtra("name", getData().getName()));
                }
            }
        });
        // Opens the travel list, passing only the id.
        ll_lvcheng_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getData() != null) {
                    activity.startActivity(new Intent(activity, UserTravelActivity.class).putExtra("uid", getData().getId()));
                }
            }
        });
    }

    /**
     * All lookups are scoped to root, so init works with any layout that contains these ids.
     */
    public View findViewById(int id) {
        return root.findViewById(id);
    }

    /**
     * Computed once in init and reused by refresh as the requested load size of each photo; it
     * stays 0 if refresh runs before init.
     */
    private int width = 0;

    /**
     * Requires init to have run and data to be non-null, since the fields and data are used
     * without checks.
     */
    public void refresh() {
        // Shows the friend remark when a friend record exists and its remark is non-empty;
        // otherwise it falls back to the plain name.
        tv_name.setText(data.getFriendMsg() != null ? (FFUtils.isStringEmpty(data.getFriendMsg().getRemark()) ? data.getName() : data.getFriendMsg().getRemark()) : data.getName());
        tv_know_people_num.setText("在每路上认识了" + data.getFriend_num() + "人");
        tv_age.setText(data.getAge() + "");
        // An empty city is replaced by a fixed default city string rather than left blank.
        tv_location.setText(FFUtils.isStringEmpty(data.getCity()) ? "北京" : data.getCity());
        tv_personalized_signature.setText(data.getDescribe());
        // The avatar is requested at getPx(50) square, with the alpha drawable as placeholder.
        FFImageLoader.load_base((FFContext) activity, data.getPic(), iv_me_picture, true, FFUtils.getPx(50), FFUtils.getPx(50), R.drawable.alpha, false, null);
        iv_gender.setImageResource(ContextUtils.getSexResource(data.getSex()));
        // With no photos, the four photo slots are removed from layout (GONE), but the container
        // itself stays visible and clickable.
        if (FFUtils.isListEmpty(data.getShow_pic())) {
            ll_dynamic_container.setVisibility(View.VISIBLE);
            imageView1.setVisibility(View.GONE);
            imageView2.setVisibility(View.GONE);
            imageView3.setVisibility(View.GONE);
            imageView4.setVisibility(View.GONE);
        } else {
            ll_dynamic_container.setVisibility(View.VISIBLE);
            ImageView[] ivs2 = {imageView1, imageView2, imageView3, imageView4};
            // Only the first four photos are used. Slots beyond the list size become INVISIBLE, so
            // they keep their space; e.g. two photos fill slots 1-2 and leave 3-4 as blank space.
            for (int i = 0; i < ivs2.length; i++) {
                if (i < data.getShow_pic().size()) {
                    ivs2[i].setVisibility(View.VISIBLE);
                    FFImageLoader.load_base((FFContext) activity, data.getShow_pic().get(i), ivs2[i], true, width, width, R.drawable.alpha, false, null);
                } else {
                    ivs2[i].setVisibility(View.INVISIBLE);
                }
            }
        }
        if (FFUtils.isListEmpty(data.getTour())) {
            ll_lvcheng_container.setVisibility(View.VISIBLE);
            imageView5.setVisibility(View.GONE);
            imageView6.setVisibility(View.GONE);
            imageView7.setVisibility(View.GONE);
            imageView8.setVisibility(View.GONE);
        } else {
            ll_lvcheng_container.setVisibility(View.VISIBLE);
            ImageView[] ivs3 = {imageView5, imageView6, imageView7, imageView8};
            // Unlike the photo row, travel slots past the list size are GONE, so they collapse
            // instead of reserving space.
            for (int i = 0; i < ivs3.length; i++) {
                if (i < data.getTour().size()) {
                    // Type 0 is drawn with the train layout; every other type value uses the
                    // flight layout.
                    if (data.getTour().get(i).getType() == 0) {
                        ivs3[i].setVisibility(View.VISIBLE);
                        View view = activity.getLayoutInflater().inflate(R.layout.view_train, null);
                        TextView tv_train_number = (TextView) view.findViewById(R.id.tv_train_number);
                        TextView tv_from_city = (TextView) view.findViewById(R.id.tv_from_city);
                        TextView tv_to_city = (TextView) view.findViewById(R.id.tv_to_city);
                        TextView tv_train_car = (TextView) view.findViewById(R.id.tv_train_car);
                        TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
                        TextView tv_train_seat = (TextView) view.findViewById(R.id.tv_train_seat);
                        tv_train_number.setText(data.getTour().get(i).getName());
                        tv_from_city.setText(data.getTour().get(i).getFrom());
                        tv_to_city.setText(data.getTour().get(i).getTo());
                        tv_train_car.setText(data.getTour().get(i).getCarriage());
                        tv_time.setText(data.getTour().get(i).getDate() + " " + data.getTour().get(i).getTime());
                        // The seat text repeats the carriage value in front of the seat number.
                        tv_train_seat.setText(data.getTour().get(i).getCarriage() + " " + data.getTour().get(i).getSeat_num());

                        // The inflated view has no parent, so it gets explicit getPx(300) by
                        // getPx(187.5f) layout params. ViewUtil then measures it and draws it into
                        // a bitmap of that size, and the slot shows that bitmap rather than the
                        // view. The 187.5/300 ratio equals the 0.625 slot aspect set in init.
                        view.setLayoutParams(new FrameLayout.LayoutParams(FFUtils.getPx(300), FFUtils.getPx(187.5f)));
                        view.setDrawingCacheEnabled(true);
                        view.buildDrawingCache();
                        ivs3[i].setImageBitmap(ViewUtil.getBitmapViewByMeasure(view, FFUtils.getPx(300), FFUtils.getPx(187.5f)));
                    } else {
                        ivs3[i].setVisibility(View.VISIBLE);
                        View view = activity.getLayoutInflater().inflate(R.layout.view_fly, null);
                        TextView tv_air_level = (TextView) view.findViewById(R.id.tv_air_level);
                        TextView tv_air_number = (TextView) view.findViewById(R.id.tv_air_number);
                        TextView tv_from_city = (TextView) view.findViewById(R.id.tv_from_city);
                        TextView tv_to_city = (TextView) view.findViewById(R.id.tv_to_city);
                        TextView tv_date = (TextView) view.findViewById(R.id.tv_date);
                        TextView tv_seat = (TextView) view.findViewById(R.id.tv_seat);
                        TextView tv_go_time = (TextView) view.findViewById(R.id.tv_go_time);
                        tv_air_number.setText(data.getTour().get(i).getName());
                        tv_from_city.setText(data.getTour().get(i).getFrom());
                        tv_to_city.setText(data.getTour().get(i).getTo());
                        tv_air_level.setText(data.getTour().get(i).getSeat_level());
                        // substring(5) drops the first five characters of the date, so a
                        // yyyy-MM-dd value is shown as MM-dd.
                        tv_date.setText(data.getTour().get(i).getDate().substring(5));
                        tv_go_time.setText(data.getTour().get(i).getTime());
                        tv_seat.setText(data.getTour().get(i).getSeat_num());

                        view.setLayoutParams(new FrameLayout.LayoutParams(FFUtils.getPx(300), FFUtils.getPx(187.5f)));
                        view.setDrawingCacheEnabled(true);
                        view.buildDrawingCache();
                        ivs3[i].setImageBitmap(ViewUtil.getBitmapViewByMeasure(view, FFUtils.getPx(300), FFUtils.getPx(187.5f)));
                    }
                } else {
                    ivs3[i].setVisibility(View.GONE);
                }
            }
        }

    }

    public getUserInfoResult.getUserInfoData getData() {
        return data;
    }

    /**
     * Only stores the value; nothing is redrawn until refresh is called.
     */
    public void setData(getUserInfoResult.getUserInfoData data) {
        this.data = data;
    }
}
