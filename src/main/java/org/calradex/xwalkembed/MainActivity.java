/*
 * Hosts a Crosswalk web view that runs a chat app and bridges it to native storage, notifications,
 * audio upload and a background socket service. When a network is up, onCreate opens a local
 * SQLite message table, registers two broadcast receivers and exposes JsInterface to page scripts
 * as NativeInterface. msgReceiver takes socket traffic tagged rsuc, msg or bsg, stores it and
 * pushes it into the current page by loading javascript: URLs. JsInterface methods let pages read
 * history, write outgoing messages and send them through CallmeService.wsC, record and upload
 * MP3s, and request location, which comes back through the LOCATION_BCR receiver.
 */
package org.calradex.xwalkembed;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.buihha.audiorecorder.Mp3Recorder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkView;

public class MainActivity extends Activity {
	/**
	 * Action name that the location receiver listens for; broadcasts sent with it must carry a
	 * "retaddress" extra.
	 */
	public static String LOCATION_BCR = "location_bcr";
	private BroadcastReceiver broadcastReceiver;
	private msgReceiver msgreceiver;
	/**
	 * Static so the inner receivers and JsInterface can reach the view through the class; it is
	 * reassigned on every onCreate.
	 */
	public static XWalkView mXWalkView;
	/**
	 * Created only on the online path of onCreate; the location receiver calls it to forward
	 * addresses to the page.
	 */
	private JsInterface jsiobj=null;
	private Intent intentservice = null;
	/**
	 * Stays null when onCreate takes the offline path, so every user of db assumes the online path
	 * ran.
	 */
	public SQLiteDatabase db;
	// 得到系统的通知
	public NotificationManager mNotificationManager;
	NotificationCompat.Builder mBuilder;
	/**
	 * Fixed id, so each new-message notification replaces the previous one instead of stacking.
	 */
	int notifyId = 102;

