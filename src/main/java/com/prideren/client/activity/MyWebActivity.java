/*
 * Loads a web page whose URL comes from the launching intent into a WebView, first adding query
 * parameters for the user id, a timestamp, an MD5 signature, the app type and the app version.
 * initData uses the views found in bindViews, so it relies on bindViews having run first. Page
 * scripts call back through the "prideren" JavaScript bridge to start login, open another page,
 * hand a chosen id back to the caller or open a chat. Load events from MyWebViewClient and
 * MyWebChromeClient keep the progress bar, the back and forward buttons and the refresh/stop
 * button in step, and the shared isRefreshing flag links them.
 */
package com.prideren.client.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prideren.client.R;
import com.prideren.client.application.MyApplication;
import com.prideren.client.base.BaseActivity;
import com.prideren.client.utils.Dp2pxUtil;
import com.prideren.client.utils.MD5Util;

import io.rong.imkit.RongIM;

public class MyWebActivity extends BaseActivity implements PopupWindow.OnDismissListener {

	private LinearLayout title_layout;
	private ImageView iv_sback, iv_back;
	private View view_gray;
	private LinearLayout goods_more;
	private LinearLayout share_goods;
	private RelativeLayout search_layout;
	private RelativeLayout rl_title;

	private PopupWindow popuWindow;

	private String title;
	private String webUrl;
	private String servicePhone;

	private WebView webView;
	private RelativeLayout webviewBottom;
	private ProgressBar progressBar;
	private TextView title_tv;

	private ImageButton back;
	private ImageButton forward;
	private ImageButton refresh;
	private View toolbarline;
	private WebAppInterface webAppInterface;
	private String storeId;
	private WebSettings settings;

	/**
	 * Taken from the "activitytype" extra. With value 1, onPageFinished shows the bottom toolbar
	 * only while the WebView has history to move through.
	 */
	private int activityType;

	private int type;

	/**
	 * True while a page is loading. It decides whether the refresh button stops or reloads.
	 * onPageStarted sets it, and a progress of 100 or a user stop clears it.
	 */
	private boolean isRefreshing = false;

	@Override
	protected void initData() {
		// A non-null title shows the plain title bar with that text. Without it, title_layout and
		// its other controls are shown instead.
		title = getIntent().getStringExtra("title");
		activityType = getIntent().getIntExtra("activitytype", 0);
		// The bridge and the clients are attached here, before loadUrl runs at the end of this
		// method, so the first load already reports progress and errors.
		initWebview();
		if (null != title) {
			title_tv.setText(title);
			rl_title.setVisibility(View.VISIBLE);
			title_layout.setVisibility(View.GONE);
		} else {
			rl_title.setVisibility(View.GONE);
			title_layout.setVisibility(View.VISIBLE);
		}
		// The "url" extra is required, because contains() is called on it below.
		webUrl = getIntent().getStringExtra("url");
		// The default of -1 makes getSin leave the activity id out of the signature.
		int activityId = getIntent().getIntExtra("activityId", -1);

		String versionName = "";
		/**
		 * 获取当前应用的版本号
		 */
		PackageManager pm = getPackageManager();
		// If the lookup fails, versionName stays empty and the version parameter goes out blank.
		try {
			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			versionName = info.versionName;
		} catch (Exception e) {
		}

		StringBuffer sb = new StringBuffer();
		sb.append(webUrl);
		// For "page.html" this gives "page.html?&userid=7&timestamp=...". For "page.html?x=1" no
		// "?" is added, and "&userid=7" follows "x=1".
		if (!webUrl.contains("?")) {
			sb.append("?");
		}

		// A userid already in the URL is kept and not added again. The signature still uses the
		// app's own user id.
		if (!webUrl.contains("userid=")) {
			sb.append("&userid=");
			sb.append(MyApplication.getContext().getUserID());
		}
		// The same timestamp is sent as a parameter and fed into the signature, so both carry one
		// value.
		long timestamp = System.currentTimeMillis();
		
		sb.append("&timestamp=");
		sb.append(timestamp);
		
		
		sb.append("&sign=");
		sb.append(getSin(activityId, timestamp));
		
		sb.append("&appType=");
		sb.append(1);
		sb.append("&version=").append(versionName);
		webView.loadUrl(sb.toString());
	}

