/*
 * Runs as an Android service that queues and downloads drawing files by code, fetches font files
 * one after another, and runs background checks for app updates, a daily drawing notice, a font
 * list version and a start-up statistics ping. Bound clients reach it through MyBinder and call
 * startDownload, pauseDownload and resumeDownload, which share mDownloadList and mTaskList with
 * the DownloadTask instances; finished tasks call downloadNextFile to fill their slot, keeping at
 * most MAX_TASK running. Font and check work arrives as onStartCommand intents, and font names
 * queue in mFontFileList, which FontFileTask drains one AsyncTask at a time. Every download
 * resumes from a partial ".sdl" file with an HTTP Range header and is renamed only when the
 * written byte count matches the expected size. Progress and results leave the service as
 * broadcasts carrying a type number and the FileDownload.
 */
package com.melsalio.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.melsalio.MainApp;
import com.melsalio.R;
import com.melsalio.activitys.ActivityDownFile;
import com.melsalio.activitys.UpdateActivity;
import com.melsalio.data.EverydayDrawEntity;
import com.melsalio.data.FileDownload;
import com.melsalio.data.FontListEntity;
import com.melsalio.data.UpdateCheckEntity;
import com.melsalio.utils.DataParser;
import com.melsalio.utils.SharedPreferencesUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EncodingUtils;

public class ServiceOdaCad extends Service {

	/**
	 * Suffix of compressed font files, both in the request URL and on disk.
	 */
	private final static String GZ_EXT = ".gz";
	/**
	 * Appended to the ".gz" path to name the decompressed output while it is being written; it is
	 * renamed to the plain name only after decompression succeeds.
	 */
	private final static String UN_ZIP_EXT = ".uz";
	/**
	 * Suffix of a partial download; the length of this file is the byte offset a later attempt
	 * resumes from.
	 */
	private final static String DL_EXT_NAME = ".sdl";

	public static boolean bIsPicture = false;

	/**
	 * Font file names waiting to be fetched; pushFontFileInList appends without case-insensitive
	 * duplicates and the font chain removes from the head.
	 */
	private List<String> mFontFileList = new ArrayList<String>();
	/**
	 * Set in onCreate to the "MiniCAD/dwg/" folder on external storage; it ends with a separator,
	 * so file names are appended to it directly.
	 */
	private String mSavePath;
	/**
	 * Every queued drawing download; status values used in this class are 1 downloading, 2 failed,
	 * 3 done, 4 paused, 5 waiting, and 6 set when a task returns 5.
	 */
	private List<FileDownload> mDownloadList;
	/**
	 * Tasks currently running; its size is compared with MAX_TASK, and each task removes itself in
	 * onPostExecute or onCancelled.
	 */
	private HashSet<DownloadTask> mTaskList;
	private final int MAX_TASK = 5;
	/**
	 * Reset to false when a font batch starts and set true once any file in it returns 0; it
	 * decides whether the 1006 completion broadcast goes out.
	 */
	private boolean mFontFileOk = false;

	/**
	 * A single instance, so cleanFontFileList can reach the connection of whichever font download
	 * is current.
	 */
	private FontFileTask mTaskFont = new FontFileTask();
	private final MyBinder mBinder = new MyBinder();
	/**
	 * Formats today as "yyyy-MM-dd" for checkSplashCheck, whose string comparisons rely on this
	 * fixed pattern.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Created in onCreate before splashCheck runs, since splashCheck and checkSplashCheck read it;
	 * also used by the daily drawing callback.
	 */
	private static SharedPreferencesUtil spUtil = null;
	/**
	 * Today's date string written by checkSplashCheck and read by the ping task to record the
	 * success day, so checkSplashCheck must run before the ping.
	 */
	private static String sysTimeS = null;

