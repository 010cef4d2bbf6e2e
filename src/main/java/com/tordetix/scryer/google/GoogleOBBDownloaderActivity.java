/*
 * Gates the game behind an expansion file named for the app's current version code. On API 23 and
 * up storage permission comes first, so startOBBCheck runs either from onCreate or from
 * onRequestPermissionsResult. When the file is missing, mLicenseChecker starts with apkExpPolicy,
 * and its callback posts startDownload to handler. A FileDownloader then fills a temp file while
 * UpdateUITask, re-posted every 30 ms on the same handler, redraws progress until state 2, renames
 * the file into place and starts GameActivity.
 */
package com.tordetix.scryer.google;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.vending.licensing.a_2;
import com.google.android.vending.licensing.d;
import com.google.android.vending.licensing.e;
import com.google.android.vending.licensing.h;
import com.tordetix.invade.GameActivity;
import com.tordetix.scryer.FileDownloader;
import com.tordetix.scryer.Platform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Properties;

/**
 * 用于从GPlay下载obb文件的活动。
 * 检查obb文件是否存在，如果不存在则通过APK扩展服务动态获得obb URL，
 * 然后开始下载，下载完毕后启动游戏活动。
 */
public class GoogleOBBDownloaderActivity extends Activity
{

	// Base64 密钥
	public static String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	// 进度条上边在基准图中的垂直位置（分辨率变化时dx会计算为相同像素）
	public static int PROGRESS_Y = 60;

	// 进度条长度（像素）
	public static int PROGRESS_WIDTH = 400;

	// 进度字符串格式。当有多语言版本时，可以配置字符串为 "zh_CN@@正在下载(%s/%s)...@@en_US@@XXX...@@"
	// 使用@@分隔，在@@前是语言，在@@后是内容。
	// 一般按照系统语言选取，如果找不到系统对应语言，寻找开头部分匹配的语言，如果仍然找不到，
	// 使用en_US的语言文本，如果仍然找不到，使用第一个文本。
	// 字符串必须有两个%s，分别表示当前已经下载大小和总大小
	public static String PROGRESS_TEXT = "zh_CN@@正在下载(%s/%s)...@@en_US@@Downloading(%s/%s)...@@th_TH@@ดาวน์โหลด(%s/%s)...";

	// 进度条文字上边在基准图中的垂直位置（分辨率变化时dx会计算为相同像素）
	public static int PROGRESS_TEXT_Y = 80;

	// 进度文字颜色
	public static int PROGRESS_TEXT_COLOR = Color.YELLOW;

	// obb 文件名的生成规则
	// [main|patch].<expansion-version>.<package-name>.obb
	// 比如包名 com.example.test，版本号 2，则 obb 名称可以是 main.2.com.example.test.obb
	public static String getObbFileName(Context context)
	{
		try
		{
			return "main." + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + "."
					+ context.getPackageName() + ".obb";
		} catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}

	// 下载完整URL
	public static String downloadUrl = null;

	// 图像视图的配置内容
	protected float progressBarX, progressBarY, progressBarW, progressBarH;

	// 进度字符串格式
	protected String progressTextFormat;

	// 当前图像视图缩放
	protected float viewScale;

	// 进度条视图
	protected ImageView progressBar;

	// 进度文本视图
	protected TextView progressTextView;

	// 文件下载器
	protected FileDownloader downloader = null;

	// 临时文件对象
	protected File tmpFile;

	// 消息队列
	protected Handler handler = new Handler();

	// 更新 UI 任务
	protected UpdateUITask updateUITask = new UpdateUITask();

	// APK扩展服务可用于与GPlay通信，并获得APK扩展文件的下载URL
	private d mLicenseChecker;
	/**
	 * Created in startOBBCheck before mLicenseChecker, which is given it, and read by the
	 * callback's allow to obtain downloadUrl.
	 */
	private a_2 apkExpPolicy;

	// 获得当前已经安装的obb文件路径
	public String getObbFilePath()
	{
		// startOBBCheck, startDownload and UpdateUITask all build the path here, so the renamed
		// temp file is exactly what the next existence check looks for.
		return getObbDir().getPath() + "/" + getObbFileName(this);
	}

