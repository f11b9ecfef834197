/*
 * Shows one doctor's profile and comments and lets the user call, chat with or rate that doctor.
 * initData sets up the image loader, reads the doctor id from the launching intent and starts the
 * detail request. Only a successful detail response fills the views and then starts the comment
 * list request, whose rows fillData rebuilds. The doctor field, filled by the detail request,
 * gates calling, chatting and posting a comment. Posting goes through a dialog whose radio group
 * sets Flag, and a successful post closes the dialog and reloads the comment list.
 */
package com.prideren.client.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.prideren.client.R;
import com.prideren.client.application.MyApplication;
import com.prideren.client.base.BaseActivity;
import com.prideren.client.entity.Doctor;
import com.prideren.client.entity.DoctorComment;
import com.prideren.client.network.CuncResponse;
import com.prideren.client.network.DoctorCommentList;
import com.prideren.client.network.DoctorDetail;
import com.prideren.client.network.InputDoctorComment;
import com.prideren.client.network.ServerAsync;
import com.prideren.client.utils.ToastUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;

public class DoctorDetailActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener{
	private ImageView goback;
	private TextView title;
	/**
	 * Shared image loader singleton; initData initializes it before any displayImage call in this
	 * activity.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built once in initData and reused for the doctor photo and every comment avatar.
	 */
	private DisplayImageOptions loadOptions;
	/**
	 * Stays null until a detail response is parsed; the call, chat and comment-button handlers
	 * check it before use.
	 */
	private Doctor doctor = null;
	private String doctor_id = "-1";
	private TextView doctor_place;
	private TextView doctor_num;
	private TextView doctor_good;
	private TextView doctor_instuction;
	private TextView doctor_name;
	private ImageView doctor_head;
	private LinearLayout doctor_comms;
	private LinearLayout call_layout;
	private LinearLayout message_layout;
	private LinearLayout comment_but_layout;

	@Override
	protected void initData() {
		// A default configuration built from this activity; the loader must be initialized before
		// displayImage is called.
		ImageLoaderConfiguration initConfig = new ImageLoaderConfiguration.Builder(
				this).build();
		imageLoader.init(initConfig);

		// The head placeholder covers loading, empty URI and failure. RGB_565 uses 2 bytes per
		// pixel instead of 4, and IN_SAMPLE_INT downsamples by whole factors, both of which keep
		// avatar bitmaps small.
		loadOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.headimage)
				.showImageOnFail(R.drawable.headimage)
				.showImageOnLoading(R.drawable.headimage)
				.resetViewBeforeLoading(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(true)
				.cacheOnDisk(true).build();

		// Replaces the -1 default; if the launching intent has no such extra, this becomes null.
		doctor_id = getIntent().getStringExtra("doctor_id");

		getDoctorDetail(doctor_id);
	}

	/**
	 * Fetches and parses the profile in the task's background step, then fills the views in
	 * onPostExecute when the code is 1.
	 */
	private void getDoctorDetail(final String doctor_id) {
		ServerAsync asyn = new ServerAsync(this, "正在获取数据...") {

			@Override
			protected Integer doInBackground(String... arg0) {
				DoctorDetail mDoctorDetail = new DoctorDetail();
				try {
					CuncResponse mResp = mDoctorDetail.request(doctor_id);
					// Parsed before the response code is checked; onPostExecute uses it only when
					// the code is 1 and the result is not null.
					doctor = mDoctorDetail.getDoctorInfo(mResp.RespBody);
					message = mResp.errorMsg;
					return mResp.RespCode;
				} catch (Exception e) {
					e.printStackTrace();
					message = e.getMessage();
				}
				// Any exception reports -1, and the UI shows the exception's message.
				return -1;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// Code 1 means success for every request here; any other code, including the -1
				// from an exception, shows message.
				if (result == 1) {
					if (doctor != null) {
						title.setText(doctor.doctorname);
						// The subtitle joins two fields, so doctorgood "A" and department "B" give
						// "A | B".
						doctor_place.setText(doctor.doctorgood + " | "
								+ doctor.doctordepartment);
						doctor_num.setText("持证标号 : " + doctor.doctorcode);
						doctor_good.setText(doctor.doctorgood);
						doctor_instuction.setText(doctor.introduction);
						doctor_name.setText(doctor.doctorname);

						imageLoader.displayImage(doctor.doctorphoto, doctor_head,
								loadOptions);
						// Comments load only after a successful profile load, keyed by the parsed
						// doctorid rather than the intent's string id, with index 0 and count 30.
						getDoctorCommentList(doctor.doctorid, 0,30);
					}
				} else {
					Toast.makeText(DoctorDetailActivity.this, message,
							Toast.LENGTH_SHORT).show();
				}
			}

		};
		asyn.execute("");
	}

