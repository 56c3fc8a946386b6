/*
 * Game-side hook the SDK invokes on logout, taking no arguments.
 */
package com.rensarix.sdk;

/**
 * 登出回调接口，由游戏实现
 */
public interface RensaRixLogoutCallback {
	void run();
}
