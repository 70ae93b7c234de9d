/*
 * Template for activities: onCreate calls initVariables, then initViews with the saved state, then
 * loadData, in that order. It never calls setContentView itself, so each subclass sets its layout
 * in initViews.
 */
package com.smile.ssxcforstudent;

import android.app.Activity;
import android.os.Bundle;

public abstract class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initVariables();
		initViews(savedInstanceState);
		loadData();
	}

	protected abstract void initVariables();

	protected abstract void initViews(Bundle savedInstanceState);

	protected abstract void loadData();
}
