/*
 * Drives MainActivity under Robolectric against a local statistics server. It checks the splash
 * layout, the statistics POST and how a failed post is logged, the banner tap that copies text to
 * the clipboard and starts another app, and the hand-over to UnityPlayerActivity after eight
 * seconds. The server starts once for the whole class, and each test first points the
 * statisticsUrl system property at it. A test that overrides the property therefore changes it
 * only for itself. Results that can appear after setup returns are found by polling ShadowLog and
 * ShadowToast.
 */
package com.green.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayerActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import statistics.StatisticsServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Set once by startServer and shared by every test, because the server runs for the whole
	 * class.
	 */
	private static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		url = StatisticsServer.start();
	}

	@Before
	public void pointAtServer() {
		// Reset before each test so the URLs set inside failedPostsAreLogged do not reach later
		// tests.
		System.setProperty("statisticsUrl", url);
	}

	@Test
	public void splashShowsBothAssetsAndTheBanner() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ViewGroup banner = banner(activity);
		// The background is the first child of the banner's parent. The 360 and 700 pixel widths
		// tell the two bitmap assets apart.
		ImageView background = (ImageView) ((ViewGroup) banner.getParent()).getChildAt(0);
		assertEquals(360, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
		assertEquals(700, ((BitmapDrawable) ((ImageView) banner.getChildAt(0)).getDrawable()).getBitmap().getWidth());
		float density = activity.getResources().getDisplayMetrics().density;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getLayoutParams();
		// Sizes are given in dp, so the expected pixels are dp times density, rounded. For
		// example, at density 2, 80 dp gives 160 px.
		assertEquals(Math.round(80 * density), params.height);
		assertEquals(Math.round(180 * density), params.bottomMargin);
		assertEquals(Math.round(5 * density), params.leftMargin);
		assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
	}

	@Test
	public void statisticsArePostedOnCreate() throws Exception {
		Robolectric.setupActivity(MainActivity.class);
		// The server echoes the body it received, so the success log is the marker followed by the
		// posted JSON. Cutting off the marker leaves that JSON to parse.
		JSONObject json = new JSONObject(awaitLog("post成功：").substring("post成功：".length()));
		assertEquals("com.aim.ecds2.racing.abc", json.getString("package"));
		assertEquals("green3", json.getString("channel"));
		assertEquals("1.0", json.getString("version"));
	}

	@Test
	public void failedPostsAreLogged() throws Exception {
		// The server's only context is the app_msg path, so the renamed path gets a 404.
		// HttpPostData then reports that status code as the error.
		System.setProperty("statisticsUrl", url.replace("app_msg", "missing"));
		Robolectric.setupActivity(MainActivity.class);
		assertEquals("post失败：404", awaitLog("post失败："));

		// Cleared so the next awaitLog cannot match the first failure's entry.
		ShadowLog.clear();
		// Binding port 0 and then closing the socket yields a port with nothing listening. The
		// connection is refused, and onFailure gets the exception text, which contains
		// ConnectException.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		System.setProperty("statisticsUrl", "http://127.0.0.1:" + closed.getLocalPort() + "/");
		Robolectric.setupActivity(MainActivity.class);
		assertTrue(awaitLog("post失败：").contains("ConnectException"));
	}

	@Test
	public void bannerTapCopiesTheChannelAndOpensWeChat() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// Makes startActivity fail when no activity resolves the intent. With nothing registered
		// yet, the first tap therefore ends in the not-installed toast.
		shadowOf(activity.getApplication()).checkActivities(true);
		banner(activity).performClick();
		awaitToast("您手机没有安装微信");

		// Registering this component with a MAIN and LAUNCHER filter lets the second tap resolve
		// and start it.
		ComponentName weChat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(weChat);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(weChat, launcher);
		banner(activity).performClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("示例频道", clipboard.getPrimaryClip().getItemAt(0).getText());
		assertEquals(weChat, shadowOf(activity).getNextStartedActivity().getComponent());
		awaitToast("已复制‘示例频道’到粘贴板，请进入微信内搜索公众号");

		// Back from WeChat before the eight seconds end, the splash hands over once.
		controller.pause();
		// Two paused seconds plus eight resumed seconds pass the eight-second mark. Exactly one
		// hand-over intent may come out of this.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertHandedOver(activity);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void handsOverToUnityAfterEightSeconds() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// After 7.9 s nothing may have started yet. The next 100 ms reaches exactly 8 s, which is
		// when the hand-over fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertHandedOver(activity);
	}

	private static ViewGroup banner(MainActivity activity) {
		// Walks from the content view to its first child (the root), then takes the root's second
		// child as the banner. Reordering the layout breaks this path.
		return (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
	}

	private static void assertHandedOver(MainActivity activity) {
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
		// The splash must finish itself when it hands over.
		assertTrue(activity.isFinishing());
	}

	private static String awaitLog(String prefix) throws InterruptedException {
		// Checks up to 100 times, 50 ms apart, for about 5 s in all. The sleep in the increment
		// clause runs after each unsuccessful pass.
		for (int i = 0; i < 100; i++, Thread.sleep(50)) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HttpPostData")) {
				if (item.msg.startsWith(prefix)) {
					return item.msg;
				}
			}
		}
		// fail throws, so the return is never reached.
		fail("nothing logged as " + prefix);
		return null;
	}

	private static void awaitToast(String text) throws InterruptedException {
		// Stops once the latest toast matches or after about 5 s. The final assert then reports
		// the text that was actually shown.
		for (int i = 0; i < 100 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(50);
		}
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}
}
