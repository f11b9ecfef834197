/*
 * Lets the user write a post with tags, attach gallery images and upload it in the background.
 * Each picked image URI is resolved to a file path, appended to pathList and shown as a thumbnail.
 * Submitting needs non-empty text. It sends the paths, user ID, text and tags through
 * PublishDynamic inside a ServerAsync task, shows the server's message, and closes with RESULT_OK
 * only when RespCode is 1.
 */
package com.prideren.client.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prideren.client.R;
import com.prideren.client.application.MyApplication;
import com.prideren.client.base.BaseActivity;
import com.prideren.client.network.CuncResponse;
import com.prideren.client.network.PublishDynamic;
import com.prideren.client.network.ServerAsync;
import com.prideren.client.utils.Dp2pxUtil;
import com.prideren.client.utils.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity-发布个人动态：文字、标签和从相册选的图片
 */
public class PublishActivity extends BaseActivity {

	/**
	 * Shared by pickImage and onActivityResult to match the gallery result.
	 */
	static final int PICK_IMAGE = 13;

	private ImageView goback;
	private TextView publish_submit;
	private TextView publish_add_pic;
	private EditText publish_content;
	private EditText publish_tags;
	private LinearLayout publish_pics;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Paths in the order they were picked; picking the same image twice adds it twice.
	 */
	private List<String> pathList = new ArrayList<String>();
	/**
	 * Written in doInBackground and shown in onPostExecute.
	 */
	private String message = "";

	@Override
	protected void initContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_publish);
	}

	@Override
	protected void bindViews() {
		goback = (ImageView) findViewById(R.id.goback);
		publish_submit = (TextView) findViewById(R.id.publish_submit);
		publish_add_pic = (TextView) findViewById(R.id.publish_add_pic);
		publish_content = (EditText) findViewById(R.id.publish_content);
		publish_tags = (EditText) findViewById(R.id.publish_tags);
		publish_pics = (LinearLayout) findViewById(R.id.publish_pics);
	}

	@Override
	protected void bindListener() {
		goback.setOnClickListener(this);
		publish_submit.setOnClickListener(this);
		publish_add_pic.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		imageLoader.init(new ImageLoaderConfiguration.Builder(this).build());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			finish();
			break;
		case R.id.publish_add_pic:
			pickImage(this);
			break;
		case R.id.publish_submit:
			// The text is trimmed first, so whitespace-only text is rejected.
			String contents = publish_content.getText().toString().trim();
			if (TextUtils.isEmpty(contents)) {
				ToastUtil.toast("请输入动态内容");
				return;
			}
			publish(contents, publish_tags.getText().toString().trim());
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a result with no data adds nothing.
		if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
			addPicture(this, data.getData(), pathList, publish_pics, imageLoader);
		}
	}

	private void publish(final String contents, final String tags) {
		final int uid = MyApplication.getContext().getUserID();
		ServerAsync async = new ServerAsync(this, "正在发布……") {
			@Override
			protected Integer doInBackground(String... params) {
				PublishDynamic publishDynamic = new PublishDynamic();
				try {
					CuncResponse resp = publishDynamic.request(pathList, "" + uid, contents, tags);
					// The server's own message is shown even when the post is rejected.
					message = resp.errorMsg;
					return resp.RespCode;
				} catch (Exception e) {
					message = "发布失败，请检查网络";
					// -1 marks a request that threw, such as a network error.
					return -1;
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				ToastUtil.toast(message);
				// Any code other than 1 keeps the screen open with the text intact, so the user
				// can retry.
				if (result == 1) {
					setResult(RESULT_OK);
					finish();
				}
			}
		};
		async.execute("");
	}

	/** 打开相册选一张图片，结果在onActivityResult的PICK_IMAGE里 */
	static void pickImage(BaseActivity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		activity.startActivityForResult(intent, PICK_IMAGE);
	}

	/** 把相册返回的图片加入待上传列表，并在图片栏里显示一张缩略图 */
	static void addPicture(Context context, Uri uri, List<String> pathList, LinearLayout pics, ImageLoader imageLoader) {
		String path = getImagePath(context, uri);
		if (TextUtils.isEmpty(path)) {
			ToastUtil.toast("无法读取这张图片");
			return;
		}
		pathList.add(path);
		ImageView image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The thumbnail is a 72dp square with an 8dp gap after it.
		int size = Dp2pxUtil.dip2px(context, 72);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		params.rightMargin = Dp2pxUtil.dip2px(context, 8);
		// Inserting at childCount - 1 keeps the layout's last child at the end; with an empty
		// layout the index is -1, which appends.
		pics.addView(image, pics.getChildCount() - 1, params);
		// The image is loaded from the resolved file path as a file URI.
		imageLoader.displayImage(Uri.fromFile(new java.io.File(path)).toString(), image);
	}

	/** 相册返回的Uri对应的文件路径：file://直接取，content://查媒体库 */
	static String getImagePath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			// A file URI already holds the path.
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = null;
		try {
			// Other URIs are resolved through the media store's DATA column; if the query finds
			// nothing or throws, null is returned.
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// A missing column throws here; the exception is caught below, and null is
				// returned.
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}
}