	// 获得当前进度条文字显示格式
	protected String getProgressTextFormat()
	{
		// Splitting on "@@" gives tags at even indices and texts after them; the default string
		// yields six parts, so a th_TH device gets index 5, zh_TW matches "zh_" in the second
		// pass, and de_DE falls through to the en_US text.
		String tmp[] = PROGRESS_TEXT.split("@@");
		// A string with no "@@" gives a single part and is used whole as the format.
		if(tmp.length != 1)
		{
			String langName = Locale.getDefault().getLanguage();
			String localeName = langName + "_" + Locale.getDefault().getCountry();
			// The bound keeps i + 1 in range, so a trailing tag with no text after it is never
			// matched.
			for(int i = 0; i < tmp.length - 1; i += 2)
			{
				if(tmp[i].equals(localeName))
					return tmp[i + 1];
			}
			// Second pass takes the first tag with the same language and any country.
			localeName = langName + "_";
			for(int i = 0; i < tmp.length - 1; i += 2)
			{
				if(tmp[i].startsWith(localeName))
					return tmp[i + 1];
			}
			for(int i = 0; i < tmp.length - 1; i += 2)
			{
				if(tmp[i].equals("en_US"))
					return tmp[i + 1];
			}
			return tmp[1];
		}
		return PROGRESS_TEXT;
	}

	// 初始化视图
	protected void initView()
	{
		// 取得屏幕大小
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point pt = new Point();
		display.getSize(pt);

		// 读取 JPG 确定绘制分辨率
		Bitmap bg = loadImage("obbdownloader/background.jpg");

		// 按X轴缩放到基准分辨率
		viewScale = (float) pt.x / (float) bg.getWidth();

		// Layout uses background-image units: dx is the image width and dy the screen height in
		// those units; e.g. a 1080x1920 screen and a 540-wide image give viewScale 2 and dy 960.
		float dx = bg.getWidth();
		float dy = (float) pt.y / viewScale;

		AbsoluteLayout root = new AbsoluteLayout(this);
		root.setBackgroundColor(Color.BLACK);
		setContentView(root);

		ImageView bgView = new ImageView(this);
		// The background is centred vertically by placing its top half its height above dy / 2.
		bgView.setLayoutParams(location(0, dy / 2 - bg.getHeight() / 2, dx, bg.getHeight()));
		bgView.setImageBitmap(bg);
		bgView.setScaleType(ImageView.ScaleType.FIT_XY);
		root.addView(bgView);

		progressBar = new ImageView(this);
		Bitmap pgb = loadImage("obbdownloader/progressbar.png");
		// The bar starts centred at zero width; UpdateUITask later widens it toward progressBarW
		// from the same left edge.
		progressBarX = dx / 2 - PROGRESS_WIDTH / 2;
		// PROGRESS_Y is measured from the vertical centre, not the image top; with dy 960 and a
		// 20-unit bar image this gives 480 + 60 - 10 = 530.
		progressBarY = dy / 2 + PROGRESS_Y - pgb.getHeight() / 2;
		progressBarW = PROGRESS_WIDTH;
		progressBarH = pgb.getHeight();
		progressBar.setLayoutParams(location(progressBarX, progressBarY, 0, progressBarH));
		progressBar.setImageBitmap(pgb);
		progressBar.setScaleType(ImageView.ScaleType.FIT_XY);
		root.addView(progressBar);

		progressTextView = new TextView(this);
		progressTextView.setGravity(Gravity.CENTER);
		// The box is 80 units tall and starts 40 above dy / 2 + PROGRESS_TEXT_Y, so that line is
		// its vertical centre.
		progressTextView.setLayoutParams(location(0, dy / 2 + PROGRESS_TEXT_Y - 40, dx, 80));
		progressTextView.setTextColor(PROGRESS_TEXT_COLOR);
		progressTextView.setTextSize(12);
		root.addView(progressTextView);
	}

