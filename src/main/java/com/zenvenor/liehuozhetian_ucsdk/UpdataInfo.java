/*
 * Holds the result of an update check, filled in by UpdataInfoParser through package-private
 * fields. A fromId with no url yields null.
 */
package com.zenvenor.liehuozhetian_ucsdk;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务器更新信息：版本号、更新说明和各渠道(fromId)的下载地址
 */
public class UpdataInfo 
{
	String version;
	String description;
	/**
	 * One url per fromId; a later duplicate replaces the earlier one.
	 */
	final Map<String, String> urls = new HashMap<String, String>();

	public String getVersion() 
	{
		return version;
	}

	public String getDescription() 
	{
		return description;
	}

	public String getUrl(String fromId) 
	{
		return urls.get(fromId);
	}
}
