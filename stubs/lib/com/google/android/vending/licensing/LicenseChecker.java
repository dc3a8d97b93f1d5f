// Stand-in for the Play licensing library's checker (no registry serves that library, and the
// licence server can't be reached). It stands in for the licence server and always refuses.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(ServerManagedPolicy.NOT_LICENSED);
	}

	public void onDestroy() {
	}
}
