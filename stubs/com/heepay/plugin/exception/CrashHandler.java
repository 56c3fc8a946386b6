/*
 * Stand-in for the Heepay plugin's CrashHandler, which can't be had here: a plain one that keeps the
 * application context and reports nothing.
 */
package com.heepay.plugin.exception;

import android.content.Context;

public class CrashHandler {
	private static final CrashHandler s_instance = new CrashHandler();

	private Context m_context = null;

	public static CrashHandler getInstance() {
		return s_instance;
	}

	public void init(Context context) {
		m_context = context.getApplicationContext();
	}
}
