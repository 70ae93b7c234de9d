/*
 * Robolectric tests of SetAty, reached the way the app reaches it: a tap on RootAty's tv_set.
 * Before each test an AppServer is started with versionCode 1 published, and RootAty.urlTop is
 * pointed at it; after each test the server is stopped. openSet waits until both server calls have
 * shown on screen before any assertion. A cookie under HOME marks a signed-in user. Preferences
 * are checked in the UserData and ssxc files, and dialogs, toasts, started intents and downloads
 * through Robolectric shadows.
 */
package com.smile.ssxcforstudent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import appserver.AppServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SetAtyTest {

	/**
	 * Cookies under this URL make SetAty treat the user as signed in; without one the logout
	 * button is hidden.
	 */
	private static final String HOME = "http://www.app-host.example/ssxc/fuser/stuhome.html";
	/**
	 * MIME type that both the download request and the install intent must carry.
	 */
	private static final String APK = "application/vnd.android.package-archive";
	private AppServer server;

	@Before
	public void startServer() throws Exception {
		server = new AppServer();
		// The app under test reports versionCode 1, so with only this release published the update
		// check finds nothing newer.
		server.release(1, "1.0", "首个版本", "/apk/1.0.apk");
		// Set before any activity starts, so SetAty's requests reach this server; each @Before
		// sets it again for the new port.
		RootAty.urlTop = server.url();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Runs every task queued on the main looper, so posted callbacks and dialog clicks take effect
	 * before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about 5 s in all, idling the main looper each round so
		// results posted from background threads can land; the final assert fails the test on a
		// timeout.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** opens SetAty from RootAty, as the app does, and waits for its two server calls */
	private static SetAty openSet() throws InterruptedException {
		// setup() drives the activity through create, start, resume and visible, so RootAty's
		// views and click listener exist.
		RootAty root = Robolectric.buildActivity(RootAty.class).setup().get();
		root.findViewById(R.id.tv_set).performClick();
		// Built from the intent RootAty actually started, so SetAty receives exactly what RootAty
		// sends.
		SetAty set = Robolectric.buildActivity(SetAty.class,
				shadowOf(root).getNextStartedActivity()).setup().get();
		View loading = set.findViewById(R.id.iv_loading);
		// Text in tv_isUpdate together with a hidden iv_loading marks both calls as done;
		// asserting on only one of them would race the other reply.
		await(() -> text(set, R.id.tv_isUpdate).length() > 0
				&& loading.getVisibility() == View.GONE);
		return set;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int image(Activity activity, int id) {
		// Gives the resource id Robolectric recorded for the drawable, so switch states can be
		// compared with R.drawable ids.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable())
				.getCreatedFromResId();
	}

	private static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	private static String started(Activity activity) {
		// Takes the next started intent off Robolectric's queue, so two calls read two different
		// starts; with none left it returns null and getComponent throws.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void signedOutShowsVersionWithoutLogoutAndBackCloses() throws Exception {
		SetAty set = openSet();
		assertEquals("当前版本：1.0", text(set, R.id.tv_version));
		// No cookie is set in this test, so the user is signed out and btn_quit stays GONE.
		assertEquals(View.GONE, set.findViewById(R.id.btn_quit).getVisibility());
		set.findViewById(R.id.iv_back).performClick();
		assertTrue(set.isFinishing());
	}

	@Test
	public void aboutOpensAboutUs() throws Exception {
		SetAty set = openSet();
		set.findViewById(R.id.setting_about).performClick();
		assertEquals(AboutUSAty.class.getName(), started(set));
	}

	@Test
	public void pickedSoundIsSavedShownAndKeepsVibrationFlipping() throws Exception {
		SetAty set = openSet();
		SharedPreferences user = set.getSharedPreferences("UserData", 0);
		// Vibration starts on, so the later tap can show that it still flips to off after a sound
		// has been picked.
		user.edit().putBoolean("isShock", true).commit();
		set.findViewById(R.id.tv_sound).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(set).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		Uri uri = Uri.parse("content://media/internal/audio/media/7");
		// Registers the picked URI with ShadowMediaPlayer; without this entry the shadow player
		// has no media info for that source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(set, uri),
				new ShadowMediaPlayer.MediaInfo());
		shadowOf(set).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri));

		// The expected title is read through RingtoneManager rather than written out.
		String title = RingtoneManager.getRingtone(set, uri).getTitle(set);
		assertEquals(title, user.getString("Sound", null));
		assertEquals(uri.toString(), user.getString("pickedUri", null));
		assertEquals(title, text(set, R.id.tv_sound));
		// A result with no picked URI must leave the stored pickedUri unchanged.
		shadowOf(set).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
		assertEquals(uri.toString(), user.getString("pickedUri", null));
		set.findViewById(R.id.iv_shock).performClick();
		assertFalse(user.getBoolean("isShock", true));
		// A freshly opened SetAty must show the saved title in tv_sound.
		assertEquals(title, text(openSet(), R.id.tv_sound));
	}

	@Test
	public void vibrationFlipsOnEachTap() throws Exception {
		SetAty set = openSet();
		SharedPreferences user = set.getSharedPreferences("UserData", 0);
		assertEquals(R.drawable.set_switch_open, image(set, R.id.iv_shock));
		set.findViewById(R.id.iv_shock).performClick();
		// Each read uses the default opposite to the expected value, so a pass proves a stored
		// value rather than a fallback.
		assertFalse(user.getBoolean("isShock", true));
		assertEquals(R.drawable.set_switch_close, image(set, R.id.iv_shock));
		set.findViewById(R.id.iv_shock).performClick();
		assertTrue(user.getBoolean("isShock", false));
		assertEquals(R.drawable.set_switch_open, image(set, R.id.iv_shock));
	}

	@Test
	public void logoutCancelKeepsAllAndConfirmClearsUser() throws Exception {
		// With the cookie set, the user is signed in and btn_quit is clickable.
		CookieManager.getInstance().setCookie(HOME, "token=abc");
		SetAty set = openSet();
		SharedPreferences user = set.getSharedPreferences("UserData", 0);
		user.edit().putString("Sound", "叮咚").commit();

		set.findViewById(R.id.btn_quit).performClick();
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("叮咚", user.getString("Sound", null));
		assertNotNull(CookieManager.getInstance().getCookie(HOME));
		assertFalse(set.isFinishing());

		set.findViewById(R.id.btn_quit).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(user.getAll().isEmpty());
		// Logout leaves id in the ssxc file as an empty string rather than removing it.
		assertEquals("", set.getSharedPreferences("ssxc", 0).getString("id", null));
		assertNull(CookieManager.getInstance().getCookie(HOME));
		assertEquals(RootAty.class.getName(), started(set));
		assertTrue(set.isFinishing());
	}

	@Test
	public void remindSwitchPostsChoiceAndShowsStoredState() throws Exception {
		CookieManager.getInstance().setCookie(HOME, "token=abc");
		SetAty set = openSet();
		// AppServer has no isAllow for this token yet, so it answers allowPush 1: the switch shows
		// open and the vibration row is visible.
		assertEquals(R.drawable.set_switch_open, image(set, R.id.iv_remind));
		assertEquals(View.VISIBLE, set.findViewById(R.id.rl_shock).getVisibility());

		ImageView loading = set.findViewById(R.id.iv_loading);
		set.findViewById(R.id.iv_remind).performClick();
		// Checked right after the tap, before the reply arrives: the loading image must already be
		// visible and animating.
		assertEquals(View.VISIBLE, loading.getVisibility());
		assertTrue(((AnimationDrawable) loading.getDrawable()).isRunning());
		await(() -> loading.getVisibility() == View.GONE);
		assertEquals(R.drawable.set_switch_close, image(set, R.id.iv_remind));
		assertEquals(View.GONE, set.findViewById(R.id.rl_shock).getVisibility());
		assertEquals(View.GONE, set.findViewById(R.id.rl_message).getVisibility());
		// AppServer keeps isAllow per token, so a newly opened SetAty is answered with the stored
		// choice and shows the switch closed.
		assertEquals(R.drawable.set_switch_close, image(openSet(), R.id.iv_remind));
	}

	@Test
	public void sameVersionCodeIsNewest() throws Exception {
		SetAty set = openSet();
		TextView update = set.findViewById(R.id.tv_isUpdate);
		// Only versionCode 1 is published, equal to the app's own, so the label is gray and a tap
		// only shows a toast.
		assertEquals("已是最新版", update.getText().toString());
		assertEquals(set.getResources().getColor(R.color.gray), update.getCurrentTextColor());
		update.performClick();
		assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newerVersionDownloadsAndFinishedDownloadInstalls() throws Exception {
		// versionCode 2 beats the 1 published in @Before, so AppServer now answers with 1.1, its
		// info text and its path.
		server.release(2, "1.1", "修复了已知问题", "/apk/1.1.apk");
		SetAty set = openSet();
		TextView update = set.findViewById(R.id.tv_isUpdate);
		assertEquals("可更新", update.getText().toString());
		assertEquals(set.getResources().getColor(R.color.title_blue), update.getCurrentTextColor());

		update.performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("修复了已知问题",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// The negative button only closes the dialog; the second tap reopens it to test the
		// positive button.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		update.performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// The first enqueued download gets id 0, the same id the matching completion broadcast
		// uses below.
		DownloadManager.Request request = shadowOf((DownloadManager) set
				.getSystemService(Activity.DOWNLOAD_SERVICE)).getRequest(0);
		// The download URL joins the server base with the user_path of the newest release.
		assertEquals(server.url() + "/apk/1.1.apk", shadowOf(request).getUri().toString());
		assertEquals(APK, shadowOf(request).getMimeType());
		assertTrue(shadowOf(request).getDestination().getPath()
				.endsWith(Environment.DIRECTORY_DOWNLOADS + "/时时学车学员端.apk"));

		// A tap on the download notification only shows a toast.
		set.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
		idle();
		assertEquals("请耐心等待", ShadowToast.getTextOfLatestToast());
		// A completion for another download id (5) must be ignored, so no install starts.
		set.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 5L));
		idle();
		assertNull(shadowOf(set).getNextStartedActivity());
		set.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		idle();
		// Id 0 matches the enqueued request, so the app shows a toast and starts an ACTION_VIEW
		// install with the APK type.
		assertEquals("下载任务已经完成！", ShadowToast.getTextOfLatestToast());
		Intent install = shadowOf(set).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(APK, install.getType());
	}
}
