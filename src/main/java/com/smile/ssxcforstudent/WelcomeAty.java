/*
 * Decides on each start whether to show the intro. firstInstall is read from the ssxc preferences,
 * defaulting to true on a clean install. Once the flag is false, the screen hands over to RootAty
 * and closes. Otherwise a ViewPager shows three WelcomeFragment pages, each chosen by its
 * position.
 */
package com.smile.ssxcforstudent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.smile.ssxcforstudent.fragment.WelcomeFragment;
import com.smile.ssxcforstudent.utils.SharedPreferencesUtil;

/**
 * 启动页：首次安装时显示介绍页，之后直接进入主界面
 */
public class WelcomeAty extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!SharedPreferencesUtil.getInstance(getApplicationContext())
				.getBoolean("firstInstall", true)) {
			startActivity(new Intent(this, RootAty.class));
			finish();
			// Returning here skips setContentView, so a finished activity never inflates the intro
			// layout.
			return;
		}
		setContentView(R.layout.aty_welcome);
		ViewPager vp_welcome = (ViewPager) findViewById(R.id.vp_welcome);
		vp_welcome.setAdapter(new FragmentPagerAdapter(
				getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				return WelcomeFragment.newInstance(position);
			}

			@Override
			public int getCount() {
				// Fixed at three pages, positions 0 to 2, and each position is passed to
				// WelcomeFragment.newInstance.
				return 3;
			}
		});
	}
}
