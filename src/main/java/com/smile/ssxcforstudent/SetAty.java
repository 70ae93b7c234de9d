/*
 * Builds the settings screen, which has a push on/off switch, a notification sound picker, a
 * vibration switch, an app version check with an in-app APK download, and logout. Login state
 * comes from the WebView cookie: a token found there enables the push switch and the logout
 * button. The push switch posts to the server and then re-reads the server's state to redraw the
 * screen. Sound and vibration choices are stored in the "UserData" preferences and pushed into one
 * shared notification builder. A download-complete receiver is registered for the whole life of
 * the activity and opens the installer for the APK this screen queued.
 */
package com.smile.ssxcforstudent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.smile.ssxcforstudent.utils.SharedPreferencesUtil;
import com.tencent.android.tpush.XGBasicPushNotificationBuilder;
import com.tencent.android.tpush.XGPushManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BaseActivity hooks share these fields: loadData touches views found in initViews, so views
 * must be bound before it runs.
 */
public class SetAty extends BaseActivity {

	private RelativeLayout rl_message, rl_shock;
	private Button btn_quit;
	private RequestQueue queue;
	private XGBasicPushNotificationBuilder builder;
	private Context context;
	private ImageView iv_back;
	private SharedPreferences spUser;
	private SharedPreferences.Editor editorUser;
	private TextView tv_sound;
	/**
	 * mToken stays null when no cookie exists or the cookie has no token entry, and most of the
	 * screen branches on that null.
	 */
	private String mToken = null, mCookie = null;
	private ImageView iv_shock, iv_remind, iv_loading;
	/**
	 * Hold the current state of the push and vibration switches; each click handler flips from
	 * these values.
	 */
	private boolean shock, remind;
	private DownloadManager downloadManager;
	/**
	 * Id returned by DownloadManager.enqueue; the receiver compares completed download ids against
	 * it.
	 */
	private long idRequest;
	/**
	 * Set by the version response; CanUpdateListener reads it and is only attached once this
	 * object exists.
	 */
	private JSONObject versionJsonObject;
	private DownLoadCompleteReceiver receiver;
	/**
	 * Shared by every push-toggle request, so the last "isAllow" value stays in the map between
	 * clicks.
	 */
	private Map<String, String> params;
	private String urlRemind = "/front/user/checkAllowPush.html";
	private TextView tv_isUpdate, tv_version;
	/**
	 * Request code that marks the ringtone picker's result in onActivityResult.
	 */
	private final int Sound = 2001;
	/**
	 * Remains 0 if the package lookup fails, which then takes part in the version comparison.
	 */
	private int currentVersion = 0;
	private RelativeLayout setting_about;
	private AnimationDrawable animationDrawable_loading;

	@Override
	protected void initVariables() {
		context = getApplicationContext();
		queue = Volley.newRequestQueue(this);
		spUser = getSharedPreferences("UserData", Context.MODE_PRIVATE);
		editorUser = spUser.edit();
		mCookie = CookieManager.getInstance().getCookie(
				"http://www.app-host.example/ssxc/fuser/stuhome.html");
		// no cookie means the user is not logged in; mToken stays null
		if (mCookie != null) {
			// Spaces are stripped before parsing, so a cookie like "a=1; token=xyz" is read as
			// "a=1;token=xyz" and "token" maps to "xyz".
			mToken = Tools.transStringToMap(mCookie.replaceAll(" ", "")).get("token");
		}
		Log.v("Lin", "mToken:" + mToken);
		params = new HashMap<String, String>();
		// Put even when null; the request getParams methods put it again before each send.
		params.put("token", mToken);
		builder = new XGBasicPushNotificationBuilder();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		receiver = new DownLoadCompleteReceiver();
		// Registered here and unregistered in onDestroy; each registration needs that matching
		// unregister.
		registerReceiver(receiver, intentFilter);
	}

