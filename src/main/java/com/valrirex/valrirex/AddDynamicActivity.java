/*
 * Builds and sends a new post made of text, up to nine photos, an optional location, an optional
 * train or flight name and a visibility setting. onCreate first fetches the current train or
 * flight name, then wires the publish menu, the nine photo tiles, the location button and the
 * visibility radio group. Photos arrive through onActivityResult, either from the gallery picker
 * or the camera, and are appended to ivs_img by onRecivePicture, which then redraws the tiles via
 * initImages. Publishing reads the shared widget state (image paths, checkbox, location tag,
 * permission tag, users) and either uploads the files or posts the text alone, closing the screen
 * on success.
 */
package com.valrirex.valrirex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenvabex.framework.appbase.BaseActivity;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.zenvabex.framework.select_picture.AllFolderImagesActivity;
import com.zenvabex.framework.select_picture.NativeImageLoader;
import com.zenvabex.framework.utils.FFUtils;
import com.valrirex.valrirex.adapter.MyBaseAdapter;
import com.valrirex.valrirex.fragment.DynamicFragment;
import com.valrirex.valrirex.resultbean.BaseResult;

import java.io.File;
import java.util.ArrayList;

/**
 * Registers itself as the listener of rg_permission so that onCheckedChanged keeps the permission
 * checkbox's label and tag in step with the chosen radio button.
 */
