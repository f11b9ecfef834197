/*
 * Shows the user's uploaded case images in a two-column grid and lets the user add one by camera
 * or from the album. initData builds the adapter and presenter and asks for the first page, and
 * the reply comes back through showData. Scrolling to the last cell asks for the next page, which
 * arrives through showMore; the loading and hasMore flags keep this to one request at a time. A
 * captured or picked image becomes a file path, uploadCase sends it in the background, and on
 * success the first page is loaded again.
 */
package com.prideren.client.cases;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prideren.client.R;
import com.prideren.client.activity.PersonalInfoActivity;
import com.prideren.client.adapter.RecyAdapter;
import com.prideren.client.application.MyApplication;
import com.prideren.client.base.BaseActivity;
import com.prideren.client.entity.CaseBean;
import com.prideren.client.network.CuncResponse;
import com.prideren.client.network.ServerAsync;
import com.prideren.client.network.SubmitCase;
import com.prideren.client.utils.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 提交病例：显示已上传的病例图片（上拉加载更多），拍照或从相册选择图片上传
 */
public class SubmitCaseActivity extends BaseActivity implements SubmitCaseContract.View<SubmitCaseContract.Presenter> {
    /**
     * Number of items asked for per request. A reply with at least this many items is taken to
     * mean another page may follow.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Request codes that let onActivityResult tell camera results from album results.
     */
    private static final int REQUEST_CAMERA = 21;
    private static final int REQUEST_ALBUM = 22;

    private ImageView goback;
    private TextView title;
    private RecyclerView recyclerView;
    private Button addCase;
    private GridLayoutManager layoutManager;
    private RecyAdapter adapter;
    /**
     * Assigned only through setPresenter, and every page request goes through it.
     */
    private SubmitCaseContract.Presenter presenter;
    private Dialog selectDialog;

