package com.green.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import com.quavolia.PermissionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import statistics.StatisticsServer;

/**
 * The start, run with `mvn -q test -Dtest=Start`: Robolectric plays the device, which launches the
 * app, shows its logs, saves a picture of the splash screen, lets 8 s pass, starts the activity
 * that the app hands over to and plays the game's calls to the permission plug-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		System.setProperty("statisticsUrl", StatisticsServer.start());
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity splash = startActivity(launch);
		for (int i = 0; i < 100 && ShadowLog.getLogsForTag("HttpPostData").isEmpty(); i++) {
			Thread.sleep(50);
		}

		View screen = splash.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/splash.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/splash.png");

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		Intent handedOver = shadowOf(splash).getNextStartedActivity();
		System.out.println("started " + handedOver.getComponent().getClassName());
		Activity game = startActivity(handedOver);

		// What the game's scripts do once UnityPlayerActivity runs; its answers arrive through UnityPlayer.
		System.out.println("isSDKLevelHighOrEqualTo(23): " + PermissionHelper.isSDKLevelHighOrEqualTo(23));
		PermissionHelper.isPermissionGranted(0, "Game", "OnPermission");
		PermissionHelper.grantPermission(0, "Game", "OnPermission", true);
		shadowOf(Looper.getMainLooper()).idle();
		Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
		System.out.println("permission request: " + Arrays.toString(request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
	}

	private static Activity startActivity(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, intent).setup().get();
	}
}
