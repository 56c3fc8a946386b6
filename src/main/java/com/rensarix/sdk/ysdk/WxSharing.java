/*
 * Shares an image file or a web link to WeChat through its open SDK. init creates and registers
 * the API. Both share methods build a WXMediaMessage with a JPEG thumbnail made from a file and
 * pass it to sendReq with the caller's scene. Without init, s_api is null and sendReq returns
 * false without sending anything.
 */
package com.rensarix.sdk.ysdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * 微信分享：图片分享和网页分享，scene 为 SendMessageToWX.Req 的场景
 */
public class WxSharing {
	public static boolean isRegister = false;
	static IWXAPI s_api = null;

	private static final int THUMB_SIZE = 150;

	public static void init(Activity activity, String appId) {
		s_api = WXAPIFactory.createWXAPI(activity, appId, true);
		// isRegister keeps registerApp's answer, but sendReq does not check it; sending is still
		// tried when it is false.
		isRegister = s_api.registerApp(appId);
	}

	public static boolean wxSharingImg(Activity activity, int scene, String imagePath) {
		WXImageObject imgObj = new WXImageObject();
		imgObj.setImagePath(imagePath);

		WXMediaMessage msg = new WXMediaMessage(imgObj);
		msg.thumbData = getThumbData(imagePath);
		return sendReq("img", msg, scene);
	}

	public static boolean wxSharingUrl(Activity activity, int scene, String thumbImagePath, String title, String webUrl) {
		WXWebpageObject webpage = new WXWebpageObject(webUrl);

		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.thumbData = getThumbData(thumbImagePath);
		return sendReq("webpage", msg, scene);
	}

	private static boolean sendReq(String type, WXMediaMessage msg, int scene) {
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction tag is the type prefix plus the current time in milliseconds, so two
		// shares in the same millisecond get the same tag.
		req.transaction = type + System.currentTimeMillis();
		req.message = msg;
		req.scene = scene;
		return s_api != null && s_api.sendReq(req);
	}

	private static byte[] getThumbData(String imagePath) {
		Bitmap bmp = BitmapFactory.decodeFile(imagePath);
		if (bmp == null) {
			// A missing or undecodable file leaves thumbData null instead of failing the share.
			return null;
		}
		// Scaled to exactly 150 by 150 pixels, ignoring the aspect ratio, then compressed as JPEG
		// at quality 80.
		Bitmap thumb = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}
}
