// Stand-in for the old ad SDK's AdView, which no registry serves: a plain banner that fetches nothing
// and shows the keywords it was asked for.
package com.google.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		setMinHeight(size.height);
	}

	public void loadAd(AdRequest request) {
		setText(TextUtils.join(", ", request.keywords));
	}
}
