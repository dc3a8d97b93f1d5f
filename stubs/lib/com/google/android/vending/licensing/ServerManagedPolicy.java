// Stand-in for the Play licensing library's policy (no registry serves that library).
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
	/** The reason that a refusal carries, as the licence server's "not licensed" answer. */
	public static final int NOT_LICENSED = 0x0231;

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
