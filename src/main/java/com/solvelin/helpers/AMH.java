/*
 * Opens market pages for a developer or an app through a view intent. Each launch first tries the
 * web URL template; if that throws, it reports the error and tries the market URL template, and it
 * rethrows wrapped if both fail. App URLs can carry campaign parameters, which
 * PlayCampaignParameters turns into a utm_ query string that is encoded again and attached as a
 * referrer parameter.
 */
package com.solvelin.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.solvelin.selfadview.R;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AMH
{
	/**
	 * The developer id fills the resource's format argument without URL encoding, unlike the app
	 * id in _launchMarketUrl.
	 */
	public static void launchDeveloperMarketUrl(Context context, String developerId)
	{
		Resources resources = context.getResources();
		try
		{
			launchUrl(context, resources.getString(R.string.market_developer_weburl, developerId));
		}
		catch (Throwable e)
		{
			A.sendNonFatalException(e);
			try
			{
				launchUrl(context, resources.getString(R.string.market_developer_marketurl, developerId));
			}
			catch (Throwable e1)
			{
				A.sendNonFatalException(e1);
				throw new RuntimeException(e1);
			}
		}
	}

	public static String _getExceptionInfo(Throwable e)
	{
		return e.getMessage() + " @ " + D.getTrace(e.getStackTrace());
	}

	public static void launchPlayMarketUrl(Context context, String appId)
	{
		launchMarketUrl(context, appId, null);
	}

	/**
	 * pcParams may be null, as launchPlayMarketUrl passes, and then no referrer is added.
	 */
	public static void launchMarketUrl(Context context, String appId, PlayCampaignParameters pcParams)
	{
		try
		{
			_launchMarketUrl(context, appId, pcParams, R.string.market_app_weburl);
		}
		catch (Throwable e)
		{
			A.sendNonFatalException(e);
			try
			{
				_launchMarketUrl(context, appId, pcParams, R.string.market_app_marketurl);
			}
			catch (Throwable e1)
			{
				A.sendNonFatalException(e1);
				throw new RuntimeException(e1);
			}
		}
	}

	protected static void _launchMarketUrl(Context context, String appId, PlayCampaignParameters pcParams, int urlTemplateId)
	{
		StringBuffer buffer = new StringBuffer();
		// The app id is URL-encoded before it fills the template's format argument.
		buffer.append(context.getString(urlTemplateId, _encodeParamValue(appId)));
		// The buffer already holds the URL, so the referrer is joined with '&'. For example,
		// source "app" and campaign "x" give "&referrer=utm_source%3Dapp%26utm_campaign%3Dx".
		appendCampaignParams(buffer, pcParams);
		launchUrl(context, buffer.toString());
	}


	public static void appendCampaignParams(StringBuffer buffer, PlayCampaignParameters pcParams)
	{
		if (pcParams != null)
			_appendParam(buffer, "referrer", pcParams.toString());
	}

	/**
	 * @param context
	 * @param url
	 */
	public static void launchUrl(Context context, String url)
	{
		// startActivity throws when no activity handles the intent, and that is what sends the
		// callers to their second template.
		context.startActivity(getUrlIntent(url));
	}

	public static Intent getUrlIntent(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets a non-activity context start the viewer, and NO_HISTORY keeps the viewer
		// off the back stack once the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		return intent;
	}

	/**
	 * Campaign parameters sent as the "referrer" of a market URL.
	 */
	public static class PlayCampaignParameters
	{
		public String source;
		public String medium;
		public String term;
		public String content;
		public String campaign;

		/**
		 * A package "a.b.myapp" gives "myapp". A name with no dot is returned whole, since
		 * lastIndexOf gives -1.
		 */
		public static String getCampaignSource(Context context)
		{
			String s = context.getString(R.string.market_campaign_source);
			if (s != null && s.length() > 0)
				return s;
			else
			{
				String packageName = context.getPackageName();
				return packageName.substring(packageName.lastIndexOf('.') + 1);
			}
		}

		/**
		 * The copy source must be non-null.
		 */
		public PlayCampaignParameters(PlayCampaignParameters pcParams)
		{
			source = pcParams.source;
			medium = pcParams.medium;
			term = pcParams.term;
			content = pcParams.content;
			campaign = pcParams.campaign;
		}

		public PlayCampaignParameters(String source, String campaign)
		{
			this.source = source;
			this.campaign = campaign;
		}

		public PlayCampaignParameters(Context context, String campaign)
		{
			this.source = getCampaignSource(context);
			this.campaign = campaign;
		}

		/**
		 * Only non-null fields appear, in this fixed order and each encoded. With all fields null
		 * the result is an empty string.
		 */
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			AMH._appendParam(sb, "utm_source", source);
			AMH._appendParam(sb, "utm_medium", medium);
			AMH._appendParam(sb, "utm_term", term);
			AMH._appendParam(sb, "utm_content", content);
			AMH._appendParam(sb, "utm_campaign", campaign);
			return sb.toString();
		}
	}

	/**
	 * Append an HTTP parameter to this StringBuffer.
	 * If needed, separate by an "&" character, then append the param name, an equals "=" character, then the escaped param value.
	 * Nothing is appended if the value is null.
	 * @param sb output buffer
	 * @param name parameter name
	 * @param value parameter value
	 */
	public static void _appendParam(StringBuffer sb, String name, String value)
	{
		if (value != null)
		{
			if (sb.length() > 0)
				sb.append('&');
			sb.append(name).append('=').append(_encodeParamValue(value));
		}
	}

	public static String _encodeParamValue(String value)
	{
		try
		{
			// URLEncoder turns spaces into '+' and '&', '=' into %26, %3D, so a value cannot split
			// the parameter list. Every Java platform must support UTF-8.
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Failed to automatically escape value
			// So we just attempt a partial escape of '&'
			return value.replace("&", "%26");
		}
	}
}
