/*
 * Handles sign-in by name and password or through WeChat authorization, then opens the main
 * screen. Both paths end in doLogin, whose background step sends credentials plus device, version
 * and push channel data, saves any returned user to the application and the local database, and
 * returns the response code. The WeChat path runs in steps: the click sends an auth request, a
 * local "authlogin" broadcast delivers the code to ReceiveBroadCast, getAccessToken trades it for
 * a token and openid, and getPersonMessage fetches the profile before calling doLogin with an
 * empty name and password.
 */
package com.prideren.client.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prideren.client.R;
import com.prideren.client.application.DestroyView;
import com.prideren.client.application.MyApplication;
import com.prideren.client.db.util.UserInfoDBUtil;
import com.prideren.client.entity.User;
import com.prideren.client.network.CuncResponse;
import com.prideren.client.network.Login;
import com.prideren.client.network.ServerAsync;
import com.prideren.client.network.get.HttpCallBackListener;
import com.prideren.client.network.get.HttpUtil;
import com.prideren.client.utils.BDPushUtil;
import com.prideren.client.utils.SPUtil;
import com.prideren.client.utils.ToastUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener{

	private EditText mUserEdit; // 昵称编辑框
	private EditText mPaswordEdit; // 密码编辑框
	private TextView mRegisterBut; // 注册按钮
	private Button mLoginBut; // 登录按钮
	private TextView mFindPsw; // 找回密码
	/**
	 * Static reference to the most recently created login screen, set in onCreate.
	 */
	public static Activity mInstance;
	private ImageView mWXImg; // 微信登录图片
	private String userName = ""; // 用户昵称
	private String message = ""; // 返回信息
	private ReceiveBroadCast receive; // 获取code广播
	private IntentFilter filter; // 广播过滤器
	private IWXAPI api; // 微信登录api
	/**
	 * "1" marks a WeChat login and "" a password login; it is sent to the server and read again
	 * when the WeChat profile arrives.
	 */
	private String isWX = "0"; // 是否微信登录
	private String wx_code = ""; // 登录code
	private int type = -1;
	private long exitTime = 0;	// 双击退出时间变量
	
	protected void initData() {
		// Resets the user_pre preference to 0 each time the screen is set up.
		SPUtil.setParam(LoginActivity.this,"user_pre", 0);
		userName = (String) SPUtil.getParam(LoginActivity.this, "user_name", "");
		mUserEdit.setText(userName);
		// Launch extra; it is -1 when the starting intent has none.
		type = getIntent().getIntExtra("type", -1);
		
		// 注册广播-获取微信返回页面的code广播
		filter = new IntentFilter();	
		filter.addAction("authlogin");
		receive = new ReceiveBroadCast();
		// The receiver stays registered until onDestroy unregisters it, so codes arriving while
		// this screen exists reach getAccessToken.
		LocalBroadcastManager.getInstance(this).registerReceiver(receive, filter);
	}

	protected void bindListener() {
		mLoginBut.setOnClickListener(this);
		mRegisterBut.setOnClickListener(this);
		mFindPsw.setOnClickListener(this);
		mWXImg.setOnClickListener(this);
	}

	protected void bindViews() {
		mUserEdit = (EditText) findViewById(R.id.user_name); // 昵称编辑框
		mPaswordEdit = (EditText) findViewById(R.id.password); // 密码编辑框
		mRegisterBut = (TextView) findViewById(R.id.register_but); //注册按钮
		mLoginBut = (Button) findViewById(R.id.login_but); // 登录按钮
		mFindPsw = (TextView) findViewById(R.id.find_password); // 找回密码
		mWXImg = (ImageView) findViewById(R.id.login_weixin); // 微信登录图标
	}

	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receive);
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mInstance = this;

		// bindViews must run before initData, which writes the saved user name into mUserEdit.
		bindViews();
		bindListener();

		this.initData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_but: // 注册按钮
			Intent register = new Intent(LoginActivity.this,
					RegisterActivity.class);
			startActivity(register);
			break;
			
		case R.id.find_password: // 找回密码
			startActivity(new Intent(LoginActivity.this,FindPwdActivity.class));
			break;
			
		case R.id.login_but: // 登录按钮
			if (TextUtils.isEmpty(mUserEdit.getText().toString())) {
				ToastUtil.toast("用户名不能为空");
				return;
			} else if(TextUtils.isEmpty(mPaswordEdit.getText().toString())){
				ToastUtil.toast("密码不能为空");
				return;
			}	
			// 登录
			isWX = "";
			doLogin(mUserEdit.getText().toString(), mPaswordEdit.getText().toString(),isWX,"","","","");
			break;
			
		case R.id.login_weixin: // 微信登录
			isWX = "1";
			// The API object is kept in MyApplication and created again on each tap.
			MyApplication.mIwapi = WXAPIFactory.createWXAPI(this,"YOUR_WX_APP_ID", true);
			MyApplication.mIwapi.registerApp("YOUR_WX_APP_ID");
			//发送授权
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "prideren_wx_login";
			// The auth code does not come back here; it arrives later through the authlogin
			// broadcast.
			MyApplication.mIwapi.sendReq(req);
			
			break;
		default:
			break;
		}
	}

	// 登录
	private void doLogin(final String name, final String pwd,final String isWX,
			final String nickname,final String sex,final String headImgurl,final String unionid) {
		ServerAsync async = new ServerAsync(LoginActivity.this, "正在登录...") {
			protected Integer doInBackground(String... strings) {
				Login doLogin = new Login();
				Integer result;
				try {
					// Any exception here, such as the package lookup failing, is caught below and
					// reported as -1.
					String currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;  // 当前版本
					String phone_brand = android.os.Build.MANUFACTURER; // 手机品牌
					String phone_model = android.os.Build.MODEL; // 手机型号
					String os_version = android.os.Build.VERSION.RELEASE; // 操作系统版本号
					String channelid = BDPushUtil.getChannelId(LoginActivity.this); // 推送通道标识
					// The device field joins model and OS release with an underscore: model ModelX
					// and release 13 give "ModelX_13".
					CuncResponse resp = doLogin.request(name, pwd,isWX,nickname,sex,headImgurl,unionid,channelid,(phone_model+ "_" + os_version),currentVersion );
					message = resp.errorMsg;
					User muser = doLogin.getMemberInfo(resp.RespBody);
					// Only a parsed user updates the stored user ID and the local user record; the
					// response code alone decides success below.
					if (muser != null) {
						MyApplication.getContext().setUserID(muser.userid);
						UserInfoDBUtil.getinstanse(LoginActivity.this).insertOrUpdataUser(muser);
					}
					result = resp.RespCode;
				} catch (Exception e) {
					result = -1;
				}
				return result;
			};

			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// On code 1 the main screen opens and this screen closes; any other code,
				// including -1, toasts the server message.
				if (result == 1) {
					ToastUtil.toast("登录成功!");
					startActivity(new Intent(LoginActivity.this, MainActivity.class));
					finish();
				} else {
					ToastUtil.toast(message);
				}
			};
		};
		async.execute("");
	}
	
	protected void onResume() {
		// A positive user ID means someone is already signed in, so coming back to this screen
		// closes it at once.
		if(MyApplication.getContext().getUserID() > 0){
			finish();
		}
		super.onResume();
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			
		} else {
			// Back key: while the input mode is unspecified, a press only sets it to hidden. After
			// that, a press more than 2000 ms after the recorded time shows a hint and records the
			// time, and a press within 2000 ms exits. For example, a hint at 10000 ms then a press
			// at 11500 ms (gap 1500) exits, while a press at 12500 ms (gap 2500) shows the hint
			// again.
			if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			} else if (System.currentTimeMillis() - exitTime > 2000) {
				ToastUtil.toast("再按一次退出程序");
				exitTime = System.currentTimeMillis();
			} else {
				DestroyView.getInstance().exit();
				DestroyView.getInstance().onLowMemory();
				System.exit(0);
			}
		}
		// Returns false for every key, including the back presses handled above.
		return false;
	}
	
	// 获取微信登录授权code
	class ReceiveBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The sender puts the code under the wx_code extra; it is also kept in the wx_code
			// field.
			wx_code = intent.getStringExtra("wx_code");
			
			getAccessToken(wx_code); // 获取AccessToken
		}
	}
	
	public void getAccessToken(String code){
		// 获取Token
		String address = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + "YOUR_WX_APP_ID" + 
				"&secret=" + "YOUR_WX_APP_SECRET" + "&code="+ Uri.encode(code) +"" + "&grant_type=authorization_code";
		HttpUtil.sendHttpRequest(address, new HttpCallBackListener() {
			
			@Override
			public void onFinish(String response) {
				String token = "";
				String openid = "";
				try {
					JSONObject jsonObject = new JSONObject(response);
					// getString throws if a key is missing, so an error reply lands in the catch
					// and neither a login nor a toast follows.
					token =  jsonObject.getString("access_token");
					openid =  jsonObject.getString("openid");
					
					// An empty openid stops the flow without a message.
					if(!openid.equals("")){
						getPersonMessage(token,openid);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(Exception e) {
				ToastUtil.toast("登录失败");
			}
		});
	}
	
	private void getPersonMessage(String access_token,String openid){
		String address = "https://api.weixin.qq.com/sns/userinfo?access_token=" + access_token +
				"&openid=" + openid ;
		HttpUtil.sendHttpRequest(address, new HttpCallBackListener() {
			
			@Override
			public void onFinish(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					final String photo = jsonObject.getString("headimgurl");
					final String nickname = jsonObject.getString("nickname");
					final String open = jsonObject.getString("openid");
					// As in getAccessToken, a missing field ends the flow in the catch with no
					// login.
					final String sex = jsonObject.getString("sex");

					// Hands doLogin to the UI thread, where its ServerAsync is created and
					// started. The openid goes in the unionid slot, and isWX is whatever the field
					// holds at that moment, normally "1" from the WeChat tap.
					runOnUiThread(new Runnable() {		
						@Override
						public void run() {
							// 使用微信授权信息登录
							doLogin("","",isWX,nickname,sex,photo,open);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(Exception e) {
				ToastUtil.toast("微信登录失败！");
			}
		});
	}
}
