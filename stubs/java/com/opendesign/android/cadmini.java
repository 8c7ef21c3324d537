/*
 * All calls share one set of static fields under the class lock, so only one drawing is held at a
 * time: open clears the layer, layout and text lists and resets zoom and pan before reading, and
 * only a successful read sets the path that isOpen reports. getLayer, getLayouts and getDeviceList
 * append to the caller's list without clearing it, and setLayerCheck takes as id the index that
 * getLayer gave each OdaLayerItem. The view calls only update numbers that getState prints, and
 * close never lets the count kept by init fall below zero.
 */
package com.opendesign.android;

/*
 * Stand-in for the CAD vendor's native drawing engine (a JNI library that is not served and not rebuilt).
 * Plain Java with the static methods the app calls; it keeps plain state only.
 * open() accepts a DWG (starts with "AC10", nothing read from it: binary) or a DXF (text with a SECTION),
 * from which it reads the layers, the layouts and the TEXT/MTEXT strings. Drawing only counts frames.
 */

import com.melsalio.data.OdaLayerItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

public class cadmini
{
	private static int numRefs = 0;
	private static String openFile = null;
	private static int openAllFont, openRetrograde, openDrawBlocks, openlinear, openLineWidth;
	private static ArrayList<String> layerNames = new ArrayList<String>();
	private static ArrayList<Boolean> layerOff = new ArrayList<Boolean>();
	private static ArrayList<String> layouts = new ArrayList<String>();
	private static int curLayout = 0;
	private static ArrayList<String> texts = new ArrayList<String>();
	private static int viewWidth = 0, viewHeight = 0;
	private static float scale = 1, panX = 0, panY = 0;
	private static float rangeX = -1, rangeY = -1;	//放大镜位置, -1 关闭
	private static int frames = 0;

	public static synchronized int getnumRefs()
	{
		return numRefs;
	}

	public static synchronized void init()
	{
		numRefs++;
	}

	//关闭图纸, 释放一次引用
	public static synchronized void close()
	{
		openFile = null;
		if (numRefs > 0)
		{
			numRefs--;
		}
	}

	//字体只用于画文字, 这里不画: 字体目录和 open 的字体表不保留
	public static synchronized void setFontFillPath(String path)
	{
	}

	public static synchronized void setOpenAllFont(int v)
	{
		openAllFont = v;
	}

	public static synchronized void setOpenRetrograde(int v)
	{
		openRetrograde = v;
	}

	public static synchronized void setOpenDrawBlocks(int v)
	{
		openDrawBlocks = v;
	}

	public static synchronized void setOpenlinear(int v)
	{
		openlinear = v;
	}

	public static synchronized void setOpenLineWidth(int v)
	{
		openLineWidth = v;
	}

	public static synchronized boolean open(String path, String[] fontList)
	{
		openFile = null;
		layerNames.clear();
		layerOff.clear();
		layouts.clear();
		texts.clear();
		curLayout = 0;
		scale = 1;
		panX = panY = 0;
		byte[] data;
		try
		{
			data = Files.readAllBytes(new File(path).toPath());
		} catch (Exception e)
		{
			return false;
		}
		String text = new String(data, java.nio.charset.StandardCharsets.UTF_8);
		if (text.startsWith("AC10"))
		{
			layouts.add("Model");	//DWG: 二进制, 不读
		} else if (text.contains("SECTION"))
		{
			readDxf(text.split("\r?\n"));
			if (layouts.isEmpty())
			{
				layouts.add("Model");
			}
			curLayout = Math.max(0, layouts.indexOf("Model"));
		} else
		{
			return false;
		}
		openFile = path;
		return true;
	}

	//DXF: 组码/值 成对的行
	private static void readDxf(String[] lines)
	{
		String entity = "", table = "", name = null;
		boolean off = false, afterMarker = false;
		for (int i = 0; i + 1 < lines.length; i += 2)
		{
			String code = lines[i].trim();
			String value = lines[i + 1].trim();
			if (code.equals("0"))
			{
				endObject(entity, table, name, off);
				if (value.equals("ENDTAB"))
					table = "";
				entity = value;
				name = null;
				off = false;
				afterMarker = false;
			} else if (entity.equals("TABLE") && code.equals("2"))
			{
				table = value;
			} else if (entity.equals("LAYER") && table.equals("LAYER"))
			{
				if (code.equals("2"))
					name = value;
				else if (code.equals("62"))
					off = Integer.parseInt(value) < 0;
			} else if (entity.equals("LAYOUT"))
			{
				if (code.equals("100") && value.equals("AcDbLayout"))
					afterMarker = true;
				else if (code.equals("1") && (afterMarker || name == null))
					name = value;
			} else if ((entity.equals("TEXT") || entity.equals("MTEXT")) && code.equals("1"))
			{
				texts.add(value);
			}
		}
		endObject(entity, table, name, off);
	}

	private static void endObject(String entity, String table, String name, boolean off)
	{
		if (name == null)
			return;
		if (entity.equals("LAYER") && table.equals("LAYER"))
		{
			layerNames.add(name);
			layerOff.add(off);
		} else if (entity.equals("LAYOUT"))
		{
			layouts.add(name);
		}
	}

	//图纸是否已打开 (ViewRender 用)
	public static synchronized boolean isOpen()
	{
		return openFile != null;
	}

	//图纸中的文字 (设备名称)
	public static synchronized void getDeviceList(ArrayList<String> list)
	{
		list.addAll(texts);
	}

	//图层
	public static synchronized void getLayer(ArrayList<OdaLayerItem> list)
	{
		for (int i = 0; i < layerNames.size(); i++)
		{
			list.add(new OdaLayerItem(i, layerNames.get(i), layerOff.get(i)));
		}
	}

	public static synchronized void setLayerCheck(long id, int off)
	{
		layerOff.set((int) id, off != 0);
	}

	//布局, 返回当前布局序号
	public static synchronized int getLayouts(ArrayList<String> list)
	{
		list.addAll(layouts);
		return curLayout;
	}

	public static synchronized void setLayout(String layout)
	{
		curLayout = layouts.indexOf(layout);
	}

	public static synchronized void createRenderer(int width, int height)
	{
		viewWidth = width;
		viewHeight = height;
	}

	public static synchronized void renderFrame()
	{
		frames++;
	}

	public static synchronized void viewConfigurationChanged(boolean portrait, int width, int height)
	{
		viewWidth = width;
		viewHeight = height;
	}

	//放大镜位置, (-1,-1) 关闭; 点在视图内返回 true
	public static synchronized boolean viewRange(float x, float y)
	{
		rangeX = x;
		rangeY = y;
		if (x == -1 && y == -1)
		{
			return true;
		}
		return x >= 0 && y >= 0 && x < viewWidth && y < viewHeight;
	}

	public static synchronized void zoom(float factor)
	{
		scale *= factor;
	}

	public static synchronized void dolly(float dx, float dy)
	{
		panX += dx;
		panY += dy;
	}

	public static synchronized void zoomExtents()
	{
		scale = 1;
		panX = panY = 0;
	}

	public static synchronized void viewRegen()
	{
		frames++;
	}

	//当前视图和打开选项 (只供测试观察, 引擎本身没有)
	public static synchronized String getState()
	{
		return "scale=" + scale + " pan=" + panX + "," + panY + " range=" + rangeX + "," + rangeY
				+ " view=" + viewWidth + "x" + viewHeight + " frames=" + frames + " options=" + openAllFont + ","
				+ openRetrograde + "," + openDrawBlocks + "," + openlinear + "," + openLineWidth;
	}
}
