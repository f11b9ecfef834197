/*
 * Creates the WeChat API object and hands it the launching intent, with this activity as handler,
 * so the SDK calls back into onResp. There the error code picks either a failure toast or the
 * login broadcast; onNewIntent repeats the dispatch for later intents.
 */
package com.prideren.client.wxapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Handles WeChat SDK callbacks; relays a successful login code by local broadcast, then always closes.
 */
public class WXEntryActivity extends Activity implements
		IWXAPIEventHandler {
	private IWXAPI api;
	private Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The false argument turns off the SDK's app signature check.
		api=WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		// Exceptions from dispatch are printed, not rethrown.
		try {
			api.handleIntent(getIntent(), this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		api.handleIntent(intent, this);
		// Closes after dispatch whether or not onResp already finished.
		finish();
	}

	/**
	 * Requests sent from WeChat are ignored.
	 */
	@Override
	public void onReq(BaseReq req) {
	}

	@SuppressLint("ShowToast")
	@Override
	public void onResp(BaseResp resp) {
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				// Denied, cancelled and other errors share one toast.
				Toast.makeText(this, "登录失败", Toast.LENGTH_LONG).show();
				finish();
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				Toast.makeText(this, "登录失败", Toast.LENGTH_LONG).show();
				finish();
				break;
			case BaseResp.ErrCode.ERR_OK:
				Intent intent=new Intent();
				intent.setAction("authlogin");
				intent.setPackage(getPackageName());
				// Success is taken as a login reply, so resp is cast to SendAuth.Resp to read its
				// code.
				intent.putExtra("wx_code",((SendAuth.Resp)resp).code);
				// Receivers for action authlogin get the code under the wx_code extra.
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				finish();
				break;
			// Any unlisted error code gets the same failure toast.
			default:
				Toast.makeText(this, "登录失败", Toast.LENGTH_LONG).show();
				finish();
				break;
		}
	
		
	}
}
