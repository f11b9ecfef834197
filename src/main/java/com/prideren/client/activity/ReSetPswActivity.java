/*
 * Lets a signed-in user set a new password. On the submit tap the password and confirmation fields
 * are checked in order, and only when all checks pass is the hashed password sent to the server
 * with the current user id through a ServerAsync task. A response code of 1 closes the screen, any
 * other result leaves it open, and both cases toast the server's message. The static activity
 * reference is set when the layout is inflated and cleared on destroy.
 */
package com.prideren.client.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.prideren.client.R;
import com.prideren.client.application.MyApplication;
import com.prideren.client.base.BaseActivity;
import com.prideren.client.network.CuncResponse;
import com.prideren.client.network.ServerAsync;
import com.prideren.client.network.UpdatePwd;
import com.prideren.client.utils.MD5Util;

public class ReSetPswActivity extends BaseActivity{
    private EditText mPaswordEdit,mRepsw;
    private Button mRegisterBut;
    private ImageView goback;
    /**
     * Points at the live instance from initContentView until onDestroy, so static access yields
     * null once the screen is destroyed.
     */
    public static ReSetPswActivity activity;
    @Override
    protected void initData() {

    }

    @Override
    protected void bindListener() {
        goback.setOnClickListener(this);
        mRegisterBut.setOnClickListener(this);
    }

    @Override
    protected void bindViews() {
        mPaswordEdit = (EditText) findViewById(R.id.password);
        mRepsw = (EditText) findViewById(R.id.re_password);
        mRegisterBut = (Button) findViewById(R.id.register_but);
        goback = (ImageView) findViewById(R.id.goback);
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_set_psw);
        activity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activity = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.goback:
                finish();
                break;
            case R.id.register_but:
                // The checks run in order and each failure toasts and returns, so only the first
                // problem is reported; an empty field stops here before the length check.
                if (TextUtils.isEmpty(mPaswordEdit.getText().toString())){
                    Toast.makeText(ReSetPswActivity.this,"密码不能为空",Toast.LENGTH_LONG).show();
                    return;
                }
                // Only a lower bound is enforced here: "abcde" (5 characters) is rejected, while
                // "abcdef" passes.
                if (mPaswordEdit.getText().toString().length() < 6){
                    Toast.makeText(ReSetPswActivity.this,"密码长度6-20个字符",Toast.LENGTH_LONG).show();
                    return;
                }
                // The lookahead matches any text containing at least one CJK ideograph in the
                // range U+4E00 to U+9FA5, so "abc汉123" is rejected while pure ASCII text passes.
                if (mPaswordEdit.getText().toString().matches("^(?=.*[\u4e00-\u9fa5]).*$")){
                    Toast.makeText(ReSetPswActivity.this," 密码：可由英文、数字及标点符号组成",Toast.LENGTH_LONG).show();
                    return;
                }
                if (!TextUtils.equals(mPaswordEdit.getText().toString(),mRepsw.getText().toString())){
                    Toast.makeText(ReSetPswActivity.this,"确认密码跟密码不一致",Toast.LENGTH_LONG).show();
                    return;
                }
                // The user id is turned into a string by concatenation, and the password is
                // encoded by MD5Util and lower-cased, so the typed text itself is not what
                // updatePwd receives.
                updatePwd(MyApplication.getContext().getUserID()+"", MD5Util.encode(mPaswordEdit.getText().toString()).toLowerCase());
                break;
        }
    }

    /**
     * Written by the background step and read in onPostExecute; if the request throws, it keeps
     * its previous value, which starts as this failure text.
     */
    String message="更新密码失败";
    private void updatePwd(final String userId, final String password) {
        ServerAsync server = new ServerAsync(this,"正在重置……") {
            @Override
            protected Integer doInBackground(String... params) {
                UpdatePwd doUpdatePwd = new UpdatePwd();
                Integer responseCode = -1;
                try {
                    CuncResponse resp = doUpdatePwd.request(userId,password);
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
                // Only code 1 counts as success; -1 comes from an exception and any other value
                // comes from the server.
                if(result==1){
                    ReSetPswActivity.this.finish();
                    Toast.makeText(ReSetPswActivity.this,message,Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(ReSetPswActivity.this,message,Toast.LENGTH_LONG).show();
                }
            }
        };
        server.execute("");
    }
}
