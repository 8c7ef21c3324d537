/*
 * Turns server XML into objects by matching tag names to declared fields through reflection. It
 * also reads a font list file and asks the service to fetch fonts not yet on storage. parseXml
 * walks the pull events once, and getField and setValue resolve and convert each leaf tag. A
 * static flag on OdaDevicePro switches device-list mode on, and a finished parse switches it off.
 */
package com.melsalio.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Xml;

import com.melsalio.activitys.ActivityDrawDwg;
import com.melsalio.activitys.ActivityFontDown;
import com.melsalio.data.OdaDevicePro;
import com.melsalio.services.ServiceOdaCad;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class DataParser {

	/**
	 * 服务器返回的xml转成对象: <root><字段名>值</字段名>...</root>, String/int/long/boolean 字段.
	 * 设备清单(OdaDevicePro.dwgNetDeviceList 为 true)时每个 <goods> 是一个产品, 追加到
	 * ActivityDrawDwg.odaDeviceList. 任何失败返回 null.
	 */
	public static <T> T parseXml(InputStream in, Class<T> c) {
		try {
			T result = c.newInstance();
			Object cur = result;
			boolean devices = c == OdaDevicePro.class && OdaDevicePro.dwgNetDeviceList;
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "utf-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					// Each <goods> opens a new product that takes the following leaf tags until
					// its </goods> points them back at the root object. Products join the list as
					// soon as they start, so a later failure leaves them there.
					if (devices && "goods".equals(parser.getName())) {
						cur = new OdaDevicePro();
						ActivityDrawDwg.odaDeviceList.add((OdaDevicePro) cur);
						continue;
					}
					// Tags with no declared field of that name, such as <root> or an unknown <x>,
					// are skipped; nextText moves the parser to the matching end tag.
					Field field = getField(cur.getClass(), parser.getName());
					if (field != null) {
						setValue(cur, field, parser.nextText().trim());
					}
				} else if (event == XmlPullParser.END_TAG && "goods".equals(parser.getName())) {
					cur = result;
				}
			}
			if (devices) {
				// Only reached after the whole document parsed; an exception leaves the flag set.
				OdaDevicePro.dwgNetDeviceList = false;// 已处理
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Field getField(Class<?> c, String name) {
		try {
			Field field = c.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	private static void setValue(Object obj, Field field, String value) throws IllegalAccessException {
		Class<?> type = field.getType();
		// A number that fails to parse throws, so parseXml returns null; field types other than
		// these four stay unset.
		if (type == int.class) {
			field.setInt(obj, Integer.parseInt(value));
		} else if (type == long.class) {
			field.setLong(obj, Long.parseLong(value));
		} else if (type == boolean.class) {
			// "1" or "true" in any case gives true; anything else gives false.
			field.setBoolean(obj, "1".equals(value) || Boolean.parseBoolean(value));
		} else if (type == String.class) {
			field.set(obj, value);
		}
	}

	/**
	 * 读 MiniCAD/font/.font<listCode>.xml (<fonts><font>NAME</font>...</fonts>), 返回字体名给 cadmini.open;
	 * 字体目录里没有的字体交给服务下载 (1001 排队, 1002 开始).
	 */
	public static String[] parseFontFileList(String listCode, Context ctx) {
		String fontPath = Environment.getExternalStorageDirectory().getPath() + "/MiniCAD/font/";
		List<String> fonts = new ArrayList<String>();
		try {
			InputStream in = new FileInputStream(fontPath + ".font" + listCode + ".xml");
			fonts = ActivityFontDown.parseXML(in);
			in.close();
		} catch (Exception e) {
			// 没有列表: 不用字体
		}
		boolean missing = false;
		// Example: for the list a.shx, b.shx with only a.shx present, this sends one 1001 for
		// b.shx and then one 1002; the returned names still include b.shx.
		for (String font : fonts) {
			if (!new File(fontPath + font).exists()) {
				startFontService(ctx, 1001, font);
				missing = true;
			}
		}
		if (missing) {
			startFontService(ctx, 1002, null);
		}
		return fonts.toArray(new String[fonts.size()]);
	}

	private static void startFontService(Context ctx, int type, String font) {
		Intent intent = new Intent(ctx, ServiceOdaCad.class);
		intent.putExtra("com.melsalio.SQ.START_SERVICE_TYPE", type);
		if (font != null) {
			intent.putExtra("com.melsalio.SQ.SERVICE_FONT_FILE", font);
		}
		ctx.startService(intent);
	}
}
