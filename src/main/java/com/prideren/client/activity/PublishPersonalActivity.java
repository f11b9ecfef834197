/*
 * Lets the user fill in an activity form, pick a template on a web page and attach pictures, then
 * sends it all to the server. The BaseActivity hooks set the layout, look up the views, attach
 * listeners and set up the image loader, and onClick routes the four buttons. A template or
 * picture choice comes back through onActivityResult, which fills templateId or pathList and
 * updates the template label. submit copies every field into a CreatActivity and stops unless a
 * title and a template are present. publish then sends the entity off the main thread and closes
 * the screen with RESULT_OK only when the server answers code 1.
 */
package com.prideren.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prideren.client.R;
import com.prideren.client.application.MyApplication;
import com.prideren.client.base.BaseActivity;
import com.prideren.client.entity.CreatActivity;
import com.prideren.client.network.CuncResponse;
import com.prideren.client.network.Publish;
import com.prideren.client.network.ServerAsync;
import com.prideren.client.utils.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity-申请企业活动：填写活动信息，在网页里选活动模板，附上图片后提交
 */
public class PublishPersonalActivity extends BaseActivity {

	/**
	 * Request code for the template page. It must differ from PublishActivity.PICK_IMAGE, because
	 * onActivityResult tells the two results apart only by this code.
	 */
	static final int PICK_TEMPLATE = 10030;
	/** 活动模板的选择页，页面通过 prideren.template(id, title) 或 selectactivetemp(id, name) 返回 */
	static final String TEMPLATE_URL = "http://api.interface.html.fitclub.example/Activity/ActivityTemplateList.aspx";

	private ImageView goback;
	private TextView publish_submit;
	private TextView publish_template;
	private TextView publish_add_pic;
	private EditText publish_titles;
	private EditText publish_subtitles;
	private EditText publish_company;
	private EditText publish_start;
	private EditText publish_end;
	private EditText publish_address;
	private EditText publish_pwd;
	private EditText publish_contents;
	private CheckBox publish_flag;
	private EditText publish_groups;
	private LinearLayout publish_pics;
	/**
	 * Configured in initData and handed to PublishActivity.addPicture together with the picture
	 * container.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Grows as pictures are picked. submit puts this same list, not a copy, into the request
	 * entity.
	 */
	private List<String> pathList = new ArrayList<String>();
	/**
	 * Null until a template is chosen. submit stops with a toast while it is null or empty.
	 */
	private String templateId;
	/**
	 * Written by the background step and shown in onPostExecute. It holds either the server's
	 * errorMsg or the network-failure text.
	 */
	private String message = "";

