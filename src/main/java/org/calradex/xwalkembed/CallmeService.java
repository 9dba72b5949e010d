/*
 * Keeps one WebSocket connection to the chat server open for the signed-in user and rebroadcasts
 * every incoming text frame as a com.lxj.msg12345 intent with the frame in the rcvmsg extra. The
 * client is held in the static wsC, so every start command closes the previous client before
 * opening a new one, and other classes send through that same field.
 */
package org.calradex.xwalkembed;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

// 聊天服务：以当前用户的id连接websocket，收到的每条消息都广播给MainActivity
public class CallmeService extends Service {
	public static WsClient wsC;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (wsC != null) {
			wsC.close();
		}
		wsC = new WsClient(URI.create(LocApplication.chat().replaceFirst("^http", "ws")
				+ "/" + LocApplication.myphone));
		wsC.connect();
		// START_STICKY asks the system to restart the service after it is killed; the intent is
		// never read, so a restart with a null intent reconnects the same way.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (wsC != null) {
			wsC.close();
		}
		super.onDestroy();
	}

	/**
	 * Inner rather than static because onMessage broadcasts through the enclosing service, so
	 * every client needs a CallmeService instance.
	 */
	public class WsClient extends WebSocketClient {
		public WsClient(URI serverUri) {
			super(serverUri);
		}

		public void sendTextMessage(String text) {
			send(text);
		}

		@Override
		public void onMessage(String message) {
			Intent intent = new Intent("com.lxj.msg12345");
			intent.putExtra("rcvmsg", message);
			sendBroadcast(intent);
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
		}

		@Override
		public void onError(Exception ex) {
			ex.printStackTrace();
		}
	}
}
