// Stand-in for the Play licensing library's obfuscator (no registry serves that library). It only
// holds what it is given; nothing here reads or stores a licence response.
package com.google.android.vending.licensing;

public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