	// 把 png/jpg 加载为 Bitmap 对象
	protected Bitmap loadImage(String name)
	{
		// Returns null when the asset is missing or cannot be decoded; the stream is closed in
		// every case.
		Bitmap bmp = null;
		InputStream is = null;
		try
		{
			is = getAssets().open(name);
			bmp = BitmapFactory.decodeStream(is);
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				if(is != null)
					is.close();
			} catch (Exception e)
			{
			}
		}
		return bmp;
	}

	protected void copyConfigFile()
	{
		// 绕过obb下载开始配置统计。
		{
			// The external files directory is preferred, with internal storage used when it is
			// null or absent; an existing config.txt there marks that this first-run step already
			// happened.
			File cfgPath = getApplicationContext().getExternalFilesDir(null);
			if(null == cfgPath || !cfgPath.exists())
				cfgPath = getApplicationContext().getFilesDir();
	
			boolean bExists = new File(cfgPath, "config.txt").exists();
	
			try
			{
				if(!bExists)
				{
					// The file is written before any request is made, so a failed request is not
					// repeated on later launches while the copy remains.
					byte[] data = copyAssetFile("config.txt", cfgPath);
					String cfgtxt = new String(data, "UTF-8");
					
					Properties p = new Properties();
					p.load(new StringReader(cfgtxt));
					// The request is sent only when the copied config has a catrack property, used
					// as the start of the URL.
					String ctrack = p.getProperty("catrack");
					if(ctrack != null)
					{
						// Platform.mainActivity points at this activity from here on, ahead of the
						// Platform calls below.
						Platform.mainActivity = this;
						final String android_id = Platform.getDeviceID();
						final String ver = p.getProperty("Version");
						final String pmodel = Platform.getPhoneModel();
						final String channel_code = p.getProperty("ChannelCode");
						// Only the device ID and phone model are URL-encoded; Version and
						// ChannelCode go in as read, and a missing one appends the text null.
						final String fullURL = ctrack + "&action=0&cid=" + URLEncoder.encode(android_id, "UTF-8") + "&version=" + ver + "&model=Android&pmodel=" + URLEncoder.encode(pmodel, "UTF-8") + "&channel=" +channel_code;
						// The GET runs on its own thread, and any error, including a status other
						// than 200, is only printed.
						new Thread() {
							public void run() {
								HttpURLConnection conn = null;
								try
								{
									Log.i("scryer", fullURL);
									conn = (HttpURLConnection)new URL(fullURL) .openConnection();
									conn.setRequestMethod("GET");
									if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
										throw new IOException();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								finally
								{
									if(conn != null)
										conn.disconnect();
								}
							}
						}.start();
					}
				}
			} catch (Exception e)
			{
			}
		}		
	}

	/**
	 * Reads the whole asset into memory, writes the same bytes under dstPath with the same name,
	 * and returns them so the caller can parse without reopening the file.
	 */
	protected byte[] copyAssetFile(String srcName, File dstPath) throws IOException
	{
		InputStream is = getAssets().open(srcName);
		byte[] content = null;
		if(is != null)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while((len = is.read(buf)) >= 0)
			{
				if(len > 0)
					baos.write(buf, 0, len);
			}
			is.close();
			baos.flush();
			content = baos.toByteArray();
			FileOutputStream fos = new FileOutputStream(new File(dstPath, srcName));
			fos.write(content);
			fos.close();
		}

		return content;
	}

	protected AbsoluteLayout.LayoutParams location(float x, float y, float dx, float dy)
	{
		// AbsoluteLayout.LayoutParams takes width, height, x, y in that order, so the image-unit
		// arguments are reordered and each is scaled by viewScale.
		return new AbsoluteLayout.LayoutParams((int) (dx * viewScale), (int) (dy * viewScale), (int) (x * viewScale),
				(int) (y * viewScale));
	}

	// 创建活动
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// These window settings come before any content view, which initView only adds later.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		progressTextFormat = getProgressTextFormat();
		// 检查是否需要开始下载
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// run_time_permission
			ActivityCompat.requestPermissions(GoogleOBBDownloaderActivity.this,
					new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE },
					100);
		} else
		{
			startOBBCheck();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// UpdateUITask re-posts itself, so removing it here is what ends the polling loop.
		handler.removeCallbacks(updateUITask);
		
		if (mLicenseChecker != null)
		{
			mLicenseChecker.a();
		}
	}

	// APK扩展服务回调接口
	private class _LicenseCheckerCallback implements e
	{
		@Override
		public void allow(int reason)
		{
			if (isFinishing())
			{
				// 如果主活动正在完成，不要更新UI
				return;
			}
			// 获得第一个扩展文件的下载URL
			downloadUrl = apkExpPolicy.a(0);
			// handler was created with the activity, so startDownload and the views it leads to
			// run on the main thread.
			handler.post(new Runnable() {
				public void run()
				{
					startDownload();
				}
			});
		}

		public void dontAllow(int policyReason)
		{
			Log.i("scryer", "dontAllow policyReason=" + policyReason);
			if (isFinishing())
			{
				// 如果主活动正在完成，不要更新UI
				return;
			}
			 // Both failure callbacks only show a fixed message; nothing here retries, so the
			 // screen stays as it is.
			 handler.post(new Runnable() {
                 @Override
                 public void run() {
                	 progressTextView.setText("Network Error");
                 }
             });
			
		}

		public void applicationError(int errorCode)
		{
			Log.i("scryer", "applicationError errorCode=" + errorCode);
			if (isFinishing())
			{
				// If our application is finishing, don't update the UI.
				return;
			}
			handler.post(new Runnable() {
                @Override
                public void run() {
                	progressTextView.setText("Network Error");
                }
            });
		}

	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	@SuppressLint("Override")
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 100:
			// Either the read or the write permission being granted is enough; an empty result
			// array finishes the activity.
			if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED))
			{
				startOBBCheck();
			} else
			{
				finish();
			}
			break;
		}
	}

	// 开始下载文件
	protected void startDownload()
	{
		Log.i("scryer", "start download, url = " + downloadUrl);

		String obbFilePath = getObbFilePath();
		File path = (new File(obbFilePath)).getParentFile();
		// The directory may not exist yet, since the cleanup in startOBBCheck only runs when it
		// does.
		path.mkdirs();
		// The download goes to a temp file that UpdateUITask gives the obb name once it is complete.
		// This way a partial download never passes the existence check in startOBBCheck.
		tmpFile = new File(path, "obbdownload.tmp");
		downloader = new FileDownloader(downloadUrl, tmpFile.getAbsolutePath(), 6, 1024000);
		// First progress update comes 30 ms later, and each run schedules the next until the
		// download completes.
		handler.postDelayed(updateUITask, 30);
	}

	// 开始OBB文件检查
	protected void startOBBCheck()
	{
		// copyConfigFile runs before the obb test, so the first-run request is made even when no
		// download is needed.
		copyConfigFile();
		
		String obbFilePath = getObbFilePath();
		// Only the exact name for the current version code counts as installed.
		if(new File(obbFilePath).exists())
		{
			Log.i("scryer", obbFilePath + " exists, no download need");
			startActivity(new Intent(GoogleOBBDownloaderActivity.this, GameActivity.class));
			finish();
		} else
		{
			// 删除该目录所有其他OBB文件，这样一直下载最新版本
			File path = (new File(obbFilePath)).getParentFile();
			if(path.exists())
			{
				// Every .obb file in the directory is removed; an obbdownload.tmp left by an
				// earlier attempt is not touched here.
				File fs[] = path.listFiles();
				for(int i = 0; i < fs.length; i++)
					if(fs[i].getName().endsWith(".obb"))
						fs[i].delete();
			}
			// 创建文本视图等
			initView();

			// 获得当前URL
			Log.i("scryer", obbFilePath + " not exists, start fetch download url");

			// The object handed to apkExpPolicy returns its first argument unchanged in both
			// methods.
			apkExpPolicy = new a_2(GoogleOBBDownloaderActivity.this, new h() {
				@Override
				public String unobfuscate(String paramString1, String paramString2)
				{
					return paramString1;
				}

				@Override
				public String obfuscate(String paramString1, String paramString2)
				{
					return paramString1;
				}
			});
			// The checker is kept in a field so onDestroy can reach it; the callback passed next
			// receives allow, dontAllow or applicationError.
			mLicenseChecker = new d(this, apkExpPolicy, BASE64_PUBLIC_KEY);
			mLicenseChecker.a(new _LicenseCheckerCallback());

		}
	}

	// 定时更新下载进度界面的任务
	protected class UpdateUITask implements Runnable
	{
		protected String getSizeString(int size)
		{
			DecimalFormat df = new DecimalFormat("0.0");
			// For example 1572864 bytes gives 1.5M, with the decimal separator taken from the
			// default locale.
			float mb = (size / 1024.0F) / (1024.0F);
			return df.format(mb) + "M";
		}

		@Override
		public void run()
		{
			// 状态 2：下载完成
			if (downloader != null && downloader.getState() == 2)
			{
				Log.i("scryer", "download over, move " + tmpFile + " to " + getObbFilePath());
				// Polling stops in this branch, so the rename and the launch happen only once.
				tmpFile.renameTo(new File(getObbFilePath()));
				startActivity(new Intent(GoogleOBBDownloaderActivity.this, GameActivity.class));
				finish();
			} else
			{
				if (downloader != null)
				{
					// getProgress is used as a fraction of progressBarW; e.g. 0.25 of 400 gives a
					// bar 100 image units wide.
					float p = (float) downloader.getProgress();
					progressBar.setLayoutParams(location(progressBarX, progressBarY, p * progressBarW,
							progressBarH));
				}
				if (downloader != null)
				{
					String progressText = "";
					switch (downloader.getState())
					{
					// 下载中
					case 1:
						progressText = String.format(progressTextFormat, getSizeString(downloader.getDownloadedSize()), getSizeString(downloader.getFileSize()));
						break;
					// 下载失败
					case 3:
						progressText = downloader.getErrorMessage();
						break;
					default:
						break;
					}
					// Any state other than 1 or 3 leaves the text empty.
					progressTextView.setText(progressText);
				}
				// Reposting continues even after a failure, so the loop runs until onDestroy
				// removes it.
				handler.postDelayed(this, 30);
			}
		}
	}

	

}
