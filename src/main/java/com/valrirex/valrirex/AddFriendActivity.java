/*
 * Searches other users by keyword and lists the results, followed by one fixed extra row that
 * leads to the nearby-users screen. The search callback replaces the shared friends list and
 * notifies the adapter. Taps on a result row open that user's profile; a tap on the extra row
 * opens UsersAroundActivity.
 */
package com.valrirex.valrirex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvabex.framework.appbase.BaseActivity;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.zenvabex.framework.imageloader.FFImageLoader;
import com.zenvabex.framework.utils.FFUtils;
import com.valrirex.valrirex.adapter.MyBaseAdapter;
import com.valrirex.valrirex.dbbean.Friend;
import com.valrirex.valrirex.resultbean.SearchFriendResult;

import java.util.ArrayList;
import java.util.List;

public class AddFriendActivity extends BaseActivity {

    private EditText et_search;
    private ListView lv_sesarch_result;
    private Button btn_search;
    /**
     * Backing list shared by the adapter and the click handler; it is only replaced as a whole
     * when a search succeeds.
     */
    private final List<Friend> friends = new ArrayList<Friend>();
    private MyBaseAdapter<AddFriendHolder, Friend> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asd);

        et_search = (EditText) findViewById(R.id.et_search);
        lv_sesarch_result = (ListView) findViewById(R.id.lv_sesarch_result);
        btn_search = (Button) findViewById(R.id.btn_search);
        // The adapter reports one row more than the list holds and gives that last position view
        // type 1 with the item_see_around layout; e.g. with three results, getCount is 4 and
        // position 3 is the extra row.
        adapter = new MyBaseAdapter<AddFriendHolder, Friend>(this, AddFriendHolder.class, R.layout.item_search_friend, friends){

            @Override
            public void initView(AddFriendHolder holder, int position, Friend item) {
                // Returns early when there is no item to bind.
                if (item == null) return;
                // Loads the avatar at getPx(50) square, with R.drawable.alpha as the placeholder.
                FFImageLoader.load_base(AddFriendActivity.this.context(), item.getPic(), holder.iv_avatar, true, FFUtils.getPx(50), FFUtils.getPx(50), R.drawable.alpha, false, null);
                holder.tv_name.setText(item.getName());
                holder.tv_remark.setText(item.getDescribe());
            }

            @Override
            public int getViewTypeCount1() {
                return 2;
            }

            @Override
            public int getCount() {
                return super.getCount() + 1;
            }

            @Override
            public int getItemViewType1(int position) {
                return position == getCount() - 1 ? 1 : 0;
            }

            @Override
            public int getItemViewId(int position) {
                return position == getCount() - 1 ? R.layout.item_see_around : 0;
            }
        };
        lv_sesarch_result.setAdapter(adapter);
        lv_sesarch_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions below friends.size() are search results; the single position after
                // them is the extra row.
                if (position < friends.size())
                    startActivity(new Intent(context(), UserInfoActivity.class).putExtra("uid", adapter.getItem(position).getId()));
                else {
                    startActivity(new Intent(context(), UsersAroundActivity.class));
                }
            }
        });
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty keyword is rejected with a toast and no request is sent.
                if (et_search.length() == 0) {
                    showToast("请输入关键字", null);
                } else {
                    post("https://api.demo.example/api/friend/searchfriend", "正在搜索", null, SearchFriendResult.class, new FFNetWorkCallBack<SearchFriendResult>() {
                        @Override
                        public void onSuccess(SearchFriendResult response, FFExtraParams extra) {
                            // Results replace the previous list rather than being appended.
                            friends.clear();
                            friends.addAll(response.getData());
                            adapter.notifyDataSetChanged();

                        }

                        @Override
                        public boolean onFail(FFExtraParams extra) {
                            return false;
                        }
                    }, "token", SP.getToken(), "keywords", et_search.getText().toString());
                }
            }
        });
    }

    public static class AddFriendHolder {
        private ImageView iv_avatar;
        private TextView tv_name, tv_remark;
    }
}
