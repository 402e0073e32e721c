// Stand-in for an app market's signature-check shell: does nothing.
package com.muzhiwan.sdk.utils;

import android.content.Context;

public class Env {
	public static void checkSign(Context context) {
	}
}
