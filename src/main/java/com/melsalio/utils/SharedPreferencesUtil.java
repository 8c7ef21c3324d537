/*
 * Typed getters and setters over one private preferences file, one key per value, with every write
 * committed before returning. Missing keys fall back to fixed defaults: push on, text values null,
 * dates empty, font version "0", flags false and counts 0.
 */
package com.melsalio.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to one preferences file (always "pushcheck" in the app).
 */
public class SharedPreferencesUtil {
	private SharedPreferences sp = null;

	public SharedPreferencesUtil(String name, Context context) {
		sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * commit writes on the calling thread and its result is ignored.
	 */
	private void putString(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	private void putBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	// 每日一练推送开关
	public boolean getisPush() {
		return sp.getBoolean("isPush", true);
	}

	public void setIsPush(boolean push) {
		putBoolean("isPush", push);
	}

	// 每日一练: code, name, size text (null until fetched)
	public String getNcode() {
		return sp.getString("Ncode", null);
	}

	public void setNCode(String code) {
		putString("Ncode", code);
	}

	public String getNname() {
		return sp.getString("Nname", null);
	}

	public void setNname(String name) {
		putString("Nname", name);
	}

	public String getNsize() {
		return sp.getString("Nsize", null);
	}

	public void setNsize(String size) {
		putString("Nsize", size);
	}

	// yyyy-MM-dd the code was fetched
	public String getNCheckdate() {
		return sp.getString("NCheckdate", "");
	}

	public void setNCheckdate(String date) {
		putString("NCheckdate", date);
	}

	// yyyy-MM-dd the daily drawing was downloaded, and its local path
	public String getNdate() {
		return sp.getString("Ndate", "");
	}

	public void setNdate(String date) {
		putString("Ndate", date);
	}

	public String getNpath() {
		return sp.getString("Npath", null);
	}

	public void setNpath(String path) {
		putString("Npath", path);
	}

	// 字体列表版本 (= listcode), a number
	public String getVersion() {
		// Kept as text, so callers must parse it as a number.
		return sp.getString("version", "0");
	}

	public void setVersion(String version) {
		putString("version", version);
	}

	public boolean getAllFont() {
		return sp.getBoolean("AllFont", false);
	}

	public void setAllFont(boolean allFont) {
		putBoolean("AllFont", allFont);
	}

	public boolean getRetrograde() {
		return sp.getBoolean("Retrograde", false);
	}

	public void setRetrograde(boolean retrograde) {
		putBoolean("Retrograde", retrograde);
	}

	// 统计: per channel n (12 or 13) the last ping date, today's success, failed days
	public String getSplashCheckD(int n) {
		// n becomes part of the key, so n=12 reads "SplashCheckD12" and each channel keeps its own
		// date, success flag and count.
		return sp.getString("SplashCheckD" + n, "");
	}

	public void setSplashCheckD(String date, int n) {
		putString("SplashCheckD" + n, date);
	}

	public boolean getSplashCheckSuc(int n) {
		return sp.getBoolean("SplashCheckSuc" + n, false);
	}

	public void setSplashCheckSuc(boolean ok, int n) {
		putBoolean("SplashCheckSuc" + n, ok);
	}

	public int getSplashCheckNum(int n) {
		return sp.getInt("SplashCheckNum" + n, 0);
	}

	public void setSplashCheckNum(int count, int n) {
		// Written inline because there is no int helper; it commits like the others.
		sp.edit().putInt("SplashCheckNum" + n, count).commit();
	}
}
