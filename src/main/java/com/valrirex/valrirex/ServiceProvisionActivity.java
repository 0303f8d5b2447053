/*
 * Shows the terms-of-service page in a WebView, loading the URL through FFNetWork.resolve and
 * keeping every link clicked in the page inside the same WebView.
 */
package com.valrirex.valrirex;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvabex.framework.appbase.BaseActivity;
import com.zenvabex.framework.http.FFNetWork;

public class ServiceProvisionActivity extends BaseActivity {

	private WebView wb_service_provision;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_provision);
		setTitle("服务条款");
		wb_service_provision = (WebView) findViewById(R.id.wb_service_provision);

		wb_service_provision.loadUrl(FFNetWork.resolve("https://api.app.example/api/login/terms.html"));
		wb_service_provision.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				wb_service_provision.loadUrl(url);
				return true;
			}
		});
		wb_service_provision.setWebChromeClient(new WebChromeClient() {});
	}
}
