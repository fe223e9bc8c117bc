/*
 * Reads the stream in one pass with a pull parser, copying the text of version, description and
 * each url element, keyed by its fromId. Other tags are ignored, and a missing element leaves its
 * field null.
 */
package com.zenvenor.liehuozhetian_ucsdk;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;

/**
 * 解析更新信息:
 * &lt;info&gt;&lt;version&gt;1.0.1&lt;/version&gt;&lt;description&gt;...&lt;/description&gt;
 * &lt;url fromId="1"&gt;http://...&lt;/url&gt;&lt;/info&gt;
 */
public class UpdataInfoParser 
{
	public static UpdataInfo getUpdataInfo(InputStream is) throws Exception 
	{
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "utf-8");
		UpdataInfo info = new UpdataInfo();
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) 
		{
			if (type == XmlPullParser.START_TAG) 
			{
				String name = parser.getName();
				if ("version".equals(name)) 
				{
					info.version = parser.nextText();
				} 
				else if ("description".equals(name)) 
				{
					info.description = parser.nextText();
				} 
				else if ("url".equals(name)) 
				{
					// With no fromId attribute the key is null, which HashMap accepts.
					String fromId = parser.getAttributeValue(null, "fromId");
					// nextText() moves the parser to the element's end tag, so the next() below
					// continues after it.
					info.urls.put(fromId, parser.nextText());
				}
			}
			type = parser.next();
		}
		return info;
	}
}
