/*
 * Registers a new account by phone number. Tapping the code button validates the number and asks
 * the server to send a verification code; on success a 60-second countdown disables the button,
 * driven by a Timer thread that posts to a main-thread Handler. Tapping register validates phone,
 * password, confirmation and code in order, then sends them together with device model, OS
 * version, push channel id and app version. A parsed user becomes the app's current user and is
 * written to the local user table, and success moves on to the head-image screen.
 */
package com.prideren.client.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prideren.client.R;
import com.prideren.client.application.MyApplication;
import com.prideren.client.base.BaseActivity;
import com.prideren.client.db.util.UserInfoDBUtil;
import com.prideren.client.entity.User;
import com.prideren.client.network.CuncResponse;
import com.prideren.client.network.Register;
import com.prideren.client.network.RegisterSimCode;
import com.prideren.client.network.ServerAsync;
import com.prideren.client.utils.BDPushUtil;
import com.prideren.client.utils.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends BaseActivity {
    private EditText mPaswordEdit,mRepsw,mPhoneNum,mCodeNumber;
    private Button mRegisterBut;
    private ImageView goback;
    private TextView mGetCodeBut;
    /**
     * Stays -1 when the launching intent carries no inviteUserId extra.
     */
    private int inviteUserId = -1;

    @Override
    protected void initData() {
       inviteUserId =  getIntent().getIntExtra("inviteUserId",-1);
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
        setContentView(R.layout.activity_register);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.goback:
                finish();
                break;
            case R.id.get_code:
                if (TextUtils.isEmpty(mPhoneNum.getText().toString())){
                    Toast.makeText(RegisterActivity.this,"手机号码不能为空",Toast.LENGTH_LONG).show();
                    return;
                }
                // String.matches needs the whole text to match, so this accepts exactly 11 digits
                // starting with 1: "13800000000" passes, while "1380000000" (10 digits) and
                // "23800000000" fail.
                if (!mPhoneNum.getText().toString().matches("1\\d{10}$")){
                    Toast.makeText(RegisterActivity.this,"手机号码不合法",Toast.LENGTH_LONG).show();
                    return;
                }

                getCode(mPhoneNum.getText().toString());

                break;
            case R.id.register_but:
                // The phone checks repeat those of the code button because register can be tapped
                // without a code having been requested first.
                if (TextUtils.isEmpty(mPhoneNum.getText().toString())){
                    Toast.makeText(RegisterActivity.this,"手机号码不能为空",Toast.LENGTH_LONG).show();
                    return;
                }
                if (!mPhoneNum.getText().toString().matches("1\\d{10}$")){
                    Toast.makeText(RegisterActivity.this,"手机号码不合法",Toast.LENGTH_LONG).show();
                    return;
                }
                if (TextUtils.isEmpty(mPaswordEdit.getText().toString())){
                    Toast.makeText(RegisterActivity.this,"密码不能为空",Toast.LENGTH_LONG).show();
                    return;
                }
                if (mPaswordEdit.getText().toString().length() < 6){
                    Toast.makeText(RegisterActivity.this,"密码长度6-20个字符",Toast.LENGTH_LONG).show();
                    return;
                }
                if (mPaswordEdit.getText().toString().matches("^(?=.*[\u4e00-\u9fa5]).*$")){
                    Toast.makeText(RegisterActivity.this," 密码：可由英文、数字及标点符号组成",Toast.LENGTH_LONG).show();
                    return;
                }
                if (!TextUtils.equals(mPaswordEdit.getText().toString(),mRepsw.getText().toString())){
                    Toast.makeText(RegisterActivity.this,"确认密码跟密码不一致",Toast.LENGTH_LONG).show();
                    return;
                }
                // Only emptiness is checked here; whether the code is correct is left to the
                // server request.
                if (TextUtils.isEmpty(mCodeNumber.getText().toString())){
                    Toast.makeText(RegisterActivity.this,"验证码不能为空",Toast.LENGTH_LONG).show();
                    return;
                }

                doRegister(mPhoneNum.getText().toString(), mPaswordEdit.getText().toString(),mCodeNumber.getText().toString());

            break;
        }
    }


    /**
     * Shared by both server tasks: each background run overwrites it with the response's error
     * text, and the UI step toasts it on failure.
     */
    private String message="注册失败!";
    private void getCode(final String phoneNum) {
        ServerAsync async = new ServerAsync(this,"正在获取验证码……") {
            @Override
            protected Integer doInBackground(String... params) {
                RegisterSimCode checkCode = new RegisterSimCode();
                Integer responseCode = -1;
                try {
                    CuncResponse resp = checkCode.request(phoneNum);
                    message = resp.errorMsg;
                    responseCode = resp.RespCode;
                } catch (Exception e) {
                    responseCode = -1;
                }
                return responseCode;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if(result==1){
                    ToastUtil.toast("验证码已发送,请注意查收!");
                    // The countdown starts only after the server reports code 1, so a failed
                    // request leaves the button enabled for an immediate retry.
                    startCount();
                }else{
                    Toast.makeText(RegisterActivity.this,message,Toast.LENGTH_LONG).show();
                }
            }
        };
        async.execute("");
    }

    /**
     * 获取验证码 倒计时60秒
     */
    private int count;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Ticks every 1000 ms, starting at once. While count is above 0, each tick sends message 1 and
     * then decrements, so the ticks for counts 60 down to 1 keep the button disabled; the 61st
     * tick sees 0 and sends message 2 to restore it. Each call creates a new Timer.
     */
    public void startCount(){
        count = 60;
        timer = new Timer();
        timerTask = new TimerTask()
        {
            public void run()
            {
                if(count>0){
                    // TimerTask.run executes on the Timer's own thread, so the view update is
                    // handed to the Handler instead of being done here.
                    handler.sendEmptyMessage(1);
                }else{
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
        // Null until startCount has run; cancelling stops further ticks from posting to a
        // destroyed screen.
        if (timer != null) {
            timer.cancel();
        }
    }
    /**
     * Created with the no-argument constructor while the activity is built, so it is bound to that
     * thread's looper and handleMessage can touch views.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Shows the remaining seconds, for example "59s", and keeps the button
                    // disabled so a code cannot be requested again mid-countdown.
                    mGetCodeBut.setText(count+"s");
                    mGetCodeBut.setEnabled(false);
                    break;
                case 2:
                    mGetCodeBut.setText(R.string.get_code);
                    mGetCodeBut.setEnabled(true);
                    // Both the timer and its task are cancelled so no further ticks arrive; the
                    // next request builds fresh ones in startCount.
                    timer.cancel();
                    timerTask.cancel();
                    break;
            }
        }
    };
    private void doRegister(final String loginid, final String password,final String mCode) {
        ServerAsync async = new ServerAsync(this,"正在注册……") {
            @Override
            protected Integer doInBackground(String... params) {
                Register doRegister = new Register();
                Integer responseCode = -1;
                try {
                    // getPackageInfo can throw a checked exception; that lands in the catch below
                    // like any network failure.
                    String version= RegisterActivity.this.getPackageManager().
                            getPackageInfo(RegisterActivity.this.getPackageName(), 0).versionName;
                    String model= Build.MODEL;
                    String os_version = Build.VERSION.RELEASE;
                    String channelid = BDPushUtil.getChannelId(RegisterActivity.this);
                    // The device field joins model and OS release with an underscore, so model
                    // "X1" with release "9" gives "X1_9". The password is passed as typed.
                    CuncResponse resp = doRegister.request(loginid,password,model+"_"+os_version,channelid,version,mCode);
                    message = resp.errorMsg;
                    User user = doRegister.getMemberInfo(resp.RespBody);
                    // The user is saved whenever the body parses to one, before the response code
                    // is looked at.
                    if(user!=null){
                        MyApplication.getContext().setUserID(user.userid);
                        UserInfoDBUtil.getinstanse(RegisterActivity.this).insertOrUpdataUser(user);

                    }
                    responseCode = resp.RespCode;
                } catch (Exception e) {
                    // The exception text replaces the message so the failure toast shows the
                    // cause; it may be null.
                    message = e.getMessage();
                    responseCode = -1;
                }
                return responseCode;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if(result==1){
                    ToastUtil.toast("注册成功!");
                    // Calling finish() after starting the next screen removes this one from the
                    // back stack, so Back does not return to the filled-in form.
                    startActivity(new Intent(RegisterActivity.this, UpdateHeadImgActivity.class));
                    finish();
                }else{
                    Toast.makeText(RegisterActivity.this,message,Toast.LENGTH_LONG).show();
                }
            }
        };
        async.execute("");
    }
}