	/**
	 * Returns the MD5 of the timestamp, a fixed salt, the user id and, only when activityId is
	 * positive, the activity id, joined in that order. For example, time 1000, user 7 and activity
	 * 3 hash the string "1000", then the salt, then "7", then "3". With activity -1 the trailing
	 * "3" is absent.
	 */
	private String getSin(int activityId, long time) {
		String sign;
		if (activityId > 0) {
			sign = MD5Util.encode(time + "SIGN_SALT_PLACEHOLDER" + MyApplication.getContext().getUserID() + activityId);
		} else {
			sign = MD5Util.encode(time + "SIGN_SALT_PLACEHOLDER" + MyApplication.getContext().getUserID());
		}
		return sign;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebview() {
		settings = webView.getSettings();
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setJavaScriptEnabled(true);
		webAppInterface = new WebAppInterface(this);
		// Scripts in the page reach the @JavascriptInterface methods of webAppInterface through
		// the global name prideren.
		webView.addJavascriptInterface(webAppInterface, "prideren");
		webView.setWebChromeClient(new MyWebChromeClient());
		// The anonymous subclass keeps MyWebViewClient's button handling and adds a fallback for
		// load errors.
		webView.setWebViewClient(new MyWebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// On any load error the failing page is replaced by the bundled time_out.html
				// asset.
				view.loadUrl("file:///android_asset/time_out.html");
			}
		});
	}

	@Override
	protected void bindListener() {
		iv_sback.setOnClickListener(this);
		goods_more.setOnClickListener(this);
		share_goods.setOnClickListener(this);
		search_layout.setOnClickListener(this);
		iv_back.setOnClickListener(this);
		back.setOnClickListener(this);
		forward.setOnClickListener(this);
		refresh.setOnClickListener(this);
	}

	@Override
	protected void bindViews() {
		title_layout = (LinearLayout) findViewById(R.id.title_layout);
		iv_sback = (ImageView) findViewById(R.id.iv_sback);
		view_gray = findViewById(R.id.view_gray);
		goods_more = (LinearLayout) findViewById(R.id.goods_more);
		share_goods = (LinearLayout) findViewById(R.id.share_goods);
		search_layout = (RelativeLayout) findViewById(R.id.search_layout);
		rl_title = (RelativeLayout) findViewById(R.id.rl_title);
		webView = (WebView) findViewById(R.id.myweb_view);
		title_tv = (TextView) findViewById(R.id.tv_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		back = (ImageButton) findViewById(R.id.back);
		forward = (ImageButton) findViewById(R.id.forward);
		refresh = (ImageButton) findViewById(R.id.refresh);
		toolbarline = findViewById(R.id.toolbarline);
		webviewBottom = (RelativeLayout) findViewById(R.id.webviewBottom);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		webView = (WebView) findViewById(R.id.myweb_view);
	}

	@Override
	protected void initContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_my_web);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_sback:
			finish();
			break;
		case R.id.goods_more:
			if (popuWindow == null) // no menu popup is built for these pages
				break;
			view_gray.setVisibility(View.VISIBLE);
			view_gray.startAnimation(getShowAnimation());
			int[] location = new int[2];
			goods_more.getLocationOnScreen(location);
			@SuppressWarnings("deprecation")
			int width = getWindowManager().getDefaultDisplay().getWidth();
			int heightGood = Dp2pxUtil.dip2px(this, 100);
			int widthPi = Dp2pxUtil.dip2px(this, 10);

			// The popup's left edge is the screen width minus 100dp and 10dp, and its top sits
			// just under goods_more. For example, on a 1080px-wide screen at density 3 the x
			// position is 1080 - 300 - 30 = 750.
			popuWindow.showAtLocation(goods_more, Gravity.NO_GRAVITY, width - heightGood - widthPi, location[1] + goods_more.getHeight());

			break;
		case R.id.back:
			// Clicks only move through history that exists. onPageFinished also disables these
			// buttons when there is none.
			if (webView.canGoBack()) {
				webView.goBack();
			}
			break;
		case R.id.forward:
			if (webView.canGoForward()) {
				webView.goForward();
			}
			break;
		case R.id.refresh:
			// While loading, the button works as stop: it halts the load and restores the refresh
			// icon. Otherwise it reloads, and onPageStarted then switches the icon to stop.
			if (isRefreshing) {
				isRefreshing = false;
				webView.stopLoading();
				refresh.setImageDrawable(getResources().getDrawable(R.drawable.refresh));
			} else {
				isRefreshing = true;
				webView.reload();
			}
			break;
		}
	}

	class WebAppInterface {
		/**
		 * Stored but not used. The bridge methods use the enclosing activity instead.
		 */
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void login() {
			Intent intent = new Intent(MyWebActivity.this, LoginActivity.class);
			startActivityForResult(intent, 10086);
		}

		/**
		 * Opens a nested instance of this activity with only a title and URL. It has no
		 * activitytype or activityId, so its toolbar rule is off and its signature leaves out the
		 * id.
		 */
		@JavascriptInterface
		public void OpenHtml(String url, String tittle) {
			Intent intent = new Intent(MyWebActivity.this, MyWebActivity.class);
			intent.putExtra("title", tittle);
			intent.putExtra("url", url);
			startActivityForResult(intent, 10086);
		}

		@JavascriptInterface
		public void template(String id, String tittle) {
			// The PublishPersonalActivity component on this result intent does not start anything.
			// The caller only receives the id and title extras through setResult, and this page
			// then closes.
			Intent intent = new Intent(MyWebActivity.this, PublishPersonalActivity.class);
			intent.putExtra("title", tittle);
			intent.putExtra("id", id);
			setResult(RESULT_OK, intent);
			finish();
		}

		@JavascriptInterface
		public void selectactivetemp(String id, String name) {
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.putExtra("name", name);
			setResult(RESULT_OK, intent);
			finish();
		}

		/**
		 * 跳转到会话界面 chatId：对方用户id title：用户名称
		 */
		@JavascriptInterface
		public void chat(String chatId, String title) {
			// Does nothing when no RongIM instance exists. Any exception from starting the chat is
			// swallowed.
			if (RongIM.getInstance() != null) {
				try {
					RongIM.getInstance().startPrivateChat(MyWebActivity.this, chatId, title);
				} catch (Exception e) {
				}
			}
		}

		@JavascriptInterface
		public void startGroupChat(String chatId, String title) {
			// 开始群组聊天
			if (RongIM.getInstance() != null) {
				try {
					RongIM.getInstance().startGroupChat(MyWebActivity.this, chatId, title);
				} catch (Exception e) {
				}
			}

		}
	}

	class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Every new load, including a reload or a link click, puts the refresh button into its
			// stop state.
			isRefreshing = true;
			refresh.setImageDrawable(getResources().getDrawable(R.drawable.stop));
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 使用webview自己内部加载程序访问网址，而不是系统带的浏览器
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// For activityType 1, the toolbar and its divider line show only when back or forward
			// history exists.
			if (activityType == 1) {
				if (MyWebActivity.this.webView.canGoBack() || MyWebActivity.this.webView.canGoForward()) {
					MyWebActivity.this.toolbarline.setVisibility(View.VISIBLE);
					MyWebActivity.this.webviewBottom.setVisibility(View.VISIBLE);
				} else {
					MyWebActivity.this.toolbarline.setVisibility(View.GONE);
					MyWebActivity.this.webviewBottom.setVisibility(View.GONE);
				}
			}
			// Each button is enabled and given its selected icon only when the matching history
			// direction is available.
			if (MyWebActivity.this.webView.canGoBack()) {
				MyWebActivity.this.back.setClickable(true);
				MyWebActivity.this.back.setImageDrawable(getResources().getDrawable(R.drawable.back_selected));
			} else {
				MyWebActivity.this.back.setClickable(false);
				MyWebActivity.this.back.setImageDrawable(getResources().getDrawable(R.drawable.back_normal));
			}

			if (MyWebActivity.this.webView.canGoForward()) {
				MyWebActivity.this.forward.setClickable(true);
				MyWebActivity.this.forward.setImageDrawable(getResources().getDrawable(R.drawable.forward_selected));
			} else {
				MyWebActivity.this.forward.setClickable(false);
				MyWebActivity.this.forward.setImageDrawable(getResources().getDrawable(R.drawable.forward_normal));
			}

		}

	}

	class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Reaching 100 ends a load here: the bar is hidden, isRefreshing is cleared and the
			// refresh icon returns, separately from onPageFinished.
			if (newProgress == 100) {
				MyWebActivity.this.progressBar.setProgress(newProgress);
				MyWebActivity.this.progressBar.setVisibility(View.GONE);
				MyWebActivity.this.isRefreshing = false;
				MyWebActivity.this.refresh.setImageDrawable(getResources().getDrawable(R.drawable.refresh));
			} else {
				// The bar is shown again for a new load after an earlier load hid it at 100.
				if (MyWebActivity.this.progressBar.getVisibility() == View.GONE)
					MyWebActivity.this.progressBar.setVisibility(View.VISIBLE);
				MyWebActivity.this.progressBar.setProgress(newProgress);
			}
			super.onProgressChanged(view, newProgress);

		}

	}

	@Override
	public void onDismiss() {
		// 在dismiss中恢复透明度
		view_gray.setVisibility(View.INVISIBLE);
		view_gray.startAnimation(getDismissAnimation());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key always closes the activity and does not step back through WebView
		// history. The on-screen back button covers that.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Fades the gray overlay out over 500 ms when the popup is dismissed. getShowAnimation below
	 * fades it in over the same time when the popup opens.
	 */
	private AlphaAnimation getDismissAnimation() {
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(500);
		return alphaAnimation;
	}

	private AlphaAnimation getShowAnimation() {
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(500);
		return alphaAnimation;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

}
