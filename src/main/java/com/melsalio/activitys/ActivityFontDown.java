/*
 * Lists the fonts named in a remote XML index, works out which are missing from the font folder on
 * external storage, and downloads them when the user asks. In onCreate, if a network is available,
 * the task field fetches and parses the index in the background through getFontList and parseXML.
 * Its onPostExecute keeps only names that stay inside the folder and have no local file, and
 * stores them in lastList. The update button then starts a second background task that downloads
 * lastList from its head through downFont. That task shares conn, urlDisConnect and downloadState
 * with the UI thread, so the back button can stop it.
 */
package com.melsalio.activitys;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melsalio.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ActivityFontDown extends BroadcastActivity implements
		View.OnClickListener {
	private TextView updateHiti;
	/**
	 * Stays null until the index has loaded, and is set back to null if loading fails; a click
	 * while it is null shows the network error toast.
	 */
	private List<String> lastList = null;// 未下载列表
	private String mFontFilePath;// 文件路径
	private Button button;
	private AsyncTask<Void, String, Integer> downTask = null;// 下载任务数据接口
	/**
	 * Only the value 1 changes what an empty list click reports: it shows the stopped message
	 * instead of the finished one.
	 */
	private int downloadState = 0;// 0，初始，1，中途停止，2，下载完毕
	private Toast toast = null;
	/**
	 * Set by downFont on the background thread and disconnected from the UI thread, so either side
	 * may close the current transfer.
	 */
	private HttpURLConnection conn;
	/**
	 * Read by the download loop before each file; setting it ends the loop at its next check.
	 */
	private boolean urlDisConnect = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.font_down);
		findViewById(R.id.ID_BACK_BTN).setOnClickListener(this);
		findViewById(R.id.ID_FONT_UPDATE).setOnClickListener(this);
		updateHiti = (TextView) findViewById(R.id.ID_FONT_UPDATE_HITI);
		mFontFilePath = Environment.getExternalStorageDirectory().getPath()
				+ "/MiniCAD/font/";
		button = (Button) findViewById(R.id.ID_FONT_UPDATE);
		// 检查网络错误
		if (checkNetworkState()) {
			// Stays disabled until the index task's onPostExecute enables it again, on success or
			// failure.
			button.setEnabled(false);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			showToastMsg(toast, this, getApplicationContext().getResources()
					.getString(R.string.networkerror), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Keeps one Toast and only replaces its text, so quick repeated messages do not queue up. The
	 * mt and duration arguments are not used, and the length is always short.
	 */
	@Override
	public void showToastMsg(Toast mt, Context mContext, String text,
			int duration) {
		if (toast != null) {
			// 如果不为空，则直接改变提示文字
			toast.setText(text);
		} else {
			// 为空则创建一个Toast
			toast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
		}
		toast.show();// 显示Toast
	}

	@Override
	protected void onDestroy() {
		if (toast != null) {
			toast.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ID_BACK_BTN:
			try {
				if (conn != null) {
					// The flag is set before disconnecting so the loop exits after the current
					// file; the disconnect can make the running read throw, and downFont then
					// returns false.
					urlDisConnect = true;
					conn.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();
			break;
		case R.id.ID_FONT_UPDATE:
			button = (Button) v;
			if (checkNetworkState() && lastList != null) {
				if (!lastList.isEmpty()) {
					urlDisConnect = false;
					downTask = new AsyncTask<Void, String, Integer>() {
						@Override
						protected Integer doInBackground(Void... params) {
							// Always downloads the head of the list and removes it only after
							// success, so the head is the file in progress.
							while (lastList.size() > 0) {
								if (urlDisConnect) {
									if (conn != null) {
										conn.disconnect();
									}
									return 0;
								}
								publishProgress(getString(R.string.id_fontdown_down)
										+ lastList.get(0));
								boolean down = downFont(lastList.get(0));
								if (!down) { // true,下载成功，false，下载失败或已停止
									downloadState = 1;// 中途停止
									// Deletes the partial file so the next check of the index
									// treats that font as missing again.
									new File(mFontFilePath
											+ lastList.get(0)).delete();
									return 0;
								} else {
									lastList.remove(0);
								}
							}
							downloadState = 2;// 下载完毕
							return 1;
						}

						@Override
						protected void onProgressUpdate(String... values) {
							updateHiti.setText(values[0]);
						}

						@Override
						protected void onPostExecute(Integer result) {
							// Whatever remains is discarded, so after a stop the pending names
							// return only when the activity loads the index again.
							if (!lastList.isEmpty()) {
								lastList.clear();
							}
							findViewById(R.id.progressBar1).setVisibility(
									View.GONE);
							button.setEnabled(true);
							switch (result) {
							case 1:
								updateHiti
										.setText(getString(R.string.font_update_over));
								showToastMsg(
										toast,
										ActivityFontDown.this,
										getApplicationContext()
												.getResources().getString(
														R.string.down_over),
										Toast.LENGTH_SHORT);
								break;
							case 0:
								urlDisConnect = true;
								if (conn != null) {
									conn.disconnect();
								}
								updateHiti
										.setText(getString(R.string.network_hiti));
								showToastMsg(
										toast,
										ActivityFontDown.this,
										getApplicationContext()
												.getResources().getString(
														R.string.network_hiti),
										Toast.LENGTH_SHORT);
								break;
							default:
								break;
							}
						}
					};
					downTask.execute();
					findViewById(R.id.progressBar1)
							.setVisibility(View.VISIBLE);
					button.setEnabled(false);
				} else {
					// An empty list here means nothing was missing (state 0) or every download
					// finished (2) or a run was stopped (1).
					switch (downloadState) {
					case 0:
					case 2:
						showToastMsg(toast, this, getApplicationContext()
								.getResources().getString(
										R.string.font_update_over),
								Toast.LENGTH_SHORT);
						break;
					case 1:
						showToastMsg(toast, this, getApplicationContext()
								.getResources().getString(
										R.string.id_fontdown_restop),
								Toast.LENGTH_SHORT);
						break;
					}
				}
			} else {
				showToastMsg(toast, this, getApplicationContext()
						.getResources().getString(R.string.networkerror),
						Toast.LENGTH_SHORT);
			}
			break;
		}
	}

	/**
	 * 解析xml获取所有可用字体列表，并找出本地缺少的字体
	 */
	AsyncTask<Void, Void, List<String>> task = new AsyncTask<Void, Void, List<String>>() {
		List<String> fontsName = null;

		// Any exception is printed and swallowed, leaving null, which onPostExecute reports as a
		// network error.
		@Override
		protected List<String> doInBackground(Void... params) {
			try {
				fontsName = getFontList();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return fontsName;
		}

		@Override
		protected void onPostExecute(List<String> result) {
			if (result != null) {
				lastList = new ArrayList<String>();
				for (int i = 0; i < result.size(); i++) {
					// Example: with the index listing "a.ttf" and "b.ttf" and only a.ttf on disk,
					// lastList becomes ["b.ttf"] and the label shows a count of 1.
					if (!isFontFileInDir(result.get(i))) {
						continue;
					}
					File file = new File(Environment
							.getExternalStorageDirectory().getPath()
							+ "/MiniCAD/font/" + result.get(i));
					if (!file.exists()) {
						lastList.add(result.get(i));
					}
				}
				// When nothing is missing the label is left as it was, and a click then shows the
				// finished toast because downloadState is still 0.
				if (lastList.size() > 0) {
					updateHiti.setText(getApplicationContext().getResources()
							.getString(R.string.id_fontdown_checkfont0)
							+ lastList.size()
							+ getApplicationContext().getResources()
									.getString(R.string.id_fontdown_checkfont1));
				}
				button.setEnabled(true);
			} else {
				if (lastList != null) {
					lastList.clear();
					lastList = null;
				}
				button.setEnabled(true);
				showToastMsg(toast, ActivityFontDown.this,
						getApplicationContext().getResources().getString(
								R.string.networkerror), Toast.LENGTH_SHORT);
			}
		}
	};

	/**
	 * Sets only a read timeout; a status other than 200 yields null, which the caller treats like
	 * a failure.
	 */
	public static List<String> getFontList() throws Exception {

		String xmlPath = "http://www.cad-vendor.example/mobilefont/mobilefont.xml";

		URL url = new URL(xmlPath);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		conn.setReadTimeout(5 * 1000);

		conn.setRequestMethod("GET");

		List<String> list = null;
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			InputStream inputStream = conn.getInputStream();
			list = parseXML(inputStream);
			inputStream.close();
		}
		conn.disconnect();
		return list;
	}

	// 具体下载方法
	public boolean downFont(String fontName) {
		// Returns false for names that resolve outside the font folder, and the download loop
		// treats that as a stop.
		if (!isFontFileInDir(fontName)) {
			return false;
		}
		boolean result = true;
		BufferedInputStream bis = null;
		BufferedOutputStream out = null;
		try {
			URL url = new URL("http://www.cad-vendor.example/mobilefont/" + fontName);
			// Stored in the field rather than a local so the back button and the loop can
			// disconnect this transfer.
			conn = (HttpURLConnection) url.openConnection();

			conn.setRequestProperty("User-Agent", "PacificHttpClient");

			conn.setConnectTimeout(10 * 1000);

			conn.setReadTimeout(20 * 1000);

			conn.setRequestMethod("GET");

			conn.connect();

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				byte[] buffer = new byte[8096];

				bis = new BufferedInputStream(conn.getInputStream());

				out = new BufferedOutputStream(new FileOutputStream(new File(
						mFontFilePath + fontName)));
				// 读取目标文件信息
				int len = -1;
				while ((len = bis.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					// Flushing after each chunk writes every chunk to the file as soon as it is
					// read.
					out.flush();
				}
			} else {
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			// A close failure also counts as a failed download; the toast is posted with
			// runOnUiThread because this method runs on the background thread.
			try {
				if (bis != null) {
					bis.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showToastMsg(toast, ActivityFontDown.this, getApplicationContext()
								.getResources().getString(R.string.network_abnormal),
								Toast.LENGTH_SHORT);
					}
				});
			}
		}
		return result;
	}

	// 判断字体文件是否位于字体目录内
	private boolean isFontFileInDir(String fontName) {
		if (fontName == null) {
			return false;
		}
		try {
			// Canonical paths resolve ".." segments, so "../x" ends up in the parent folder and
			// fails the prefix test; adding the separator also keeps a sibling folder such as
			// "fontX" from matching "font".
			String base = new File(mFontFilePath).getCanonicalPath();
			String target = new File(mFontFilePath + fontName)
					.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	// 解析字体列表xml
	public static List<String> parseXML(InputStream inStream) throws Exception {
		// The list is created at START_DOCUMENT; each "font" element's text is added in document
		// order, and nextText moves past its end tag. Other tags are ignored.
		List<String> fonts = null;
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(inStream, "UTF-8");

		int eventType = pullParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				fonts = new ArrayList<String>();
				break;
			case XmlPullParser.START_TAG:
				if ("font".equals(pullParser.getName())) {
					fonts.add(pullParser.nextText());
				}
				break;
			}
			eventType = pullParser.next();
		}
		return fonts;
	}

	/**
	 * 方法说明： 判断网络是否可用.
	 * 
	 * @return boolean
	 */
	private boolean checkNetworkState() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// 去进行判断网络是否连接
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		// A missing active network or one that reports it is not available both count as offline.
		if (networkinfo == null || !networkinfo.isAvailable()) {
			return false;
		}
		return true;
	}
}
