/*
 * Collects a new body-measurement user's name, sex, height, birth date and weight, checks them and
 * uploads them through AddWeightUser. The BaseActivity hooks set the layout, look up the views,
 * attach listeners and preselect the man button. Clicks for back, confirm and the date view all
 * come to onClick. The date view opens a DatePickerDialog seeded from dateAndTime, and its
 * listener stores the pick there and writes it into the view as text. Confirm validates the four
 * text fields and passes them with the sex code to addData, which closes the screen only when the
 * server answers with code 1.
 */
package com.prideren.client.activity;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.prideren.client.R;
import com.prideren.client.base.BaseActivity;
import com.prideren.client.network.AddWeightUser;
import com.prideren.client.network.CuncResponse;
import com.prideren.client.network.ServerAsync;
import com.prideren.client.utils.ToastUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 体侧用户添加
 */
public class AddWeightUserActivity extends BaseActivity {
    private ImageView mBack;/*返回*/
    private TextView mSuccess;/*确定*/
    private EditText mName;/*用户姓名*/
    private RadioButton mMan;/*性别：男*/
    private RadioButton mWoman;/*性别：女*/
    private EditText mHeight;/*用户身高*/
    private TextView mDate;/*用户出生日期*/
    private EditText mWeight;/*用户体重*/
    private RadioGroup mSex;/*性别*/
    /**
     * Starts at 1 to match the man button that initData checks, so the code is right whichever of
     * initData and the radio listener runs first; it is sent as text, so male goes up as "1".
     */
    private int sex = 1;/*1：男，2：女*/
    private String message = "";/*服务端反馈消息*/
    /**
     * Formats picked dates for the date view, so a date chosen in the picker is submitted as
     * year-month-day text with zero-padded month and day.
     */
    private DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Holds the last chosen birth date; it starts at the current date and seeds the picker each
     * time, so reopening the dialog shows the previous pick.
     */
    private Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        // The picker's month is zero-based like Calendar.MONTH, so it is stored unchanged:
        // choosing the third month gives monthOfYear 2, which the format prints as 03.
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            dateAndTime.set(Calendar.YEAR, year);
            dateAndTime.set(Calendar.MONTH, monthOfYear);
            dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            mDate.setText(format.format(dateAndTime.getTime()));
        }
    };

    @Override
    protected void initData() {
        //性别默认是选中 男
        mMan.setChecked(true);
    }

    @Override
    protected void bindListener() {
        mBack.setOnClickListener(this);
        mSuccess.setOnClickListener(this);
        mDate.setOnClickListener(this);
        //事件注册
        mSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                //根据Id获取选中Id对应的RadioButton
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.activity_add_weight_user_man:
                        sex = 1;
                        break;
                    case R.id.activity_add_weight_user_woman:
                        sex = 2;
                }
            }
        });
    }

    @Override
    protected void bindViews() {
        mBack = (ImageView) findViewById(R.id.activity_add_weight_user_back);
        mSuccess = (TextView) findViewById(R.id.activity_add_weight_user_success);
        mName = (EditText) findViewById(R.id.activity_add_weight_user_name);
        mMan = (RadioButton) findViewById(R.id.activity_add_weight_user_man);
        mWoman = (RadioButton) findViewById(R.id.activity_add_weight_user_woman);
        mHeight = (EditText) findViewById(R.id.activity_add_weight_user_height);
        mDate = (TextView) findViewById(R.id.activity_add_weight_user_date);
        mWeight = (EditText) findViewById(R.id.activity_add_weight_user_weight);
        mSex = (RadioGroup) findViewById(R.id.activity_add_weight_user_sex);
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_weight_user);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_add_weight_user_back:
                finish();
                break;
            case R.id.activity_add_weight_user_success:
                String name = mName.getText().toString();
                String height = mHeight.getText().toString();
                String date = mDate.getText().toString();
                String weight = mWeight.getText().toString();
                if (!TextUtils.isEmpty(name)
                        && !TextUtils.isEmpty(height)
                        && !TextUtils.isEmpty(date)
                        && !TextUtils.isEmpty(weight)) {
                    // Both bounds are strict, so a height of exactly 100 or 225, or a weight of
                    // exactly 30 or 180, is rejected. Non-numeric or decimal text is refused with
                    // its own message, since the height is later read as a whole number.
                    try {
                        if (Integer.parseInt(height) > 100
                                && Integer.parseInt(height) < 225
                                && Integer.parseInt(weight) > 30
                                && Integer.parseInt(weight) < 180) {
                            addData(name, height, sex + "", date, weight);
                        } else if (Integer.parseInt(height) <= 100
                                || Integer.parseInt(height) >= 225) {
                            ToastUtil.toast("身高要在 100cm - 225cm 之间");
                        } else {
                            ToastUtil.toast("体重要在 30kg--180kg 之间");
                        }
                    } catch (NumberFormatException e) {
                        ToastUtil.toast("身高和体重请填写整数");
                    }
                } else {
                    ToastUtil.toast("请填写完整后提交!");
                }
                break;
            case R.id.activity_add_weight_user_date:
                // Opens at the date held in dateAndTime; the chosen date arrives later through
                // listener, not from show().
                DatePickerDialog dateDlg = new DatePickerDialog(this,
                        listener,
                        dateAndTime.get(Calendar.YEAR),
                        dateAndTime.get(Calendar.MONTH),
                        dateAndTime.get(Calendar.DAY_OF_MONTH));
                dateDlg.show();
                break;
        }
    }


    /**
     * 上传用户数据
     */
    private void addData(final String name, final String height,
                         final String sex, final String date, final String weight) {
        // The anonymous subclass captures the validated values as finals, so edits to the form
        // after submitting do not change what is sent.
        ServerAsync serverAsync = new ServerAsync(this, "正在上传数据...") {
            @Override
            protected Integer doInBackground(String... params) {
                AddWeightUser addWeightUser = new AddWeightUser();
                try {
                    CuncResponse tempResp = addWeightUser.request(name, height, sex, date, weight);
                    // Written on the background thread and read in onPostExecute. If the request
                    // throws, message takes the exception's text.
                    message = tempResp.errorMsg;
                    return tempResp.RespCode;
                } catch (Exception e) {
                    message = e.getMessage();
                    return -1;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Any code other than 1, including the -1 from a thrown exception, keeps the
                // screen open and shows message, which holds the server's error text or the
                // exception text.
                if (result == 1) {
                    ToastUtil.toast("添加成功!");
                    finish();
                } else {
                    ToastUtil.toast(message);
                }
            }
        };
        serverAsync.execute("");
    }
}