	private class DownLoadCompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				// Defaults to -1 when the extra is missing, so the id check below cannot match in
				// that case.
				long completeId = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				Toast.makeText(SetAty.this, "下载任务已经完成！",
						Toast.LENGTH_SHORT).show();
				// Any finished download triggers the toast, but the installer opens only for the
				// download this screen queued.
				if (idRequest == completeId) {
					Intent openDownloadedFileIntent = new Intent();
					// downloadManager is set when the download is queued, which always happens
					// before a matching id can arrive.
					Uri uri = downloadManager
							.getUriForDownloadedFile(completeId);
					openDownloadedFileIntent.setDataAndType(uri,
							"application/vnd.android.package-archive");
					openDownloadedFileIntent.setAction(Intent.ACTION_VIEW);
					// Needed because the activity is launched from a receiver callback.
					openDownloadedFileIntent
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(openDownloadedFileIntent);
				}
			} else if (intent.getAction().equals(
					DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
				Toast.makeText(SetAty.this, "请耐心等待", Toast.LENGTH_SHORT)
						.show();
			}
		}

	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		setContentView(R.layout.aty_set);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rl_message = (RelativeLayout) findViewById(R.id.rl_message);
		rl_shock = (RelativeLayout) findViewById(R.id.rl_shock);
		btn_quit = (Button) findViewById(R.id.btn_quit);
		// The logout button exists only for a logged-in user, so logout always has data to clear.
		if (mToken == null) {
			btn_quit.setVisibility(View.GONE);
		} else {
			btn_quit.setVisibility(View.VISIBLE);
			btn_quit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					logout();
				}
			});
		}
		iv_remind = (ImageView) findViewById(R.id.iv_remind);
		// Without a token the push switch gets no listener, so it shows the server state (if any)
		// but cannot change it.
		if (mToken != null) {
			iv_remind.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The state flips before the request and the new value is sent. For example,
					// remind false sends isAllow "1"; updateRemind undoes the flip if the server
					// does not answer with res_code "0".
					if (!remind) {
						remind = true;
						params.put("isAllow", "1");
					} else {
						remind = false;
						params.put("isAllow", "0");
					}
					// The spinner is stopped by the response or error handlers in updateRemind and
					// isReceiveRemind.
					iv_loading.setVisibility(View.VISIBLE);
					animationDrawable_loading.start();
					updateRemind();
				}
			});
		}

		tv_sound = (TextView) findViewById(R.id.tv_sound);
		tv_sound.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
						RingtoneManager.TYPE_NOTIFICATION);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "设置推送铃声");
				startActivityForResult(intent, Sound);
			}
		});
		iv_shock = (ImageView) findViewById(R.id.iv_shock);
		iv_shock.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The builder's sound is set on each vibration toggle: the saved picked ringtone,
				// or the system default notification sound when none was saved.
				String pickedUri = spUser.getString("pickedUri", "");
				if (!pickedUri.equals("")) {
					builder.setSound(Uri.parse(pickedUri));
				} else {
					builder.setSound(RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				}
				// shock holds the state before the click, so the opposite is stored. For example,
				// shock true writes false and sets the vibration pattern to {0, 0}.
				if (!shock) {
					editorUser.putBoolean("isShock", true);
					builder.setVibrate(new long[] { 100, 2000 });
				} else {
					editorUser.putBoolean("isShock", false);
					builder.setVibrate(new long[] { 0, 0 });
				}
				// Builder id 1 is also used in onActivityResult, so both paths replace the same
				// notification style.
				XGPushManager
						.setPushNotificationBuilder(context, 1, builder);
				// Committed before isShock so its re-read of "isShock" sees the new value and
				// redraws the icon.
				editorUser.commit();
				isShock();
			}
		});
		setting_about = (RelativeLayout) findViewById(R.id.setting_about);
		setting_about.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(SetAty.this, AboutUSAty.class);
				startActivity(myIntent);
			}
		});
		tv_version = (TextView) findViewById(R.id.tv_version);
		tv_isUpdate = (TextView) findViewById(R.id.tv_isUpdate);

		iv_loading = (ImageView) findViewById(R.id.iv_loading);
		iv_loading.setImageResource(R.drawable.loading);
		// The loading animation is taken from the drawable just set; the click handlers and
		// request callbacks start and stop it.
		animationDrawable_loading = (AnimationDrawable) iv_loading
				.getDrawable();
	}

	@Override
	protected void loadData() {
		// Push state comes from the server; sound and vibration come from local preferences.
		isReceiveRemind();
		setSound();
		isShock();
		updateVersion();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker returns a result code other than RESULT_OK and is ignored.
		if (resultCode == Activity.RESULT_OK && requestCode == Sound) {
			Uri pickedUri = data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// the silent entry picks no uri: nothing to save
			if (pickedUri == null) {
				return;
			}
			Ringtone ringtone = RingtoneManager.getRingtone(context, pickedUri);
			Log.v("Lin", "pickedUri:" + pickedUri);
			Log.v("Lin", "铃声的名字:" + ringtone.getTitle(context));
			// The title is saved for setSound to display; the uri is saved for the vibration
			// toggle to rebuild the builder.
			editorUser.putString("Sound", ringtone.getTitle(context));
			editorUser.putString("pickedUri", pickedUri.toString());
			editorUser.commit();
			builder.setSound(pickedUri);
			// The stored vibration choice (true if never set) is reapplied so that changing the
			// sound keeps the current vibration setting.
			shock = spUser.getBoolean("isShock", true);
			if (!shock) {
				builder.setVibrate(new long[] { 0, 0 });
			} else {
				builder.setVibrate(new long[] { 100, 2000 });
			}
			XGPushManager.setPushNotificationBuilder(context, 1, builder);
			tv_sound.setText(ringtone.getTitle(context));
		}
	}

	/**
	 * 根据状态设置是否收推送
	 */
	private void updateRemind() {
		// Posts the shared params with the new "isAllow". On res_code "0" it hands off to
		// isReceiveRemind, which redraws the switch and stops the spinner. Any other code or
		// unparsable body stops the spinner here and reverts the flipped remind flag.
		StringRequest updateRequest = new StringRequest(Request.Method.POST,
				RootAty.urlTop + urlRemind, new Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							String res_code = jsonObject.optString("res_code");
							if (res_code.equals("0")) {
								isReceiveRemind();
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						animationDrawable_loading.stop();
						iv_loading.setVisibility(View.GONE);
						remind = !remind;
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						animationDrawable_loading.stop();
						iv_loading.setVisibility(View.GONE);
					}
				}) {

			@Override
			protected Map<String, String> getParams()
					throws AuthFailureError {

				// Refreshes the token in the shared map just before sending.
				params.put("token", mToken);
				return params;
			};

		};
		queue.add(updateRequest);
	}

	/**
	 * 是否收推送
	 */
	private void isReceiveRemind() {
		// Posts to the same endpoint as updateRemind but sends only the token, then passes the
		// reply to handleRemindData.
		StringRequest remindRequest = new StringRequest(Request.Method.POST,
				RootAty.urlTop + urlRemind, new Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.v("Lin", "remindRequest:" + response);
						handleRemindData(response);

					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.v("Lin", "remindRequest:" + error);
						animationDrawable_loading.stop();
						iv_loading.setVisibility(View.GONE);
					}
				}) {

			@Override
			protected java.util.Map<String, String> getParams()
					throws AuthFailureError {
				// A new local map is used here, so an "isAllow" left in the shared field map is
				// not sent with this request.
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", mToken);
				return params;
			};
		};
		queue.add(remindRequest);
	}

	private void handleRemindData(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			String res_code = jsonObject.optString("res_code");
			if (res_code.equals("0")) {

				// optInt returns 0 when "allowPush" is absent, so a missing field is treated as
				// push off, which hides the sound and vibration rows.
				if (jsonObject.optInt("allowPush") == 0) {
					iv_remind.setImageResource(R.drawable.set_switch_close);
					rl_shock.setVisibility(View.GONE);
					rl_message.setVisibility(View.GONE);
					remind = false;
				} else {
					iv_remind.setImageResource(R.drawable.set_switch_open);
					rl_shock.setVisibility(View.VISIBLE);
					rl_message.setVisibility(View.VISIBLE);
					remind = true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached on every path, including a non-zero res_code and a parse failure, so the spinner
		// never keeps running after a response.
		animationDrawable_loading.stop();
		iv_loading.setVisibility(View.GONE);
	}

	/**
	 * 提示音设置
	 */
	private void setSound() {
		String sound = spUser.getString("Sound", "");
		// An empty string means no ringtone has ever been picked, so the text from the layout
		// stays.
		if (!sound.equals("")) {
			tv_sound.setText(sound);
		}
	}

	/**
	 * 是否震动
	 */
	private void isShock() {
		// Defaults to true, so vibration shows as on until the user turns it off.
		shock = spUser.getBoolean("isShock", true);
		if (shock) {
			iv_shock.setImageResource(R.drawable.set_switch_open);
		} else {
			iv_shock.setImageResource(R.drawable.set_switch_close);
		}
	}

	/**
	 * 是否是最新版本
	 */
	public void updateVersion() {
		try {
			// versionCode is the integer compared with the server's "user_versionCode"; the
			// version name shown below comes from Tools.
			currentVersion = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.v("Lin", "当前版本号" + currentVersion);
		String code = Tools.getCurrentVersion(SetAty.this);
		tv_version.setText(getResources().getString(R.string.current_code)
				+ code);
		StringRequest versionRequest = new StringRequest(Request.Method.POST,
				RootAty.urlTop + "/publicinterface/getAndroidVersion.html",
				new Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.v("Lin", "versionRequest:" + response);
						try {
							versionJsonObject = new JSONObject(response);
							// Only equality counts: any different code, higher or lower, shows the
							// update option. A missing field reads as 0.
							if (versionJsonObject.optInt("user_versionCode") == currentVersion) {
								tv_isUpdate.setText("已是最新版");
								tv_isUpdate.setTextColor(getResources().getColor(
										R.color.gray));
								// The click action switches with the result: a toast when up to
								// date, or the upgrade dialog.
								tv_isUpdate.setOnClickListener(new NewestListener());
							} else {
								tv_isUpdate.setText("可更新");
								tv_isUpdate.setTextColor(getResources().getColor(R.color.title_blue));
								tv_isUpdate.setOnClickListener(new CanUpdateListener());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.v("Lin", "versionRequest:" + error);
					}
				});
		queue.add(versionRequest);
	}

	/**
	 * 退出登录
	 */
	@SuppressLint("NewApi")
	private void logout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("确定要退出登录吗");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				clearUserData();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();
	}

	/**
	 * 清除用户数据
	 */
	private void clearUserData() {
		// Clears every UserData key, including the saved sound and vibration choices.
		editorUser.clear();
		editorUser.commit();
		SharedPreferencesUtil.getInstance(getApplicationContext()).saveString(
				"id", "");
		XGPushManager.unregisterPush(context);
		// With the cookies gone, the next initVariables finds no token and the screen starts in
		// logged-out mode.
		CookieManager.getInstance().removeAllCookie(); 
		// Opens RootAty and closes this screen.
		Intent intent = new Intent(this, RootAty.class);
		startActivity(intent);
		SetAty.this.finish();
	}
	
	/**
	 * 最新版点击
	 * 
	 */
	private class NewestListener implements OnClickListener {

		@Override
		public void onClick(View v) {

			Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 可更新点击
	 * 
	 */
	private class CanUpdateListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SetAty.this);
			TextView textView = new TextView(SetAty.this);
			// The title shows the "coach_version" field, while the message and download path use
			// "user_" fields.
			textView.setText(getResources().getString(R.string.version_code)
					+ versionJsonObject.optString("coach_version"));
			textView.setPadding(0, 5, 0, 5);
			textView.setTextSize(20);
			textView.setGravity(Gravity.CENTER);
			textView.setBackgroundColor(getResources().getColor(R.color.title_blue));
			textView.setTextColor(getResources().getColor(R.color.white));
			builder.setCustomTitle(textView);
			builder.setIcon(R.mipmap.ic_launcher);
			builder.setMessage(versionJsonObject.optString("user_info"));
			builder.setPositiveButton("立即升级",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

							DownloadManager.Request requestDownload = new DownloadManager.Request(
									Uri.parse(RootAty.urlTop
											+ versionJsonObject
													.optString("user_path")));
							requestDownload
									.setMimeType("application/vnd.android.package-archive");
							requestDownload
									.setDestinationInExternalPublicDir(
											Environment.DIRECTORY_DOWNLOADS,
											"时时学车学员端.apk");
							// Stored so the completion receiver can tell this APK's broadcast from
							// other downloads.
							idRequest = downloadManager.enqueue(requestDownload);
						}
					});
			builder.setNegativeButton("暂不升级", null);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}

	}

}
