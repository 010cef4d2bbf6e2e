/*
 * Connects Facebook login, sharing and invites to the native side, which learns results only
 * through numeric events sent with ScryerJNI.sendEvent. The constructor registers the instance
 * with SDKManager as a login SDK. onActivityCreate must run before onActivityResult and the share
 * methods, because it builds callbackManager and shareDialog and registers the callbacks that
 * report outcomes. The command methods queue their work with Platform.invoke and return at once.
 */
package com.tordetix.scryer.facebook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.facebook.e;
import com.facebook.g;
import com.facebook.i;
import com.facebook.login.m;
import com.facebook.login.o;
import com.facebook.share.b.p;
import com.facebook.share.c.a_2;
import com.facebook.share.c.b;
import com.tordetix.scryer.Platform;
import com.tordetix.scryer.ScryerJNI;
import com.tordetix.scryer.partner.PartnerInterface;
import com.tordetix.scryer.partner.SDKManager;

import java.util.Arrays;

public class FacebookInterface extends PartnerInterface
{
	public FacebookInterface()
	{
		SDKManager.instance.registerLoginSDK(this);
	}
	
	@Override
	public String getCommandPrefix()
	{
		return "FACEBOOK:";
	}

	@Override
	public void onActivityCreate()
	{
		// One callbackManager serves both registrations below, and onActivityResult hands every
		// activity result to it so results reach these callbacks.
		callbackManager = e.a_2.a();
		m.a().a(callbackManager, new g<o>() {
			@Override
			public void onSuccess(o loginResult)
			{
				// The uid and session id are stored as system properties before event 30001 is
				// sent, so they are already set when the native side handles it.
				String uid = loginResult.a().i();
				String sessionid = loginResult.a().b();
				Log.i("scryer", "Facebook login ok: uid = " + uid);
				ScryerJNI.setSystemProperty("partner:uid", uid);
				ScryerJNI.setSystemProperty("partner:sessionid", sessionid);
				ScryerJNI.sendEvent(30001, null);
			}
			
			@Override
			public void onCancel()
			{
				ScryerJNI.sendEvent(30003, null);
			}
			
			@Override
			public void onError(i error)
			{
				Log.i("scryer", "Facebook login failed: " + error.getMessage());
				ScryerJNI.sendEvent(30002, null);
			}
		});
		
		// Share cancel and failure are only logged; success alone sends an event.
		shareDialog = new b(Platform.mainActivity);
		shareDialog.a(callbackManager, new g<com.facebook.share.a_2.a_3>() {
			@Override
			public void onSuccess(com.facebook.share.a_2.a_3 result)
			{
				Log.i("scryer", "Facebook share ok");
				ScryerJNI.sendEvent(EVENT_FACEBOOK_SHARE_OK, null);
			}
			
			@Override
			public void onCancel()
			{
				Log.i("scryer", "Facebook share cancel");
			}
			
			@Override
			public void onError(i error)
			{
				Log.i("scryer", "Facebook share failed: " + error.getMessage());
			}
		});
	}
	
	@Override
	public void onActivityStart()
	{
	}
	
	@Override
	public void onActivityStop()
	{
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Requires onActivityCreate to have run, since callbackManager is null until then.
		callbackManager.a(requestCode, resultCode, data);
	}

	public String required()
	{
		return "false";
	}
	
	public String login()
	{
		// The returned "true" only means the request was queued; the login outcome arrives later
		// through the callback registered in onActivityCreate.
		Platform.invoke(new Runnable() {
			@Override
			public void run()
			{
				m.a().a(Platform.mainActivity, Arrays.asList("public_profile"));
			}
		});
		return "true";
	}
	
	public String logout()
	{
		Platform.invoke(new Runnable() {
			@Override
			public void run()
			{
				m.a().b();
				ScryerJNI.sendEvent(30021, null);
			}
		});
		return "true";
	}
	
	public String shareLink(final String url)
	{
		Platform.invoke(new Runnable() {
			@Override
			public void run()
			{
				// If the dialog cannot show this content type nothing happens and no event is
				// sent, though the caller already got "true".
				if(b.a(com.facebook.share.b.g.class))
				{
					com.facebook.share.b.g shareLinkContent = new com.facebook.share.b.g.a_2()
						.a(Uri.parse(url))
						.a();
					shareDialog.a(shareLinkContent);
				}
			}
		});
		return "true";
	}

	public String sharePhoto(final String imagePath)
	{
		Platform.invoke(new Runnable() {
			@Override
			public void run()
			{
				if(b.a(p.class))
				{
					Bitmap image = BitmapFactory.decodeFile(imagePath);
					com.facebook.share.b.o sharePhoto = new com.facebook.share.b.o.a_2()
						.a(image)
						.c();
					p sharePhotoContent = new p.a_2()
						.a(sharePhoto)
						.a();
					shareDialog.a(sharePhotoContent);
				}
			}
		});
		return "true";
	}

	public String invite(final String appLinkUrl, final String previewImageUrl)
	{
		Platform.invoke(new Runnable() {
			@Override
			public void run()
			{
				// Invites have no registered callback, so no event reports their outcome.
				if(a_2.e()) 
				{
					com.facebook.share.b.a_2 content = new com.facebook.share.b.a_2.a_3()
							.a(appLinkUrl)
							.b(previewImageUrl)
							.a();
					a_2.a(Platform.mainActivity, content);
				}
			}
		});
		return "true";
	}
	
	protected e callbackManager;
	protected b shareDialog;
	protected static final int EVENT_FACEBOOK_SHARE_OK = 30022;
}
