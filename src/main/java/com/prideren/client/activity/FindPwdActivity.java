/*
 * Resets a password by phone number using an SMS code. Tapping the code button checks the number
 * and asks the server to send a code, and on success a 60-second countdown disables the button
 * until it ends. Tapping the submit button validates phone, password, confirmation and code in
 * order, then sends the reset request and closes the screen on success. Both requests share the
 * message field for the text they toast.
 */
package com.prideren.client.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prideren.client.R;
import com.prideren.client.base.BaseActivity;
import com.prideren.client.network.CuncResponse;
import com.prideren.client.network.GetFindPwd;
import com.prideren.client.network.QuerySimCode;
import com.prideren.client.network.ServerAsync;
import com.prideren.client.utils.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

public class FindPwdActivity extends BaseActivity {
	private EditText mPaswordEdit;
	private EditText mRepsw;
	private EditText mPhoneNum;
	private Button mRegisterBut;
	private ImageView goback;
	private TextView mGetCodeBut;
	private EditText mCodeNumber;

	/**
	 * Seconds left in the countdown; the timer thread writes it and the handler reads it.
	 */
	private int count;// 时间
	private Timer timer;
	private TimerTask timerTask;


	/***
	 * 开始倒计时时间处理
	 */
	public void startCount() {
		// The first tick fires at once, then one per second. The 60 ticks that see count 60 down
		// to 1 send message 1, and the tick that sees count 0, about 60 seconds in, sends message
		// 2.
		count = 60;// 初始化秒数
		timer = new Timer();
		// 开始倒计时的处理
		timerTask = new TimerTask() {
			public void run() {
				if (count > 0) {
					// The timer thread never touches the view; it only posts to handler.
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(2);
				}
				count--;
			}
		};
		timer.schedule(timerTask, 0, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the ticks once the screen closes; timer is null if no code was ever requested.
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * 倒计时消息处理
	 */
	Handler handler = new Handler() {
		// Created without a looper argument, so messages are handled on the thread that built the
		// activity, where views can be updated. Message 1 shows the seconds and disables the
		// button; message 2 restores the label, re-enables the button and stops the timer.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					mGetCodeBut.setText(count + "s");
					mGetCodeBut.setEnabled(false);
					break;
				case 2:
					mGetCodeBut.setText(R.string.get_code);
					mGetCodeBut.setEnabled(true);
					timer.cancel();
					timerTask.cancel();
					break;
			}
		}
	};

	@Override
	protected void initData() {

	}

	@Override
	protected void bindListener() {
		goback.setOnClickListener(this);
		mRegisterBut.setOnClickListener(this);
		mGetCodeBut.setOnClickListener(this);
	}

	@Override
	protected void bindViews() {
		mPaswordEdit = (EditText) findViewById(R.id.password);
		mRepsw = (EditText) findViewById(R.id.re_password);
		mPhoneNum = (EditText) findViewById(R.id.phone_num);
		mRegisterBut = (Button) findViewById(R.id.register_but);
		goback = (ImageView) findViewById(R.id.goback);
		mGetCodeBut = (TextView) findViewById(R.id.get_code);
		mCodeNumber = (EditText) findViewById(R.id.code_number);
	}

	@Override
	protected void initContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_find_pwd);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.goback: finish();break;
			case R.id.get_code:
				if (TextUtils.isEmpty(mPhoneNum.getText().toString())) {
					ToastUtil.toast("手机号码不能为空");
				} else if (!mPhoneNum.getText().toString().matches("1\\d{10}$")) {
					ToastUtil.toast("手机号码不合法");
				} else {
					getCode(mPhoneNum.getText().toString());
				}
				break;
			case R.id.register_but:
				// Checks run in order and stop at the first failure, so each tap shows only one
				// message.
				if (TextUtils.isEmpty(mPhoneNum.getText().toString())) {
					ToastUtil.toast("手机号码不能为空");
				} else if (!mPhoneNum.getText().toString().matches("1\\d{10}$")) {
					ToastUtil.toast("手机号码不合法");
				} else if (TextUtils.isEmpty(mPaswordEdit.getText().toString())) {
					ToastUtil.toast("密码不能为空");
				} else if (mPaswordEdit.getText().toString().length() < 6) {
					ToastUtil.toast("密码长度6-20个字符");
				} else if (mPaswordEdit.getText().toString().matches("^(?=.*[\u4e00-\u9fa5]).*$")) {
					ToastUtil.toast(" 密码：可由英文、数字及标点符号组成");
				} else if (!TextUtils.equals(mPaswordEdit.getText().toString(),
						mRepsw.getText().toString())) {
					ToastUtil.toast("确认密码跟密码不一致");
				} else if (TextUtils.isEmpty(mCodeNumber.getText().toString())) {
					ToastUtil.toast("验证码不能为空");
				}else {
					doFindPwd(mPhoneNum.getText().toString(), mPaswordEdit.getText()
							.toString(),mCodeNumber.getText().toString());
				}
				break;
		}
	}

	private String message = "";
	private void doFindPwd(final String phonenum, final String password,final String messageCode) {
		ServerAsync server = new ServerAsync(this,"正在注册……") {

			@Override
			protected Integer doInBackground(String... params) {

				GetFindPwd doFindPwd = new GetFindPwd();
				try {
					CuncResponse resp = doFindPwd
							.request(phonenum, password,messageCode);
					message = resp.errorMsg;
					return resp.RespCode;
				} catch (Exception e) {
					message = e.getMessage();
				}
				return -1;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if (result == 1) {
					// On code 1 the screen closes and the server's message is still toasted.
					finish();
					ToastUtil.toast(message);
				} else {
					ToastUtil.toast(message);
				}
			}

		};
		server.execute("");
	}

	private void getCode(final String phoneNum) {
		ServerAsync server = new ServerAsync(this,"正在获取验证码……") {

			@Override
			protected Integer doInBackground(String... params) {

				QuerySimCode checkCode = new QuerySimCode();
				try {
					CuncResponse resp = checkCode
							.request(phoneNum);
					message = resp.errorMsg;
					return resp.RespCode;
				} catch (Exception e) {
					message = e.getMessage();
				}
				return -1;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if (result == 1) {
					ToastUtil.toast(message);
					// The countdown starts only after the server accepts the request, so a failed
					// request leaves the button enabled.
					startCount();
				} else {
					ToastUtil.toast(message);
				}
			}

		};
		server.execute("");
	}
}