	public Mp3Recorder mp3Recorder;
	/**
	 * timecntstart and timecntend bracket one recording in epoch milliseconds; upLoadByHttpClient4
	 * turns their difference into the duration it sends.
	 */
	private long timecntstart = 0;
	private long timecntend = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Offline, only a bundled asset page is loaded: no database, receivers or NativeInterface
		// are set up.
		if (isNetworkAvailable(this)) {
			update();
			msgreceiver = new msgReceiver();
			IntentFilter msgfilter = new IntentFilter();
			msgfilter.addAction("com.lxj.msg12345");
			// Receivers registered without a handler get broadcasts on the main thread after
			// onCreate returns, so db is already open when msgReceiver first runs.
			registerReceiver(msgreceiver, msgfilter);
			// 创建或打开数据库
			db = openOrCreateDatabase("mychatDB.db", MODE_PRIVATE, null);
			// 执行sql语句
			db.execSQL("CREATE TABLE IF NOT EXISTS messagercd(fromuser VARCHAR ,touser VARCHAR ,msgcontent VARCHAR ,msgtime VARCHAR,iscomplete VARCHAR,isread VARCHAR ,msgid INTEGER PRIMARY KEY AUTOINCREMENT )");

			registerBroadCastReceiver();
			mXWalkView = findViewById(R.id.activity_main);
			jsiobj = new JsInterface();
			mXWalkView.addJavascriptInterface(jsiobj, "NativeInterface");
			mXWalkView.load(LocApplication.hosmobile() + "/hosmobile/login.php", null);
		} else {
			mXWalkView = findViewById(R.id.activity_main);
			mXWalkView.load("file:///android_asset/web/newprereport.html", null);

		}
	}

	// 判断网络是否可用
	public static boolean isNetworkAvailable(Context ctx) {
		// Returns true as soon as any reported network is CONNECTED; a missing ConnectivityManager
		// or network list counts as offline.
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	// 转义JavaScript字符串中的特殊字符
	private static String escapeJs(String s) {
		// Escapes text for use inside a single-quoted JavaScript literal; backslashes go first so
		// the backslashes added for quotes and newlines are not doubled again.
		if (s == null) {
			return null;
		}
		return s.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	// 显示状态栏
	public void showNotify_newmsg(String newmsg) {
		// the text lies between the sender and the last four fields (recipient, time); it may hold hyphens
		String showmsgstr = newmsg.replaceFirst("(?s)^[^-]*-(.*)-[^-]*-[^-]*-[^-]*-[^-]*$", "$1");
		// The sender is the part before the first hyphen, after the tag's colon;
		// "msg:u1-hi-there-u2-a-b-c" gives "u1", and the regex above gives "hi-there".
		String fromuser = newmsg.split("-")[0].split(":")[1];
		this.mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		RemoteViews view_custom = new RemoteViews(getPackageName(),
				R.layout.view_custom);
		view_custom.setImageViewResource(R.id.custom_icon,
				R.drawable.icon_notify);
		view_custom.setTextViewText(R.id.tv_custom_title, "新消息来自("
				+ fromuser + ")");
		view_custom.setTextViewText(R.id.tv_custom_content, showmsgstr);
		// Instantiate a Builder object.

		mBuilder = new NotificationCompat.Builder(this);

		// Tapping the notification broadcasts to NotificationClickReceiver with the chat page for
		// this sender as "pageuri".
		Intent clickIntent = new Intent(this, NotificationClickReceiver.class);
		clickIntent
				.putExtra(
						"pageuri",
						LocApplication.chat() + "/govapp/wschatok.php?chatfriend="
								+ fromuser);
		// Request code is the current second, so notifications from different seconds keep
		// separate PendingIntents; FLAG_UPDATE_CURRENT refreshes extras when the code repeats.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
				(int) (System.currentTimeMillis() / 1000), clickIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContent(view_custom)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis())
				.setTicker("有新信息")
				// 设置优先级
				.setPriority(Notification.PRIORITY_DEFAULT)
				// 设置默认的声音、震动和灯光
				.setDefaults(Notification.DEFAULT_SOUND
						| Notification.DEFAULT_VIBRATE
						| Notification.DEFAULT_LIGHTS)
				.setOngoing(false)
				.setSmallIcon(R.drawable.icon_notify);
		Notification notify = mBuilder.build();
		// Assigns the custom layout to the built notification as well as through setContent.
		notify.contentView = view_custom;
		this.mNotificationManager.notify(this.notifyId, notify);
	}

	// 将用户id保存到本地配置文件
	public void SetlocStoreVar(String pusrid) {
		// The user id lives under key "myusrid" in preferences file "SP"; commit writes it
		// synchronously before returning.
		SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("myusrid", pusrid);
		editor.commit();
	}

	public String GetlocStoreVar() {
		SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
		// Returns "none" when no id has been stored yet, and that text then ends up in recording
		// file names.
		String userid = sp.getString("myusrid", "none");
		return userid;
	}

	// get my user id from the server response
	public void getcomid() {
		try {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().detectLeakedClosableObjects()
					.penaltyLog().penaltyDeath().build());
			LocApplication glbvar = (LocApplication) getApplication();
			// Uses the shared client that initiateandsetuserid creates; if that has not run yet,
			// the call throws and the outer catch only logs it.
			HttpClient httpclient = glbvar.glhttpclient;
			String url = LocApplication.chat() + "/govapp/getusrid.php";
			HttpPost httppost = new HttpPost(url);
			try {
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String response = httpclient.execute(httppost, responseHandler);

				JSONObject jobject = new JSONObject(response);
				LocApplication.myphone = jobject.getString("usrid");
				SetlocStoreVar(LocApplication.myphone);

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// 检查更新程序版本
	private void update() {
		// Update files are saved in a "12345" folder under external storage, and the version list
		// is read from the hosmobile server.
		String sdpath = Environment.getExternalStorageDirectory() + "/";
		String mSavePath = sdpath + "12345/";
		Update updateManager = new Update(this, LocApplication.hosmobile() + "/version.xml", mSavePath);
		updateManager.checkUpdate();

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mXWalkView != null) {
			// Pausing timers stops page scripts while the activity is hidden; onResume undoes this
			// in the opposite order.
			mXWalkView.pauseTimers();
			mXWalkView.onHide();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mXWalkView != null) {
			mXWalkView.resumeTimers();
			mXWalkView.onShow();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mXWalkView != null) {
			// Forwards results to the web view so pickers started by page content can deliver
			// their data.
			mXWalkView.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (mXWalkView != null) {
			mXWalkView.onNewIntent(intent);
		}
	}

	private String upLoadByHttpClient4(String uploadfilename)
			throws ClientProtocolException, IOException {
		// Duration in whole seconds, truncated: a recording of 4500 ms is sent as duration=4.
		long mp3duration = (timecntend - timecntstart) / 1000;
		// A new client is built per upload and its connection manager is shut down in finally,
		// whether or not the request throws.
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);
		String url = LocApplication.chat() + "/govapp/androidmp3upldsvr.php" + "?duration=" + mp3duration;
		HttpPost httppost = new HttpPost(url);
		File file = new File(uploadfilename);
		MultipartEntity entity = new MultipartEntity();
		// 由ContentBody 代表发送的二进制内容
		FileBody fileBody = new FileBody(file);
		entity.addPart("uploadfile", fileBody);
		httppost.setEntity(entity);
		// 接着开始发送二进制数据及相关信息到服务器
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		String response;
		try {
			response = httpclient.execute(httppost, responseHandler);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return response;
	}

	private void registerBroadCastReceiver() {
		// Turns a location broadcast into a call to the page's getgpscallback; this pairs with
		// JsInterface.GetGPS, which starts the lookup.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String address = intent.getStringExtra("retaddress");
				jsiobj.SetJSGPS(address);
			}
		};
		IntentFilter intentToReceiveFilter = new IntentFilter();
		intentToReceiveFilter.addAction(LOCATION_BCR);
		registerReceiver(broadcastReceiver, intentToReceiveFilter);
	}

	public void stopcallmeservice() {
		// StopService

		Intent intentservice = new Intent(MainActivity.this,
				CallmeService.class);
		stopService(intentservice);
	}

	@Override
	protected void onDestroy() {
		// db and both receivers exist only after the online path of onCreate, hence the null
		// checks before closing and unregistering.
		if (db != null) {
			db.close();
		}
		super.onDestroy();
		if (mXWalkView != null) {
			mXWalkView.onDestroy();
		}
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}
		if (msgreceiver != null) {
			unregisterReceiver(msgreceiver);
		}
		// stop service
		this.stopcallmeservice();
	}

	/**
	 * Dispatches on the text before the first colon of "rcvmsg": rsuc acknowledges a sent message,
	 * msg is one incoming message, bsg is a batch of offline messages.
	 */
	public class msgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 拿Intent中的Bundle
			Bundle bd = intent.getExtras();
			String rcvmsg = bd.getString("rcvmsg");
			String[] rcvmsgparse = rcvmsg.split(":");
			// Drops the "tag:" text so msgbody holds only the payload.
			String msgbody = rcvmsg.replace(rcvmsgparse[0] + ":", "");
			// An acknowledgement carries the send time; rows with that msgtime, written with
			// iscomplete '0' by the send methods, are marked complete and the page is told.
			if (rcvmsgparse[0].equals("rsuc")) {
				// get the message time
				String msgtime = msgbody;
				// update database
				db.execSQL("UPDATE messagercd SET iscomplete='1' WHERE msgtime=?",
						new Object[] { msgtime });
				// let javascript know we get the complete sign
				MainActivity.mXWalkView
						.load("javascript:ISendComplete('" + escapeJs(msgtime) + "');",
								null);
			}
			if (rcvmsgparse[0].equals("msg")) {
				String[] msgelement = msgbody.split("-");
				// the text may hold hyphens: join it back, the last four fields are the recipient and the time
				int n = msgelement.length;
				// Rejoins the text split on hyphens: "u1-hi-there-u2-a-b-c" gives n=7, so k runs
				// only 2, msgelement[1] becomes "hi-there", the recipient is "u2" and the time is
				// "a-b-c".
				for (int k = 2; k <= n - 5; k++) {
					msgelement[1] = msgelement[1] + "-" + msgelement[k];
				}
				msgelement[2] = msgelement[n - 4];
				String strtimenow = msgelement[n - 3] + "-" + msgelement[n - 2] + "-"
						+ msgelement[n - 1];
				String cururl = MainActivity.mXWalkView.getUrl();

				//代表对话框已经打开
				if (cururl.contains("wschatok.php?chatfriend="
						+ msgelement[0])) {
					// insert into database
					db.execSQL(
							"INSERT INTO messagercd(fromuser  ,touser  ,msgcontent  ,msgtime ,iscomplete,isread  ) VALUES (?,?,?,?,?,?)",
							new Object[] { msgelement[0], msgelement[2],
									msgelement[1], strtimenow, "1", "1" });

					// The img* and aud* prefixes added by the send methods choose which page
					// function renders the raw message.
					if (msgelement[1].startsWith("img*")) {
						MainActivity.mXWalkView.load("javascript:AndroidIReplyImg('"
								+ escapeJs(rcvmsg) + "');", null);
					} else if (msgelement[1].startsWith("aud*")) {
						MainActivity.mXWalkView.load("javascript:AndroidIReplyAud('"
								+ escapeJs(rcvmsg) + "');", null);
					} else {
						MainActivity.mXWalkView.load("javascript:AndroidIReply('"
								+ escapeJs(rcvmsg) + "');", null);

					}
				} else {
					// insert into database

					db.execSQL(
							"INSERT INTO messagercd(fromuser  ,touser  ,msgcontent  ,msgtime ,iscomplete,isread  ) VALUES (?,?,?,?,?,?)",
							new Object[] { msgelement[0], msgelement[2],
									msgelement[1], strtimenow, "1", "0" });

					showNotify_newmsg(rcvmsg);
				}

				// Acknowledges receipt to the sender with the same "rsuc:" plus time format that
				// the rsuc branch expects.
				CallmeService.wsC.sendTextMessage("rsuc:" + msgelement[0] + "-"
						+ strtimenow);
				// deal with the usrlistbox.php new notification merge here
				// anyway we will update the user list when a new message from
				// some one at the
				// the usrlistbox.php page, after the following code
				// we will reset the correlativty one in the list
				if (cururl.contains("usrlistbox.php")) {
					if (msgelement[1].startsWith("img*")) {
						MainActivity.mXWalkView
								.load("javascript:NewMsgcomming('"
										+ escapeJs(msgelement[0]) + "','" + escapeJs(strtimenow)
										+ "','图片');", null);
					} else if (msgelement[1].startsWith("aud*")) {
						MainActivity.mXWalkView
								.load("javascript:NewMsgcomming('"
										+ escapeJs(msgelement[0]) + "','" + escapeJs(strtimenow)
										+ "','语音');", null);

					} else {
						MainActivity.mXWalkView
								.load("javascript:NewMsgcomming('"
										+ escapeJs(msgelement[0]) + "','" + escapeJs(strtimenow)
										+ "','" + escapeJs(msgelement[1]) + "');", null);
					}
				}
				if (cururl.contains("wssendordertodrivers.php")) {
					// On the order page only drivergetorder* messages are passed on, after playing
					// the default notification sound.
					if (msgelement[1].startsWith("drivergetorder*")) {
						Uri uri = RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						Ringtone rt = RingtoneManager.getRingtone(
								getApplicationContext(), uri);
						rt.play();
						MainActivity.mXWalkView
								.load("javascript:drivergetorder('" + escapeJs(rcvmsg)
										+ "');", null);
					}

				}

			}
			if (rcvmsgparse[0].equals("bsg")) {
				String curtouser = "";
				String curfromuser = "";
				String curbrief = "";
				String strtimenow = "";
				// each message ends with its time; the text may hold '!'
				String[] msgarr = msgbody.split("(?<=\\d{2}:\\d{2}:\\d{2})!");
				int hasofflinemsg = 0;
				for (int i = 0; i < msgarr.length; i++) {
					// insert into the table messagercd
					String tmpmsgstr = msgarr[i];
					// Each record is sender_text_recipient_time: "u3_a_b_u2_T" gives sender u3,
					// recipient u2, time T and text "a_b", rebuilt by joining the middle parts
					// with underscores.
					String[] msgelement = tmpmsgstr.split("_");
					curfromuser = msgelement[0];
					strtimenow = msgelement[msgelement.length - 1];
					curtouser = msgelement[msgelement.length - 2];
					curbrief = "";
					for (int k = 1; k <= (msgelement.length - 3); k++) {
						curbrief = curbrief + "_" + msgelement[k];
					}
					curbrief = curbrief.substring(1);
					// Offline messages are always stored unread, with no page update or
					// notification beyond the toast below.
					db.execSQL(
							"INSERT INTO messagercd (fromuser  ,touser  ,msgcontent  ,msgtime ,iscomplete,isread  ) VALUES (?,?,?,?,?,?)",
							new Object[] { curfromuser, curtouser, curbrief,
									strtimenow, "1", "0" });
					hasofflinemsg = 1;
				}
				// have receive offline message
				if (hasofflinemsg == 1) {
					Toast.makeText(MainActivity.this, "接收到离线消息",
							Toast.LENGTH_SHORT).show();
				}

				// send the bsg complete singal
				CallmeService.wsC.sendTextMessage("bsuc:" + curfromuser);
				return;
			}
		}
	}

	public class JsInterface {
		@JavascriptInterface
		public String GetDatafromAndroid() {
			// Picks, for each sender other than the current user, the row with the highest msgid
			// from the last five days; rows whose msgtime SQLite cannot parse as a datetime are
			// excluded.
			String sql = "select fromuser,msgcontent,msgtime ,isread from messagercd where msgid in (select max(msgid) from messagercd where datetime(msgtime)>datetime('now','-5 day') and  fromuser <> ? group by fromuser)";
			String queryresusrid = "";
			String queryreslastmsg = "";
			String queryreslastmsgtime = "";
			String queryresisread = "";
			try {
				Cursor c = db.rawQuery(sql,
						new String[] { String.valueOf(LocApplication.myphone) });
				int rcdcount = 0;
				while (c.moveToNext()) {
					queryresusrid += c.getString(c.getColumnIndex("fromuser"))
							+ ",";
					queryreslastmsg += c.getString(c
							.getColumnIndex("msgcontent")) + ",";
					queryreslastmsgtime += c.getString(c
							.getColumnIndex("msgtime")) + ",";
					queryresisread += c.getString(c.getColumnIndex("isread"))
							+ ",";
					rcdcount += 1;
				}
				c.close();
				if (rcdcount > 0) {
					queryresusrid = queryresusrid.substring(0,
							queryresusrid.length() - 1);
					queryreslastmsg = queryreslastmsg.substring(0,
							queryreslastmsg.length() - 1);
					queryreslastmsgtime = queryreslastmsgtime.substring(0,
							queryreslastmsgtime.length() - 1);
					queryresisread = queryresisread.substring(0,
							queryresisread.length() - 1);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Returns four comma lists joined by semicolons: rows (u1,hi,t1,0) and (u2,yo,t2,1)
			// give "u1,u2;t1,t2;hi,yo;0,1", and no rows give ";;;".
			String resdatastr = queryresusrid + ";" + queryreslastmsgtime + ";"
					+ queryreslastmsg + ";" + queryresisread;
			return resdatastr;
		}

		@JavascriptInterface
		public void SetmsgrcdReadState(String chatfriend) {
			// Marks every message from this sender as read, which clears the unread flag that
			// GetDatafromAndroid reports.
			db.execSQL("update messagercd set isread='1' where fromuser=?;",
					new Object[] { String.valueOf(chatfriend) });
		}

		// 得到当前用户的手机号
		@JavascriptInterface
		public String getmyphonefromandroid() {
			return LocApplication.myphone;
		}
		// 得到历史消息
		@JavascriptInterface
		public String querydb(String chatfrd, int rowslimit) {
			String queryres = "";
			Cursor c;
			// A negative rowslimit returns the whole conversation; otherwise only the newest
			// rowslimit rows.
			if (rowslimit > -1) {
				c = db.rawQuery(
						"SELECT * FROM messagercd WHERE fromuser = ? and touser=? or fromuser=? and touser=? order by msgtime desc limit ?",
						new String[] { LocApplication.myphone,
								String.valueOf(chatfrd),
								String.valueOf(chatfrd),
								LocApplication.myphone,
								String.valueOf(rowslimit) });
			} else {
				c = db.rawQuery(
						"SELECT * FROM messagercd WHERE fromuser = ? and touser=? or fromuser=? and touser=? order by msgtime desc ",
						new String[] { LocApplication.myphone,
								String.valueOf(chatfrd),
								String.valueOf(chatfrd),
								LocApplication.myphone });
			}
			while (c.moveToNext()) {
				String fromuser = c.getString(c.getColumnIndex("fromuser"));
				String touser = c.getString(c.getColumnIndex("touser"));
				String msgcontent = c.getString(c.getColumnIndex("msgcontent"));
				String msgtime = c.getString(c.getColumnIndex("msgtime"));
				String iscomplete = c.getString(c.getColumnIndex("iscomplete"));
				// Each row is fromuser,touser,msgcontent,msgtime with iscomplete appended directly
				// after msgtime, and rows are joined with "|"; no rows give an empty string.
				queryres += fromuser + "," + touser + "," + msgcontent + ","
						+ msgtime + iscomplete + "|";
			}
			c.close();
			if (queryres.isEmpty()) {
				return queryres;
			}
			return queryres.substring(0, queryres.length() - 1);
		}

		@JavascriptInterface
		public void sendmsgonAndroid(String touser, String brief,
				String msgtime) {
			// Stored as iscomplete '0' until the matching rsuc acknowledgement arrives, and as
			// read because the user wrote it.
			db.execSQL(
					"INSERT INTO messagercd(fromuser  ,touser  ,msgcontent  ,msgtime ,iscomplete,isread  ) VALUES (?,?,?,?,?,?)",
					new Object[] { LocApplication.myphone, touser, brief,
							msgtime, "0", "1" });
			// 保持websocket连接对象的只要一个
			CallmeService.wsC.sendTextMessage("msg:" + LocApplication.myphone
					+ "-" + brief + "-" + touser + "-" + msgtime);
		}

		@JavascriptInterface
		public void sendimgurlonAndroid(String touser, String brief,
				String msgtime) {
			// The img* prefix marks an image message in both storage and the wire text, and
			// receivers check for it.
			String s = "img*" + brief;
			db.execSQL(
					"INSERT INTO messagercd(fromuser  ,touser  ,msgcontent  ,msgtime ,iscomplete,isread  ) VALUES (?,?,?,?,?,?)",
					new Object[] { LocApplication.myphone, touser, s, msgtime,
							"0", "1" });
			// 保持websocket连接对象的只要一个
			CallmeService.wsC.sendTextMessage("msg:" + LocApplication.myphone
					+ "-" + s + "-" + touser + "-" + msgtime);
		}

		@JavascriptInterface
		public void sendaudurlonAndroid(String touser, String brief,
				String msgtime) {
			// The aud* prefix marks a voice message, with brief expected to be the URL returned by
			// stoprecordmp3.
			String s = "aud*" + brief;
			db.execSQL(
					"INSERT INTO messagercd(fromuser  ,touser  ,msgcontent  ,msgtime ,iscomplete,isread  ) VALUES (?,?,?,?,?,?)",
					new Object[] { LocApplication.myphone, touser, s, msgtime,
							"0", "1" });
			// 保持websocket连接对象的只要一个
			CallmeService.wsC.sendTextMessage("msg:" + LocApplication.myphone
					+ "-" + s + "-" + touser + "-" + msgtime);

		}

		// the follow code for the mp3 recorder
		@JavascriptInterface
		public void startrecordmp3() {
			timecntstart = System.currentTimeMillis();
			// 音频录制函数
			String path = Environment.getExternalStorageDirectory() + "/";
			// File name is the stored user id, an underscore and a timestamp whose hour field runs
			// 1 to 24 ("kk").
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyyMMddkkmmss");
			String filePath = path + GetlocStoreVar() + "_"
					+ simpleDateFormat.format(new Date()) + ".mp3";
			mp3Recorder = new Mp3Recorder(filePath);
			try {
				mp3Recorder.startRecording();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public String stoprecordmp3() {

			// Must follow startrecordmp3, since it uses mp3Recorder and timecntstart set there;
			// mp3Recorder is cleared so the next recording starts fresh.
			timecntend = System.currentTimeMillis();
			String mp3filename = "";
			try {
				mp3Recorder.stopRecording();
				String audfilepath = mp3Recorder.getFilePath();
				mp3Recorder = null;
				// 开始上传音频文件
				String response = upLoadByHttpClient4(audfilepath);
				try {
					JSONObject jobject = new JSONObject(response);
					// The server reply is expected to be JSON with an "audiofile" name; a parse
					// failure leaves the name empty.
					mp3filename = jobject.getString("audiofile");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// 到服务器上去后，也要将文件删除
				File file = new File(audfilepath);
				// The local file is removed only after the upload call returns; an IOException
				// skips the delete and leaves the file in place.
				if (file.exists() && file.isFile()) {
					file.delete();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			// Returns the full URL of the uploaded file, or an empty string when no name came
			// back.
			return mp3filename.isEmpty() ? "" : LocApplication.chat() + "/govapp/" + mp3filename;
		}

		@JavascriptInterface
		public void SetmyUserid(String userid) {
			SetlocStoreVar(userid);
		}

		// 初始化并设置当前用户的id
		@JavascriptInterface
		public void initiateandsetuserid(String userid) {
			LocApplication glbvar = (LocApplication) getApplication();
			// Replaces the shared client that getcomid uses, on every call.
			glbvar.glhttpclient = new DefaultHttpClient();
			SharedPreferences setting = getSharedPreferences("firstuseapp", MODE_PRIVATE);
			boolean user_first = setting.getBoolean("FIRST", true);
			// 第一次使用应用程序,在这里初始化userid，之后使用就从配置文件中获取userid
			if (user_first) {
				setting.edit().putBoolean("FIRST", false).commit();
				LocApplication.myphone = userid;
				SetlocStoreVar(LocApplication.myphone);
				// start the service
				intentservice = new Intent(getApplicationContext(),
						CallmeService.class);
				getApplicationContext().startService(intentservice);

			} else {
				// 登录后，从配置文件中取出当前用户的id
				LocApplication.myphone = GetlocStoreVar();
				intentservice = new Intent(getApplicationContext(),
						CallmeService.class);
				getApplicationContext().startService(intentservice);
			}

		}

		// 得到当前手机所在地址经纬度
		@JavascriptInterface
		public void GetGPS() {
			// The result arrives later as a LOCATION_BCR broadcast, handled by the receiver built
			// in registerBroadCastReceiver.
			LocApplication.getInstance().requestLocationInfo();
		}
		public void SetJSGPS(String address) {
			mXWalkView.load("javascript:getgpscallback('" + escapeJs(address) + "');",
					null);
		}

		//打开活动直播界面
		@JavascriptInterface
		public void liveshow(String serialnum) {
			Intent startIntent = new Intent(getApplicationContext(),
					DemoMainActivity.class);
			startIntent.putExtra("serialnumber", serialnum);
			startActivity(startIntent);
		}

		//聊天界面
		@JavascriptInterface
		public void chat(String chatfriend) {
			// Loads the chat page whose "chatfriend=" URL msgReceiver checks to decide whether an
			// incoming message is shown directly or notified.
			mXWalkView
			.load(LocApplication.chat() + "/govapp/wschatok.php"
					+ "?chatfriend="
					+ chatfriend,
					null);
		}

		//退出应用
		@JavascriptInterface
		public void exitapp() {
			finish();
		}

	}
}