public class AddDynamicActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    /**
     * Request codes that route onActivityResult; the location picker uses the literal 1010 instead
     * of a constant.
     */
    private static final int SELECT_PIC = 100;
    private static final int CAMERA = 200;
    private static final int SELECT_USER1 = 300;
    private static final int SELECT_USER2 = 400;
    private ImageView tv_addDynamic1, tv_addDynamic2, tv_addDynamic3, tv_addDynamic4, tv_addDynamic5
            , tv_addDynamic6, tv_addDynamic7, tv_addDynamic8, tv_addDynamic9;
    /**
     * Tile views in display order; index i shows the image whose path is ivs_img[i].
     */
    private ImageView[] ivs;
    /**
     * Paths of the chosen images, filled from index 0 upward; only the first selectedImageSum
     * entries are set, and the array size caps a post at nine photos.
     */
    private String[] ivs_img = new String[9];
    /**
     * Count of filled entries in ivs_img, and also the index of the "add" tile while it is below
     * 9.
     */
    private int selectedImageSum = 0;
    private EditText et_content;
    private Button btn_location;
    private CheckBox cb_train_vis;
    private CheckBox permission;
    private RadioGroup rg_permission;
    private View ll_check_container;
    private RadioButton rb_public;
    private RadioButton rb_private;
    private RadioButton rb_part_vis;
    private RadioButton rb_part_invis;
    private RadioButton last;
    /**
     * Friend list returned by CheckFriendsActivity and sent as rights_users; it starts empty and
     * becomes null when the picker returns nothing.
     */
    private String users = "";
    /**
     * Set only when the startup request returns a non-empty name, so publishing sends an empty
     * train_name while it is null.
     */
    protected Resons.Datadd train;
    /**
     * File the camera app is asked to write into; it survives recreation through
     * onSaveInstanceState.
     */
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_dynamic);
        // Restores the camera target so a CAMERA result delivered after the activity was recreated
        // can still find the photo.
        if (savedInstanceState != null)
            path = savedInstanceState.getString("path");
       // Asks the server for the current train or flight; the checkbox and view1 stay hidden
       // unless a non-empty name comes back.
       post("https://api.demo.example/api/show/getnowtrainname", "", null, Resons.class, new FFNetWorkCallBack<Resons>() {

           @Override
           public void onSuccess(Resons response, FFExtraParams extra) {
               if (response.getData() == null) return;
               Resons.Datadd bean = response.getData();
               if (bean == null || FFUtils.isStringEmpty(bean.getName())) return;
               train = bean;
               findViewById(R.id.view1).setVisibility(View.VISIBLE);
               // Type 0 selects the first label; any other type selects the second one.
               if (train.getType() == 0)
                   cb_train_vis.setText("显示本车次");
               else
                   cb_train_vis.setText("显示本航班");
               cb_train_vis.setVisibility(View.VISIBLE);
           }

           @Override
           public boolean onFail(FFExtraParams extra) {
               return false;
           }
       }, "token", SP.getToken());
        // Publishing needs some text or at least one photo; with neither, only a toast is shown.
        addMenu("发布", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    if (et_content.length() == 0 && selectedImageSum == 0) {
                        showToast("请选择图片", null);
                    } else {
                        if (selectedImageSum != 0) {
                            // Turns the first selectedImageSum paths into File objects, e.g. two
                            // picked photos give files[0] and files[1] from ivs_img[0] and
                            // ivs_img[1].
                            File[] files = new File[selectedImageSum];
                            for (int i = 0; i < selectedImageSum; i++) {
                                files[i] = new File(ivs_img[i]);
                            }
                            // Multipart upload with the same fields as the text-only post:
                            // train_name only when the checkbox is ticked and a train was loaded,
                            // position only when the location tag holds a non-empty id, rights
                            // from the permission tag (0 to 3) and rights_users from users.
                            getNetWork().upload(
                                    "https://api.demo.example/api/show/addshow",
                                    "正在发布...",
                                    new FFExtraParams().setProgressDialogcancelAble(false),
                                    new FFNetWorkCallBack<BaseResult>() {

                                        @Override
                                        public void onSuccess(BaseResult response, FFExtraParams extra) {
                                            // Asks the feed fragment to reload so the new post
                                            // appears, then closes this screen.
                                            DynamicFragment.refresh();
                                            finish();

                                        }

                                        @Override
                                        public boolean onFail(FFExtraParams extra) {
                                            return false;
                                        }
                                    },
                                    BaseResult.class,
                                    files,
                                    "token",
                                    SP.getToken(),
                                    "train_name",
                                    cb_train_vis.isChecked() && train != null ?  train.getName() : "",
                                    "position",
                                    btn_location.getTag() == null || ((String) btn_location.getTag()).equals("") ? "" : btn_location.getText(),
                                    "content",
                                    et_content.getText().toString(),
                                    "rights",
                                    permission.getTag(),
                                    "rights_users",
                                    users);
                            // Stops here so the text-only post below is not sent as well.
                            return;
                        }
                        // Text-only path, taken when no photos were picked; same fields as the
                        // upload except the files.
                        post("https://api.demo.example/api/show/addshow",
                                "正在发布...",
                                new FFExtraParams().setProgressDialogcancelAble(false),
                                BaseResult.class, new FFNetWorkCallBack<BaseResult>() {

                                    @Override
                                    public void onSuccess(BaseResult response, FFExtraParams extra) {
                                            DynamicFragment.refresh();
                                        finish();


                                    }

                                    @Override
                                    public boolean onFail(FFExtraParams extra) {
                                        return false;
                                    }
                                }, "token",
                                SP.getToken(),
                                "train_name",
                                cb_train_vis.isChecked() && train != null ? train.getName() : "",
                                "position",
                                btn_location.getTag() == null || ((String) btn_location.getTag()).equals("") ? "" : btn_location.getText(),
                                "content",
                                et_content.getText().toString(),
                                "rights",
                                permission.getTag(),
                                "rights_users",
                                users);
                    }

            }
        });
        et_content = (EditText) findViewById(R.id.et_content);
        ll_check_container = findViewById(R.id.ll_check_container);
        tv_addDynamic1 = (ImageView) findViewById(R.id.tv_addDynamic1);
        tv_addDynamic2 = (ImageView) findViewById(R.id.tv_addDynamic2);
        tv_addDynamic3 = (ImageView) findViewById(R.id.tv_addDynamic3);
        tv_addDynamic4 = (ImageView) findViewById(R.id.tv_addDynamic4);
        tv_addDynamic5 = (ImageView) findViewById(R.id.tv_addDynamic5);
        tv_addDynamic6 = (ImageView) findViewById(R.id.tv_addDynamic6);
        tv_addDynamic7 = (ImageView) findViewById(R.id.tv_addDynamic7);
        tv_addDynamic8 = (ImageView) findViewById(R.id.tv_addDynamic8);
        tv_addDynamic9 = (ImageView) findViewById(R.id.tv_addDynamic9);
        rg_permission = (RadioGroup) findViewById(R.id.rg_permission);
        ivs = new ImageView[]{tv_addDynamic1,
                tv_addDynamic2,
                tv_addDynamic3,
                tv_addDynamic4,
                tv_addDynamic5,
                tv_addDynamic6,
                tv_addDynamic7,
                tv_addDynamic8,
                tv_addDynamic9
        };
        // Tile side length: the display width less getPx(22), split into four, less getPx(8); e.g.
        // with a width of 1080 and getPx(22) returning 66, k is 1014/4 = 253 minus getPx(8).
        int k = FFUtils.getDisWidth() - FFUtils.getPx(5 * 2 + 12);
        k = k / 4 - FFUtils.getPx(8);
        for (ImageView i : ivs) {
            i.getLayoutParams().width = k;
            i.getLayoutParams().height = k;
            i.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tag true marks the "add" tile and opens the source dialog; tag false marks a
                    // filled tile, which opens a full-size preview instead. initImages sets this
                    // tag on every tile it shows.
                    Boolean isCheck = (Boolean) v.getTag();
                    if (isCheck) {
                        final AlertDialog.Builder budBuilder = new AlertDialog.Builder(AddDynamicActivity.this);
                        View view = LayoutInflater.from(AddDynamicActivity.this).inflate(R.layout.dialog_select_opt, null);
                        final Dialog dialog = budBuilder.create();
                        dialog.show();
                        dialog.setContentView(view);
                        // The dialog is 65% of the display width and its height is 70% of that
                        // width.
                        int width = (int) (FFUtils.getDisWidth() * 0.65);
                        dialog.getWindow().setLayout(width, (int) (width * 0.7));
                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                        ListView listview = (ListView) view.findViewById(R.id.lv_dialog_select_opt);
                        Button dialog_name_btn_cancle = (Button) view.findViewById(R.id.dialog_name_btn_cancle);
                        ArrayList<String> list = new ArrayList<String>();
                        list.add("相册选取");
                        list.add("拍照");
                        listview.setAdapter(new MyBaseAdapter<DialogHolder, String>(AddDynamicActivity.this, DialogHolder.class, R.layout.item_dialog_select_opt, list) {
                            @Override
                            public void initView(DialogHolder holder, int position, String item) {
                                holder.tv1.setText(item);
                            }
                        });
                        dialog_name_btn_cancle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                dialog.dismiss();
                                if (position == 0)  {
                                    // The gallery picker may return only as many photos as slots
                                    // remain, e.g. 9 - 3 = 6 after three have been chosen.
                                    AllFolderImagesActivity.skipToForResultMutil(AddDynamicActivity.this, SELECT_PIC, 9 - selectedImageSum, "确定");
                                }
                                else {
                                    // Asks the picker for a cache file path and passes it as
                                    // EXTRA_OUTPUT, so the camera writes the full photo there
                                    // instead of returning it in the intent.
                                    path =  AllFolderImagesActivity.getCameraCache();
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile((new File(path))));
                                    startActivityForResult(intent, CAMERA);
                                }
                            }
                        });
                    } else {
                        // Filled tiles keep their image path under the btn_ingone key, set in
                        // initImages.
                        String url = (String) v.getTag(R.id.btn_ingone);
                        startActivity(new Intent(AddDynamicActivity.this, BigPicActivity.class).putExtra("img", url));
                    }
                }
            });
        }
        btn_location = (Button) findViewById(R.id.btn_location);
        cb_train_vis = (CheckBox) findViewById(R.id.cb_train_vis);
        permission = (CheckBox) findViewById(R.id.permission);
        rb_public = (RadioButton) findViewById(R.id.rb_public);
        rb_private = (RadioButton) findViewById(R.id.rb_private);
        rb_part_vis = (RadioButton) findViewById(R.id.rb_part_vis);
        rb_part_invis = (RadioButton) findViewById(R.id.rb_part_invis);
        // Remembers the last public or private choice so a cancelled friend pick from
        // rb_part_invis can fall back to it.
        last = rb_public;
        // Both partial-visibility buttons open the friend picker; the request code tells
        // onActivityResult which button asked.
        rb_part_invis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(CheckFriendsActivity.class, SELECT_USER1);
            }
        });
        rb_part_vis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(CheckFriendsActivity.class, SELECT_USER2);
            }
        });
        btn_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                // Passes the current location id, or an empty string when none was chosen, so the
                // picker can show the existing selection.
                tag = tag == null ? "" : tag;
                startActivityForResult(new Intent(context(), SelectLocationActivity.class).putExtra("selectedId", (String) tag), 1010);
            }
        });

        permission.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The visibility radio buttons are shown only while the permission checkbox is
                // ticked.
                ll_check_container.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        // Default rights value 0, matching the public option, until the radio group reports a
        // change.
        permission.setTag(0);
        rg_permission.setOnCheckedChangeListener(this);
        // Draws the starting state: with no photos, only the first tile is visible and it acts as
        // the "add" tile.
        initImages();
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Maps each radio button to a rights value (public 0, private 1, partly visible 2, partly
        // invisible 3) that is stored as the checkbox tag and sent on publish. Only the public and
        // private cases update last.
        switch (checkedId) {
            case R.id.rb_public:
                last = rb_public;
                permission.setText("公开");
                permission.setTag(0);
                break;
            case R.id.rb_private:
                last = rb_private;
                permission.setText("私密");
                permission.setTag(1);
                break;
            case R.id.rb_part_vis:
                permission.setText("部分可见");
                permission.setTag(2);
                break;
            case R.id.rb_part_invis:
                permission.setText("部分不可见");
                permission.setTag(3);
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", path);
    }

    public static class DialogHolder {
        public TextView tv1;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SELECT_PIC:
                if (resultCode != RESULT_OK)
                    return;
                // The picker returns the chosen paths in the "data" list; each one is added in
                // order until nine are held.
                ArrayList<String> pictures = data.getStringArrayListExtra("data");
                for (String str : pictures) {
                    onRecivePicture(str);
                }
                break;
            case CAMERA:
                if (resultCode != RESULT_OK)
                    return;
                // The camera can report success without writing the file, so the file is checked
                // before it is used.
                if (new File(path).exists())
                    onRecivePicture(path);
                else
                    showToast("保存图片失败！", null);
                break;
            case SELECT_USER1:
                // Cancelling the friend pick for "partly invisible" re-checks the previous public
                // or private button, which fires onCheckedChanged and restores the matching label
                // and tag.
                users = data != null ? data.getStringExtra("users") : null;
                if (users == null) {
                    last.setChecked(true);
                }
                break;
            case SELECT_USER2:
                users = data == null ? null : data.getStringExtra("users");
                if (users == null) {
                    // The listener is detached while rb_public is checked and then invoked by
                    // hand, so the public label and tag 0 are applied through exactly one call.
                    rg_permission.setOnCheckedChangeListener(null);
                    rb_public.setChecked(true);
                    rg_permission.setOnCheckedChangeListener(this);
                    onCheckedChanged(rg_permission, R.id.rb_public);
                }
                break;
            case 1010:
                if (resultCode == RESULT_OK) {
                    // The tag holds the chosen location id; an empty id means the location was
                    // cleared, so the button returns to its default label and publish sends no
                    // position.
                    btn_location.setTag(data.getStringExtra("id"));
                    if (data.getStringExtra("id").length() != 0) {
                        btn_location.setText(data.getStringExtra("location"));
                    } else {
                        btn_location.setText("定位");
                    }
                }
                break;
        }
    }

    private void onRecivePicture(String file) {
        // Photos beyond the ninth are dropped without notice.
        if (selectedImageSum < 9) {
            ivs_img[selectedImageSum] = file;
            selectedImageSum++;
            initImages();
        }
    }

    private void initImages() {
        // Images are decoded at a third of the usable width (less getPx(8)), while onCreate sizes
        // the tiles at a quarter.
        int k = FFUtils.getDisWidth() - FFUtils.getPx(5 * 2 + 12);
        k = k / 3 - FFUtils.getPx(8);
        // Hides every tile after the "add" slot; e.g. with 2 photos, tiles 3 to 8 are hidden,
        // tiles 0 and 1 show images and tile 2 becomes the "add" tile.
        for (int i = selectedImageSum + 1; i < 9; i++) {
            ivs[i].setVisibility(View.GONE);
        }
        for (int i = 0; i < selectedImageSum; i++) {
            NativeImageLoader.loadImage(ivs[i], ivs_img[i], k, k);
            ivs[i].setTag(R.id.btn_ingone, ivs_img[i]);
            ivs[i].setTag(false);
            ivs[i].setVisibility(View.VISIBLE);
        }
        // When nine photos are held there is no "add" tile, so a tenth cannot be requested.
        if (selectedImageSum < 9) {
            ivs[selectedImageSum].setImageResource(R.drawable.asdfasdf);
            ivs[selectedImageSum].setTag(true);
            ivs[selectedImageSum].setVisibility(View.VISIBLE);
        }
    }


    /**
     * Response of the current-train request; data carries the name and a type, and type 0 gives
     * the first checkbox label.
     */
    public static class Resons extends BaseResult {

        private Datadd data;

        public Datadd getData() {
            return data;
        }

        public void setData(Datadd data) {
            this.data = data;
        }

        public static class Datadd {

            private String name;
            private int type;

            public int getType() {
                return type;
            }

            public void setType(int type) {
                this.type = type;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }
        }
    }
}
