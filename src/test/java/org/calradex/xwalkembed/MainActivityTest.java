/*
 * Drives MainActivity under Robolectric against a real ChatServer: page loading, the update
 * dialog, sign-in, sending, receiving and offline delivery of chat frames, the SQLite message
 * store, notifications, voice upload, GPS, live view and exit. Each test gets a fresh server in
 * @Before; @After destroys the activity and relaxes StrictMode before stopping the server. Helpers
 * work through shadows: launch builds the activity and takes its NativeInterface bridge, signIn
 * plays the host by starting the requested CallmeService, and await pumps the main looper while
 * sockets and background threads finish.
 */
package org.calradex.xwalkembed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.StrictMode;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import chatserver.ChatServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Read once at class load; the server binds to this URL's port, so the app's own chat URL and
	 * the Phone clients reach it unchanged.
	 */
	private static final String CHAT = LocApplication.chat();
	private ChatServer server;
	private File dir;

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private MainActivity.JsInterface page;

	@Before
	public void startServer() throws Exception {
		dir = Files.createTempDirectory("chatserver").toFile();
		// dir is where serveVersion writes and uploads are stored, and the server answers file
		// requests from it.
		server = new ChatServer(URI.create(CHAT).getPort(), dir);
		server.start();
	}

	// getcomid's StrictMode policy ends the process on a leaked database: close each test's one
	@After
	public void stopServer() {
		// Skipped when the test never launched, or already destroyed the activity itself, as the
		// exit test does.
		if (controller != null && !activity.isDestroyed()) {
			controller.destroy();
		}
		// Resets the VM policy the activity installed, so its penalty does not carry into later
		// tests in the same process.
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		server.stop();
	}

	private void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The object the activity registered under NativeInterface; calling its methods stands in
		// for calls from the page's JavaScript.
		page = (MainActivity.JsInterface) view().getJavascriptInterface("NativeInterface");
	}

	private static ShadowWebView view() {
		return shadowOf(MainActivity.mXWalkView);
	}

	private static String script() {
		// Only the latest evaluated script is kept, so each check must follow right after the
		// frame that caused it.
		return view().getLastEvaluatedJavascript();
	}

	/**
	 * Polls up to 500 times with 10 ms sleeps, roughly 5 seconds plus idle time, and idles the
	 * main looper each round so posted work and broadcasts run before the check.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	// the page signs in; the test plays the host and starts the service it asked for
	private void signIn(String id) throws InterruptedException {
		launch();
		page.initiateandsetuserid(id);
		// Robolectric records but does not run the service the sign-in asked for, so the test
		// builds it from that intent and calls onStartCommand with flags 0 and startId 1.
		Robolectric.buildService(CallmeService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1);
		// connect performs the handshake on the client's own thread, so the test waits for the
		// socket to open.
		await(() -> CallmeService.wsC.isOpen());
	}

	// a frame arriving at the service's connection, handed to MainActivity as the service does
	private void receive(String frame) {
		// Bypasses the server; the broadcast that onMessage sends only reaches MainActivity once
		// the main looper is idled.
		CallmeService.wsC.onMessage(frame);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Joins the first column of every row with commas, in query order; no rows give "", and three
	 * rows of 0 give "0,0,0".
	 */
	private String column(String sql) {
		try (Cursor c = activity.db.rawQuery(sql, null)) {
			StringBuilder values = new StringBuilder();
			while (c.moveToNext()) {
				values.append(values.length() > 0 ? "," : "").append(c.getString(0));
			}
			return values.toString();
		}
	}

	/**
	 * Formats the time in UTC as yyyy-MM-dd HH:mm:ss, the form message frames carry; the 60000L
	 * keeps the product in long.
	 */
	private static String minutesAgo(int minutes) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(System.currentTimeMillis() - minutes * 60000L));
	}

	// the other phone: the app's own WebSocket client, keeping the frames it gets
	private static class Phone extends CallmeService.WsClient {
		final BlockingQueue<String> frames = new LinkedBlockingQueue<>();

		Phone(String id) throws InterruptedException {
			// An inner class needs an enclosing instance; a bare CallmeService does because the
			// overridden onMessage never broadcasts. connectBlocking returns after the handshake.
			new CallmeService().super(URI.create(CHAT.replaceFirst("^http", "ws") + "/" + id));
			connectBlocking();
		}

		String next() throws InterruptedException {
			// Gives null after 5 seconds without a frame, so an assertEquals fails instead of
			// hanging.
			return frames.poll(5, TimeUnit.SECONDS);
		}

		// returns once the server has handled every frame this phone sent before
		void sync() throws InterruptedException {
			// For bob, the path /bob yields "rsuc:bob-sync", which the server splits at the first
			// hyphen and returns to bob as rsuc:sync; frames queued before it are discarded.
			send("rsuc:" + getURI().getPath().substring(1) + "-sync");
			while (!"rsuc:sync".equals(next())) {
			}
		}

		@Override
		public void onMessage(String message) {
			frames.add(message);
		}
	}

	@Test
	public void startOnlineLoadsLoginPageWithBridgeAndStore() {
		launch();
		// Online start opens the login page under the hosmobile base.
		assertEquals(LocApplication.hosmobile() + "/hosmobile/login.php", view().getLastLoadedUrl());
		assertNotNull(page);
		// An empty result rather than an error shows that the messagercd table was created.
		assertEquals("", column("SELECT msgid FROM messagercd"));
		assertTrue(app.getDatabasePath("mychatDB.db").exists());
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("com.lxj.msg12345")));
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(MainActivity.LOCATION_BCR)));
	}

	@Test
	public void startOfflineShowsOfflinePage() throws Exception {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// The network is marked disconnected before launch, so the activity takes its offline
		// branch.
		shadowOf(cm.getActiveNetworkInfo()).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		launch();
		assertEquals("file:///android_asset/web/newprereport.html", view().getLastLoadedUrl());
		// Opening the asset fails the test if the offline page is not packaged.
		app.getAssets().open("web/newprereport.html").close();
	}

	@Test
	public void lifecycleIsHandedToView() {
		launch();
		controller.pause();
		// This flag is set by WebView.onPause, which XWalkView's onHide calls.
		assertTrue(view().wasOnPauseCalled());
	}

	/**
	 * Writes version.xml in the tag form Update reads and a three-byte apk at the URL it names;
	 * the tests treat 1 as the installed versionCode.
	 */
	private void serveVersion(int version) throws Exception {
		Files.write(new File(dir, "version.xml").toPath(), ("<update><version>" + version
				+ "</version><name>new.apk</name><url>" + CHAT + "/new.apk</url></update>").getBytes());
		Files.write(new File(dir, "new.apk").toPath(), "apk".getBytes());
	}

	@Test
	public void higherVersionIsOfferedDownloadedAndOpened() throws Exception {
		serveVersion(2);
		launch();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] install = new Intent[1];
		// The one-slot array lets the lambda store the intent it polls for, since lambdas capture
		// only effectively final locals.
		await(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The intent's file path points at the downloaded copy, so reading "apk" from it checks
		// the whole download.
		assertEquals("apk", new String(Files.readAllBytes(new File(install[0].getData().getPath()).toPath())));
	}

	@Test
	public void sameVersionIsNotOffered() throws Exception {
		serveVersion(1);
		launch();
		// With no event to wait for when no dialog comes, it sleeps 1.5 s for the check's thread,
		// then runs whatever it posted.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void signInKeepsFirstIdAndConnectsAsThatUser() throws Exception {
		signIn("alice");
		assertEquals("alice", activity.GetlocStoreVar());
		assertNotNull(LocApplication.getInstance().glhttpclient);
		assertEquals("/alice", CallmeService.wsC.getURI().getPath());
		// Once myphone is set, a later id neither replaces it nor the stored one.
		page.initiateandsetuserid("bob");
		assertEquals("alice", LocApplication.myphone);
	}

	@Test
	public void sentMessagesReachFriendAndCompleteOnAck() throws Exception {
		signIn("alice");
		Phone bob = new Phone("bob");
		String time = minutesAgo(0);
		page.sendmsgonAndroid("bob", "hello", time);
		// Frames carry from, text, to and time, joined by hyphens.
		assertEquals("msg:alice-hello-bob-" + time, bob.next());
		// Image and audio URLs go out as text prefixed with img* and aud*.
		page.sendimgurlonAndroid("bob", "a.png", time);
		assertEquals("msg:alice-img*a.png-bob-" + time, bob.next());
		page.sendaudurlonAndroid("bob", "a.mp3", time);
		assertEquals("msg:alice-aud*a.mp3-bob-" + time, bob.next());
		// All three are stored as sent but not yet acknowledged.
		assertEquals("0,0,0", column("SELECT iscomplete FROM messagercd"));
		// The server hands this to alice as rsuc:<time>; because the three share one time, that
		// single ack completes all three and the page is told through ISendComplete.
		bob.send("rsuc:alice-" + time);
		await(() -> ("ISendComplete('" + time + "');").equals(script()));
		assertEquals("1,1,1", column("SELECT iscomplete FROM messagercd"));
		bob.close();
	}

	@Test
	public void receivedMessageIsStoredShownAndAcknowledged() throws Exception {
		signIn("alice");
		Phone bob = new Phone("bob");
		String time = minutesAgo(0);
		// Opening the chat with bob makes his messages show on the page and get acknowledged at
		// once.
		page.chat("bob");
		bob.send("msg:bob-hello-alice-" + time);
		await(() -> ("AndroidIReply('msg:bob-hello-alice-" + time + "');").equals(script()));
		// The app's acknowledgement reaches bob as rsuc:<time>.
		assertEquals("rsuc:" + time, bob.next());
		// The hyphen inside the text must survive both the server's relay and the app's storage,
		// kept whole as well-done.
		bob.send("msg:bob-well-done-alice-" + time);
		await(() -> ("AndroidIReply('msg:bob-well-done-alice-" + time + "');").equals(script()));
		assertEquals("rsuc:" + time, bob.next());
		// Concatenates touser and msgtime so one query checks both fields of the hyphenated
		// message.
		assertEquals("alice" + time, column("SELECT touser || msgtime FROM messagercd WHERE msgcontent='well-done'"));
		receive("msg:bob-img*a.png-alice-" + time);
		assertEquals("AndroidIReplyImg('msg:bob-img*a.png-alice-" + time + "');", script());
		receive("msg:bob-aud*a.mp3-alice-" + time);
		assertEquals("AndroidIReplyAud('msg:bob-aud*a.mp3-alice-" + time + "');", script());
		// All four messages from the open chat partner are stored as read.
		assertEquals("1,1,1,1", column("SELECT isread FROM messagercd"));

		// A sender other than the open chat partner is stored unread and raises a notification
		// instead.
		receive("msg:carol-hi-there-alice-" + time);
		assertEquals("0", column("SELECT isread FROM messagercd WHERE fromuser='carol'"));
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		// Inflates the notification's RemoteViews into a throwaway parent so the test can read its
		// title and text.
		ViewGroup shown = (ViewGroup) n.contentView.apply(app, new FrameLayout(app));
		assertEquals("新消息来自(carol)", ((TextView) shown.findViewById(R.id.tv_custom_title)).getText().toString());
		assertEquals("hi-there", ((TextView) shown.findViewById(R.id.tv_custom_content)).getText().toString());

		// On the conversation list page, incoming messages update the list through NewMsgcomming.
		MainActivity.mXWalkView.load(CHAT + "/govapp/usrlistbox.php", null);
		receive("msg:carol-hi-alice-" + time);
		assertEquals("NewMsgcomming('carol','" + time + "','hi');", script());
		receive("msg:carol-img*b.png-alice-" + time);
		// Images and audio are listed as fixed labels rather than their URLs.
		assertEquals("NewMsgcomming('carol','" + time + "','图片');", script());
		receive("msg:carol-aud*b.mp3-alice-" + time);
		assertEquals("NewMsgcomming('carol','" + time + "','语音');", script());

		// the phone's notification sound, for the order's ring
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo());
		// On the driver order page, a drivergetorder* frame is passed whole to the page's
		// drivergetorder function, and the notification sound registered above is played.
		MainActivity.mXWalkView.load(CHAT + "/govapp/wssendordertodrivers.php", null);
		receive("msg:carol-drivergetorder*42-alice-" + time);
		assertEquals("drivergetorder('msg:carol-drivergetorder*42-alice-" + time + "');", script());
		bob.close();
	}

	@Test
	public void offlineMessagesArriveOnConnectAndAreDropped() throws Exception {
		Phone bob = new Phone("bob");
		String time = minutesAgo(0);
		// Alice is offline, so the server keeps these, storing each as from_text_to_time and
		// joining them with '!', characters that also occur in these texts; the await below checks
		// they still arrive whole.
		bob.send("msg:bob-while away-alice-" + time);
		bob.send("msg:bob-see_you-alice-" + time);
		bob.send("msg:bob-back soon!-alice-" + time);
		// Makes sure all three are kept before alice connects and receives them as one bsg: frame.
		bob.sync();
		signIn("alice");
		await(() -> "while away,see_you,back soon!".equals(column("SELECT msgcontent FROM messagercd")));
		// Offline messages are stored unread.
		assertEquals("0,0,0", column("SELECT isread FROM messagercd"));
		assertEquals("接收到离线消息", ShadowToast.getTextOfLatestToast());
		// The server drops alice's kept list only on a bsuc: frame, so a fresh connection as alice
		// getting nothing shows that the app acknowledged the batch.
		CallmeService.wsC.closeBlocking();
		Phone alice = new Phone("alice");
		// The kept batch would be sent on open, ahead of the sync reply, so an empty queue
		// afterward means none came.
		alice.sync();
		assertNull(alice.frames.poll());
		alice.close();
		bob.close();
	}

	@Test
	public void chatOpensFromPageAndFromNotification() throws Exception {
		signIn("alice");
		// The chat page URL carries the friend in chatfriend.
		page.chat("bob");
		assertEquals(CHAT + "/govapp/wschatok.php?chatfriend=bob", view().getLastLoadedUrl());
		receive("msg:carol-hi-alice-" + minutesAgo(0));
		// Firing the notification's pending intent and idling the looper runs the click handling,
		// which loads carol's chat.
		shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CHAT + "/govapp/wschatok.php?chatfriend=carol", view().getLastLoadedUrl());
	}

	@Test
	public void conversationListReadStateAndHistory() throws Exception {
		signIn("alice");
		String t4 = minutesAgo(4), t3 = minutesAgo(3), t2 = minutesAgo(2), t1 = minutesAgo(1);
		// dave's message is far older than the rest; the expected list below leaves dave out.
		receive("msg:dave-old-alice-2020-01-01 08:00:00");
		receive("msg:bob-first-alice-" + t4);
		page.sendmsgonAndroid("bob", "mine", t3);
		receive("msg:carol-hey-alice-" + t2);
		receive("msg:bob-second-alice-" + t1);
		// Ids, latest times, last texts and read flags, each comma-separated, ordered by time, so
		// carol at t2 comes before bob at t1; bob's entry shows his received "second", not alice's
		// later-sent "mine".
		assertEquals("carol,bob;" + t2 + "," + t1 + ";hey,second;0,0", page.GetDatafromAndroid());
		// Only bob's read flag changes, from 0 to 1.
		page.SetmsgrcdReadState("bob");
		assertEquals("carol,bob;" + t2 + "," + t1 + ";hey,second;0,1", page.GetDatafromAndroid());
		// The two newest rows with bob, newest first, are separated by '|'; each row lists from,
		// to, text and time, with a flag appended directly after the time.
		assertEquals("bob,alice,second," + t1 + "1|alice,bob,mine," + t3 + "0", page.querydb("bob", 2));
		// -1 returns all three rows with bob: first, mine and second.
		assertEquals(3, page.querydb("bob", -1).split("\\|").length);
	}

	@Test
	public void myIdIsReadAndStored() {
		launch();
		page.initiateandsetuserid("alice");
		assertEquals("alice", page.getmyphonefromandroid());
		page.SetmyUserid("bob");
		assertEquals("bob", activity.GetlocStoreVar());
	}

	@Test
	public void voiceNoteIsUploadedAndLocalFileDeleted() throws Exception {
		launch();
		page.SetmyUserid("alice");
		// Recording only creates the file at the recorder's path, which is enough for the upload.
		page.startrecordmp3();
		File local = new File(activity.mp3Recorder.getFilePath());
		assertTrue(local.exists());
		// The name is the user id followed by a 14-digit stamp.
		assertTrue(local.getName().matches("alice_\\d{14}\\.mp3"));
		// The returned URL lies under /govapp/audio/, where the server stores uploads and also
		// serves them as files, so the 200 proves the upload was stored.
		String url = page.stoprecordmp3();
		assertEquals(CHAT + "/govapp/audio/" + local.getName(), url);
		assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
		assertFalse(local.exists());
	}

	@Test
	public void gpsPositionIsGivenToPage() {
		launch();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(30.5);
		location.setLongitude(114.25);
		// With a GPS fix known, requestLocationInfo answers at once without asking for an update.
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		page.GetGPS();
		// Idling delivers the location broadcast, which the activity turns into the getgpscallback
		// script.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("getgpscallback('30.5,114.25');", script());
	}

	@Test
	public void liveshowOpensLiveViewOfSerial() {
		launch();
		// The serial goes to DemoMainActivity in the serialnumber extra.
		page.liveshow("CAM-7");
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(DemoMainActivity.class.getName(), intent.getComponent().getClassName());
		DemoMainActivity live = Robolectric.buildActivity(DemoMainActivity.class, intent).setup().get();
		ViewGroup content = live.findViewById(android.R.id.content);
		assertEquals("CAM-7", ((TextView) content.getChildAt(0)).getText().toString());
	}

	@Test
	public void exitFinishesAndReleasesEverything() {
		launch();
		// exitapp only finishes; the teardown below is driven by the controller.
		page.exitapp();
		assertTrue(activity.isFinishing());
		// Destroy must close the database, destroy the view, unregister both receivers and stop
		// CallmeService.
		controller.pause().stop().destroy();
		assertFalse(activity.db.isOpen());
		assertTrue(view().wasDestroyCalled());
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(MainActivity.LOCATION_BCR)));
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.lxj.msg12345")));
		assertEquals(CallmeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void getcomidStoresSessionIdFromServer() {
		launch();
		page.initiateandsetuserid("alice");
		// The server hands out a numeric session id and sets it as the usrid cookie, replacing the
		// earlier alice.
		activity.getcomid();
		String id = LocApplication.myphone;
		assertTrue(id.matches("\\d+"));
		assertEquals(id, activity.GetlocStoreVar());
		// A second call returns the same id, which the server does only when the request carries
		// the usrid cookie it issued.
		activity.getcomid();
		assertEquals(id, LocApplication.myphone);
	}
}
