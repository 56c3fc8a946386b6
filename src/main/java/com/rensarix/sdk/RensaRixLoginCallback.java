/*
 * Game-side callback that receives the login result code, its description and the server's user
 * id, session id and register flag.
 */
package com.rensarix.sdk;

/**
 * 登录结果回调接口，由游戏实现
 */
public interface RensaRixLoginCallback {
	/**
	 * 登录生成的用户信息
	 */
	class Data {
		public String  userId     = "";
		public String  sessionId  = "";
		public boolean isRegister = false;
	}

	/**
	 * @param resultCode 登录结果，0为成功
	 * @param resultDesc 描述
	 * @param data       用户信息
	 */
	void run(int resultCode, String resultDesc, Data data);
}