    /** 上一页是否满页，满页才继续加载 */
    private boolean hasMore = false;
    /**
     * Set when a page request starts and cleared when its reply arrives or the call throws, so
     * scrolling cannot start a second request in between.
     */
    private boolean loading = false;
    /**
     * Written during the upload's background step and read in onPostExecute to show either the
     * server's text or the fixed failure text.
     */
    private String message = "";

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_submit_case);
    }

    @Override
    protected void bindViews() {
        goback = (ImageView) findViewById(R.id.goback);
        title = (TextView) findViewById(R.id.title);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        addCase = (Button) findViewById(R.id.add_case);
    }

    @Override
    protected void bindListener() {
        goback.setOnClickListener(this);
        addCase.setOnClickListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // 滑到最后一张时加载下一页
                if (hasMore && !loading && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    // The item count doubles as the next start index: after a first page of 10
                    // items, the next request starts at 10.
                    loadPage(adapter.getItemCount(), true);
                }
            }
        });
    }

    @Override
    protected void initData() {
        title.setText("提交病例");
        layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new RecyAdapter(this);
        recyclerView.setAdapter(adapter);
        // loadPage on the next line needs presenter to be set by now. If it is still null, the
        // call throws and the catch in loadPage only clears loading.
        new SubmitCasePresenter(this, this);
        loadPage(0, false);
    }

    /**
     * startIndex 是从第几张开始（第一页为0，加载更多时为已显示的张数）
     */
    private void loadPage(int startIndex, boolean isLoadMore) {
        // Raised before the call so that scroll events during the request are ignored. The catch
        // lowers it again because no reply will come to do so.
        loading = true;
        try {
            presenter.loadData(startIndex, PAGE_SIZE, "" + MyApplication.getContext().getUserID(), isLoadMore);
        } catch (Exception e) {
            loading = false;
        }
    }

    @Override
    public void setPresenter(SubmitCaseContract.Presenter presenter) {
        this.presenter = presenter;
    }

    /**
     * 第一页；由 presenter 在主线程调用，请求失败时为 null
     */
    @Override
    public void showData(final CaseBean caseBean) {
        // runOnUiThread makes the update run on the UI thread whichever thread calls in.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading = false;
                // Any failure ends paging by clearing hasMore. A reply whose status is not 1 also
                // shows its msg, while a null reply stays silent.
                if (caseBean == null || caseBean.getStatus() != 1 || caseBean.getDatas() == null) {
                    hasMore = false;
                    if (caseBean != null) {
                        ToastUtil.toast(caseBean.getMsg());
                    }
                    return;
                }
                // For example, a page of 10 items keeps paging on and a page of 7 stops it. The
                // first page goes to adapter.flush, and later pages go to flushMore.
                hasMore = caseBean.getDatas().size() >= PAGE_SIZE;
                adapter.flush(caseBean.getDatas());
            }
        });
    }

    /**
     * 下一页；同样在主线程调用
     */
    @Override
    public void showMore(final CaseBean caseBean) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading = false;
                // Unlike showData, a failed next page shows no message; it only stops further
                // paging.
                if (caseBean == null || caseBean.getStatus() != 1 || caseBean.getDatas() == null) {
                    hasMore = false;
                    return;
                }
                hasMore = caseBean.getDatas().size() >= PAGE_SIZE;
                adapter.flushMore(caseBean.getDatas());
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The dialog's two buttons also report here, because showSelectDialog registers this
        // activity as their listener.
        switch (v.getId()) {
            case R.id.goback:
                finish();
                break;
            case R.id.add_case:
                showSelectDialog();
                break;
            case R.id.selecte_camera:
                // From API 23 the camera permission is checked at run time. When it is missing,
                // the request goes out and the camera opens later from onRequestPermissionsResult,
                // and the dialog stays open until then.
                if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    openCamera();
                }
                break;
            case R.id.selecte_local:
                Intent album = new Intent(Intent.ACTION_PICK);
                album.setType("image/*");
                startActivityForResult(album, REQUEST_ALBUM);
                dismissSelectDialog();
                break;
        }
    }

    private void showSelectDialog() {
        // A dialog that is already showing is left alone. Otherwise a new dialog is built each
        // time, as wide as the screen.
        if (selectDialog == null || !selectDialog.isShowing()) {
            View view = LayoutInflater.from(this).inflate(R.layout.selecte_photo_dialog, null);
            view.findViewById(R.id.selecte_camera).setOnClickListener(this);
            view.findViewById(R.id.selecte_local).setOnClickListener(this);
            selectDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
            selectDialog.setContentView(view, new ViewGroup.LayoutParams(
                    getResources().getDisplayMetrics().widthPixels,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            selectDialog.setCanceledOnTouchOutside(true);
            selectDialog.show();
        }
    }

    private void dismissSelectDialog() {
        if (selectDialog != null && selectDialog.isShowing()) {
            selectDialog.dismiss();
        }
    }

    /**
     * 拍照的文件路径放在 MyApplication 中，拍照期间本界面被回收也能找到
     */
    private void openCamera() {
        String path = newCaseImagePath();
        MyApplication.getContext().setCaseImgPath(path);
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write the picture into that file, so onActivityResult
        // uploads from the stored path and ignores the returned Intent.
        camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
        startActivityForResult(camera, REQUEST_CAMERA);
        dismissSelectDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. The camera request with code 1 is the only permission
        // request this screen makes.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or album pick ends here without any upload.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CAMERA) {
            uploadCase(MyApplication.getContext().getCaseImgPath());
        } else if (requestCode == REQUEST_ALBUM && data != null && data.getData() != null) {
            String path = copyToFile(data.getData());
            if (path != null) {
                uploadCase(path);
            } else {
                ToastUtil.toast("图片读取失败");
            }
        }
    }

    /**
     * 相册返回的 Uri 先复制成文件，再交给 SubmitCase 压缩上传
     */
    private String copyToFile(Uri uri) {
        // A file Uri already names a readable path, so it is used as it is, without copying.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = newCaseImagePath();
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(path);
            try {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop. Each chunk of up
                // to 8192 bytes is written as soon as it is read.
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            return path;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String newCaseImagePath() {
        File dir = new File(PersonalInfoActivity.getStoragePath() + "/cases");
        dir.mkdirs();
        // Each file is named by the current time in milliseconds with a .jpg suffix, inside a
        // cases folder under the shared storage path; the folder is created if absent.
        return new File(dir, System.currentTimeMillis() + ".jpg").getPath();
    }

    private void uploadCase(final String path) {
        // doInBackground performs the upload and its status code reaches onPostExecute. A thrown
        // exception becomes code -1 with the fixed failure text.
        ServerAsync server = new ServerAsync(this, "正在提交数据……") {
            @Override
            protected Integer doInBackground(String... params) {
                try {
                    List<String> pathList = new ArrayList<String>();
                    pathList.add(path);
                    CuncResponse resp = new SubmitCase().request(pathList, "" + MyApplication.getContext().getUserID());
                    message = resp.errorMsg;
                    return resp.RespCode;
                } catch (Exception e) {
                    message = "提交失败";
                    return -1;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // Only status 1 counts as success. A reply that could not be parsed keeps
                // CuncResponse's default of -1.
                if (result == 1) {
                    ToastUtil.toast("提交成功");
                    // 重新加载第一页，新图片出现在列表中
                    loadPage(0, false);
                } else {
                    ToastUtil.toast(message);
                }
            }
        };
        server.execute("");
    }
}
