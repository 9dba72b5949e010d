// Stand-in for the live-video screen (the camera and its video SDK are a device and can't be had here):
// it shows the serial number of the camera it was asked to play.
package org.calradex.xwalkembed;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class DemoMainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView serial = new TextView(this);
		serial.setText(getIntent().getStringExtra("serialnumber"));
		setContentView(serial);
	}
}
