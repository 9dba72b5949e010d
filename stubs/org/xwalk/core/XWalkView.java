// Stand-in for the Crosswalk browser engine's view (a renderer: not rebuilt here, and no registry serves it).
// It is a plain android.webkit.WebView with only the members MainActivity calls; javascript: urls are
// evaluated without navigating, so getUrl() keeps naming the page.
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.webkit.WebView;

public class XWalkView extends WebView {
	public XWalkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The content argument is ignored here, whereas Crosswalk's load shows non-null content
	 * instead of fetching the url.
	 */
	public void load(String url, String content) {
		if (url.startsWith("javascript:")) {
			evaluateJavascript(url.substring("javascript:".length()), null);
		} else {
			loadUrl(url);
		}
	}

	public void onShow() {
		onResume();
	}

	public void onHide() {
		onPause();
	}

	public void onDestroy() {
		destroy();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onNewIntent(Intent intent) {
	}
}
