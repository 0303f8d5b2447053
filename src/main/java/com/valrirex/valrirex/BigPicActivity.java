/*
 * Shows one image full screen and closes when it is tapped. A path in the "img" extra starting
 * with "http" is loaded through the network loader; any other value is treated as a local file
 * path, like the ones AddDynamicActivity passes for picked photos.
 */
package com.valrirex.valrirex;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zenvabex.framework.appbase.BaseActivity;
import com.zenvabex.framework.imageloader.FFImageLoader;
import com.zenvabex.framework.select_picture.NativeImageLoader;

public class BigPicActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNotitle(true);
        setContentView(R.layout.activity_big_pic);
        ImageView vi = (ImageView) findViewById(R.id.imageView1);
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              finish();
            }
        });
        // The "img" extra is read without a null check, so callers must always supply it.
        if (getIntent().getStringExtra("img").startsWith("http")) {
            FFImageLoader.load_base(this, getIntent().getStringExtra("img"), vi, true, 0, 0, R.drawable.alpha, false, null);
        } else {
            // Local images are loaded with -1 for both size arguments.
            NativeImageLoader.loadImage(vi, getIntent().getStringExtra("img"), -1, -1);
        }
    }
}
