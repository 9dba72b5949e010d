/*
 * Loads the URL from the pageuri extra of a notification tap into MainActivity's static view, so
 * MainActivity must already have created mXWalkView.
 */
package org.calradex.xwalkembed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// 点击新消息通知后打开与发送者的聊天页面
public class NotificationClickReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		MainActivity.mXWalkView.load(intent.getStringExtra("pageuri"), null);
	}
}
