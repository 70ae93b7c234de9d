/*
 * Main screen, built through BaseActivity's three steps, of which only initViews does work: it
 * inflates aty_root and makes tv_set start SetAty. urlTop is a public non-final static, so it can
 * be reassigned at run time.
 */
package com.smile.ssxcforstudent;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

public class RootAty extends BaseActivity {

	/** 服务器地址 */
	public static String urlTop = "http://www.app-host.example/ssxc";

	@Override
	protected void initVariables() {
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		// The layout must be set before tv_set is looked up, or findViewById finds no view and the
		// listener call throws.
		setContentView(R.layout.aty_root);
		findViewById(R.id.tv_set).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(RootAty.this, SetAty.class));
			}
		});
	}

	@Override
	protected void loadData() {
	}
}
