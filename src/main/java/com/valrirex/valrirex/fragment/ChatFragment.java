/*
 * Drives the chat tab through four screens (ticket scanning, manual train or flight entry, the
 * joined chat room, and an empty state), with refreshTabsByStatus as the switch that shows one
 * frame and records the status. A scanned ticket image goes through ImageCrop into the recognition
 * engine and leaves its fields in the static cardInfo. onResum hands those fields to upload, which
 * verifies them on the server and prefills the manual form, and the form then posts to create or
 * join a room. The returned room lands in the static train, which the countdown timer, push
 * handlers and member screens read. onCreate must run first, since it configures the engine, sets
 * ret for the camera check, binds the views and registers instance for the static push entry
 * points.
 */
package com.valrirex.valrirex.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.zenvabex.framework.appbase.APP;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.zenvabex.framework.imageloader.FFImageCallBack;
import com.zenvabex.framework.utils.FFImageUtil;
import com.zenvabex.framework.utils.FFUtils;
import com.zenvabex.framework.utils.FileUitl;
import com.idcard.GlobalData;
import com.idcard.TFieldID;
import com.idcard.TParam;
import com.idcard.TStatus;
import com.idcard.TengineID;
import com.valrirex.valrirex.MainActivity;
import com.valrirex.valrirex.MyCustomReceiver.PushMessage;
import com.valrirex.valrirex.MyCustomReceiver.RefreshClass;
import com.valrirex.valrirex.R;
import com.valrirex.valrirex.SelectCarActivity;
import com.valrirex.valrirex.TrainMembersActivity;
import com.valrirex.valrirex.adapter.ChatAdapter;
import com.valrirex.valrirex.camera.TRCardScan;
import com.valrirex.valrirex.resultbean.BaseResult;
import com.valrirex.valrirex.resultbean.LoginResult.LoginData;
import com.valrirex.valrirex.resultbean.ScanTicketResult;
import com.valrirex.valrirex.resultbean.ScanTicketResult.ScanTicketData;
import com.valrirex.valrirex.widgets.MyEnsureDialog;
import com.valrirex.valrirex.widgets.WhellViews;
import com.valrirex.valrirex.widgets.WhellViews.OnWheelViewListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ChatFragment extends MainFragment implements OnClickListener {

    /**
     * Screen states for refreshTabsByStatus: each selects which of the scan, chat and input frames
     * is visible, and STATUS_NONE hides all three.
     */
    private static final int STATUS_SCAN = 0;
    private static final int STATUS_CHAT = 1;
    private static final int STATUS_INPUT = 2;
    private static final int STATUS_NONE = 3;

    /**
     * Room the user is currently in, shared statically with the push entry points; null means no
     * room, and the countdown timer, onCheck and onTrainOver all key off it.
     */
    public static ScanTicketData train = null;
    /**
     * Fields recognised from the last ticket image by ImageCrop on a background thread; onResum
     * consumes them once and sets this back to null.
     */
    public static CardInfo cardInfo;
    private TextView chat_tv_title;//标题
    private View chat_iv_change_train;

    private View frame_tab_chat_scan, frame_tab_chat_chat, frame_tab_chat_input;

    private Button btn_mt, btn_rescan;
    private TextView tv_online_number, tv_overtime;

    /**
     * Gates the diagnostic output: the uilog.ini markers, the engine log and image folders, and
     * the per-scan saved image.
     */
    public static boolean isOpenLog = true;
    /**
     * Newest SDK level on which checkCameraHardware still reports the camera as usable.
     */
    protected static final int maxVersion = Build.VERSION_CODES.Q;

    /**
     * Result of selecting the ticket engine in onCreate; it is null until then, so
     * checkCameraHardware reports no camera before onCreate runs.
     */
    private TStatus ret;

    private ImageButton chat_ib_userinfo;

    private RelativeLayout rl_train_msg;
    private TextView tv_time_to_leavel;

    private ImageView iv_word;
    private TextView tv_word;

    private RadioGroup rg_input_type;
    private RadioButton rb_input_train;
    private LinearLayout ll_train_input_container, ll_air_input_container;
    private EditText et_train_number;
    private TextView tv_train_car;
    private TextView tv_train_seat_leave;
    private TextView tv_train_start_city;
    private TextView tv_train_end_city;
    private TextView tv_train_date;
    private TextView tv_train_time;

    private EditText et_air_number;
    private TextView tv_air_date;
    private TextView tv_air_time;
    private TextView tv_air_level;
    private TextView et_air_seat;
    private TextView et_air_from;
    private TextView et_air_to;

    private Button btn_submit_input;

    /**
     * Train seat classes offered by the seat-level picker; upload also checks the recognised class
     * against this list and falls back to the 硬座 entry when the class is absent.
     */
    final String[] trainLevel = new String[]{"商务座", "特等座", "一等座", "二等座", "软座", "硬座", "硬卧", "软卧", "高级软卧", "无座", "其它"};

    /**
     * Formats shared by the pickers and upload: date and time are filled separately and later
     * joined with a space, so sdf can parse them back into one instant.
     */
    SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm", Locale.CHINA);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);


    private ChatAdapter adapter;

    /**
     * The ChatAdapter is passed in rather than created here, and every IM action in this fragment
     * goes through it.
     */
    public ChatFragment(MainActivity activity, ChatAdapter adapter) {
        super(activity);
        this.adapter = adapter;
    }

    /**
     * 投票接口
     *
     * @param status
     * @param pushMessage
     */
    protected void tou(int status, final PushMessage pushMessage) {
        // Sends the user's vote on a pushed message: status is 1, 2 or 3 from the dialog buttons
        // in onPushMessage, sent with the message id and the stored session token. Only success
        // gives feedback, as a toast.
        activity.post("https://api.trainchat.example/api/room/vote", "", null, BaseResult.class, new FFNetWorkCallBack<BaseResult>() {
            @Override
            public void onSuccess(BaseResult response, FFExtraParams extra) {
                APP.showToast("投票成功", null);
            }

            @Override
            public boolean onFail(FFExtraParams extra) {
                return false;
            }
        }, "token", SP.getToken(), "status", status, "id", pushMessage.getId());
    }

    @Override
    public void onDestory() {
        // Clearing the statics on destroy stops onout and onPush from reaching this fragment, and
        // a running countdown timer stops at its next tick, since it cancels itself once train is
        // null.
        super.onDestory();
        train = null;
        instance = null;
    }

    /**
     * Appends log as-is to uilog.ini in GlobalData.saveRootPath, creating the folder first. The
     * file name is concatenated directly, so the root path needs its trailing separator. Failures
     * are only printed, and the writer is closed in finally even when the write throws.
     */
    public void WriteFile(String log) {
        String path = GlobalData.saveRootPath;

        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        long nowDateTime = System.currentTimeMillis();

        String saveLogFile = path + "uilog.ini";
        BufferedWriter bw = null;
        try {
            // The true flag opens the file in append mode, so each call adds to the log instead of
            // replacing it.
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(saveLogFile, true)));

            bw.write(log);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the recognition engine before anything else, then binds the views and wires the
     * pickers, watchers and buttons. The train detail fields end disabled until a train number and
     * its stations exist.
     */
    @Override
    public void onCreate() {

        /* 初始化引擎 */
        activity.engineDemo.TR_StartUP(activity);

        //创建生成log日志文件夹
        if (isOpenLog) {
            // hh is the 12-hour clock, so morning and evening entries share hour values in this
            // header line.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            String date = simpleDateFormat.format(new Date());
            WriteFile("\n" + date + "\nonCreate 0\n");
        }

        //识别文字log
        if (isOpenLog) {
            String saveLogPath = GlobalData.saveLogPath;
            File folder = new File(saveLogPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            String saveImgPath = GlobalData.saveImgPath;
            File folderImg = new File(saveImgPath);
            if (!folderImg.exists()) {
                folderImg.mkdirs();
            }
            // Engine logs go to saveLogPath and ImageCrop's debug images to saveImgPath; both
            // folders are created here only when logging is on.
            activity.engineDemo.TR_SetLOGPath(saveLogPath);  //配置引擎log
        }

        // Only the ticket engine is selected. ret is kept for checkCameraHardware, so an
        // unsupported engine later forces manual input instead of scanning.
        ret = activity.engineDemo.TR_SetSupportEngine(TengineID.TIDTICKET);  //配置当前要使用的引擎
        if (ret != TStatus.TR_OK) {
            Toast.makeText(activity, "引擎不支持", Toast.LENGTH_SHORT).show();
        }
        activity.engineDemo.TR_SetParam(TParam.T_SET_HEADIMG, 1);  //配置是否需要头像信息
        activity.engineDemo.TR_SetParam(TParam.T_SET_RECMODE, 0);  //配置识别模式
        // Registers this fragment for the static onout and onPush calls; onDestory clears it
        // again.
        instance = this;

        frame_tab_chat_scan = findViewById(R.id.frame_tab_chat_scan);
        frame_tab_chat_chat = findViewById(R.id.frame_tab_chat_chat);
        frame_tab_chat_input = findViewById(R.id.frame_tab_chat_input);

        iv_word = (ImageView) findViewById(R.id.iv_word);
        tv_word = (TextView) findViewById(R.id.tv_word);

        btn_mt = (Button) findViewById(R.id.btn_mt);

        chat_iv_change_train = findViewById(R.id.chat_iv_change_train);
        chat_iv_change_train.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing train needs a current room. The id and type go to the selection screen,
                // and its OK result under 0x1DC makes onActivityResult reload the room.
                if (train != null)
                    activity.startActivityForResult(new Intent(activity, SelectCarActivity.class).putExtra("id", train.getId()).putExtra("type", train.getType()), 0x1DC);
            }
        });

        rl_train_msg = (RelativeLayout) findViewById(R.id.rl_train_msg);
        tv_overtime = (TextView) findViewById(R.id.tv_overtime);
        tv_online_number = (TextView) findViewById(R.id.tv_online_number);
        // Html.fromHtml renders the <u> tag, so part of the button text shows underlined.
        btn_mt.setText(Html.fromHtml("没拿到票?试试<u>手动输入</u>吧!"));
        chat_tv_title = (TextView) findViewById(R.id.chat_tv_title);
        tv_time_to_leavel = (TextView) findViewById(R.id.tv_time_to_leavel);

        rg_input_type = (RadioGroup) findViewById(R.id.rg_input_type);
        rb_input_train = (RadioButton) findViewById(R.id.rb_input_train);
        ll_train_input_container = (LinearLayout) findViewById(R.id.ll_train_input_container);
        et_train_number = (EditText) findViewById(R.id.et_train_number);
        tv_train_start_city = (TextView) findViewById(R.id.tv_train_start_city);
        tv_train_end_city = (TextView) findViewById(R.id.tv_train_end_city);
        tv_train_date = (TextView) findViewById(R.id.tv_train_date);
        tv_train_time = (TextView) findViewById(R.id.tv_train_time);
        tv_train_seat_leave = (TextView) findViewById(R.id.tv_train_seat_leave);
        tv_train_car = (TextView) findViewById(R.id.et_train_car);
        et_train_seat = (TextView) findViewById(R.id.et_train_seat);
        ll_air_input_container = (LinearLayout) findViewById(R.id.ll_air_input_container);
        et_air_number = (EditText) findViewById(R.id.et_air_number);
        tv_air_date = (TextView) findViewById(R.id.tv_air_date);
        tv_air_time = (TextView) findViewById(R.id.tv_air_time);
        tv_air_level = (TextView) findViewById(R.id.tv_air_level);
        et_air_seat = (TextView) findViewById(R.id.et_air_seat);
        et_air_from = (TextView) findViewById(R.id.et_air_from);
        et_air_to = (TextView) findViewById(R.id.et_air_to);
        btn_submit_input = (Button) findViewById(R.id.btn_submit_input);

        btn_rescan = (Button) findViewById(R.id.btn_rescan);
        chat_ib_userinfo = (ImageButton) findViewById(R.id.chat_ib_userinfo);

        chat_tv_title.setOnClickListener(this);
        btn_mt.setOnClickListener(new OnClickListener() {//点击去手动输入

            @Override
            public void onClick(View v) {
                refreshTabsByStatus(STATUS_INPUT);
            }
        });
        et_train_seat.setOnClickListener(new OnClickListener() {
            // Seat letters for trains: index 8 is the no-seat entry, and index 9 is the "--"
            // placeholder that the confirm handler strips from the result.
            final String[] zimu = new String[]{"A", "B", "C", "D", "F", "上", "中", "下", "无座", "--"};
            // Filled on each click by the loop below and kept in the listener, so the confirm
            // handler can map the wheel tag back to text.
            final String[] NUMBERS = new String[129];

            @Override
            public void onClick(View v) {
                View outerView = LayoutInflater.from(activity).inflate(R.layout.dialog_age_gender, null);
                final WhellViews numberWheel = (WhellViews) outerView.findViewById(R.id.wheel_view_wv2);
                final WhellViews letterWheel = (WhellViews) outerView.findViewById(R.id.wheel_view_wv3);
                Button dialog5_name_btn_confirm = (Button) outerView.findViewById(R.id.dialog5_name_btn_confirm);

                // Each wheel listener subtracts one from the reported index before storing it as
                // the tag, matching setOffset(1); the confirm handler reads the tag, not the
                // wheel.
                letterWheel.setOffset(1);
                letterWheel.setItems(Arrays.asList(zimu));
                letterWheel.setSeletion(3);
                letterWheel.setTag(3);
                letterWheel.setOnWheelViewListener(new OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        letterWheel.setTag(selectedIndex - 1);
                    }
                });

                numberWheel.setOffset(1);
                // NUMBERS holds seat numbers padded to three digits: i = 8 gives "009", i = 9 gives
                // "010", i = 99 gives "100". Entries 0..127 run from "001" to "128", and index 128
                // is then replaced by "--".
                for (int i = 0; i < NUMBERS.length; i++) {
                    if (i < 99) {
                        if (i < 9)
                            NUMBERS[i] = "00" + (i + 1);
                        else
                            NUMBERS[i] = "0" + (i + 1);
                    } else
                        NUMBERS[i] = (i + 1) + "";
                }
                NUMBERS[128] = "--";
                numberWheel.setItems(Arrays.asList(NUMBERS));
                // Both wheels start with selection and tag at 3, so confirming without scrolling
                // gives NUMBERS[3] + zimu[3] = "004D".
                numberWheel.setSeletion(3);
                numberWheel.setTag(3);
                numberWheel.setOnWheelViewListener(new OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        numberWheel.setTag(selectedIndex - 1);
                    }
                });
                final Dialog dialog = new AlertDialog.Builder(activity).create();
                dialog.show();
                dialog.setContentView(outerView);
                // The content and size are set after show(). The width is 65% of the display and
                // the height 70% of that width; for example, 1080 px gives 702 by 491.
                int width = (int) (FFUtils.getDisWidth() * 0.65);
                dialog.getWindow().setLayout(width, (int) (width * 0.7));

                dialog5_name_btn_confirm.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Integer i1 = (Integer) letterWheel.getTag();
                        Integer i2 = (Integer) numberWheel.getTag();
                        String letter = zimu[i1];
                        String number = NUMBERS[i2];

                        // Index 128 is the "--" seat number and zimu index 8 is "无座". "无座" always
                        // wins. A "--" number with any letter gives "--". Otherwise the result is
                        // number + letter with any "--" removed; for example, NUMBERS[11] + zimu[0]
                        // gives "012A", and "012" + "--" gives "012".
                        if (i2 == 128) {
                            if (i1 == 8) {
                                et_train_seat.setText("无座");
                            } else
                                et_train_seat.setText("--");
                        } else {
                            if (i1 == 8)
                                et_train_seat.setText("无座");
                            else
                                et_train_seat.setText((number + letter).replaceAll("--", ""));
                        }
                    }

                });
            }
        });
        et_air_seat.setOnClickListener(new OnClickListener() {
            // Flight seat letters. Unlike the train dialog, the confirm handler has no special
            // entries and just joins number and letter.
            final String[] zimu = new String[]{"A", "B", "C", "D", "E", "F", "H", "J", "K", "L"};
            final String[] NUMBERS = new String[79];

            @Override
            public void onClick(View v) {
                View outerView = LayoutInflater.from(activity).inflate(R.layout.dialog_age_gender, null);
                final WhellViews numberWheel = (WhellViews) outerView.findViewById(R.id.wheel_view_wv2);
                final WhellViews letterWheel = (WhellViews) outerView.findViewById(R.id.wheel_view_wv3);
                Button dialog5_name_btn_confirm = (Button) outerView.findViewById(R.id.dialog5_name_btn_confirm);

                letterWheel.setOffset(1);
                letterWheel.setItems(Arrays.asList(zimu));
                letterWheel.setSeletion(3);
                letterWheel.setTag(3);
                letterWheel.setOnWheelViewListener(new OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        letterWheel.setTag(selectedIndex - 1);
                    }
                });

                numberWheel.setOffset(1);
                // Flight rows are two digits: i = 0 gives "01", i = 8 gives "09", and i = 78 gives
                // "79".
                for (int i = 0; i < NUMBERS.length; i++) {
                    if (i < 9)
                        NUMBERS[i] = "0" + (i + 1);
                    else
                        NUMBERS[i] = (i + 1) + "";
                }
                numberWheel.setItems(Arrays.asList(NUMBERS));
                numberWheel.setSeletion(3);
                numberWheel.setTag(3);
                numberWheel.setOnWheelViewListener(new OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        numberWheel.setTag(selectedIndex - 1);
                    }
                });
                final Dialog dialog = new AlertDialog.Builder(activity).create();
                dialog.show();
                dialog.setContentView(outerView);
                int width = (int) (FFUtils.getDisWidth() * 0.65);
                dialog.getWindow().setLayout(width, (int) (width * 0.7));

                dialog5_name_btn_confirm.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Untouched wheels give NUMBERS[3] + zimu[3] = "04D"; row index 11 with
                        // letter index 0 gives "12A".
                        et_air_seat.setText(NUMBERS[(Integer) numberWheel.getTag()] + zimu[(Integer) letterWheel.getTag()]);
                    }
                });
            }
        });

        et_train_number.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change to the train number invalidates the loaded stations: both city fields
                // are cleared and trainStations is nulled, so the next city click fetches stations
                // for the new number.
                tv_train_start_city.setText("");
                tv_train_end_city.setText("");
                trainStations = null;

                // Only the start city stays usable, and only with a non-empty number, because
                // clicking it is what loads the stations; the other fields wait until
                // getTrainsStations enables them.
                tv_train_start_city.setEnabled(s.length() != 0);
                tv_train_seat_leave.setEnabled(false);
                tv_train_end_city.setEnabled(false);
                tv_train_time.setEnabled(false);
                tv_train_date.setEnabled(false);
                tv_train_car.setEnabled(false);
                tv_train_car.setEnabled(false);
                et_train_seat.setEnabled(false);
            }
        });

        // Flight fields start disabled; the watcher below enables all of them together once a
        // flight number is typed.
        et_air_seat.setEnabled(false);
        tv_air_date.setEnabled(false);
        et_air_from.setEnabled(false);
        et_air_to.setEnabled(false);
        tv_air_level.setEnabled(false);
        tv_air_time.setEnabled(false);

        tv_air_level.setText("");
        et_air_number.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit sets the level to the economy text when the number is non-empty and
                // clears it when empty, replacing any earlier choice.
                boolean bo = et_air_number.length() != 0;
                if (!bo) {
                    tv_air_level.setText("");
                } else {
                    tv_air_level.setText("经济舱");
                }
                et_air_seat.setEnabled(bo);
                et_air_from.setEnabled(bo);
                et_air_to.setEnabled(bo);
                tv_air_date.setEnabled(bo);
                tv_air_level.setEnabled(bo);
                tv_air_time.setEnabled(bo);
            }
        });

        // air() is reached from four triggers: this click, the editor action, the Enter key and a
        // tap on the container. Its first step returns unless activity.isSoftVis is set, and then
        // it hides the keyboard.
        et_air_from.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                air();
            }
        });

        et_air_number.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                air();
                return false;
            }
        });

        // Returning true for Enter consumes the key event; other keys pass through to the field.
        et_air_number.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    air();
                    return true;
                }
                return false;
            }
        });

        ll_air_input_container.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                air();
            }
        });

        tv_train_seat_leave.setOnClickListener(new OnClickListener() {//选择座位等级

            @Override
            public void onClick(View v) {
                // Picking an entry copies that class text, so the field holds one of the
                // trainLevel entries.
                new AlertDialog.Builder(activity).setItems(trainLevel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tv_train_seat_leave.setText(trainLevel[which]);
                    }
                }).create().show();
            }
        });

        tv_train_end_city.setOnClickListener(new OnClickListener() {
            class T {
                /**
                 * Each click creates a fresh T, so startStation is recomputed from the current
                 * start text every time.
                 */
                int startStation;
                /**
                 * Runs directly when stations are loaded, or is passed to getTrainsStations to run
                 * after the fetch fills them.
                 */
                Runnable r = new Runnable() {
                    public void run() {
                        for (int i = 0, size = trainStations.size(); i < size; i++) {
                            if (tv_train_start_city.getText().toString().equals(trainStations.get(i).name)) {
                                startStation = i;
                                break;
                            }
                        }
                        // The list holds only stations after the chosen start. For example, with 5
                        // stations and the start at index 1, choose has 3 entries, and which = 0
                        // maps back to station 1 + 0 + 1 = 2. If the start text matches no
                        // station, startStation stays 0. A train with no stations gives an empty
                        // list.
                        String choose[] = new String[Math.max(0, trainStations.size() - startStation - 1)];
                        for (int i = startStation + 1, size = trainStations.size(); i < size; i++) {
                            choose[i - startStation - 1] = trainStations.get(i).getName();
                        }
                        new AlertDialog.Builder(activity).setItems(choose, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                tv_train_end_city.setText(trainStations.get(startStation + which + 1).getName());
                                // The station object is kept in the tag; upload reads its num and
                                // time for end_num and endtime.
                                tv_train_end_city.setTag(trainStations.get(startStation + which + 1));
                            }
                        }).create().show();
                    }
                };
            }

            @Override
            public void onClick(View v) {
                T t = new T();
                // trainStations is null before the first fetch and after any train-number edit, so
                // the picker loads the stations first and opens afterwards.
                if (trainStations == null) {
                    getTrainsStations(t.r, null);
                } else {
                    t.r.run();
                }
            }
        });

        tv_train_car.setOnClickListener(new OnClickListener() {//选车厢

            @Override
            public void onClick(View v) {
                // Carriage numbers 01 to 20 as zero-padded text, the same form the scanned-ticket
                // path writes by default.
                final String[] arr = new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20"};
                new AlertDialog.Builder(activity).setItems(arr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tv_train_car.setText(arr[which]);
                    }
                }).create().show();
            }
        });

        tv_air_level.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flight classes; upload sends the chosen one both as seat_level and as carriage.
                final String[] arr = new String[]{"经济舱", "头等舱", "商务舱"};
                new AlertDialog.Builder(activity).setItems(arr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tv_air_level.setText(arr[which]);
                    }
                }).create().show();
            }
        });

        tv_train_start_city.setOnClickListener(new OnClickListener() {//点选择出发地
            class T {
                /**
                 * Index of the current end station; each click makes a new T, so it starts at 0
                 * every time.
                 */
                int endStation;
                Runnable r = new Runnable() {
                    public void run() {
                        for (int i = 0; i < trainStations.size(); i++) {
                            if (tv_train_end_city.getText().toString().equals(trainStations.get(i).name)) {
                                endStation = i;
                                break;
                            }
                        }
                        // Only stations before the end are offered, and each list index equals its
                        // station index. For example, with 5 stations and the end at index 3,
                        // choose has 3 entries and which = 2 picks station 2. If the end text
                        // matches no station, endStation stays 0 and the list is empty.
                        String choose[] = new String[endStation];
                        for (int i = 0; i < endStation; i++) {
                            choose[i] = trainStations.get(i).getName();
                        }
                        new AlertDialog.Builder(activity).setItems(choose, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                tv_train_start_city.setText(trainStations.get(which).getName());
                                tv_train_start_city.setTag(trainStations.get(which));
                                // Choosing a start also fills the departure time from that
                                // station, which upload later joins with the date into begintime.
                                tv_train_time.setText(trainStations.get(which).getTime());
                            }
                        }).create().show();
                    }
                };
            }

            @Override
            public void onClick(View v) {
                T t = new T();
                if (trainStations == null) {
                    getTrainsStations(t.r, null);
                } else {
                    t.r.run();
                }
            }
        });

        findViewById(R.id.btn_take_pic).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                /* 拍摄车票 */
                Intent intent = new Intent(activity, TRCardScan.class);
                // The engine configured in onCreate is handed to the scan screen in the extras,
                // and the result returns under request code 123.
                intent.putExtra("engine", activity.engineDemo);
                activity.startActivityForResult(intent, 123);
            }
        });
        chat_ib_userinfo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The conversation is refreshed first so its userinfos attribute is current when
                // passed to the members screen; the room id and name come from train.
                adapter.refreshConversation(new AVIMConversationCallback() {

                    @Override
                    public void done(AVIMException avimException) {

                        // Any exception in this block, for example with train null or no userinfos
                        // attribute, silently skips opening the members screen. That screen's OK
                        // result with action "tuichu" under 0x1DD leaves the room.
                        try {
                            String room_name = train.getName();

                            activity.startActivityForResult(new Intent(activity,
                                            TrainMembersActivity.class)
                                            .putExtra("mem",
                                                    adapter.getConversation()
                                                            .getAttribute(
                                                                    "userinfos")
                                                            .toString()).putExtra("room", train.getId()).putExtra("title", room_name)
                                    , 0x1DD);
                        } catch (Exception e) {


                        }
                    }
                });
            }
        });
        rg_input_type.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only one input form is visible at a time; upload reads rb_input_train to decide
                // which form to validate and send.
                if (checkedId == R.id.rb_input_air) {
                    ll_air_input_container.setVisibility(View.VISIBLE);
                    ll_train_input_container.setVisibility(View.GONE);
                } else {
                    ll_air_input_container.setVisibility(View.GONE);
                    ll_train_input_container.setVisibility(View.VISIBLE);
                }
            }
        });
        tv_air_time.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens at 12:00 in 24-hour mode. The Calendar only carries the picked hour and
                // minute into sdf_time, giving text such as "08:05".
                TimePickerDialog dialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        c.set(Calendar.MINUTE, minute);
                        c.set(Calendar.SECOND, 0);
                        tv_air_time.setText(sdf_time.format(new Date(c.getTimeInMillis())));
                    }
                }, 12, 0, true);
                dialog.show();
            }
        });
        tv_train_time.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                TimePickerDialog dialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        c.set(Calendar.MINUTE, minute);
                        c.set(Calendar.SECOND, 0);
                        tv_train_time.setText(sdf_time.format(new Date(c.getTimeInMillis())));
                    }
                }, 12, 0, true);
                dialog.show();
            }
        });
        tv_train_date.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens on today's date. The listener's own Calendar builds the picked day at
                // midnight, and sdf_date prints it as yyyy-MM-dd.
                final Calendar c = Calendar.getInstance();
                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, monthOfYear);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        c.set(Calendar.HOUR_OF_DAY, 0);
                        c.set(Calendar.MINUTE, 0);
                        c.set(Calendar.SECOND, 0);
                        tv_train_date.setText(sdf_date.format(new Date(c.getTimeInMillis())));
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        tv_air_date.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, monthOfYear);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        c.set(Calendar.HOUR_OF_DAY, 0);
                        c.set(Calendar.MINUTE, 0);
                        c.set(Calendar.SECOND, 0);
                        tv_air_date.setText(sdf_date.format(new Date(c.getTimeInMillis())));
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        // Both dates default to today. The flight time starts empty, so the flight form stays
        // incomplete until a time is picked or air() fills it.
        tv_air_date.setText(sdf_date.format(new Date()));
        tv_train_date.setText(sdf_date.format(new Date()));
        tv_air_time.setText("");

        ImageView iv_kuang = (ImageView) findViewById(R.id.iv_kuang);
        // The frame keeps a 610:410 aspect ratio at nearly full width: a 1064 px width gives 1064
        // * 410 / 610 = 715 px height with integer division.
        iv_kuang.getLayoutParams().width = FFUtils.getDisWidth() - FFUtils.getPx(16.0F);
        iv_kuang.getLayoutParams().height = (iv_kuang.getLayoutParams().width * 410 / 610);

        btn_submit_input.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A null param selects the manual-form branch of upload.
                upload(null);
            }
        });
        btn_rescan.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rescan goes to manual input when the camera cannot be opened;
                // refreshTabsByStatus applies its own hardware check on top of this one.
                if (!CameraHelper.canSupportCamera(activity)) {
                    activity.showToast("相机打开失败!", null);
                    refreshTabsByStatus(STATUS_INPUT);
                } else {
                    refreshTabsByStatus(STATUS_SCAN);
                }
            }
        });
        // Train detail fields start disabled; the train-number watcher and getTrainsStations are
        // what enable them.
        tv_train_start_city.setEnabled(false);
        tv_train_seat_leave.setEnabled(false);
        tv_train_end_city.setEnabled(false);
        tv_train_time.setEnabled(false);
        tv_train_date.setEnabled(false);
        tv_train_car.setEnabled(false);
        et_train_seat.setEnabled(false);
        if (isOpenLog) {
            WriteFile("onCreate 1\n");
        }
    }

    /**
     * Looks up a flight by number and fills in the date, time and cities. It acts only while the
     * soft keyboard is shown, hides the keyboard, and sends nothing for a blank number.
     */
    protected void air() {
        if (!activity.isSoftVis)
            return;
        FFUtils.setSoftInputInvis(et_air_number.getWindowToken());
        final String text = et_air_number.getText().toString();
        if (text.trim().length() != 0) {
            activity.post("https://api.trainchat.example/api/room/flystations", "正在获取航班信息", null, new FFNetWorkCallBack<AirResult>() {

                @Override
                public void onSuccess(AirResult response, FFExtraParams extra) {
                    // The reply is applied only if the number field still holds the text that was
                    // sent, so a slow reply for an earlier number cannot overwrite a newer one.
                    // onFail returns true and leaves the form unchanged.
                    if (response.data != null && text.equals(et_air_number.getText().toString())) {
                        tv_air_date.setText(response.data.date);
                        tv_air_time.setText(response.data.time);
                        et_air_from.setText(response.data.from);
                        et_air_to.setText(response.data.to);
                    }
                }

                @Override
                public boolean onFail(FFExtraParams extra) {
                    return true;
                }
            }, "token", SP.getToken(), "name", text);
        }
    }

    /**
     * Stations of the train in et_train_number, in the order the pickers treat as the route; null
     * means they are not loaded for the current number.
     */
    private ArrayList<TrainStation> trainStations;

    /**
     * 获取车次站点
     *
     * @param runn
     * @param cardInfo
     */
    protected void getTrainsStations(final Runnable runn, final CardInfo cardInfo) {
        // Fetches the stations for the number in et_train_number and stores them in trainStations.
        // With a card, start and end are matched against the recognised names, and any side left
        // unmatched falls back to the first or last station. Without a card, the first and last
        // stations are used. runn runs after the fields are filled but before they are enabled.
        String train_name = et_train_number.getText().toString();
        activity.post("https://api.trainchat.example/api/room/trainstations", "", null, TrainStationResult.class,
                new FFNetWorkCallBack<TrainStationResult>() {

                    @Override
                    public void onSuccess(TrainStationResult response, FFExtraParams extra) {
                        trainStations = response.getData();
                        if (trainStations != null) {
                            if (trainStations.size() > 0) {
                                if (cardInfo != null) {
                                    boolean hasStart = false;
                                    boolean hasEnd = false;
                                    for (int i = 0; i < trainStations.size(); i++) {
                                        // startsWith allows the recognised text to carry extra
                                        // characters after the station name. The loop does not
                                        // break, so when several station names match, the last one
                                        // in route order wins; "AbcX" against "Ab" and then "Abc"
                                        // picks "Abc".
                                        if (cardInfo.TIC_START != null && cardInfo.TIC_START.startsWith(trainStations.get(i).getName())) {
                                            tv_train_start_city.setText(trainStations.get(i).getName());
                                            tv_train_start_city.setTag(trainStations.get(i));
                                            tv_train_time.setText(trainStations.get(i).getTime());
                                            hasStart = true;
                                        }
                                        if (cardInfo.TIC_END != null && cardInfo.TIC_END.startsWith(trainStations.get(i).getName())) {
                                            tv_train_end_city.setText(trainStations.get(i).getName());
                                            tv_train_end_city.setTag(trainStations.get(i));
                                            hasEnd = true;
                                        }
                                    }
                                    if (!hasStart) {
                                        tv_train_start_city.setText(trainStations.get(0).getName());
                                        tv_train_start_city.setTag(trainStations.get(0));
                                        tv_train_time.setText(trainStations.get(0).getTime());
                                    }
                                    if (!hasEnd) {
                                        tv_train_end_city.setText(trainStations.get(trainStations.size() - 1).getName());
                                        tv_train_end_city.setTag(trainStations.get(trainStations.size() - 1));
                                    }
                                } else {
                                    tv_train_start_city.setText(trainStations.get(0).getName());
                                    tv_train_start_city.setTag(trainStations.get(0));
                                    tv_train_time.setText(trainStations.get(0).getTime());
                                    tv_train_end_city.setText(trainStations.get(trainStations.size() - 1).getName());
                                    tv_train_end_city.setTag(trainStations.get(trainStations.size() - 1));
                                }
                            }
                            // This runs even when the list is empty. The date is reset to today
                            // after runn, overwriting any earlier date pick.
                            if (runn != null)
                                runn.run();
                            tv_train_date.setText(sdf_date.format(new Date()));

                            // Fields are enabled only when data is non-null; a null list leaves
                            // trainStations null, so the next city click fetches again.
                            tv_train_start_city.setEnabled(true);
                            tv_train_seat_leave.setEnabled(true);
                            tv_train_end_city.setEnabled(true);
                            tv_train_time.setEnabled(true);
                            tv_train_date.setEnabled(true);
                            tv_train_car.setEnabled(true);
                            et_train_seat.setEnabled(true);
                        }
                    }

                    @Override
                    public boolean onFail(FFExtraParams extra) {
                        return false;
                    }
                }, "token", SP.getToken(), "train", train_name);
    }

    /**
     * Response wrapper whose data is the station list read by getTrainsStations.
     */
    public static class TrainStationResult extends BaseResult {
        private ArrayList<TrainStation> data;

        public ArrayList<TrainStation> getData() {
            return data;
        }

        public void setData(ArrayList<TrainStation> data) {
            this.data = data;
        }
    }


    /**
     * Runs ticket recognition on a background thread. It saves the bitmap to rec.jpg in the cache
     * dir, reloads it bounded by the display height in RGB_565, runs the engine, and on success
     * stores the fields in the static cardInfo. callBack receives a null bitmap and the saved path
     * on the UI thread after both success and failure.
     */
    public void ImageCrop(final Bitmap bitmap, final FFImageCallBack callBack) {


        new Thread() {
            public void run() {
                TStatus state;

                String path = FileUitl.getCacheFileDir() + "/" + "rec.jpg";
                FFImageUtil.saveBitmap(path, bitmap);

                // These three markers are written before the engine calls further down, so they
                // record that the thread started, not that each step finished.
                if (isOpenLog) {
                    WriteFile("MyThread TR_LoadMemBitMap\n");
                }

                if (isOpenLog) {
                    WriteFile("MyThread TR_RECOCR\n");
                }

                if (isOpenLog) {
                    WriteFile("MyThread TR_FreeImage\n");
                }

                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                // Both bounds are the display height; reloading through the file gives the engine
                // a bounded RGB_565 bitmap instead of the caller's.
                Bitmap bmp = FFImageUtil.bitmapFromPath(path, FFUtils.getDisHight(), FFUtils.getDisHight(), opt);
                state = TStatus.TR_FAIL;

                // The engine holds one image at a time: load, recognise, optionally save, then
                // free. Field values are read after the free, from the recognition result.
                activity.engineDemo.TR_LoadMemBitMap(bmp);
                TStatus isRecSucess = activity.engineDemo.TR_RECOCR();
                // The debug image is saved once the engine holds the bitmap, before it is freed.
                if (isOpenLog) {
                    String jpgNameString = System.currentTimeMillis() + ".jpg";
                    WriteFile("MyThread TR_SaveImage path = " + jpgNameString + "\n");
                    activity.engineDemo.TR_SaveImage(GlobalData.saveImgPath + jpgNameString);
                }
                /* 释放Image */
                activity.engineDemo.TR_FreeImage();

                /* 获取识别的结果 */
                if (isRecSucess == TStatus.TR_OK) {
                    String TIC_START = activity.engineDemo.TR_GetOCRFieldStringBuf(TFieldID.TIC_START);
                    String TIC_NUM = activity.engineDemo.TR_GetOCRFieldStringBuf(TFieldID.TIC_NUM);
                    String TIC_END = activity.engineDemo.TR_GetOCRFieldStringBuf(TFieldID.TIC_END);
                    String TIC_TIME = activity.engineDemo.TR_GetOCRFieldStringBuf(TFieldID.TIC_TIME);
                    String TIC_SEAT = activity.engineDemo.TR_GetOCRFieldStringBuf(TFieldID.TIC_SEAT);
                    String TIC_NAME = activity.engineDemo.TR_GetOCRFieldStringBuf(TFieldID.TIC_NAME);

                    cardInfo = new CardInfo();
                    // A trailing 站 is removed so the name can prefix-match the server's station
                    // names in getTrainsStations; "X站" becomes "X". Null or empty text, and text
                    // without the suffix, pass through unchanged.
                    cardInfo.TIC_START = FFUtils.isStringEmpty(TIC_START) || !TIC_START.endsWith("站") ? TIC_START : TIC_START.substring(0, TIC_START.length() - 1);
                    cardInfo.TIC_NUM = TIC_NUM;
                    cardInfo.TIC_END = FFUtils.isStringEmpty(TIC_END) || !TIC_END.endsWith("站") ? TIC_END : TIC_END.substring(0, TIC_END.length() - 1);
                    cardInfo.TIC_TIME = TIC_TIME;
                    cardInfo.TIC_SEAT = TIC_SEAT;
                    cardInfo.TIC_NAME = TIC_NAME;

                } else {

                    // On failure cardInfo keeps whatever value it already had, which may be null.
                    APP.showToast("识别失败", null);
                }


                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callBack.imageLoaded(null, path);

                    }
                });


            }

        }.start();


    }

    /**
     * 通过车次建立聊天室
     *
     * @param param
     */
    public void upload(String param) {
        // With a null param, validates the visible manual form and posts it to create or join a
        // room; this shared callBack then stores the room, saves the seat details into the stored
        // user and switches to chat. With a non-null param, sends the recognised cardInfo for
        // verification and, on success, prefills the manual form for the user to confirm.
        FFNetWorkCallBack<ScanTicketResult> callBack = new FFNetWorkCallBack<ScanTicketResult>() {

            @Override
            public void onSuccess(ScanTicketResult response, FFExtraParams extra) {
                // A null data leaves the screen as it is; only a returned room moves to chat.
                train = response.getData();
                if (train != null) {
                    LoginData user = SP.getUser();
                    user.setSeat_level(tv_train_seat_leave.getText().toString());
                    user.setSeat_num(et_train_seat.getText().toString());
                    user.setCarriage(tv_train_car.getText().toString());
                    // The train-form seat fields are written into the stored user before the IM
                    // client is set up.
                    SP.setUser(user);
                    adapter.setClient();
                    // cb_keytab is checked on joining a room, and unchecked in onTrainOver and
                    // when onCheck finds no current room.
                    activity.cb_keytab.setChecked(true);

                    refreshTabsByStatus(STATUS_CHAT);
                }
            }

            @Override
            public boolean onFail(FFExtraParams extra) {
                if (param != null)
                    refreshTabsByStatus(STATUS_INPUT);
                return false;
            }
        };
        if (param != null) {
            // Held in a local because onResum sets cardInfo to null right after calling
            // upload(""), before this request completes.
            CardInfo card = cardInfo;
            activity.post("https://api.trainchat.example/api/room/checkTrain", "正在验证", null,
                    new FFNetWorkCallBack<BaseResult>() {
                        // Linear membership test that returns false when either the array or the
                        // value is null and stops comparing after the first match.
                        public <T> boolean has(T[] arr, T val) {
                            boolean bo = false;
                            if (arr != null && val != null) {
                                for (T t : arr) {
                                    if (bo)
                                        continue;
                                    if (t == val || t.equals(val)) {
                                        bo = true;
                                    }
                                }
                            }
                            return bo;
                        }

                        @Override
                        public void onSuccess(BaseResult response, FFExtraParams extra) {

                            // Order matters: setting the number fires the watcher, which clears
                            // the cities and trainStations. getTrainsStations must come after it,
                            // and it reads this new number.
                            refreshTabsByStatus(STATUS_INPUT);
                            et_train_number.setText(card.TIC_NUM);
                            getTrainsStations(null, card);
                            chat_tv_title.setText("信息确认");
                            tv_train_car.setText("01");
                            if (card.TIC_SEAT != null) {
                                String seat = card.TIC_SEAT;
                                // Seat text is split on 车 and 号: "05车012号" gives carriage "05" and
                                // seat "012". Without 车 the carriage stays "01", and without 号 the
                                // seat field keeps its text.
                                if (seat.contains("车")) {
                                    tv_train_car.setText(seat.substring(0, seat.indexOf("车")));
                                    seat = seat.substring(seat.indexOf("车") + 1);
                                }
                                if (seat.contains("号")) {
                                    et_train_seat.setText(seat.substring(0, seat.indexOf("号")));
                                }
                            }
                            // A recognised class outside trainLevel, or no class at all, becomes
                            // 硬座.
                            tv_train_seat_leave.setText(has(trainLevel, card.TIC_LEVEL) ? card.TIC_LEVEL : "硬座");
                        }

                        @Override
                        public boolean onFail(FFExtraParams extra) {

                            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle("额～小路没认出来，只能麻烦你手动输入咯～");
                            builder.setNegativeButton("确定",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            refreshTabsByStatus(STATUS_INPUT);
                                            // Same defaults as the success branch except the seat,
                                            // which shows "--"; 次 is removed from the number, so
                                            // "K12次" becomes "K12".
                                            et_train_number.setText(card.TIC_NUM.replaceAll("次", ""));
                                            tv_train_car.setText("01");
                                            et_train_seat.setText("--");
                                            tv_train_seat_leave.setText("硬座");
                                        }
                                    });
                            builder.setCancelable(false);
                            builder.create().show();

                            return true;
                        }
                    }, "token", SP.getToken(),
                    "param", JSON.toJSONString(card));
        } else {
            if (rb_input_train.isChecked()) {
                // Every train field must be non-empty before anything is sent.
                if (tv_train_car.length() == 0 || et_train_seat.length() == 0
                        || et_train_seat.getText().equals("--") || tv_train_seat_leave.length() == 0
                        || tv_train_start_city.length() == 0 || tv_train_end_city.length() == 0
                        || tv_train_date.length() == 0 || tv_train_time.length() == 0) {
                    APP.showToast("请输入完整", null);
                    return;
                }
                // Both tags are set together with the city text by the station pickers and by
                // getTrainsStations.
                TrainStation end_sta = (TrainStation) tv_train_end_city.getTag();
                TrainStation begin_sta = (TrainStation) tv_train_start_city.getTag();
                // begintime is in Unix seconds: date and time are joined as "yyyy-MM-dd HH:mm",
                // parsed with sdf in the device time zone, and the milliseconds are divided by
                // 1000. A parse failure is only printed and nothing is sent. type 0 marks a train.
                try {
                    activity.post("https://api.trainchat.example/api/room/createroom", "正在获取...", null,
                            ScanTicketResult.class, callBack, "token", SP.getToken(),
                            "name", et_train_number.getText().toString(), "carriage", tv_train_car.getText().toString(),
                            "seat_num", et_train_seat.getText().toString(), "seat_level", tv_train_seat_leave
                                    .getText().toString(), "from", tv_train_start_city.getText()
                                    .toString(), "to", tv_train_end_city.getText().toString(), "end_num",
                            end_sta.getNum(), "endtime", end_sta
                                    .getTime(), "begin_num", begin_sta.getNum(),
                            "begintime", sdf.parse(
                                    tv_train_date.getText().toString() + " " + tv_train_time.getText().toString()
                            ).getTime() / 1000L, "type", 0);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                if (et_air_number.length() == 0 || et_air_from.length() == 0 || et_air_to.length() == 0 || et_air_seat.length() == 0
                        || et_air_seat.getText().equals("--") || tv_air_level.length() == 0
                        || tv_air_date.length() == 0 || tv_air_time.length() == 0) {
                    APP.showToast("请输入完整", null);
                    return;
                }

                try {
                    // type 1 marks a flight; the class text goes both as seat_level and as
                    // carriage, and no station numbers are sent.
                    activity.post("https://api.trainchat.example/api/room/createroom", "正在获取...", null,
                            ScanTicketResult.class, callBack, "token", SP.getToken(),
                            "name", et_air_number.getText().toString(), "seat_num", et_air_seat.getText()
                                    .toString(), "from", et_air_from.getText().toString(), "to",
                            et_air_to.getText().toString(), "seat_level",
                            tv_air_level.getText().toString(),
                            "begintime", sdf.parse(
                                    tv_air_date.getText().toString() + " " + tv_air_time.getText().toString()
                            ).getTime() / 1000L, "type", 1,

                            "carriage", tv_air_level.getText().toString());

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * isCheck is true between onCheck and onDisCheck. isCheckedOnce limits the current-room fetch
     * in onCheck to one request until onActivityResult resets it.
     */
    boolean isCheck = false;
    boolean isCheckedOnce = false;

    /**
     * True only when the ticket engine was accepted in onCreate, the device reports a camera, and
     * the SDK level is at most maxVersion.
     */
    private boolean checkCameraHardware() {
        if (ret == TStatus.TR_OK && APP.app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && Build.VERSION.SDK_INT <= maxVersion) {
            // this device has a camera

            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /**
     * The only place status changes. A scan request falls back to input when checkCameraHardware
     * fails. Chat needs train to be non-null, since it reads the room name, type, offtime and
     * member count.
     */
    private void refreshTabsByStatus(int status) {
        if (status == STATUS_SCAN && !checkCameraHardware()) {
            APP.showToast("相机不可用", null);
            status = STATUS_INPUT;
        }
        this.status = status;
        chat_tv_title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        switch (status) {


            case STATUS_CHAT:
                frame_tab_chat_chat.setVisibility(View.VISIBLE);
                frame_tab_chat_input.setVisibility(View.GONE);
                frame_tab_chat_scan.setVisibility(View.GONE);
                chat_iv_change_train.setVisibility(View.VISIBLE);
                chat_tv_title.setText(train.getName());
                tv_time_to_leavel.setText(train.getType() == 0 ? "距您下车还有" : "距您下飞机还有");
                // offtime is in seconds, so the current time is converted from milliseconds before
                // subtracting.
                tv_overtime.setText(getTime(train.getOfftime() - System.currentTimeMillis() / 1000L));
                // The previous countdown timer is kept in tv_overtime's tag and cancelled here, so
                // re-entering chat does not stack timers on the label.
                if (tv_overtime.getTag() != null)
                    ((Timer) (tv_overtime.getTag())).cancel();
                final Timer timer = new Timer();
                // First tick after one second, then every second, on the Timer's own thread; the
                // label update is posted to the UI thread because getTime changes views.
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // The timer stops itself once the activity is destroyed or the room is
                        // cleared, and removes its tag so it is not cancelled again later.
                        if (activity.getDestroyed() || train == null) {
                            timer.cancel();
                            tv_overtime.setTag(null);
                            return;
                        }

                        APP.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // train is checked again because it can be cleared between the
                                // timer tick and this posted run.
                                if (train != null) {
                                    long offtime = train.getOfftime();
                                    long now = System.currentTimeMillis() / 1000L;
                                    tv_overtime.setText(getTime(offtime - now));
                                }
                            }
                        });
                    }
                }, 1000, 1000);
                tv_online_number.setText(train.getUser_nums() + "");
                tv_overtime.setTag(timer);
                btn_rescan.setVisibility(View.GONE);
                chat_ib_userinfo.setVisibility(View.VISIBLE);
                break;
            case STATUS_SCAN:
                frame_tab_chat_chat.setVisibility(View.GONE);
                frame_tab_chat_input.setVisibility(View.GONE);
                frame_tab_chat_scan.setVisibility(View.VISIBLE);
                chat_tv_title.setText("进入聊天室");
                chat_iv_change_train.setVisibility(View.GONE);
                btn_rescan.setVisibility(View.GONE);
                chat_ib_userinfo.setVisibility(View.GONE);
                break;
            case STATUS_NONE:
                frame_tab_chat_chat.setVisibility(View.GONE);
                chat_iv_change_train.setVisibility(View.GONE);
                frame_tab_chat_input.setVisibility(View.GONE);
                frame_tab_chat_scan.setVisibility(View.GONE);
                chat_tv_title.setText("聊天");
                btn_rescan.setVisibility(View.GONE);
                chat_ib_userinfo.setVisibility(View.GONE);
                break;
            case STATUS_INPUT:
                frame_tab_chat_chat.setVisibility(View.GONE);
                frame_tab_chat_input.setVisibility(View.VISIBLE);
                frame_tab_chat_scan.setVisibility(View.GONE);
                chat_iv_change_train.setVisibility(View.GONE);
                chat_tv_title.setText("信息确认");
                btn_rescan.setVisibility(View.VISIBLE);
                chat_ib_userinfo.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Registered as the title's click listener in onCreate, but it does nothing.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Seat field of the train form, filled by the seat wheel dialog or from the scanned ticket.
     */
    private TextView et_train_seat;

    /**
     * Latest vote dialog created by onPushMessage.
     */
    private MyEnsureDialog dialog;

    private int status = STATUS_NONE;

    /**
     * Formats remaining seconds as zero-padded H:M:S and switches the arrival views. 3725 gives
     * hour 1, minute 125 / 60 = 2 and seconds 5, so "01:02:05"; 360000 gives "100:00:00", since
     * hours are padded only below 10. Zero or less shows the arrived text and hides the countdown
     * label. It touches views, so callers run it on the UI thread.
     */
    public String getTime(long second) {
        String time;

        if (second <= 0) {
            tv_time_to_leavel.setVisibility(View.INVISIBLE);
            tv_word.setVisibility(View.VISIBLE);
            iv_word.setVisibility(View.GONE);
            time = "您已到站";
        } else {
            tv_word.setVisibility(View.GONE);
            iv_word.setVisibility(View.VISIBLE);
            tv_time_to_leavel.setVisibility(View.VISIBLE);
            int hour = (int) (second / 60 / 60);
            String hourStr;
            if (hour < 10) {
                hourStr = "0";
            } else {
                hourStr = "";
            }
            int minute = (int) (second % (60 * 60) / 60);
            String minuteStr;
            if (minute < 10) {
                minuteStr = "0";
            } else {
                minuteStr = "";
            }

            int seconds = (int) (second % 60);
            String secondsStr;
            if (seconds < 10) {
                secondsStr = "0";
            } else {
                secondsStr = "";
            }
            time = hourStr + hour + ":" + minuteStr + minute + ":" + secondsStr + seconds;
        }
        return time;
    }

    /**
     * Leaves the room locally. It clears train, so the countdown timer stops at its next tick,
     * unchecks cb_keytab and returns to scan, or to input when the camera cannot be opened.
     */
    private void onTrainOver() {
        train = null;
        activity.cb_keytab.setChecked(false);
        if (!CameraHelper.canSupportCamera(activity)) {
            activity.showToast("相机打开失败!", null);
            refreshTabsByStatus(STATUS_INPUT);
        } else {
            refreshTabsByStatus(STATUS_SCAN);
        }
    }

    /**
     * Runs on entry: redraws the chat list, replays any push deferred while isCheck was false,
     * then refreshes by status. A scan screen rechecks the camera. Otherwise the current room is
     * fetched once, and later entries in chat only check whether the room has ended.
     */
    @Override
    public void onCheck() {
        adapter.adapter.notifyDataSetChanged();
        isCheck = true;
        // isCheck is already true here, so onPushMessage shows the dialog now and clears the
        // stored message.
        if (pushMessage != null) {
            onPushMessage(pushMessage);
        }
        if (status == STATUS_SCAN) {
            if (!CameraHelper.canSupportCamera(activity)) {
                activity.showToast("相机打开失败!", null);
                refreshTabsByStatus(STATUS_INPUT);
            } else {
                refreshTabsByStatus(STATUS_SCAN);
            }
        } else if (!isCheckedOnce) {
            isCheckedOnce = true;
            // Asks the server for this token's current room: a room moves to chat, and no room
            // resets cb_keytab and goes to scan or input. isCheckedOnce is set before the request,
            // so a failure is not retried on the next entry.
            activity.post("https://api.trainchat.example/api/room/getnowroom", "", null,
                    GetTrainMessageResult.class,
                    new FFNetWorkCallBack<GetTrainMessageResult>() {

                        @Override
                        public void onSuccess(
                                GetTrainMessageResult response, FFExtraParams extra) {
                            train = response.getData();

                            if (train != null) {
                                adapter.setClient();
                                refreshTabsByStatus(STATUS_CHAT);
                            } else {
                                activity.cb_keytab.setChecked(false);
                                if (!CameraHelper.canSupportCamera(activity)) {
                                    activity.showToast("相机打开失败!", null);
                                    refreshTabsByStatus(STATUS_INPUT);
                                } else {
                                    refreshTabsByStatus(STATUS_SCAN);
                                }
                            }
                        }

                        @Override
                        public boolean onFail(FFExtraParams extra) {
                            isCheckedOnce = true;
                            return false;
                        }
                    }, "token", SP.getToken());

        } else if (status == STATUS_CHAT) {
            long offtime = train.getOfftime();
            long now = System.currentTimeMillis() / 1000L;
            // A room whose offtime has passed is left when onCheck next runs; the countdown by
            // itself only shows the arrived text.
            if (offtime - now < 0) {
                onTrainOver();
            }
        }
    }

    @Override
    public void onDisCheck() {
        isCheck = false;
    }

    /**
     * Handles a ticket scan result once. A successful card is sent for verification through
     * upload(""); otherwise a notice asks for manual entry. cardInfo is cleared afterwards, so the
     * same scan is not processed twice.
     */
    @Override
    public void onResum() {
        super.onResum();
        if (adapter != null && adapter.adapter != null) {
            adapter.adapter.notifyDataSetChanged();
        }
        if (cardInfo != null) {
            if (cardInfo.issuccess) {
                upload("");
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("额～小路没认出来，只能麻烦你手动输入咯～");
                // The notice's only button just closes it, and the user continues on whichever
                // screen is showing.
                builder.setNegativeButton("确定",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });
                builder.setCancelable(false);
                builder.create().show();
            }
            cardInfo = null;
        }
    }

    /**
     * Handles the two room screens and delegates other request codes. An OK from the train
     * selection screen (0x1DC) clears isCheckedOnce and reruns onCheck so the new room is fetched.
     * An OK from the members screen (0x1DD) with action "tuichu" leaves the room. Both codes
     * return true whatever the result.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCodoe, Intent data) {
        if (requestCode == 0x1DC) {
            if (resultCodoe == Activity.RESULT_OK) {
                isCheckedOnce = false;
                onCheck();
            }
        } else if (requestCode == 0x1DD) {
            if (resultCodoe == Activity.RESULT_OK) {
                if (data != null && data.getAction() != null && "tuichu".equals(data.getAction())) {
                    onTrainOver();
                }
            }
        } else {
            return super.onActivityResult(requestCode, resultCodoe, data);
        }
        return true;
    }

    /**
     * Set in onCreate and cleared in onDestory; the static entry points do nothing while it is
     * null.
     */
    public static ChatFragment instance = null;

    public static void onout() {
        if (instance != null) {
            instance.onOut();
        }
    }

    /**
     * train must be non-null here, because its name goes into the toast.
     */
    private void onOut() {
        APP.showToast("您已被踢出聊天室:" + train.getName(), null);
        onTrainOver();
    }

    /**
     * Latest push received while isCheck was false; a newer one replaces it rather than queueing.
     */
    private PushMessage pushMessage;

    public static void onPush(PushMessage pushMessage) {
        if (instance != null) {
            instance.onPushMessage(pushMessage);
        }
    }

    private void onPushMessage(final PushMessage pushMessage) {
        // Only pushes whose room id matches the current room are handled; others are dropped.
        if (train != null && pushMessage.getRoom_id() == train.id) {
            if (!isCheck) {
                this.pushMessage = pushMessage;
            } else {
                this.pushMessage = null;
                // The other-member count excludes the current user and never goes below zero. For
                // example, user_nums 5 gives "4" and user_nums 0 gives "0". The three buttons send
                // vote status 1, 2 and 3 through tou.
                // Each dialog's buttons close that dialog: the field holds only the latest one.
                final MyEnsureDialog[] shown = new MyEnsureDialog[1];
                dialog = shown[0] = new MyEnsureDialog(activity, pushMessage.getFrom_name(), pushMessage.getTo_name(), pushMessage.getMsg(), "0", Math.max(0, train.getUser_nums() - 1) + "", new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        tou(1, pushMessage);
                        shown[0].dismiss();
                    }
                }, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        tou(2, pushMessage);
                        shown[0].dismiss();
                    }
                }, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        tou(3, pushMessage);
                        shown[0].dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Overload for member-count refresh pushes; like the vote overload, it reaches the fragment
     * through instance.
     */
    public static void onPush(RefreshClass msg) {
        if (instance != null) {
            instance.onPushMessage(msg);
        }
    }

    private void onPushMessage(RefreshClass msg) {
        // Member-count updates are matched by object id rather than room id; the new count also
        // feeds the other-member figure of later vote dialogs.
        if (train != null && msg.getObject_id().equals(train.getObject_id())) {
            train.setUser_nums(msg.getNum());
            tv_online_number.setText(train.getUser_nums() + "");
        }
    }

    /**
     * One stop of a route. name is matched against ticket text, time serves as departure or end
     * time, and num is sent as begin_num or end_num.
     */
    public static class TrainStation {
        private String name;
        private String time;
        private int num;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public int getNum() {
            return num;
        }

        public void setNum(int num) {
            this.num = num;
        }

    }


    /**
     * Response wrapper for the current-room request made in onCheck.
     */
    public static class GetTrainMessageResult extends BaseResult {
        private ScanTicketData data;

        public ScanTicketData getData() {
            return data;
        }

        public void setData(ScanTicketData data) {
            this.data = data;
        }

    }

    /**
     * Ticket fields recognised by the engine, serialised as JSON for the verification request; in
     * onResum, issuccess decides whether they are sent.
     */
    public static class CardInfo {
        public String TIC_START;
        public String TIC_NUM;
        public String TIC_END;
        public String TIC_TIME;
        public String TIC_SEAT;
        public String TIC_LEVEL;
        public String TIC_NAME;
        public boolean issuccess;

        /**
         * One labelled line per field for display; null fields print as "null".
         */
        @Override
        public String toString() {
            String str = "";
            str = str + "发车时间    :        " + TIC_TIME;
            str = str + "\n姓名            :        " + TIC_NAME;
            str = str + "\n等级            :        " + TIC_LEVEL;
            str = str + "\n车次            :        " + TIC_NUM;
            str = str + "\n座位            :        " + TIC_SEAT;
            str = str + "\n始发站        :        " + TIC_START;
            str = str + "\n终点站        :        " + TIC_END;
            return str;
        }
    }

    /**
     * Flight details from the lookup in air(); date and time go straight into the form's text
     * fields.
     */
    public static class AirData {
        public String date;
        public String time;
        public String from;
        public String to;
    }

    public static class AirResult extends BaseResult {
        public AirData data;
    }

}
