// Stand-in for the old AdMob SDK's click-through activity that the manifest declares (ad
// services are not rebuilt here): it closes at once.
package com.google.ads;

import android.app.Activity;
import android.os.Bundle;

public class AdActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
