/*
 * Shows the logged-in user's profile, read from the local user database into text views, and lets
 * the user edit it with one shared text-entry dialog, a gender choice list and a date picker.
 * Edits stay only on screen until save builds a User from the view texts and sends it on a
 * ServerAsync background task; on success the local database is updated and the screen closes. The
 * head image is picked or captured, cropped by the system crop activity and then uploaded, with
 * onActivityResult chaining the steps through request codes 11, 12 and 13. photoPath and
 * outPhotoPath carry the file paths between those steps and are kept across recreation. Logout
 * clears session state and returns to the login screen.
 */
package com.prideren.client.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prideren.client.R;
import com.prideren.client.application.DestroyView;
import com.prideren.client.application.MyApplication;
import com.prideren.client.base.BaseActivity;
import com.prideren.client.db.util.UserInfoDBUtil;
import com.prideren.client.entity.User;
import com.prideren.client.manager.SleepDateManager;
import com.prideren.client.network.CuncResponse;
import com.prideren.client.network.EditPersonalInfo;
import com.prideren.client.network.OkHttpClientManager;
import com.prideren.client.network.ServerAsync;
import com.prideren.client.network.UploadPersonalInfo;
import com.prideren.client.utils.ToastUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import io.rong.imkit.RongIM;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 个人资料
 */
public class PersonalInfoActivity extends BaseActivity {

    private TextView mUserName;
    private TextView mNickName;
    private ImageView mHead;
    private TextView mSex;
    private TextView birthday;
    private LinearLayout nicknameLayout;
    private LinearLayout sexLayout;
    private LinearLayout user_name_layout;


    private LinearLayout heigth_layout;
    private TextView heigth;

    private LinearLayout weight_layout;
    private TextView weight;

    private LinearLayout activity_target;


    /**
     * Shared ImageLoader singleton; initData configures it before any image is displayed.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built in initData and used for every head image display, both at start and after an upload.
     */
    private DisplayImageOptions options;
    /**
     * Gender code: 1 for 男, 2 for 女. It holds 1 until initData copies the stored value, and the
     * gender dialog then replaces it.
     */
    private int sex = 1;
    /**
     * Formats the picked birthday as yyyy-MM-dd for the birthday view, which is the text save
     * sends.
     */
    private DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    private ImageView goback;
    /**
     * One dialog reused for every text field. showNicknameSelectDialog replaces it each time it
     * opens.
     */
    Dialog nickNameDialog;
    EditText nicknameEdit;
    private Button dismisNickname;
    private Button getNickname;
    private Button mLogout;
    private TextView mSavePersonal;
    private TextView phone_num;
    private TextView activity_num;
    private TextView user_email;
    private TextView user_people_id;
    private LinearLayout user_people_id_layout;
    private LinearLayout user_email_layout;
    private LinearLayout set_psw;
    private LinearLayout birthday_layout;
    /**
     * Bottom dialog with the gallery and camera choices for the head image. Its two rows send
     * their clicks to onClick.
     */
    Dialog selectDialog;

