/*
 * Lets the user pick a head image from the camera or gallery, has the system crop it to a 600x600
 * JPEG and previews it. It then uploads the image with a nickname and the current user id. The
 * camera writes to photoPath; both sources are then cropped into outPhotoPath, and the crop result
 * is read back from that path. The request codes route each step through onActivityResult: camera
 * goes to crop, album goes to crop, and crop goes to preview. A successful upload stores the
 * returned head URL locally, opens MainActivity and closes this screen.
 */
package com.prideren.client.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.prideren.client.R;
import com.prideren.client.application.MyApplication;
import com.prideren.client.base.BaseActivity;
import com.prideren.client.db.util.UserInfoDBUtil;
import com.prideren.client.network.CuncResponse;
import com.prideren.client.network.ServerAsync;
import com.prideren.client.network.UploadHeaderAndName;
import com.prideren.client.utils.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class UpdateHeadImgActivity extends BaseActivity {


    private ImageView mBack, mHeaderImg;
    private FrameLayout mFrameLayout;
    private EditText mEditText;
    private Button mSuccess;
    /**
     * Filled with the server's errorMsg in the background upload and toasted when the upload
     * fails.
     */
    private String message = "";

    @Override
    protected void initData() {

    }

    @Override
    protected void bindListener() {
        mFrameLayout.setOnClickListener(this);
        mSuccess.setOnClickListener(this);
        mBack.setOnClickListener(this);
    }

    @Override
    protected void bindViews() {
        mBack = (ImageView) findViewById(R.id.goback);

        mFrameLayout = (FrameLayout) findViewById(R.id.activity_updateheaderimg_frame);
        mHeaderImg = (ImageView) findViewById(R.id.activity_updateheaderimg_img);
        mEditText = (EditText) findViewById(R.id.activity_updateheaderimg_edit);
        mSuccess = (Button) findViewById(R.id.activity_updateheaderimg_success);
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_updateheaderimg);
    }

    @Override
    public void onClick(View view) {

        // Read on every click, but only used by the submit button.
        String nikeName = mEditText.getText().toString();
        switch (view.getId()) {
            case R.id.goback:
                finish();
                break;
            case R.id.activity_updateheaderimg_frame:
                showSelectorPop();
                break;
            case R.id.activity_updateheaderimg_success:
                // An empty outPhotoPath means no crop was started. If both the image and nickname
                // are missing, only the image toast is shown.
                if (!outPhotoPath.equals("") && !TextUtils.isEmpty(nikeName)) {
                    uploadInfo(outPhotoPath, "" + MyApplication.getContext().getUserID(), nikeName);
                } else {
                    if (outPhotoPath.equals(""))
                        ToastUtil.toast("还没有选择头像哦!");
                    else
                        ToastUtil.toast("还没有填写昵称哦!");
                }
                break;
        }
    }

    private void showSelectorPop() {
        View popView = View.inflate(this, R.layout.popwindow_selector_pic, null);

        TextView mCamera = (TextView) popView.findViewById(R.id.pop_selector_camera);
        TextView mAlbum = (TextView) popView.findViewById(R.id.pop_selector_album);
        TextView mCancel = (TextView) popView.findViewById(R.id.pop_selector_cancel);

        // The final true makes the popup focusable, so it takes key and touch input first.
        final PopupWindow pop = new PopupWindow(popView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Dims the whole activity window while the popup is open; the dismiss listener restores
        // full opacity.
        backgroundAlpha((float) 0.5);
        pop.setTouchable(true);
        pop.setOutsideTouchable(true);
        // Giving the popup a background, even an empty bitmap drawable, lets outside touches
        // dismiss it together with setOutsideTouchable.
        pop.setBackgroundDrawable((new BitmapDrawable(this.getResources(), (Bitmap) null)));
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha((float) 1.0);
            }
        });
        mCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCamera();
                pop.dismiss();
            }
        });
        mAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAlbum();
                pop.dismiss();
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pop.dismiss();
            }
        });
        pop.showAtLocation(popView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Both camera and album results are cropped under RESULT_CAMERA_CROP, so a single branch
     * handles the finished crop.
     */
    private final static int RESULT_CAMERA = 1001;
    private final static int RESULT_CAMERA_CROP = 1002;
    private final static int RESULT_ALBUM = 1003;

    private void startCamera() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With false the path is always ".../appimages/123.jpg", so each new photo overwrites the
        // last one.
        photoPath = generateAttImagePath(false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
        startActivityForResult(intent, RESULT_CAMERA);
    }

    private void startAlbum() {
        Intent getAlbum = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        getAlbum.setType("image/*");
        getAlbum.setAction(Intent.ACTION_PICK);
        startActivityForResult(getAlbum, RESULT_ALBUM);
    }

    /**
     * lp.alpha sets the opacity of the whole window: 0.5 while the popup shows, 1.0 after it
     * closes.
     */
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);
    }

    /**
     * Camera output file; it is only set by startCamera.
     */
    private String photoPath = "";
    /**
     * Crop output file; empty means nothing has been chosen, and the submit check relies on that.
     */
    private String outPhotoPath = "";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, so outPhotoPath keeps whatever it held before.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RESULT_CAMERA:
                    // Each crop gets a fresh timestamped file, so earlier crops are not
                    // overwritten.
                    outPhotoPath = generateCropImagePath();
                    try {
                        cropImg(Uri.fromFile(new File(photoPath)), 600, 600, RESULT_CAMERA_CROP, Uri.fromFile(new File(outPhotoPath)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // No crop was started, so nothing will be written there.
                        outPhotoPath = "";
                    }
                    break;
                case RESULT_CAMERA_CROP:
                    Bitmap image = null;
                    // Reads the crop back from outPhotoPath; if the file can't be opened, the
                    // exception is printed and the preview is left as it was.
                    try (InputStream in = getContentResolver().openInputStream(Uri.fromFile(new File(outPhotoPath)))) {
                        image = BitmapFactory.decodeStream(in);
                        mHeaderImg.setImageBitmap(image);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case RESULT_ALBUM:
                    // A null result intent leaves outPhotoPath unchanged.
                    if (data != null) {
                        try {
                            Uri uri = data.getData();
                            outPhotoPath = generateCropImagePath();
                            cropImg(uri, 600, 600, RESULT_CAMERA_CROP, Uri.fromFile(new File(outPhotoPath)));
                        } catch (Exception e) {
                            outPhotoPath = "";
                        }
                    }
                    break;
            }
        }
    }

    /**
     * aspectX and aspectY of 2:2 give a square, scaled to outputX by outputY.
     */
    public void cropImg(Uri uri, int outputX, int outputY, int requestCode, Uri outUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 2);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);

        // With return-data false the cropper writes to outUri instead of returning the bitmap in
        // the result intent.
        intent.putExtra("return-data", false);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, requestCode);
    }

    private void uploadInfo(final String imgPath, final String uid, final String nikeName) {
        ServerAsync async = new ServerAsync(this, "正在提交数据...") {
            @Override
            protected Integer doInBackground(String... strings) {
                UploadHeaderAndName upload = new UploadHeaderAndName();
                Integer result;
                try {
                    // Any exception in the request, URL parsing or database update returns -1 and
                    // leaves message as it was.
                    CuncResponse resp = upload.request(outPhotoPath, uid, nikeName);
                    message = resp.errorMsg;
                    String url = upload.getHeadUrl(resp.RespBody);
                    // The local user row gets the new URL and nickname only when the response
                    // holds a non-empty URL.
                    if (!TextUtils.isEmpty(url)) {
                        UserInfoDBUtil.getinstanse(UpdateHeadImgActivity.this).updataHeraderUrl(url, uid, nikeName);
                    }
                    result = resp.RespCode;
                } catch (Exception e) {
                    result = -1;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // A RespCode of 1 means success; any other code, including -1, shows message in a
                // long toast.
                if (result == 1) {
                    ToastUtil.toast("提交成功");
                    startActivity(new Intent(UpdateHeadImgActivity.this, MainActivity.class));
                      LoginActivity.mInstance.finish();
                    finish();
                } else {
                    Toast.makeText(UpdateHeadImgActivity.this, message, Toast.LENGTH_LONG).show();
                }
            }
        };
        // The "" argument is not read by doInBackground.
        async.execute("");
    }

    public static String getStoragePath() {
        // The folder "kkbuwang" under external storage is created, if needed, on every call; the
        // result of mkdirs is ignored.
        String resultPath = Environment.getExternalStorageDirectory().getPath() + "/kkbuwang";
        File fil = new File(resultPath);
        fil.mkdirs();
        return resultPath;
    }

    /**
     * 生成用户头像路径
     */
    private String generateCropImagePath() {
        String attPath = getStoragePath();
        attPath = attPath + "/appimages/";
        File fil = new File(attPath);
        if (!fil.exists()) {
            fil.mkdirs();
        }

        // The marker file that keeps these images out of the gallery.
        File noMedia = new File(attPath, ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The path already ends in "/", so millis 12345 gives ".../appimages/12345456.jpg".
        attPath += System.currentTimeMillis() + "456.jpg";
        return attPath;
    }

    /**
     * 生成图片存储路径(会自动创建文件夹)
     */
    private String generateAttImagePath(boolean isOut) {
        String attPath = getStoragePath();
        // There is no trailing slash here, so the file names below add one.
        attPath = attPath + "/appimages";
        File fil = new File(attPath);
        if (!fil.exists()) {
            fil.mkdirs();
        }

        File noMedia = new File(attPath, ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // true gives "456.jpg" and false gives "123.jpg"; only startCamera calls this, with false.
        if (isOut)
            attPath = attPath + "/456.jpg";
        else
            attPath = attPath + "/123.jpg";
        return attPath;
    }

}
