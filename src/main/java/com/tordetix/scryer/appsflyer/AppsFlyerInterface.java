/*
 * Declares "APPSFLYER:" as its command prefix and forwards device identifiers, a user ID and
 * events to the com.appsflyer object returned by f.c(). onActivityCreate passes each non-empty
 * identifier first and then the application and devKey, while setUserID and trackEvent pass their
 * data on demand; every command method returns "true".
 */
package com.tordetix.scryer.appsflyer;

import android.content.Context;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import com.appsflyer.f;
import com.tordetix.scryer.Platform;
import com.tordetix.scryer.partner.PartnerInterface;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerInterface extends PartnerInterface
{
	public AppsFlyerInterface(String devKey)
	{
		this.devKey = devKey;
	}
	
	@Override
	public String getCommandPrefix()
	{
		return "APPSFLYER:";
	}
	
	@Override
	public void onActivityCreate()
	{
		super.onActivityCreate();
		// Each identifier is read in its own try, so a failure reading one still lets the other
		// and the start of tracking below run.
		try
		{
			TelephonyManager phoneMgr = (TelephonyManager) Platform.mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = phoneMgr.getDeviceId();
			if(imei != null && imei.length() > 0)
				f.c().a(imei);
		}
		catch(Throwable tr)
		{
		}
		try
		{
			String android_id = Secure.getString(Platform.mainActivity.getContentResolver(), Secure.ANDROID_ID);
			if(android_id != null && android_id.length() > 0)
				f.c().b(android_id);
		}
		catch(Throwable tr)
		{
		}
		f.c().a(Platform.mainActivity.getApplication(), devKey);
	}
	
	public String support()
	{
		return "true";
	}
	
	public String setUserID(String uid)
	{
		f.c().c(uid);
		return "true";
	}

	public String trackEvent(String type, String keys, String values)
	{
		Map<String, Object> eventObj = new HashMap<String, Object>();

		String ka[] = keys.split(",");
		String va[] = values.split(",");
		// Keys and values pair by index and stop at the shorter list; e.g. keys "int@level,name"
		// with values "5,bob" give level=5 as an Integer and name="bob" as a String.
		for(int i = 0; i < ka.length && i < va.length; ++i)
		{
			// A matched type prefix is stripped from the stored key, and keys with no such prefix
			// keep the raw string value.
			if(ka[i].startsWith("int@"))
				eventObj.put(ka[i].substring("int@".length()), Integer.parseInt(va[i]));
			else if(ka[i].startsWith("float@"))
				eventObj.put(ka[i].substring("float@".length()), Float.parseFloat(va[i]));
			else
				eventObj.put(ka[i], va[i]);
		}
		
		try
		{
			f.c().a(Platform.mainActivity, type, eventObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return "true";
	}
	
	protected String devKey;
}
