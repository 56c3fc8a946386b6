/*
 * Holds one saved account row matching YYSQLiteHelper's columns, plus static fields that share the
 * current user and role across the SDK.
 */
package com.rensarix.sdk.Util;

public class YYUserData {
	
	// 数据库中对应字段
	public int id = 0;
	public String userName = "";
	public String password = "";
	public boolean isLogin = false;
	public String time = "";

	
	static public String s_curUserName = "";
	static public String s_curPassword = "";
	static public String s_curUserId = "";
	static public boolean s_isLogin = false;	// 已经登录
	static public boolean s_isRegister = false;	// 已经注册
	static public String s_serverId = "";
	static public String s_roleId = "";
	static public String s_roleName = "";
	static public String s_roleLevel = "";
	
	public String GetSrcPassword()
	{
		// 旧版本在 Android 6 及以上保存的是明文，解不开时原样返回
		String src = YYEncryptDecrypt.decrypt(password);
		return src.length() > 0 ? src : password;
	}
	
	public void SetSrcPassword(String src)
	{
		// The field always keeps the encrypted form, which GetSrcPassword reverses.
		password = YYEncryptDecrypt.encrypt(src);
	}
}
