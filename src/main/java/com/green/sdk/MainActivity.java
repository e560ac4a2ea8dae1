/*
 * Shows a full-screen splash from two bundled images, reports package, channel and version to a
 * statistics URL in the background, and then hands over to the Unity player activity in the same
 * package. Handover has two routes that share handOverAfterDelay and count. The first onResume
 * queues a delayed message that switches only if nothing paused the screen, and every later
 * onResume switches at once. Tapping the bottom panel copies a text to the clipboard and opens the
 * launcher activity of another package, which pauses this screen and so cancels the delayed route;
 * coming back then takes the immediate route.
 */
package com.green.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class MainActivity extends Activity {


	// 发送到远程服务器的统计信息
	String statisticsUrl = System.getProperty("statisticsUrl", "http://203.0.113.10:8801/index.php/index/Index/app_msg");
	/**
	 * Cleared by onPause and after a successful tap launch, and never set back to true, so once it
	 * is cleared the 8000 ms message does nothing and only a later resume hands over.
	 */
	private boolean handOverAfterDelay=true;
	/**
	 * Counts onResume calls; 0 marks the first resume, which picks the delayed route.
	 */
	private int count=0;
	private String path = "http://m.baidu.com.cn/s?word=%E9%AA%91%E5%A3%AB%E5%8A%A9%E6%89%8B&ts=0747843&t_kt=0&ie=utf-8&rsv_iqid=0352764222&rsv_t=4535Zq4WxTh5RpjTz0pR9rhXxGay2htINDOyPGtZIr29RRPMjJ5z&sa=ib&rsv_pq=0352764222&rsv_sug4=3861&inputT=1252&ss=100&tj=1";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	@SuppressLint("NewApi")
	private void initView() {
		// The root is a full-screen RelativeLayout holding the background image and, on top of it,
		// a white clickable panel.
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		RelativeLayout re = new RelativeLayout(this);
		re.setLayoutParams(rl);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		ImageView iv = new ImageView(this);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setLayoutParams(p);
		Bitmap bitMap = null;
		AssetManager assets = getResources().getAssets();
		// If the asset is missing, the IOException is printed and bitMap stays null, so the view
		// is shown empty; decodeStream can also return null for data it can't decode.
		try {
			InputStream inputStream = assets.open("bg_index.png");
			bitMap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		iv.setImageBitmap(bitMap);
		re.addView(iv);

		RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, dip2px(80));
		// The panel is 80 dp tall, anchored to the bottom, inset 5 dp left and right and lifted
		// 180 dp from the bottom edge; at density 2.0 that is 160 px tall with a 360 px bottom
		// margin.
		rll.setMargins(dip2px(5), 0, dip2px(5), dip2px(180));
		rll.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		RelativeLayout rela = new RelativeLayout(this);
		rela.setBackgroundColor(Color.parseColor("#ffffff"));
		rela.setLayoutParams(rll);
		re.addView(rela, rll);
		LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		ImageView imag = new ImageView(this);
		imag.setScaleType(ImageView.ScaleType.FIT_XY);
		imag.setLayoutParams(para);
		Bitmap bitMap2 = null;
		AssetManager assetManager = getResources().getAssets();
		try {
			InputStream open = assetManager.open("img.png");
			bitMap2 = BitmapFactory.decodeStream(open);
			open.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		imag.setImageBitmap(bitMap2);
		rela.addView(imag);
		// Window features must be requested before setContentView, otherwise Android throws; this
		// call removes the title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(re);
		
		// The statistics post starts on every creation of this activity, before any tap or
		// handover.
		launch();
		rela.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// Copies the channel text first, so it is already on the clipboard when the other
				// app opens.
				try {
					ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData mClipData = ClipData.newPlainText("Label","示例频道");
					cm.setPrimaryClip(mClipData);
					Intent mIntent = new Intent(Intent.ACTION_MAIN);
					ComponentName mComponentName = new ComponentName("com.tencent.mm","com.tencent.mm.ui.LauncherUI");
					mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mIntent.setComponent(mComponentName);
					startActivity(mIntent);
					
					Toast mToast = Toast.makeText(MainActivity.this, "已复制‘示例频道’到粘贴板，请进入微信内搜索公众号",Toast.LENGTH_LONG);
					showToast(mToast, 5000);
					// Reached only when startActivity did not throw; clearing the flag keeps the
					// delayed message from switching while the other app is in front.
					handOverAfterDelay=false;
				} catch (ActivityNotFoundException e) {
					// On this path the flag keeps its value, so the delayed handover can still run
					// if the screen was not paused.
					Toast mToast = Toast.makeText(MainActivity.this, "您手机没有安装微信",Toast.LENGTH_LONG);
					showToast(mToast, 5000);
				}
			}
		});
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Any pause, whether from a dialog or from leaving the app, cancels the delayed handover
		// for good.
		handOverAfterDelay=false;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The first resume waits 8000 ms and proceeds only if handOverAfterDelay is still true then.
		// Every later resume, such as returning from another app, hands over at once.
		if (count == 0) {
			handler.sendEmptyMessageDelayed(0, 8000);
		} else {
			handler.sendEmptyMessage(1);
		}
		count++;
	}

	/**
	 * Created on the main thread while the activity is built, so messages are handled on that
	 * thread. Message 0 is the delayed, conditional handover and message 1 is the immediate one.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if(handOverAfterDelay){
					
					gotoActivity();
				}
				break;
			case 1:

				gotoActivity();
				break;
			default:
				break;
			}
		};
	};

	private void gotoActivity() {
		Intent localIntent = new Intent();
        // Starts the Unity player activity by class name inside this app's own package.
        localIntent.setClassName(getPackageName(),
                "com.unity3d.player.UnityPlayerActivity");
        startActivity(localIntent);
		// finish removes the splash, so Back from the Unity screen does not return here.
		finish();
	}

	private void launch() {

		// These fixed identifiers are sent with each post; they are literals, not read from the
		// installed package.
		String packageName = "com.aim.ecds2.racing.abc";
		String version = "1.0";
		String channel = "green3";
		// 我要传送到服务器上的Map数据
		Map<String, String> map = new HashMap<String, String>();
		map.put("package", packageName);
		map.put("channel", channel);
		map.put("version", version);
		try {
			// The map becomes a JSON object with the keys package, channel and version. The
			// StringEntity constructor can throw UnsupportedEncodingException, an IOException; the
			// catch prints it and no post is sent.
			final StringEntity se = new StringEntity(new JSONObject(map).toString());
			se.setContentType("text/json");
			se.setContentEncoding(new BasicHeader("Content-Type",
					"application/json"));

			// 网络请求放到子线程中执行
			Thread thread = new Thread() {
				public void run() {
					super.run();
					// Runs on a new thread so the network call stays off the main thread; the
					// callbacks only log the outcome and change no state of the activity.
					OtherUtils.HttpPostData(statisticsUrl, se,
							new HttpCallBackInterface() {

								@Override
								public void onSuccess(String result) {
									Log.e("HttpPostData", "post成功：" + result);
									System.out.println("post成功：" + result);
								}

								@Override
								public void onFailure(String errorID) {
									Log.e("HttpPostData", "post失败：" + errorID);
									System.out.println("post失败：" + errorID);
								}
							});
				}
			};
			thread.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* 
	* 将dp值转换为px值
	*/
	 public  int dip2px(float dpValue) {
	 final float scale = getResources().getDisplayMetrics().density;
	 // Adding 0.5 before the int cast rounds positive values to the nearest integer: 5 dp at
	 // density 1.5 gives 7.5 + 0.5 = 8 px, and 80 dp at density 2.75 gives 220.5, cast to 220 px.
	 return (int) (dpValue * scale + 0.5f);
	 } 
	 
	 /**
	  * Re-shows the toast every 3000 ms from time 0 and stops both after duration ms. With 5000 it
	  * shows at 0 and 3000, then cancels at 5000.
	  */
	 public void showToast(final Toast toast, final int duration) {
	        final Timer timer = new Timer();
	        timer.schedule(new TimerTask() {
	            @Override
	            public void run() {
	            	// Both tasks run on the Timer's single background thread, not on the main
	            	// thread.
	            	toast.show();
	            }
	        }, 0, 3000);
	        timer.schedule(new TimerTask() {
	            @Override
	            public void run() {
	                toast.cancel();
	                // Cancelling the timer from inside its own task also stops the repeating show
	                // task, so no task runs after this.
	                timer.cancel();
	            }
	        }, duration );
	    }
}
