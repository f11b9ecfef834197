/*
 * Shows a three-page swipe guide and, from its last page, leads to the login screen. bindViews
 * inflates the pages and must run before initData, which adds them to the pager adapter in order:
 * page one, page two, then the layout held in view4.
 */
package com.prideren.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.prideren.client.R;
import com.prideren.client.adapter.GuidePagerAdapter;
import com.prideren.client.base.BaseActivity;
import com.prideren.client.utils.SPUtil;

import java.util.ArrayList;

public class GuideActivity extends BaseActivity {

	private ViewPager viewPager;
	private ArrayList<View> viewPagers;
	private View view1, view2, view4;
	private ImageView btnGoHome;

	@Override
	protected void initData() {
		viewPagers = new ArrayList<View>();
		viewPagers.add(view1);
		viewPagers.add(view2);
		viewPagers.add(view4);
		viewPager.setAdapter(new GuidePagerAdapter(this, viewPagers));
	}

	@Override
	protected void bindListener() {
		btnGoHome.setOnClickListener(this);
	}

	@Override
	protected void bindViews() {
		view1 = View.inflate(this, R.layout.page_guideone, null);
		view2 = View.inflate(this, R.layout.page_guidetwo, null);
		view4 = View.inflate(this, R.layout.page_guidefore, null);
		// The button lives inside the inflated last page, not in the activity layout, so it is
		// looked up on view4.
		btnGoHome = (ImageView) view4.findViewById(R.id.btn_go_home);
		viewPager = (ViewPager) findViewById(R.id.activity_guide_viewPager);
	}

	@Override
	protected void initContentView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_guide);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_go_home:
			// Stores isFirst as false before leaving, then replaces this screen with login.
			SPUtil.setParam(GuideActivity.this, "isFirst", false);
			startActivity(new Intent(GuideActivity.this, LoginActivity.class));
			GuideActivity.this.finish();
			break;

		default:
			break;
		}
	}
}
