/*
 * Checks for a newer build and installs it. checkUpdate fetches the version XML on a background
 * thread and compares its version value with this package's versionCode. If the server's is newer,
 * it posts a dialog to the main thread; accepting the dialog downloads the apk named by the name
 * and url values into savePath on another thread, then opens the installer. Network, parse and
 * file failures are only printed, so nothing is shown.
 */
package org.calradex.xwalkembed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

// 检查服务器上的版本文件，有新版本时提示用户下载安装
public class Update {
	private final Context mContext;
	private final String versionFileUrl;
	private final String mSavePath;
	/**
	 * Bound to the main looper because the dialog and startActivity must run on the UI thread,
	 * while the HTTP work runs on plain threads.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public Update(Context context, String versionFileUrl, String savePath) {
		this.mContext = context;
		this.versionFileUrl = versionFileUrl;
		this.mSavePath = savePath;
	}

	public void checkUpdate() {
		new Thread(() -> {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				String xml = httpclient.execute(new HttpGet(versionFileUrl), new BasicResponseHandler());
				// A non-numeric version throws here and lands in the catch, so no dialog appears.
				int serverVersion = Integer.parseInt(tag(xml, "version").trim());
				int versionCode = mContext.getPackageManager()
						.getPackageInfo(mContext.getPackageName(), 0).versionCode;
				// Strictly greater: a server version equal to the installed one is never offered.
				if (serverVersion > versionCode) {
					mHandler.post(() -> showNoticeDialog(tag(xml, "name"), tag(xml, "url")));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}).start();
	}

	/**
	 * Returns the text between the first opening and closing tag of that name; for name, the start
	 * is the index of "<name>" plus 4 + 2 for the brackets, so "<name>new.apk</name>" gives
	 * new.apk.
	 */
	private static String tag(String xml, String name) {
		return xml.substring(xml.indexOf("<" + name + ">") + name.length() + 2,
				xml.indexOf("</" + name + ">"));
	}

	private void showNoticeDialog(String apkName, String apkUrl) {
		new AlertDialog.Builder(mContext)
				.setTitle("软件更新")
				.setMessage("检测到新版本，立即更新吗？")
				.setPositiveButton("更新", (dialog, which) -> downloadApk(apkName, apkUrl))
				.setNegativeButton("稍后更新", null)
				.show();
	}

	private void downloadApk(String apkName, String apkUrl) {
		new Thread(() -> {
			try {
				File dir = new File(mSavePath);
				dir.mkdirs();
				File apkFile = new File(dir, apkName);
				HttpClient httpclient = new DefaultHttpClient();
				try (OutputStream out = new FileOutputStream(apkFile)) {
					httpclient.execute(new HttpGet(apkUrl)).getEntity().writeTo(out);
				}
				// The try-with-resources block has already closed the file here, so the installer
				// is only opened on a complete download.
				mHandler.post(() -> installApk(apkFile));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}).start();
	}

	private void installApk(File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}
}
