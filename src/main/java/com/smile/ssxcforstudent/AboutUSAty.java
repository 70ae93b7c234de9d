/*
 * Shows the aty_about layout and does nothing else; the screen keeps no state and has no logic.
 */
package com.smile.ssxcforstudent;

import android.app.Activity;
import android.os.Bundle;

public class AboutUSAty extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aty_about);
	}
}
