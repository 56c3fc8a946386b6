package com.rensarix.sdk.Util;

import android.os.Build;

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
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return password;
		}
		return YYEncryptDecrypt.decrypt(password);
	}
	
	public void SetSrcPassword(String src)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			password = new String(src);
		}
		else
		{
			password = YYEncryptDecrypt.encrypt(src);
		}
	}
}
