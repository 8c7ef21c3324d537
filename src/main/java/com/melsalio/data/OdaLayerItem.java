/*
 * Layer record whose id, name and off flag are set only in the constructor and read through
 * getters.
 */
package com.melsalio.data;

//图层: 编号 (cadmini.setLayerCheck 用), 名称, 是否关闭
public class OdaLayerItem
{
	private long id;
	private String name;
	private boolean off;

	public OdaLayerItem(long id, String name, boolean off)
	{
		this.id = id;
		this.name = name;
		this.off = off;
	}

	public long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public boolean isOff()
	{
		return off;
	}
}