    /**
     * Needs the views from bindViews, since every profile field is written into them here.
     */
    @Override
    protected void initData() {
        // Sets up the loader with a 50 MB disk cache. The options show the default head drawable
        // while loading, on failure and for an empty URL. RGB_565 uses 2 bytes per pixel instead
        // of 4.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .build();
        imageLoader.init(config);
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_pople_default_geren)
                .showImageOnFail(R.drawable.ic_pople_default_geren)
                .showImageOnLoading(R.drawable.ic_pople_default_geren)
                .resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.RGB_565) // 防止内存溢出的
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory(true).cacheOnDisk(true).build();
        // The profile is looked up by the user ID held by the application object, and each field
        // goes into its view.
        User memberInfo = UserInfoDBUtil.getinstanse(this).getProfile(MyApplication.getContext().getUserID());
        mUserName.setText(memberInfo.truename);
        mNickName.setText(memberInfo.nickname);
        mSex.setText(getSex(memberInfo.sex));
        phone_num.setText(memberInfo.loginid);
        // Goal steps and weight are numbers, so they are turned into Strings by concatenation
        // before being set as text.
        activity_num.setText(""+memberInfo.goalstep);
        user_email.setText(memberInfo.email);
        user_people_id.setText(memberInfo.cardid);
        heigth.setText(memberInfo.height);
        weight.setText(""+memberInfo.weight);
        birthday.setText(memberInfo.birthday);
        // The stored code is also kept in the field, so the gender dialog and save both start from
        // it.
        sex = memberInfo.sex;
        imageLoader.displayImage(memberInfo.photo, mHead,options);
    }
    /**
     * Maps a gender code to its label: 1 gives 男, 2 gives 女, and any other value, for example 0,
     * falls back to 男.
     */
    private String getSex(int sex) {
        String sexStr = "男";
        if (sex == 1) {
            sexStr = "男";
        } else if (sex == 2) {
            sexStr = "女";
        }
        return sexStr;
    }

    /**
     * The activity is the listener for every editable row and button on the screen. The buttons
     * inside the dialogs are wired when those dialogs are built.
     */
    @Override
    protected void bindListener() {
        goback.setOnClickListener(this);
        mHead.setOnClickListener(this);
        nicknameLayout.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        weight_layout.setOnClickListener(this);
        mSavePersonal.setOnClickListener(this);
        activity_target.setOnClickListener(this);
        user_people_id_layout.setOnClickListener(this);
        user_email_layout.setOnClickListener(this);
        user_name_layout.setOnClickListener(this);
        heigth_layout.setOnClickListener(this);
        birthday_layout.setOnClickListener(this);
        set_psw.setOnClickListener(this);
        mLogout.setOnClickListener(this);
    }

    @Override
    protected void bindViews() {
        goback=(ImageView)findViewById(R.id.goback);
        mUserName = (TextView) findViewById(R.id.user_name);
        mNickName = (TextView) findViewById(R.id.nick_name);
        birthday = (TextView) findViewById(R.id.birthday);
        mSex = (TextView) findViewById(R.id.sex);
        mHead = (ImageView) findViewById(R.id.header);
        nicknameLayout = (LinearLayout) findViewById(R.id.nickname_layout);
        sexLayout = (LinearLayout) findViewById(R.id.sex_layout);
        weight_layout = (LinearLayout) findViewById(R.id.weight_layout);
        activity_target = (LinearLayout) findViewById(R.id.activity_target);
        user_people_id_layout = (LinearLayout) findViewById(R.id.user_people_id_layout);
        user_email_layout = (LinearLayout) findViewById(R.id.user_email_layout);
        user_name_layout = (LinearLayout) findViewById(R.id.user_name_layout);
        heigth_layout = (LinearLayout) findViewById(R.id.heigth_layout);
        birthday_layout = (LinearLayout) findViewById(R.id.birthday_layout);
        set_psw = (LinearLayout) findViewById(R.id.set_psw);
        mSavePersonal = (TextView) findViewById(R.id.save_personal);
        phone_num = (TextView) findViewById(R.id.phone_num);
        activity_num = (TextView) findViewById(R.id.activity_num);
        user_email = (TextView) findViewById(R.id.user_email);
        user_people_id = (TextView) findViewById(R.id.user_people_id);
        weight = (TextView) findViewById(R.id.weight);
        heigth = (TextView) findViewById(R.id.heigth);
        mLogout=(Button)findViewById(R.id.loginout_but);
    }

    /**
     * Restores the image paths, so a capture or crop result that arrives after the activity is
     * recreated still finds its files.
     */
    @Override
    protected void initContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_personal_info);
        if(savedInstanceState != null) {
            photoPath = savedInstanceState.getString("photoPath");
            outPhotoPath = savedInstanceState.getString("outPhotoPath");
        }
    }

    /**
     * Dispatches by view ID. It handles the screen rows and also the cancel button and the two
     * image-source rows inside the dialogs, which register this activity as their listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.goback:
                this.finish();
                break;
            case R.id.save_personal:

                // The profile is read again to get userid and phone, which this screen cannot
                // edit. Every other field comes from the view texts.
                User memberInfo = UserInfoDBUtil.getinstanse(this).getProfile(MyApplication.getContext().getUserID());
                User editUser = new User();
                editUser.userid = memberInfo.userid;
                editUser.nickname = mNickName.getText().toString();
                editUser.truename = mUserName.getText().toString();
                editUser.sex = sex;
                // Integer.valueOf and Double.valueOf throw NumberFormatException when the text is
                // empty or not numeric, for example "abc" typed in the goal or weight dialog; then
                // nothing is sent and the user is told.
                try {
                    editUser.goalstep = Integer.valueOf(activity_num.getText().toString());
                    editUser.cardid = user_people_id.getText().toString();
                    editUser.height = heigth.getText().toString();
                    editUser.email = user_email.getText().toString();
                    editUser.weight = Double.valueOf(weight.getText().toString());
                } catch (NumberFormatException e) {
                    ToastUtil.toast("运动目标和体重请填写数字");
                    break;
                }
                // Phone comes from the stored profile, not from phone_num, which shows loginid.
                editUser.phone = memberInfo.phone;
                // Birthday is sent as shown, yyyy-MM-dd text from the picker or the stored value.
                editUser.birthday = birthday.getText().toString();
                editPersonalInfo(editUser);
                break;
            case R.id.header:
                showSelectDialog();
                break;
            case R.id.nickname_layout:
                showNicknameSelectDialog("昵称",mNickName);
                break;
            case R.id.user_name_layout:
                showNicknameSelectDialog("名字",mUserName);
                break;
            case R.id.birthday_layout:
                // The picker opens on dateAndTime, which is today until a date has been picked
                // here. It does not parse the shown birthday text.
                DatePickerDialog dateDlg = new DatePickerDialog(this, listener, dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH),
                        dateAndTime.get(Calendar.DAY_OF_MONTH));
                dateDlg.show();
                break;
            case R.id.user_email_layout:
                showNicknameSelectDialog("邮箱",user_email);
                break;
            case R.id.user_people_id_layout:
                showNicknameSelectDialog("身份证",user_people_id);
                break;
            case R.id.activity_target:
                showNicknameSelectDialog("运动目标",activity_num);
                break;
            case R.id.set_psw:
                Intent intent = new Intent(PersonalInfoActivity.this, ReSetPswActivity.class);
                startActivity(intent);
                break;
            case R.id.heigth_layout:
                showNicknameSelectDialog("身高",heigth);
                break;
            case R.id.weight_layout:
                showNicknameSelectDialog("体重", weight);
                break;
            case R.id.sex_layout:
                // 性别选择框
                new AlertDialog.Builder(this).setTitle("性别")
                        .setSingleChoiceItems(new String[] { "男", "女" },sex-1 , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sex = which + 1;
                                mSex.setText(getSex(sex));
                                dialog.dismiss();
                            }
                        }).show();


                break;
            case R.id.loginout_but:
                // Logout resets the user ID to 0, blanks the saved password in user_pre, and
                // clears cookies, sleep data and the Rong IM session. It then starts LoginActivity
                // and finishes this screen before DestroyView exits the rest.
                MyApplication.getContext().setUserID(0);
                SharedPreferences user_pre = getSharedPreferences("user_pre", MODE_PRIVATE);
                SharedPreferences.Editor editor = user_pre.edit();
                editor.putString("psw", "");
                editor.commit();
                OkHttpClientManager.clearCookie();
                SleepDateManager.getInstance().clearData();
                RongIM.getInstance().logout();
                ToastUtil.toast("退出成功");
                Intent intent1 = new Intent(this, LoginActivity.class);
                startActivity(intent1);
                finish();
                DestroyView.getInstance().exit();
                break;
            // Closes the text dialog without copying its text into any field.
            case R.id.dismis_nickname:
                if (nickNameDialog != null && nickNameDialog.isShowing()) {
                    nickNameDialog.dismiss();
                }
                break;
            case R.id.selecte_local:

                Intent intent2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent2.setType("image/*");
                intent2.setAction(Intent.ACTION_PICK);
                startActivityForResult(intent2,13);
                if (selectDialog != null && selectDialog.isShowing()) {
                    selectDialog.dismiss();
                }
                break;
            case R.id.selecte_camera:
                // On API 23 and up the camera permission is checked at runtime. If it is missing,
                // a request is made with code 1 and onRequestPermissionsResult opens the camera on
                // grant. The select dialog stays open until then.
                if (Build.VERSION.SDK_INT >= 23) {
                    if(ContextCompat.checkSelfPermission(this,
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                        ActivityCompat.requestPermissions(this,new String[]{
                                Manifest.permission.CAMERA
                        },1);
                    }else {
                        Intent createIntent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        // The capture always goes to the fixed name 123.jpg, so each photo
                        // overwrites the last one. The path is kept for the crop step on result
                        // 11.
                        photoPath = generateAttImagePath(false);
                        createIntent.putExtra(
                                MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(new File(photoPath)));
                        startActivityForResult(createIntent,11);
                        if (selectDialog != null && selectDialog.isShowing()) {
                            selectDialog.dismiss();
                        }
                    }
                }else {
                    Intent createIntent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    photoPath = generateAttImagePath(false);
                    createIntent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(photoPath)));
                    startActivityForResult(createIntent,11);
                    if (selectDialog != null && selectDialog.isShowing()) {
                        selectDialog.dismiss();
                    }
                }

                break;
        }

    }
    /**
     * Destination of the current crop. It is set just before the crop starts and read when result
     * 12 triggers the upload.
     */
    private String outPhotoPath = "";
    /**
     * Only RESULT_OK is handled, so a cancelled capture, pick or crop ends the chain silently.
     * Camera (11) and gallery (13) both lead to a crop that reports as 12, which starts the
     * upload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch(requestCode) {
                case 11:
                    // Each crop gets a new timestamped file, so the upload reads this crop's
                    // output and not an earlier one.
                    outPhotoPath = generateCropImagePath();
                    try{
                       // Crops the captured file to 600 by 600. If the crop activity cannot be
                       // started, the trace is printed and nothing is uploaded.
                       cropImageUri(Uri.fromFile(new File(photoPath)), 600, 600, 12, Uri.fromFile(new File(outPhotoPath)));
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    break;

                case 12:
                    // Uploads the cropped file with the user ID passed as a String.
                    uploadHeader(outPhotoPath, ""+MyApplication.getContext().getUserID());
                    break;
                case 13:
                    // The picked image's Uri from the gallery result.
                    Uri uri = data.getData();

                    outPhotoPath = generateCropImagePath();
                    try{
                        // Crops the picked image into the new outPhotoPath and reports back as 12,
                        // like the camera path.
                        cropImageUri(uri, 600, 600,12, Uri.fromFile(new File(outPhotoPath)));
                    }catch (Exception e){
                        imageLoader.displayImage(Uri.fromFile(new File(outPhotoPath)).toString(),mHead,options);

                    }

                    break;
            }
        }
    }
    /**
     * Asks the system crop activity to crop uri. aspectX and aspectY of 2 and 2 give a square, and
     * the output is scaled to outputX by outputY, for example 600 by 600. return-data false makes
     * it write a JPEG to outUri instead of returning the image in the result Intent. The result
     * arrives under requestCode.
     */
    private void cropImageUri(Uri uri,int outputX, int outputY, int requestCode,Uri outUri){
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 2);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, requestCode);
    }

    /**
     * Uploads the cropped head image off the UI thread. Any exception maps to -1, which lands in
     * the default branch and toasts uploadMessage, set to the exception's message.
     */
    private void uploadHeader(final String outPhotoPath,final String userId){
        // doInBackground runs off the UI thread and onPostExecute on it. uploadMessage is written
        // in the first and read in the second.
        ServerAsync server = new ServerAsync(this, "正在提交数据……") {
            @Override
            protected Integer doInBackground(String... params) {
                int respCode = -1;
                UploadPersonalInfo upload=new UploadPersonalInfo();
                try {
                    CuncResponse resp = upload.request(outPhotoPath,userId);
                    uploadMessage=resp.errorMsg;
                    // The new head URL is parsed from the response body. The local profile is
                    // updated only when it is non-empty, and the success branch reads it back from
                    // there.
                    String url= upload.getHeadUrl(resp.RespBody);
                    if(!TextUtils.isEmpty(url)){
                        UserInfoDBUtil.getinstanse(PersonalInfoActivity.this).updataHeraderUrl(url,userId);
                    }
                    // The server's code is returned whether or not a URL was found.
                    return resp.RespCode;
                } catch (Exception e) {
                    uploadMessage = e.getMessage();
                    return respCode;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // Only 1 counts as success. Every other code shows the server's message, or for
                // -1 from an exception, the exception's message.
                switch (result) {
                    case 1:
                        ToastUtil.toast("提交成功");
                        // The profile is read again so the head view shows the photo URL stored by
                        // doInBackground.
                        User memberInfo = UserInfoDBUtil.getinstanse(PersonalInfoActivity.this).getProfile(MyApplication.getContext().getUserID());
                        imageLoader.displayImage(memberInfo.photo, mHead,options);
                        break;
                    default:
                        ToastUtil.toast(uploadMessage);
                        break;
                }
            }
        };
        // The parameter string is not used by doInBackground; the path and user ID are captured
        // from the method's arguments.
        server.execute("");
    }

    /**
     * Message shown after a failed head upload. It is set from the server reply or from the
     * exception.
     */
    String uploadMessage = "";
    /**
     * Message shown after a failed profile save. It starts as 提交失败 and is replaced by each server
     * reply.
     */
    String message = "提交失败";
    /**
     * 修改资料信息
     *
     */
    private void editPersonalInfo(final User editUser) {
        ServerAsync server = new ServerAsync(this, "正在提交数据……") {
            @Override
            protected Integer doInBackground(String... params) {
                int respCode = -1;
                EditPersonalInfo editPersonalInfo = new EditPersonalInfo();
                try {
                    CuncResponse resp = editPersonalInfo.request(editUser);
                    message = resp.errorMsg;
                    return resp.RespCode;
                } catch (Exception e) {
                    // An exception gives -1 and leaves message unchanged, so the toast shows 提交失败
                    // or the text of an earlier reply.
                    return respCode;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                switch (result) {
                    case 1:
                        ToastUtil.toast("提交成功");
                        try {
                            UserInfoDBUtil.getinstanse(PersonalInfoActivity.this).updataUser(editUser);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finish();
                        break;
                    default:
                        ToastUtil.toast(message);
                        break;
                }
            }
        };
        server.execute("");
    }

    /**
     * One dialog serves every text field. The title and the starting text come from the caller,
     * and OK copies the typed text into textView only, so nothing is stored until save. The guard
     * stops a second dialog from opening while one is showing.
     */
    public void showNicknameSelectDialog(String title, final TextView textView) {
        if (nickNameDialog == null || !nickNameDialog.isShowing()) {
            View view = LayoutInflater.from(this).inflate(R.layout.nickname_dialog, null);
            nicknameEdit = (EditText) view.findViewById(R.id.nickname_edit);
            TextView tvTitle = (TextView) view.findViewById(R.id.title);
            tvTitle.setText(title);
            // Starts from the view's current text, so a value already edited on screen is what
            // gets edited again.
            nicknameEdit.setText(textView.getText().toString());
            dismisNickname = (Button) view.findViewById(R.id.dismis_nickname);
            getNickname = (Button) view.findViewById(R.id.get_nickname);
            dismisNickname.setOnClickListener(this);
            getNickname.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // textView is the view captured when this dialog was built, so each dialog
                    // writes back to its own field.
                    textView.setText(nicknameEdit.getText().toString());
                    if (nickNameDialog != null && nickNameDialog.isShowing()) {
                        nickNameDialog.dismiss();
                    }
                }
            });
            // The dialog wraps its content, and a touch outside cancels it without copying the
            // text.
            nickNameDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
            nickNameDialog.setContentView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            nickNameDialog.setCanceledOnTouchOutside(true);
            nickNameDialog.show();
        }

    }
    /**
     * 选择用户头像
     */

    public void showSelectDialog() {
        if (selectDialog == null || !selectDialog.isShowing()) {
            View view = LayoutInflater.from(this).inflate(R.layout.selecte_photo_dialog, null);
            TextView selectLocal = (TextView) view.findViewById(R.id.selecte_local);
            TextView selectCamera = (TextView) view.findViewById(R.id.selecte_camera);
            selectLocal.setOnClickListener(this);
            selectCamera.setOnClickListener(this);
            selectDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            selectDialog.setContentView(view, new ViewGroup.LayoutParams(
                    dm.widthPixels,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            Window window = selectDialog.getWindow();
            window.setWindowAnimations(R.style.main_menu_animstyle);
            WindowManager.LayoutParams wl = window.getAttributes();
            wl.x = 0;
            wl.y = getWindowManager().getDefaultDisplay().getHeight();
            selectDialog.onWindowAttributesChanged(wl);
            selectDialog.setCanceledOnTouchOutside(true);
            selectDialog.show();
        }
    }
    /**
     * Holds the last picked date, so the picker reopens on it while this activity instance lives.
     * It is not saved on recreation.
     */
    private Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
    /**
     * monthOfYear is zero-based like Calendar.MONTH, so it is stored as given. For example, 1990,
     * 4, 15 is shown as 1990-05-15.
     */
    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            dateAndTime.set(Calendar.YEAR, year);
            dateAndTime.set(Calendar.MONTH, monthOfYear);
            dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            birthday.setText(format.format(dateAndTime.getTime()));
        }
    };
    /**
     * Path of the camera output. It is read by the crop step on result 11 and saved in
     * onSaveInstanceState.
     */
    private String photoPath = "";
    /**
     * Returns <external storage>/prideren and creates it if missing. mkdirs does nothing when the
     * directory already exists.
     */
    public static String getStoragePath() {
        String bucketPath = Environment.getExternalStorageDirectory().getPath();
        bucketPath += "/prideren";
        File path = new File(bucketPath);
        path.mkdirs();
        return bucketPath;
    }
    /**
     * Builds <storage>/prideren/appimages/<millis>456.jpg, for example
     * .../appimages/1700000000000456.jpg. The digits 456 are simply added after the time.
     */
    private String generateCropImagePath() {
        String pathStr = getStoragePath();
        pathStr += "/appimages/";
        File fil = new File(pathStr);
        if (!fil.exists()) {
            fil.mkdirs();
        }
        // A .nomedia file in the folder keeps Android's media scanner from listing these crop
        // images in galleries.
        File noMedia = new File(pathStr, ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        pathStr += System.currentTimeMillis() + "456.jpg";
        return pathStr;
    }
    /**
     * Builds <storage>/prideren/prideren/123.jpg, or 456.jpg when isOut is true. The /prideren part
     * is added onto a path that already ends in /prideren.
     */
    private String generateAttImagePath(boolean isOut) {
        String pathStr = getStoragePath();

        pathStr += "/prideren";
        File fil = new File(pathStr);
        if (!fil.exists()) {
            fil.mkdirs();
        }
        // The same .nomedia marker keeps the captured photo out of the media scanner.
        File noMedia = new File(pathStr, ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The camera calls here pass false, giving 123.jpg. Either way the name is fixed, so a new
        // file replaces the old one.
        if (isOut) {
            pathStr += "/456.jpg";
        } else {
            pathStr += "/123.jpg";
        }
        return pathStr;
    }

    /**
     * The only permission request made here is for the camera, so the first grant result is
     * checked. On grant the camera opens exactly as in onClick. On denial nothing happens and the
     * select dialog stays open.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Open the camera only once the permission has been granted
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent createIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            photoPath = generateAttImagePath(false);
            createIntent.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(photoPath)));
            startActivityForResult(createIntent,11);
            if (selectDialog != null && selectDialog.isShowing()) {
                selectDialog.dismiss();
            }
        }
                // Passes the result on to the base class in both the granted and denied cases.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Saves both image paths under the keys that initContentView reads back, so a pending capture
     * or crop result can still be handled after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoPath", photoPath);
        outState.putString("outPhotoPath", outPhotoPath);
    }
}