	@Override
	protected void initContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_publish_personal);
	}

	@Override
	protected void bindViews() {
		goback = (ImageView) findViewById(R.id.goback);
		publish_submit = (TextView) findViewById(R.id.publish_submit);
		publish_template = (TextView) findViewById(R.id.publish_template);
		publish_add_pic = (TextView) findViewById(R.id.publish_add_pic);
		publish_titles = (EditText) findViewById(R.id.publish_titles);
		publish_subtitles = (EditText) findViewById(R.id.publish_subtitles);
		publish_company = (EditText) findViewById(R.id.publish_company);
		publish_start = (EditText) findViewById(R.id.publish_start);
		publish_end = (EditText) findViewById(R.id.publish_end);
		publish_address = (EditText) findViewById(R.id.publish_address);
		publish_pwd = (EditText) findViewById(R.id.publish_pwd);
		publish_contents = (EditText) findViewById(R.id.publish_contents);
		publish_flag = (CheckBox) findViewById(R.id.publish_flag);
		publish_groups = (EditText) findViewById(R.id.publish_groups);
		publish_pics = (LinearLayout) findViewById(R.id.publish_pics);
	}

	@Override
	protected void bindListener() {
		goback.setOnClickListener(this);
		publish_submit.setOnClickListener(this);
		publish_template.setOnClickListener(this);
		publish_add_pic.setOnClickListener(this);
		// 勾选“创建群聊”才填群名称
		publish_flag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// GONE, unlike INVISIBLE, also frees the field's space in the layout.
				publish_groups.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	protected void initData() {
		// Uses only the default settings built from this activity; no cache sizes or display
		// options are set here.
		imageLoader.init(new ImageLoaderConfiguration.Builder(this).build());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			finish();
			break;
		case R.id.publish_template:
			// Opens the template list page in MyWebActivity. Its answer returns through
			// onActivityResult under PICK_TEMPLATE.
			Intent intent = new Intent(this, MyWebActivity.class);
			intent.putExtra("title", "选择活动模板");
			intent.putExtra("url", TEMPLATE_URL);
			startActivityForResult(intent, PICK_TEMPLATE);
			break;
		case R.id.publish_add_pic:
			PublishActivity.pickImage(this);
			break;
		case R.id.publish_submit:
			submit();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or an empty result leaves the current template and pictures unchanged.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == PICK_TEMPLATE) {
			// template() 返回 id 和 title，selectactivetemp() 返回 id 和 name
			templateId = data.getStringExtra("id");
			String name = data.getStringExtra("title");
			if (name == null) {
				name = data.getStringExtra("name");
			}
			publish_template.setText(name);
		} else if (requestCode == PublishActivity.PICK_IMAGE) {
			// data.getData() is the picked image's URI. addPicture also receives pathList and the
			// container so it can update both.
			PublishActivity.addPicture(this, data.getData(), pathList, publish_pics, imageLoader);
		}
	}

	private void submit() {
		CreatActivity creatActivity = new CreatActivity();
		// String concatenation turns the user id into text.
		creatActivity.userid = "" + MyApplication.getContext().getUserID();
		creatActivity.titles = publish_titles.getText().toString().trim();
		creatActivity.subTitles = publish_subtitles.getText().toString().trim();
		creatActivity.companyName = publish_company.getText().toString().trim();
		creatActivity.startTime = publish_start.getText().toString().trim();
		creatActivity.endTime = publish_end.getText().toString().trim();
		creatActivity.address = publish_address.getText().toString().trim();
		creatActivity.activityPwd = publish_pwd.getText().toString().trim();
		creatActivity.contents = publish_contents.getText().toString().trim();
		creatActivity.activityTemplateID = templateId;
		// The server gets 1 when a group chat is requested and 0 otherwise.
		creatActivity.flag = publish_flag.isChecked() ? 1 : 0;
		// Read whatever the check state is, so text typed before unchecking is still sent with
		// flag 0.
		creatActivity.groupNameList = publish_groups.getText().toString().trim();
		creatActivity.pathList = pathList;
		// The checks run after the entity is built, so a failed check only discards it. The title
		// is checked first, so when both are missing only the title toast shows.
		if (TextUtils.isEmpty(creatActivity.titles)) {
			ToastUtil.toast("请输入活动标题");
			return;
		}
		if (TextUtils.isEmpty(templateId)) {
			ToastUtil.toast("请选择活动模板");
			return;
		}
		publish(creatActivity);
	}

	private void publish(final CreatActivity creatActivity) {
		// Built with this activity and a progress text. The integer returned by doInBackground
		// arrives in onPostExecute as result.
		ServerAsync async = new ServerAsync(this, "正在提交……") {
			@Override
			protected Integer doInBackground(String... params) {
				try {
					CuncResponse resp = new Publish().request(creatActivity);
					// A network error skips these lines and lands in the catch, which returns -1
					// instead of a server code.
					message = resp.errorMsg;
					return resp.RespCode;
				} catch (Exception e) {
					message = "提交失败，请检查网络";
					return -1;
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// The toast shows for every outcome, success included, using whatever message the
				// background step left.
				ToastUtil.toast(message);
				// Only code 1 counts as success. Any other code, including -1 from the catch,
				// keeps the form open for another try.
				if (result == 1) {
					// Reports success to whichever screen started this one for a result.
					setResult(RESULT_OK);
					finish();
				}
			}
		};
		// doInBackground ignores this single argument.
		async.execute("");
	}
}