	@Override
	protected void bindListener() {
		goback.setOnClickListener(this);
		call_layout.setOnClickListener(this);
		message_layout.setOnClickListener(this);
		comment_but_layout.setOnClickListener(this);

	}

	@Override
	protected void bindViews() {
		goback = (ImageView) findViewById(R.id.goback);
		title = (TextView) findViewById(R.id.title);
		doctor_place = (TextView) findViewById(R.id.doctor_place);
		doctor_num = (TextView) findViewById(R.id.doctor_num);
		doctor_good = (TextView) findViewById(R.id.doctor_good);
		doctor_instuction = (TextView) findViewById(R.id.doctor_instuction);
		doctor_name = (TextView) findViewById(R.id.doctor_name);
		doctor_head = (ImageView) findViewById(R.id.doctor_head);
		doctor_comms = (LinearLayout) findViewById(R.id.doctor_comms);
		call_layout = (LinearLayout)findViewById(R.id.call_layout);
		message_layout = (LinearLayout)findViewById(R.id.message_layout);
		comment_but_layout = (LinearLayout)findViewById(R.id.comment_but_layout);

	}

	@Override
	protected void initContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_doctor_detail);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			finish();
			break;
		case R.id.call_layout:
			// Without CALL_PHONE, the code takes one of two paths, and neither dials. When the
			// rationale check returns true, meaning the user has refused before, it opens this
			// app's system settings page. Otherwise it asks for the permission with request code
			// 60001.
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
				// Should we show an explanation?
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.CALL_PHONE)) {
					Toast.makeText(this, "没有权限,请开启权限！", Toast.LENGTH_LONG).show();
					// 跳转到系统设置权限页面
					Intent i = new Intent(
							android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					// The package URI points the settings intent at this app's own details page.
					Uri uri = Uri.fromParts("package", this.getPackageName(), null);
					i.setData(uri);
					this.startActivity(i);
				} else {
					// 注意此处有一个方法 shouldShowRequestPermissionRationale，该方法的意思是：是否需要向用户解释为什么需要这个权限，如果你以前请求过这个权限但是用户拒绝了你的请求，此方法将返回true.
					ActivityCompat.requestPermissions(this,
							new String[] { Manifest.permission.CALL_PHONE },
							60001);
				}
			} else if (doctor != null) {
				// Reads doctor.doctorphone, so it dials only once the detail request has filled
				// doctor; a tap before that does nothing.
				Intent intent = new Intent(Intent.ACTION_CALL,
						Uri.parse("tel:" + doctor.doctorphone));
				startActivity(intent);
			}
			break;
		case R.id.message_layout:
			// Chat errors are shown as "doctor offline"; before the doctor is loaded there is no
			// one to chat with, so the tap does nothing.
			if (RongIM.getInstance() != null && doctor != null)try {
				RongIM.getInstance().startPrivateChat(this, doctor.chatid, doctor.doctorname);
			}catch (Exception e){
				ToastUtil.toast("医生当前不在线！");
			}
			break;
		case R.id.comment_but_layout:
			showSelectDialog();
			break;
		}
	}

	/**
	 * Loads comments in the background and, on code 1, rebuilds the list through fillData;
	 * otherwise it toasts message.
	 */
	private void getDoctorCommentList( final int doctorid, final int index, final int count) {
		ServerAsync getInfo = new ServerAsync(this,"正在获取数据……") {
			@Override
			protected Integer doInBackground(String... params) {
				DoctorCommentList doctorCommentList = new DoctorCommentList();
				try {
					CuncResponse result = doctorCommentList.request(doctorid,index,count);
					message = result.errorMsg;
					// The list is stored in a field so onPostExecute can hand it to fillData on
					// the UI thread.
					commentList = doctorCommentList.getMemberInfo(result.RespBody);

					return result.RespCode;
				} catch (Exception e) {
					message = e.getMessage();
				}
				return -1;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if (result == 1) {
					fillData(commentList);
				} else {
					ToastUtil.toast(message);
				}
			}
		};
		getInfo.execute("");
	}
	/**
	 * Starts empty so it is never null; each successful list request replaces it.
	 */
	private List<DoctorComment> commentList = new ArrayList<DoctorComment>();

	private void fillData(List<DoctorComment> commentList) {
		// Clears old rows first, so a reload after posting replaces the list instead of appending
		// to it.
		doctor_comms.removeAllViews();
		for (DoctorComment comment : commentList) {
			// Inflated without a parent, so each row gets its layout params when addView attaches
			// it.
			View row = LayoutInflater.from(this).inflate(R.layout.listitem_doctor_comment, null);
			ImageView commentHead = (ImageView) row
					.findViewById(R.id.comment_head);
			imageLoader.displayImage(comment.photo, commentHead, loadOptions);
			TextView commentName = (TextView) row.findViewById(R.id.comment_name);
			commentName.setText(comment.nickname);
			TextView commentContent = (TextView) row
					.findViewById(R.id.comment_content);
			commentContent.setText(comment.contents);
			ImageView commentState = (ImageView) row
					.findViewById(R.id.comment_state);
			// Status 1, 2 and 3 pick the best, ok and so-so icons, the same values
			// onCheckedChanged writes to Flag. Any other status leaves the image from the row
			// layout.
			if (comment.status == 1)
				commentState.setImageResource(R.drawable.ci_comment_best);
			else if (comment.status == 2)
				commentState.setImageResource(R.drawable.ci_comment_ok);
			else if (comment.status == 3)
				commentState.setImageResource(R.drawable.ci_comment_so);
			doctor_comms.addView(row);
		}
	}
	/**
	 * Shared by every request task here: each writes it in the background step and reads it in
	 * onPostExecute for the toast.
	 */
	private String message = "";
	/**
	 * Kept so a tap while it is showing does not open a second dialog, and so commentDoctor can
	 * dismiss it.
	 */
	Dialog selectDialog;
	/**
	 * Rating sent with a new comment; each new dialog starts it at 1, as its radio group shows,
	 * until the radio group changes it.
	 */
	private int Flag = 1;
	/**
	 * 评价等级选择
	 */
	private RadioGroup segmentedGroup;
	private EditText my_comment_content;
	public void showSelectDialog() {
		// Builds a new dialog and view on every call unless one is already showing, and resets
		// Flag to 1 each time.
		if (selectDialog == null || !selectDialog.isShowing()) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.comment_dialog, null);
			segmentedGroup = (RadioGroup) view.findViewById(R.id.segment);
			Flag = 1;
			my_comment_content = (EditText) view.findViewById(R.id.my_comment_content);
			segmentedGroup.setOnCheckedChangeListener(this);
			Button commentButton = (Button) view.findViewById(R.id.comment_button);
			commentButton.setOnClickListener(this);

			selectDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
			// The content width is set to the display width in pixels, so the dialog spans the
			// screen.
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			selectDialog.setContentView(view, new ViewGroup.LayoutParams(
					dm.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT));
			Window window = selectDialog.getWindow();
			window.setWindowAnimations(R.style.main_menu_animstyle);
			WindowManager.LayoutParams wl = window.getAttributes();
			wl.x = 0;
			// Sets the window's y offset to the full display height; where the dialog lands also
			// depends on the gravity of the dialog style.
			wl.y = getWindowManager().getDefaultDisplay().getHeight();

			selectDialog.onWindowAttributesChanged(wl);
			// Tapping outside closes the dialog without sending anything.
			selectDialog.setCanceledOnTouchOutside(true);
			selectDialog.show();
			// Replaces the activity listener set above, so comment button taps go here and never
			// reach onClick.
			commentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Needs doctor to be loaded, since it reads doctor.doctorid, so nothing is sent
					// before that; the text is sent as typed, empty included.
					if (doctor != null) commentDoctor(my_comment_content.getText().toString(), MyApplication.getContext().getUserID(),
							doctor.doctorid,Flag);
				}
			});
		}
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Maps the checked button to the rating: best 1, good 2, so-so 3. Any other id keeps the
		// current value.
		switch (checkedId) {
			case R.id.comment_best:Flag = 1;break;
			case R.id.comment_good:Flag = 2;break;
			case R.id.comment_so:Flag = 3;break;
		}
	}

	/**
	 * Posts the text, user id, doctor id and rating. On code 1 it closes the dialog and reloads
	 * the list so the new comment appears; otherwise it toasts message.
	 */
	private void commentDoctor(final String comment, final int Userid, final int DoctorId,final int Flag) {
		ServerAsync getInfo = new ServerAsync(this,"正在获取数据……") {
			@Override
			protected Integer doInBackground(String... params) {
				InputDoctorComment inputDoctorComment = new InputDoctorComment();
				try {
					CuncResponse result = inputDoctorComment.request(comment,Userid,DoctorId,Flag);
					message = result.errorMsg;
					return result.RespCode;
				} catch (Exception e) {
					message = e.getMessage();
				}
				return -1;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if (result == 1) {
					if(selectDialog!=null&&selectDialog.isShowing())
						selectDialog.dismiss();
					getDoctorCommentList(doctor.doctorid, 0,30);
				} else {
					ToastUtil.toast(message);
				}
			}
		};
		getInfo.execute("");
	}
}