	/**
	 * Returned from onBind so clients bound in the same process can call this service's public
	 * methods directly.
	 */
	public class MyBinder extends Binder {
		public ServiceOdaCad getService() {
			return ServiceOdaCad.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Returns the live list, not a copy, so callers see every status change and removal made by
	 * the tasks.
	 */
	public final List<FileDownload> getDownloadList() {
		return mDownloadList;
	}

	/**
	 * Marks the first entry with this code as paused, even when it is only waiting, so
	 * downloadNextFile skips it; if a task is running for the code it is stopped, which frees its
	 * slot through onCancelled.
	 */
	public void pauseDownload(String code) {
		for (FileDownload fileDownload : mDownloadList) {
			if (code.equals(fileDownload.getCode())) {
				// 4: paused
				fileDownload.setStatu(4);
				for (DownloadTask downloadTask : mTaskList) {
					if (code.equals(downloadTask.getFileCode())) {
						downloadTask.stop();
						return;
					}
				}
			}
		}
	}

	/**
	 * Sets the entry back to waiting and tries to start a task; downloadNextFile takes the first
	 * waiting entry in list order, which may be an earlier one than this.
	 */
	public void resumeDownload(String code) {
		for (FileDownload fileDownload : mDownloadList) {
			if (code.equals(fileDownload.getCode())) {
				// 5: waiting
				fileDownload.setStatu(5);
				downloadNextFile();
				break;
			}
		}
	}

	/**
	 * The break right after remove ends the for-each before its iterator moves on; continuing
	 * after a removal would throw ConcurrentModificationException.
	 */
	private void deleteDownloadFile(String code) {
		for (FileDownload fileDownload : mDownloadList) {
			if (code.equals(fileDownload.getCode())) {
				mDownloadList.remove(fileDownload);
				break;
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test; adding a trailing
	 * separator stops a sibling such as "dwg2" from matching "dwg". Example: folder
	 * "/sd/MiniCAD/font/" and name "../x" give "/sd/MiniCAD/x", which fails. Any IOException
	 * counts as outside.
	 */
	private static boolean isInsideFolder(String folder, File file) {
		try {
			String base = new File(folder).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Starts at most one task per call; the DownloadTask constructor sets status 1, so the same
	 * entry is not picked twice. When all MAX_TASK slots are busy nothing starts, and a later
	 * onPostExecute calls this again.
	 */
	private void downloadNextFile() {
		if (mTaskList.size() < MAX_TASK) {
			for (FileDownload fileDownload : mDownloadList) {
				if (5 == fileDownload.getStatu()) {
					DownloadTask downloadTask = new DownloadTask(fileDownload);
					mTaskList.add(downloadTask);
					downloadTask.execute();
					break;
				}
			}
		}
	}

	/**
	 * Sends a GET only for its status: the body is never read, a non-200 answer throws, and the
	 * connection manager is shut down on both paths. Timeouts are 30 s for connect and read,
	 * redirects are followed and expect-continue is off.
	 */
	private void getStreamFromHttp(String url) throws Exception {
		BasicHttpParams connParam = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(connParam, 30000);
		HttpConnectionParams.setSoTimeout(connParam, 30000);
		HttpClientParams.setRedirecting(connParam, true);
		connParam.setBooleanParameter("http.protocol.expect-continue", false);
		HttpGet httpRequest = new HttpGet(url);
		DefaultHttpClient httpClient = new DefaultHttpClient(connParam);
		HttpResponse httpResponse = httpClient.execute(httpRequest);
		int nStatusCode = httpResponse.getStatusLine().getStatusCode();
		if (HttpStatus.SC_OK != nStatusCode) {
			httpClient.getConnectionManager().shutdown();
			throw new Exception("http statu error: " + nStatusCode);
		}
		httpClient.getConnectionManager().shutdown();
	}

	/**
	 * Same request setup as getStreamFromHttp, but the 200 body is parsed by DataParser.parseXml
	 * into an instance of clazz before the stream and client are closed.
	 */
	private <Type> Type getInstanceFromHttpXml(Class<Type> clazz, String url)
			throws Exception {
		BasicHttpParams connParam = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(connParam, 30000);
		HttpConnectionParams.setSoTimeout(connParam, 30000);
		HttpClientParams.setRedirecting(connParam, true);
		connParam.setBooleanParameter("http.protocol.expect-continue", false);
		HttpGet httpRequest = new HttpGet(url);
		DefaultHttpClient httpClient = new DefaultHttpClient(connParam);
		HttpResponse httpResponse = httpClient.execute(httpRequest);
		int nStatusCode = httpResponse.getStatusLine().getStatusCode();
		if (HttpStatus.SC_OK != nStatusCode) {
			httpClient.getConnectionManager().shutdown();
			throw new Exception("http statu error: " + nStatusCode);
		}
		InputStream httpStream = httpResponse.getEntity().getContent();
		Type result = DataParser.parseXml(httpStream, clazz);
		httpStream.close();
		httpClient.getConnectionManager().shutdown();
		return result;
	}

	/**
	 * Returns null when the code is already in the list in any status, so callers must treat null
	 * as a duplicate; otherwise the new entry is added as waiting and may start at once.
	 */
	public FileDownload startDownload(String code) {
		for (FileDownload fileDownload : mDownloadList) {
			if (code.equals(fileDownload.getCode())) {
				return null;
			}
		}
		FileDownload fileDownload = new FileDownload(code);
		fileDownload.setStatu(5);
		mDownloadList.add(fileDownload);
		downloadNextFile();
		return fileDownload;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(getClass() + ".onCreate", "service is creating...");
		// spUtil must exist before splashCheck below reads it.
		spUtil = new SharedPreferencesUtil("pushcheck", this);
		try {
			mSavePath = Environment.getExternalStorageDirectory().getPath()
					+ "/MiniCAD/dwg/";
			mDownloadList = new ArrayList<FileDownload>();
			mTaskList = new HashSet<ServiceOdaCad.DownloadTask>();
			splashCheck(12);
		} catch (Exception e) {
		}
	}

	/**
	 * Stopping each task sets its status to 4 and cancels it, so its onPostExecute does not run.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		for (DownloadTask downloadTask : mTaskList) {
			downloadTask.stop();
		}
	}

	/**
	 * Fetches font files into "MiniCAD/font/" one at a time, each as a gzip file that is then
	 * decompressed; each finished AsyncTask starts the next queued name.
	 */
	class FontFileTask {

		private final String mFontFilePath;
		private volatile DefaultHttpClient mHttpClient;

		public FontFileTask() {
			mHttpClient = null;
			mFontFilePath = Environment.getExternalStorageDirectory()
					.getPath() + "/MiniCAD/font/";
		}

		/**
		 * Decompresses "<name>.gz" into "<name>.gz.uz" and renames that to "<name>". Example:
		 * "simplex.shx" reads "simplex.shx.gz" and ends as "simplex.shx". Returns 0, or 3 on any
		 * exception after deleting the partial output; the ".gz" is deleted in both cases, so a
		 * failed decompress needs a fresh download.
		 */
		public int unZipFontFile(String fileName)
				throws FileNotFoundException, IOException {
			int result = 0;
			StringBuilder strBuff = new StringBuilder();
			strBuff.append(mFontFilePath).append(fileName).append(GZ_EXT);
			String oldFilePath = strBuff.toString();

			strBuff.delete(0, strBuff.length());
			strBuff.append(mFontFilePath).append(fileName);
			String newFilePath = strBuff.toString();

			strBuff.delete(0, strBuff.length());
			strBuff.append(oldFilePath).append(UN_ZIP_EXT);
			String gzFilePath = strBuff.toString();

			try {
				GZIPInputStream gzStream = new GZIPInputStream(
						new BufferedInputStream(new FileInputStream(
								oldFilePath)));
				BufferedOutputStream outFileStream = new BufferedOutputStream(
						new FileOutputStream(gzFilePath, false));
				byte[] buf = new byte[4096];
				int nRead = 0;
				// Copies until read returns -1 at the end of the gzip stream.
				while (true) {
					nRead = gzStream.read(buf);
					if (nRead < 0) {
						break;
					} else {
						outFileStream.write(buf, 0, nRead);
					}
				}
				gzStream.close();
				outFileStream.close();
				// Renaming only after both streams are closed means a partial output never carries
				// the final name.
				File oldFile = new File(gzFilePath);
				oldFile.renameTo(new File(newFilePath));
			} catch (Exception e) {
				File gzFile = new File(gzFilePath);
				gzFile.delete();
				result = 3;
				e.printStackTrace();
			}
			File delFile = new File(oldFilePath);
			delFile.delete();
			return result;
		}

		/**
		 * Result codes: 0 success, 1 no network, 3 size mismatch or unzip failure, 4 exception or
		 * a name leaving the font folder, 5 unexpected HTTP status, 6 already present.
		 */
		public void downloadFile(String fileName) {
			new AsyncTask<String, Void, Integer>() {
				@Override
				protected Integer doInBackground(String... params) {
					try {
						StringBuilder strBuffer = new StringBuilder();
						// The current time in milliseconds makes every request URL differ.
						strBuffer.append("http://www.drawhub.example/mobile_phone/word_stock.php?file=").append(params[0])
								.append(GZ_EXT).append("&ticktime=")
								.append(System.currentTimeMillis());
						String fileUrl = strBuffer.toString();
						File file = new File(mFontFilePath);
						file.mkdirs();
						strBuffer.delete(0, strBuffer.length());
						strBuffer.append(mFontFilePath).append(params[0]);
						String szFileName = strBuffer.toString();
						// Rejects names such as "../x" that would resolve outside the font folder,
						// before any file is created.
						if (!isInsideFolder(mFontFilePath, new File(szFileName))) {
							return 4;
						}
						strBuffer.delete(0, strBuffer.length());
						strBuffer.append(szFileName).append(GZ_EXT);
						String gzFile = strBuffer.toString();
						strBuffer.delete(0, strBuffer.length());
						strBuffer.append(szFileName).append(GZ_EXT).append(DL_EXT_NAME);
						String dlFileName = strBuffer.toString();

						int nowSize = 0;
						int nWrited = 0;

						// A finished font returns 6, which onPostExecute does not count as
						// success, so mFontFileOk keeps its value.
						if (new File(szFileName).exists()) {
							return 6;
						}
						// The ".gz" name only appears after a complete download is renamed, so it
						// can be decompressed without any network access.
						if (new File(szFileName + GZ_EXT).exists()) {
							return unZipFontFile(params[0]);// 解压缩文件
						}
						if (!isNetworkOpen()) {
							return 1;
						}

						// The partial file's length (0 when absent) becomes the Range offset.
						// Example: 10240 bytes on disk send "bytes=10240-".
						nowSize = (int) new File(dlFileName).length();
						BasicHttpParams connParam = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(connParam,
								30000);
						HttpConnectionParams.setSoTimeout(connParam, 30000);
						HttpClientParams.setRedirecting(connParam, true);
						connParam.setBooleanParameter(
								"http.protocol.expect-continue", false);
						HttpGet httpRequest = new HttpGet(fileUrl);
						httpRequest.setHeader("Range",
								String.format("bytes=%d-", nowSize));
						// Kept in a volatile field so stopDownload, on another thread, can shut
						// this connection.
						mHttpClient = new DefaultHttpClient(connParam);
						HttpResponse httpResponse = mHttpClient
								.execute(httpRequest);
						int nStatusCode = httpResponse.getStatusLine()
								.getStatusCode();
						if (HttpStatus.SC_OK == nStatusCode
								|| HttpStatus.SC_PARTIAL_CONTENT == nStatusCode) {
							HttpEntity httpEntiry = httpResponse.getEntity();
							InputStream inStream = httpEntiry.getContent();
							// A server that ignores Range answers 200 with the whole body; the
							// offset drops to 0 and the stream below opens without append,
							// overwriting the partial file. On 206 the bytes are appended.
							if (HttpStatus.SC_OK == nStatusCode) {
								nowSize = 0;// the whole file, not the range asked for
							}
							// Expected total is the remaining length plus the offset. Example:
							// offset 10240 and Content-Length 5000 give 15240. An unknown length
							// of -1 gives offset minus 1, which never matches, so the result is 3.
							int FILE_SIZE = (int) httpEntiry.getContentLength()
									+ nowSize;
							BufferedOutputStream fileStream = new BufferedOutputStream(
									new FileOutputStream(dlFileName, HttpStatus.SC_PARTIAL_CONTENT == nStatusCode));
							byte[] buf = new byte[4096];
							int nRead = 0;
							nWrited = nowSize;
							// A shutdown from stopDownload makes read throw, which lands in the
							// catch and returns 4 while the ".sdl" file stays for resuming.
							while (!isCancelled()) {
								nRead = inStream.read(buf);
								if (nRead <= 0) {
									break;
								} else {
									fileStream.write(buf, 0, nRead);
									nWrited += nRead;
								}
							}
							inStream.close();
							fileStream.close();
							mHttpClient.getConnectionManager().shutdown();
							// On a mismatch the ".sdl" file stays, so the next attempt resumes
							// from its length.
							if (nWrited != FILE_SIZE) {
								return 3;
							} else {
								// Renamed to ".gz" first because unZipFontFile reads that name.
								new File(dlFileName).renameTo(new File(gzFile));
								return unZipFontFile(params[0]);
							}
						} else {
							return 5;
						}
					} catch (Exception e) {
						e.printStackTrace();
						return 4;
					}
				}

				@Override
				protected void onPostExecute(Integer result) {
					if (result == 0) {
						mFontFileOk = true;
					}
					if (!mFontFileList.isEmpty()) {
						downloadFile(mFontFileList.remove(0));
					} else if (mFontFileOk) {
						Intent intent = new Intent("com.melsalio.SQ.BROADCAST_MESSAGE");
						intent.putExtra("com.melsalio.SQ.BroadcastActivity.BROADCAST_TYPE", 1006);
						sendBroadcast(intent);
					}
				}
			}.execute(fileName);
		}

		/**
		 * Only shuts the connection; the AsyncTask is not cancelled, so its onPostExecute still
		 * runs later on the main thread, after cleanFontFileList has emptied the queue, and chains
		 * nothing.
		 */
		public void stopDownload() {
			try {
				if (mHttpClient != null) {
					mHttpClient.getConnectionManager().shutdown();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Downloads one drawing code: first the "<code>.txt" file, then the DWG under the name that
	 * file gives, reporting progress with broadcast 1004 and the outcome with 1005.
	 */
	class DownloadTask extends AsyncTask<Void, Integer, Integer> {

		/**
		 * Shared with mDownloadList and broadcast receivers and written from the background
		 * thread; volatile covers only the reference.
		 */
		private volatile FileDownload mFileDownload;
		private DefaultHttpClient mHttpClient;

		public DownloadTask(FileDownload fileDownload) {
			mHttpClient = null;
			mFileDownload = fileDownload;
			// 1: downloading
			mFileDownload.setStatu(1);
		}

		/**
		 * The first line of "<code>.txt", read as GB2312, becomes the saved name with ".dwg"
		 * appended; a missing, empty or unreadable file gives "<code>1.dwg".
		 */
		private String getFileNameFromConfig(String code) {
			String fileName = code + "1.dwg";
			String configFile = mSavePath + code + ".txt";
			try {
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(new FileInputStream(configFile),
								"GB2312"));
				String readLine = buffer.readLine();
				if (readLine != null && readLine.length() != 0) {
					fileName = EncodingUtils.getString(readLine.getBytes(),
							"utf-8");
					fileName += ".dwg";
				} else {
					fileName = code + "1.dwg";
				}
				buffer.close();
			} catch (Exception e) {
			}
			return fileName;
		}

		/**
		 * Returns 0 when the config file already exists or was fully fetched, 1 with no network, 3
		 * on a size mismatch, 4 for a path outside mSavePath and 5 for any other HTTP status;
		 * resuming works as in the font download.
		 */
		private int downloadConfigFile() throws IOException {
			int result = 0;
			String fileUrl = "http://drawhub.example/share/" + mFileDownload.getCode()
					+ ".txt";
			File file = new File(mSavePath);
			file.mkdirs();
			String szFileName = mSavePath + mFileDownload.getCode() + ".txt";// 要保存文件的路径和文件名
			String dlFileName = szFileName + DL_EXT_NAME;
			if (!isInsideFolder(mSavePath, new File(szFileName))) {
				return 4;
			}

			int nowSize = 0;
			int nWrited = 0;
			// A complete config file is reused without any request.
			if (new File(szFileName).exists()) {
				return result;
			}
			if (!isNetworkOpen()) {
				return 1;
			}

			nowSize = (int) new File(dlFileName).length();
			BasicHttpParams connParam = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(connParam, 30000);
			HttpConnectionParams.setSoTimeout(connParam, 30000);
			HttpClientParams.setRedirecting(connParam, true);
			connParam.setBooleanParameter(
					"http.protocol.expect-continue", false);
			HttpGet httpRequest = new HttpGet(fileUrl);
			httpRequest.setHeader("Range",
					String.format("bytes=%d-", nowSize));
			mHttpClient = new DefaultHttpClient(connParam);
			HttpResponse httpResponse = mHttpClient.execute(httpRequest);
			int nStatusCode = httpResponse.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == nStatusCode
					|| HttpStatus.SC_PARTIAL_CONTENT == nStatusCode) {
				HttpEntity httpEntiry = httpResponse.getEntity();
				InputStream inStream = httpEntiry.getContent();
				// Same Range handling as the font download: a 200 answer overwrites the partial
				// file, a 206 answer appends.
				if (HttpStatus.SC_OK == nStatusCode) {
					nowSize = 0;// the whole file, not the range asked for
				}
				int FILE_SIZE = (int) httpEntiry.getContentLength() + nowSize;
				BufferedOutputStream fileStream = new BufferedOutputStream(
						new FileOutputStream(dlFileName, HttpStatus.SC_PARTIAL_CONTENT == nStatusCode));
				byte[] buf = new byte[4096];
				int nRead = 0;
				nWrited = nowSize;
				while (!isCancelled()) {
					nRead = inStream.read(buf);
					if (nRead <= 0) {
						break;
					} else {
						fileStream.write(buf, 0, nRead);
						nWrited += nRead;
					}
				}
				inStream.close();
				fileStream.close();
				mHttpClient.getConnectionManager().shutdown();
				if (nWrited != FILE_SIZE) {
					result = 3;
				} else {
					new File(dlFileName).renameTo(new File(szFileName));
				}
			} else {
				result = 5;
			}
			return result;
		}

		/**
		 * Moves oldFile to fileName in mSavePath, adding a counter before the extension while the
		 * name is taken. Example: "plan.dwg" taken gives "plan1.dwg", then "plan2.dwg". A name
		 * without a dot, or with one only at the start, gets the counter at its end. After 100
		 * tries, or for a target outside the folder, the file is left where it is.
		 */
		private void setDWGFileName(File oldFile, String fileName) {
			final int MAX_EXT_NUM = 100;
			String shortName = "";
			String extName = "";
			int EXT_POS = fileName.lastIndexOf('.');
			if (EXT_POS <= 0) {
				shortName = fileName;
			} else {
				shortName = fileName.substring(0, EXT_POS);
				extName = fileName.substring(EXT_POS);
			}
			String newPathFile = mSavePath + fileName;
			File newFile = new File(newPathFile);
			int index = 0;
			while (newFile.exists()) {
				++index;
				newFile = new File(mSavePath + shortName + index + extName);
				if (index >= MAX_EXT_NUM) {
					return;
				}
			}
			if (!isInsideFolder(mSavePath, newFile)) {
				return;
			}
			oldFile.renameTo(newFile);
			mFileDownload.setFileName(newFile.getName());
			mFileDownload.setFilePath(newFile.getAbsolutePath());
		}

		/**
		 * Result 2 for an unexpected HTTP status, unlike 5 from the config step, so onPostExecute
		 * marks the entry 2 rather than 6.
		 */
		private int downloadDwgFile() throws IOException {
			int result = 0;
			String fileUrl = "http://drawhub.example/share/" + mFileDownload.getCode()
					+ ".dwg";
			File file = new File(mSavePath);
			file.mkdirs();
			String szFileName = mSavePath + mFileDownload.getCode() + ".dwg";// 要保存文件的路径和文件名
			String dlFileName = szFileName + DL_EXT_NAME;
			if (!isInsideFolder(mSavePath, new File(szFileName))) {
				return 4;
			}
			// The real name is read before checking for an existing "<code>.dwg", so such a file
			// is still renamed to it.
			String realFileName = getFileNameFromConfig(mFileDownload.getCode());
			mFileDownload.setFileName(realFileName);
			mFileDownload.setFilePath(mSavePath + realFileName);
			mFileDownload.setFileUrl(fileUrl);

			int nowSize = 0;
			int nWrited = 0;
			int nLastPrgrss = 0;
			File savedFile = new File(szFileName);
			if (savedFile.exists()) {
				setDWGFileName(savedFile, realFileName);
				return result;
			}
			if (!isNetworkOpen()) {
				return 1;
			}

			nowSize = (int) new File(dlFileName).length();
			// Starting at the resumed offset lets progress show bytes already on disk.
			mFileDownload.setDownloadSize(nowSize);
			BasicHttpParams connParam = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(connParam, 30000);
			HttpConnectionParams.setSoTimeout(connParam, 30000);
			HttpClientParams.setRedirecting(connParam, true);
			connParam.setBooleanParameter(
					"http.protocol.expect-continue", false);
			HttpGet httpRequest = new HttpGet(fileUrl);
			httpRequest.setHeader("Range",
					String.format("bytes=%d-", nowSize));
			mHttpClient = new DefaultHttpClient(connParam);
			HttpResponse httpResponse = mHttpClient.execute(httpRequest);
			int nStatusCode = httpResponse.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == nStatusCode
					|| HttpStatus.SC_PARTIAL_CONTENT == nStatusCode) {
				HttpEntity httpEntiry = httpResponse.getEntity();
				InputStream inStream = httpEntiry.getContent();
				if (HttpStatus.SC_OK == nStatusCode) {
					nowSize = 0;// the whole file, not the range asked for
				}
				int FILE_SIZE = (int) httpEntiry.getContentLength() + nowSize;
				mFileDownload.setSize(FILE_SIZE);

				// Broadcast 1010 goes out once the total size is known, before any body bytes are
				// read.
				Intent intent = new Intent("com.melsalio.SQ.BROADCAST_MESSAGE");
				intent.putExtra("com.melsalio.SQ.BroadcastActivity.BROADCAST_TYPE", 1010);
				intent.putExtra("com.melsalio.SQ.DOWNLOAD_INFO", mFileDownload);
				sendBroadcast(intent);

				BufferedOutputStream fileStream = new BufferedOutputStream(
						new FileOutputStream(dlFileName, HttpStatus.SC_PARTIAL_CONTENT == nStatusCode));
				byte[] buf = new byte[4096];
				int nRead = 0;
				int PRGRSS = 0;
				nWrited = nowSize;
				while (!isCancelled()) {
					nRead = inStream.read(buf);
					if (nRead <= 0) {
						break;
					} else {
						fileStream.write(buf, 0, nRead);
						nWrited += nRead;
						mFileDownload.setDownloadSize(nWrited);
						// The long multiplication prevents int overflow: 50,000,000 bytes times
						// 100 is past 2,147,483,647.
						PRGRSS = (int) (nWrited * 100L / FILE_SIZE);
						// Publishes only when the percent has risen by 5 or more, or at exact
						// completion. Example: last 10, now 13 is skipped; 15 is published.
						if ((PRGRSS - nLastPrgrss) < 5
								&& FILE_SIZE != nWrited) {
							continue;
						}
						nLastPrgrss = PRGRSS;
						publishProgress(nLastPrgrss);
					}
				}
				inStream.close();
				fileStream.close();
				mHttpClient.getConnectionManager().shutdown();

				if (nWrited != FILE_SIZE) {
					result = 3;
				} else {
					// The partial file is renamed straight to the real name; no "<code>.dwg" is
					// written on this path.
					setDWGFileName(new File(dlFileName), realFileName);
				}
			} else {
				result = 2;
			}
			return result;
		}

		/**
		 * Variant that keeps the file as "<code>.dwg" without reading the config name, sends no
		 * 1010 broadcast and returns 5 for an unexpected status.
		 */
		private int downloadDwgFile2() throws ClientProtocolException,
				IOException {
			int result = 0;
			String fileUrl = "http://drawhub.example/share/" + mFileDownload.getCode()
					+ ".dwg";
			File file = new File(mSavePath);
			file.mkdirs();
			String szFileName = mSavePath + mFileDownload.getCode() + ".dwg";// 要保存文件的路径和文件名
			String dlFileName = szFileName + DL_EXT_NAME;
			if (!isInsideFolder(mSavePath, new File(szFileName))) {
				return 4;
			}
			String realFileName = mFileDownload.getCode() + ".dwg";
			mFileDownload.setFileName(realFileName);
			mFileDownload.setFilePath(szFileName);
			mFileDownload.setFileUrl(fileUrl);

			int nowSize = 0;
			int nWrited = 0;
			int nLastPrgrss = 0;
			if (new File(szFileName).exists()) {
				return result;
			}
			if (!isNetworkOpen()) {
				return 1;
			}

			nowSize = (int) new File(dlFileName).length();
			mFileDownload.setDownloadSize(nowSize);
			BasicHttpParams connParam = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(connParam, 30000);
			HttpConnectionParams.setSoTimeout(connParam, 30000);
			HttpClientParams.setRedirecting(connParam, true);
			connParam.setBooleanParameter(
					"http.protocol.expect-continue", false);
			HttpGet httpRequest = new HttpGet(fileUrl);
			httpRequest.setHeader("Range",
					String.format("bytes=%d-", nowSize));
			mHttpClient = new DefaultHttpClient(connParam);
			HttpResponse httpResponse = mHttpClient.execute(httpRequest);
			int nStatusCode = httpResponse.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK == nStatusCode
					|| HttpStatus.SC_PARTIAL_CONTENT == nStatusCode) {
				HttpEntity httpEntiry = httpResponse.getEntity();
				InputStream inStream = httpEntiry.getContent();
				if (HttpStatus.SC_OK == nStatusCode) {
					nowSize = 0;// the whole file, not the range asked for
				}
				int FILE_SIZE = (int) httpEntiry.getContentLength() + nowSize;
				mFileDownload.setSize(FILE_SIZE);

				BufferedOutputStream fileStream = new BufferedOutputStream(
						new FileOutputStream(dlFileName, HttpStatus.SC_PARTIAL_CONTENT == nStatusCode));
				byte[] buf = new byte[4096];
				int nRead = 0;
				int PRGRSS = 0;
				nWrited = nowSize;
				while (!isCancelled()) {
					nRead = inStream.read(buf);
					if (nRead <= 0) {
						break;
					} else {
						fileStream.write(buf, 0, nRead);
						nWrited += nRead;
						mFileDownload.setDownloadSize(nWrited);
						PRGRSS = (int) (nWrited * 100L / FILE_SIZE);
						if ((PRGRSS - nLastPrgrss) < 5
								&& FILE_SIZE != nWrited) {
							continue;
						}
						nLastPrgrss = PRGRSS;
						publishProgress(nLastPrgrss);
					}
				}
				inStream.close();
				fileStream.close();
				mHttpClient.getConnectionManager().shutdown();

				if (nWrited != FILE_SIZE) {
					result = 3;
				} else {
					// Renames to the path set above, which is "<code>.dwg" in mSavePath.
					new File(dlFileName).renameTo(new File(mFileDownload.getFilePath()));
				}
			} else {
				result = 5;
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			Intent intent = new Intent("com.melsalio.SQ.BROADCAST_MESSAGE");
			intent.putExtra("com.melsalio.SQ.BroadcastActivity.BROADCAST_TYPE",
					1004);
			intent.putExtra("com.melsalio.SQ.DOWNLOAD_INFO", mFileDownload);
			sendBroadcast(intent);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Frees the slot first, so downloadNextFile at the end can start another task.
			mTaskList.remove(this);
			// status 4 means the download was paused by the user
			if (4 != mFileDownload.getStatu()) {
				// Non-paused entries leave mDownloadList, so finished and failed downloads are
				// known afterwards only through the 1005 broadcast.
				deleteDownloadFile(mFileDownload.getCode());
			}
			// Maps the result to a status: 5 becomes 6, 0 becomes 3 and any other code becomes 2,
			// while a paused entry keeps 4.
			if (5 == result) {
				mFileDownload.setStatu(6);
			} else if (result == 0) {
				mFileDownload.setStatu(3);
			} else if (4 != mFileDownload.getStatu()) {
				mFileDownload.setStatu(2);
			}
			if (4 != mFileDownload.getStatu()) {
				Intent intent = new Intent("com.melsalio.SQ.BROADCAST_MESSAGE");
				intent.putExtra("com.melsalio.SQ.BroadcastActivity.BROADCAST_TYPE",
						1005);
				intent.putExtra("com.melsalio.SQ.DOWNLOAD_INFO", mFileDownload);
				sendBroadcast(intent);
			}
			downloadNextFile();
		}

		// a stopped (paused) task ends here, not in onPostExecute
		@Override
		protected void onCancelled() {
			// Frees the slot only: no broadcast and no next download start, and the entry stays
			// listed with status 4 so resumeDownload can restart it.
			mTaskList.remove(this);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				int result = downloadConfigFile();
				if (result != 0) {
					return result;
				} else {
					return downloadDwgFile();
				}
			} catch (Exception e) {
				return 4;
			}
		}

		/**
		 * cancel(true) alone does not break a blocking socket read, so the connection is also shut
		 * down; status 4 is set first so code reading the entry sees it as paused.
		 */
		public void stop() {
			try {
				mFileDownload.setStatu(4);
				cancel(true);
				if (mHttpClient != null) {
					mHttpClient.getConnectionManager().shutdown();
				}
			} catch (Exception e) {
			}
		}

		public String getFileCode() {
			return mFileDownload.getCode();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			int serviceType = intent.getIntExtra("com.melsalio.SQ.START_SERVICE_TYPE", 0);
			if (1001 == serviceType) {
				String fileInfo = intent
						                  .getStringExtra("com.melsalio.SQ.SERVICE_FONT_FILE");
				pushFontFileInList(fileInfo);
			} else if (1002 == serviceType) {
				startDownloadFontFile();
			} else if (1003 == serviceType) {
				cleanFontFileList();
			} else if (1004 == serviceType) {
				checkPush();
			} else if (1005 == serviceType) {
				splashCheck(13);
			} else if (1007 == serviceType) {
				splashCheck(12);
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * True when Wi-Fi or mobile data is connected; the mobile entry is null-checked since a device
	 * may have no mobile network.
	 */
	public boolean isNetworkOpen() {
		boolean bOpen = false;
		ConnectivityManager connManager = (ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE);
		if (NetworkInfo.State.CONNECTED == connManager.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI).getState()) {
			bOpen = true;
		} else if (connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
				&& NetworkInfo.State.CONNECTED == connManager.getNetworkInfo(
				ConnectivityManager.TYPE_MOBILE).getState()) {
			bOpen = true;
		}
		return bOpen;
	}

	/**
	 * Wi-Fi only; the daily drawing check requires it.
	 */
	public boolean isWifiOpen() {
		ConnectivityManager connManager = (ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE);
		if (NetworkInfo.State.CONNECTED == connManager.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI).getState()) {
			return true;
		}
		return false;
	}

	@SuppressLint("DefaultLocale")
	private void pushFontFileInList(String fontFile) {
		boolean bFileExists = false;
		for (String fileDownload : mFontFileList) {
			if (fontFile.toLowerCase().equals(fileDownload.toLowerCase())) {
				bFileExists = true;
				break;
			}
		}
		if (!bFileExists) {
			mFontFileList.add(fontFile);
		}
	}

	private void startDownloadFontFile() {
		if (!mFontFileList.isEmpty()) {
			// Clears the flag so it reflects only the batch starting here.
			mFontFileOk = false;
			String file = mFontFileList.remove(0);
			mTaskFont.downloadFile(file);
		}
	}

	/**
	 * Shutting the connection before clearing the queue leaves the running task's onPostExecute
	 * with nothing to chain.
	 */
	private void cleanFontFileList() {
		mTaskFont.stopDownload();
		mFontFileList.clear();
	}

	/**
	 * Each of the three checks runs its own AsyncTask; none waits for another.
	 */
	private void checkPush() {
		checkUpdate();
		checkEverydayDraw();
		checkFontListVersion();
	}

	@SuppressLint("SimpleDateFormat")
	private void checkEverydayDraw() {
		SharedPreferences preference = getSharedPreferences(
				"com.melsalio.SQ.oda_config", MODE_PRIVATE);
		Date checkedDate = new Date(preference.getLong(
				"draw_update_time", 0));
		Calendar clndrChecked = Calendar.getInstance();
		Calendar clndrToday = Calendar.getInstance();
		clndrChecked.setTime(checkedDate);
		clndrToday.set(Calendar.HOUR_OF_DAY, 0);
		clndrToday.set(Calendar.MINUTE, 0);
		clndrToday.set(Calendar.SECOND, 0);

		Calendar nowTime = Calendar.getInstance();
		Calendar timeEary = Calendar.getInstance();
		Calendar timeLate = Calendar.getInstance();
		// 设置你的接收时间段
		timeEary.set(Calendar.HOUR_OF_DAY, 8);
		timeEary.set(Calendar.MINUTE, 0);
		timeEary.set(Calendar.SECOND, 0);
		timeLate.set(Calendar.HOUR_OF_DAY, 22);
		timeLate.set(Calendar.MINUTE, 0);
		timeLate.set(Calendar.SECOND, 0);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SharedPreferencesUtil spUtil = new SharedPreferencesUtil("pushcheck",
				this);

		// 8到22点
		if (spUtil.getisPush() && isWifiOpen()
				&& !clndrToday.before(clndrChecked)
				&& !nowTime.before(timeEary) && !nowTime.after(timeLate)
				&& !MainApp.getApp().isEverydayChecking()) {
			// The flag on the app object keeps a second call from starting a parallel request;
			// onPostExecute clears it.
			MainApp.getApp().setEverydayChecking(true);
			AsyncTask<Void, Void, EverydayDrawEntity> task = new AsyncTask<Void, Void, EverydayDrawEntity>() {

				@Override
				protected EverydayDrawEntity doInBackground(Void... params) {
					EverydayDrawEntity result = null;
					if (result == null) {
						try {
							result = getInstanceFromHttpXml(
									EverydayDrawEntity.class,
									"http://tuku.drawhub.example/minicad/phone_cad.php");
						} catch (Exception e) {
							result = null;
						}
					}

					return result;
				}

				protected void onPostExecute(EverydayDrawEntity result) {
					if (MainApp.getApp() == null) {
						return;
					}
					MainApp.getApp().setEverydayChecking(false);
					if (result != null && spUtil != null) {
						// A notice appears only when the returned code differs from the stored
						// one; storing code, size, name and time then blocks further checks for
						// the rest of the day.
						if (result.getCode() != null
								&& !result.getCode()
								         .equals(spUtil.getNcode())) {

							spUtil.setNCode(result.getCode());
							spUtil.setNsize(result.getSize());
							spUtil.setNname(result.getName());

							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd");
							spUtil.setNCheckdate(sdf.format(new Date()));
							SharedPreferences preference = getSharedPreferences(
									"com.melsalio.SQ.oda_config",
									MODE_PRIVATE);
							SharedPreferences.Editor editor = preference.edit();
							editor.putLong("draw_update_time",
									System.currentTimeMillis());
							editor.commit();

							NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							Notification notify = new Notification(
									R.drawable.ic_launcher,
									getText(R.string.every_day_draw),
									System.currentTimeMillis());
							notify.flags |= Notification.FLAG_AUTO_CANCEL;
							notify.defaults |= Notification.DEFAULT_ALL;
							Intent intent = new Intent(MainApp.getApp(),
									ActivityDownFile.class);

							intent.putExtra("com.melsalio.CODENOTIFY",
									true);
							intent.putExtra("com.melsalio.EVERYDAY_CODE",
									result.getCode());
							intent.putExtra("com.melsalio.EVERYDAY_NAME",
									result.getName());
							intent.putExtra("com.melsalio.EVERYDAY_SIZE",
									result.getSize());

							// Request code 200 with FLAG_UPDATE_CURRENT puts this drawing's extras
							// into an existing matching PendingIntent, and notification id 1
							// replaces the previous daily notice.
							PendingIntent pIntent = PendingIntent.getActivity(
									MainApp.getApp(), 200, intent,
									PendingIntent.FLAG_UPDATE_CURRENT);

							notify.setLatestEventInfo(MainApp.getApp(),
									getString(R.string.every_day_draw),
									result.getName(), pIntent);

							manager.notify(1, notify);// 通知一下才会生效哦
						}
					}
				}
			};
			task.execute();
		}

	}

	/**
	 * Sends the installed versionCode and notifies only when the answer's result is 1 and its
	 * version differs from the stored "jump_version"; the checking flag is cleared on every path
	 * that has a result.
	 */
	private void checkUpdate() {
		if (MainApp.getApp() != null && !MainApp.getApp().isUpdateChecking()) {
			MainApp.getApp().setUpdateChecking(true);
			AsyncTask<Void, Void, UpdateCheckEntity> task = new AsyncTask<Void, Void, UpdateCheckEntity>() {

				@Override
				protected UpdateCheckEntity doInBackground(Void... params) {
					UpdateCheckEntity result = null;
					try {
						PackageManager packMng = getPackageManager();
						PackageInfo packInfo = packMng.getPackageInfo(
								getPackageName(), 0);
						result = getInstanceFromHttpXml(UpdateCheckEntity.class,
								"http://www.drawhub.example/version/get_version.php" + "?" + "ver_code="
										+ packInfo.versionCode);
					} catch (Exception e) {
						result = null;
					}

					return result;
				}

				protected void onPostExecute(UpdateCheckEntity result) {

					if (result == null) {
						MainApp.getApp().setUpdateChecking(false);
						return;
					}

					if (1 == result.getResult()) {
						SharedPreferences sp = getSharedPreferences(
								"com.melsalio.SQ.oda_config", MODE_PRIVATE);
						int jump_versoion = sp.getInt(
								"jump_version", 0);
						if (jump_versoion == result.getVersionCode()) {
							MainApp.getApp().setUpdateChecking(false);
							return;
						}
						NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						Notification notify = new Notification(
								R.drawable.ic_launcher, getResources()
										.getString(R.string.check_update_hint),
								System.currentTimeMillis());
						notify.flags |= Notification.FLAG_AUTO_CANCEL;
						notify.defaults |= Notification.DEFAULT_ALL;
						Intent intent = new Intent(MainApp.getApp(),
								UpdateActivity.class);
						intent.putExtra("url",
								result.getUpdateUrl());
						intent.putExtra("desc",
								result.getDesc());
						intent.putExtra("info",
								result.getVersionName());
						intent.putExtra("code",
								result.getVersionCode());

						// With flags 0 an existing matching PendingIntent is returned unchanged,
						// keeping its earlier extras.
						PendingIntent pIntent = PendingIntent.getActivity(
								MainApp.getApp(), 200, intent, 0);
						notify.setLatestEventInfo(
								MainApp.getApp(),
								getResources().getString(R.string.app_name)
										+ result.getVersionName(),
								result.getDesc(), pIntent);

						// Id 0 keeps this notice apart from the daily drawing notice with id 1.
						manager.notify(0, notify);
					}
					MainApp.getApp().setUpdateChecking(false);
				}
			};
			task.execute();
		}
	}

	/**
	 * Sends the stored font list version; when the server's version is higher, its file is saved
	 * as ".font<version>.xml" in the font folder. onPostExecute then deletes the file two versions
	 * back when more than two xml files exist, and stores the new version. Example: server 9 saves
	 * ".font9.xml" and deletes ".font7.xml".
	 */
	private void checkFontListVersion() {
		final SharedPreferencesUtil util = new SharedPreferencesUtil("pushcheck", this);
		AsyncTask<Void, Void, FontListEntity> asyncTask = new AsyncTask<Void, Void, FontListEntity>() {

			@Override
			protected FontListEntity doInBackground(Void... params) {
				FontListEntity result = null;
				try {
					result = getInstanceFromHttpXml(FontListEntity.class,
							"http://www.drawhub.example/version/fontlist.php" + "?" + "version="
									                 + util.getVersion());
					if (Integer.parseInt(result
							                      .getmVersion()) > Integer
							                                                .parseInt(util
									                                                          .getVersion())) {
						String filePath = Environment
								                  .getExternalStorageDirectory()
								                  .getPath()
								          + "/MiniCAD/font/" + ".font" + result.getmVersion() + ".xml";
						File saveFile = new File(filePath);
						if(!saveFile.exists()){
							try {
								saveFile.createNewFile();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						URL url = new URL(result.getmUrl());
						HttpURLConnection connection = (HttpURLConnection) url
								.openConnection();
						InputStream is = connection.getInputStream();
						int downLength;
						byte[] bt = new byte[1024 * 4 - 2];
						OutputStream os = new FileOutputStream(saveFile);
						while((downLength = is.read(bt))>0){
							os.write(bt, 0, downLength);
						}
						is.close();
						os.close();
					}
				} catch (Exception e) {
				}
				return result;
			}

			@Override
			protected void onPostExecute(FontListEntity result) {
				if (result != null) {
					super.onPostExecute(result);
					if (Integer.parseInt(result.getmVersion()) > Integer.parseInt(util.getVersion())) {
						File file = new File(Environment.getExternalStorageDirectory().getPath() + "/MiniCAD/font/");
						if (file.exists()) {
							File[] files = file.listFiles(new FilenameFilter(){
								public boolean accept(File dir, String filename) {
									return filename.endsWith(".xml");
								}
							});
							if (files != null && files.length > 2) {
								File fileOld = new File(Environment.getExternalStorageDirectory().getPath() + "/MiniCAD/font/" + ".font" + (Integer.parseInt(result.getmVersion()) - 2) + ".xml");
								fileOld.delete();
							}
						}
						util.setVersion(result.getmVersion());
					}
				}
			}
		};
		asyncTask.execute();
	}

	/**
	 * Skips the ping when today already succeeded for this number; otherwise a background GET
	 * sends the Wi-Fi MAC address, the number and the pending count. Success stores today, sets
	 * the flag and resets the count; any failure clears the flag. onCreate and type 1007 pass 12,
	 * type 1005 passes 13.
	 */
	public void splashCheck(Integer version) {
		if (!checkSplashCheck(version)) {
			AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() {
				@Override
				protected Void doInBackground(Integer... params) {
					try {
						WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						WifiInfo wifoInfo = wifiManager.getConnectionInfo();
						String sMyMac = wifoInfo.getMacAddress();
						if (wifoInfo != null) {
							StringBuilder buffer = new StringBuilder();
							buffer.append("http://www.drawhub.example/stat/webservice.php"
									+ "?actionid=" + System.currentTimeMillis()
									+ "&action="
									+ URLEncoder.encode(sMyMac, "UTF-8")
									+ "&cmd=start&useridfrom=android&version="
									+ params[0]);
							buffer.append("&pcount="
									+ spUtil.getSplashCheckNum(params[0]));
							getStreamFromHttp(buffer.toString());
							// sysTimeS was set by the checkSplashCheck call that allowed this
							// ping.
							spUtil.setSplashCheckD(sysTimeS, params[0]);
							spUtil.setSplashCheckSuc(true, params[0]);
							spUtil.setSplashCheckNum(0, params[0]);
						} else {
							spUtil.setSplashCheckSuc(false, params[0]);
						}
					} catch (Exception e) {
						spUtil.setSplashCheckSuc(false, params[0]);
						e.printStackTrace();
					}
					return null;
				}
			};
			task.execute(version);
		}
	}

	/**
	 * True only when the stored day equals today and its success flag is set. Otherwise, on a new
	 * day after a failure, today is stored and the count rises by one, and the flag is cleared.
	 * Example: failed yesterday, count 0; today's first call stores today with count 1, and a
	 * successful ping sends pcount=1 and resets it.
	 */
	public boolean checkSplashCheck(int num) {
		boolean suc = false;
		sysTimeS = format.format(new Date());
		if (sysTimeS.compareTo(spUtil.getSplashCheckD(num)) == 0
				&& spUtil.getSplashCheckSuc(num)) {
			suc = true;
		} else {
			if (sysTimeS.compareTo(spUtil.getSplashCheckD(num)) != 0
					&& !spUtil.getSplashCheckSuc(num)) {
				spUtil.setSplashCheckD(sysTimeS, num);
				spUtil.setSplashCheckNum(spUtil.getSplashCheckNum(num) + 1, num);
			}
			spUtil.setSplashCheckSuc(false, num);
		}
		return suc;
	}

	/**
	 * Replaces the single character at index with str. Example: ("AB:CD", 1, "F") gives "AF:CD".
	 * index must be below res length.
	 */
	public static String replaceIndex(String res, int index, String str) {
		String ret = res.substring(0, index);
		ret += str;
		ret += res.substring(index + 1);
		return ret;
	}

	/**
	 * With odds of 1 in 21 when sDate equals the fixed date string, otherwise 1 in 11, rewrites
	 * each character from position 9 on with a random digit from nextInt(15) (0 to E), skipping
	 * colons; null or an all-zero address is swapped for a fixed one first. Example: in
	 * "AA:BB:CC:DD:EE:FF", positions 9, 10, 12, 13, 15 and 16 change.
	 */
	public String getNewMacAddress(String sMac, String sDate) {
		Random random = new Random();
		int switchNum;
		if (sDate.compareTo("2014-09-01") == 0)
			switchNum = random.nextInt(21) % 22;
		else
			switchNum = random.nextInt(11) % 12;
		if (switchNum == 1) {
			if (sMac == null)
				sMac = "20:02:AF:2F:D1:98";
			if (sMac.compareTo("00:00:00:00:00:00") == 0)
				sMac = "20:02:AF:2F:D1:98";
			for (int num = 9; num < sMac.length(); num++) {
				switch (num) {
					case 2:
					case 5:
					case 8:
					case 11:
					case 14:
						break;
					default: {
						switchNum = random.nextInt(15) % 16;
						String sSwitchC = String.valueOf(switchNum);
						switch (switchNum) {
							case 10:
								sSwitchC = "A";
								break;
							case 11:
								sSwitchC = "B";
								break;
							case 12:
								sSwitchC = "C";
								break;
							case 13:
								sSwitchC = "D";
								break;
							case 14:
								sSwitchC = "E";
								break;
							case 15:
								sSwitchC = "F";
								break;
						}
						sMac = replaceIndex(sMac, num, sSwitchC);
						break;
					}
				}
			}
		}
		return sMac;
	}
}
