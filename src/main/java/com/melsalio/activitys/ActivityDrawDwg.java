/*
 * Displays a CAD drawing with cadmini and provides touch navigation, layer and layout pickers, a
 * magnifier, sharing, server-side conversion and an online device lookup. onCreate resolves the
 * file path from the intent and opens it in a background AsyncTask, then waits for broadcasts.
 * Type 1003 marks the drawing loaded and starts the chain 1003 → 1013 → 1014, which sends the
 * drawing's device names to up to three lists. Zoom, pan, range view, layer and layout changes are
 * queued onto viewRender rather than run on the UI thread. Touch handling is a small state machine
 * in mode, shared by onTouch, the gesture listener and the magnifier helpers. Conversion uploads
 * the file, polls for the result on a Timer every 15 seconds and downloads it next to the other
 * drawings, with changing set while one is running.
 */
package com.melsalio.activitys;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.melsalio.R;
import com.melsalio.data.FileDownload;
import com.melsalio.data.OdaDevicePro;
import com.melsalio.data.OdaLayerItem;
import com.melsalio.dialog.MultiChoicePopWindow;
import com.melsalio.dialog.SingleChoicePopWindow;
import com.melsalio.services.ServiceOdaCad;
import com.melsalio.utils.DataParser;
import com.melsalio.utils.FileUtil;
import com.melsalio.utils.NetworkUtil;
import com.melsalio.utils.SharedPreferencesUtil;
import com.melsalio.views.TasksCompletedView;
import com.melsalio.views.ViewRender;
import com.opendesign.android.cadmini;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.http.Header;
import org.xmlpull.v1.XmlPullParser;

@SuppressLint("FloatMath")
public class ActivityDrawDwg extends BroadcastActivity implements View.OnClickListener, View.OnTouchListener
{
	/**
	 * Static handle to the current instance, set in onCreate; the device dialog's item click uses
	 * it as the Context for the DwgDeviceList intent.
	 */
	public static ActivityDrawDwg adddg = null; 
	private int mode = 0; // 0为无任何操作、1为移动,2为缩放,3为坐标放大;4预留旋转;5为局部放大镜模式
	/**
	 * Fake load percentage shown by countTime; it climbs on a timer rather than from real loading
	 * progress, and stops at 98.
	 */
	private int mNowPrgrss = 0;
	private AsyncTask<Void, Void, Void> mCountTimer = null;

	private float mFirstX;
	private float mFirstY;
	private float oldDist;
	private float screenoldDist;
	private SharedPreferencesUtil utilfont = null;
	private String dwgFile = null;     //获取打开的图纸文件路径
	String dwgFileName = null;		//存放从图纸文件中读取的无后缀名称
	/**
	 * Random name given to the uploaded file; cheackServer builds the status and result URLs from
	 * the same value, so uploadFile must set it before polling starts.
	 */
	private UUID uuid;
	/**
	 * URL of the converted file, set by cheackServer once the server reports it ready and then
	 * passed to downloadFile.
	 */
	private String tNamePath = null;
	private MyTimerTask timerTask;
	
	private TasksCompletedView mTasksView = null;
    private int mTotalProgress;
    private int mCurrentProgress;
	
	/**
	 * True while a conversion upload, poll or download is running; the convert menu item will not
	 * start another one while it is set, and the failure paths clear it.
	 */
	private boolean changing = false;
	private HttpURLConnection conn = null;
	private volatile FileDownload mFileDownload;
	/**
	 * Set by tzTask from the drawing's first line; when true, the convert entry is made visible in
	 * the popup menu.
	 */
	private boolean IsTz = false;
	/**
	 * Set when broadcast 1003 reports the drawing loaded.
	 */
	private boolean RenderOver = false;
	private int bean = 1;
	private Menu topmenu = null;
	Toast toast = null;
	private int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;// 用于保存当前Activity的旋转方向
	private int setScreenType = 0;
	private ViewRender viewRender = null;
	private Date StartDate = null;
	private SimpleDateFormat format = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSSZ");
	private boolean layoutPrgrssShow = false;
	private GestureDetector mGestureDetector = null;
	/**
	 * Set once the device requests finish; showDialog and the 1014 handler use it to tell 'none
	 * found' from 'still loading'.
	 */
	private boolean mDeviceListLoad = false;
	private RelativeLayout id_action_s_bar = null;
	/**
	 * Chooses between the online matching rounds and the local two-way match in dwgDeviceCompare;
	 * it also gates the 1013 and 1014 requests.
	 */
	private boolean bDwgDeviceNet = true;
	/**
	 * The list number 1 to 3 from iDwgLinkDeviceList is appended to this query, one request per
	 * list.
	 */
	private final String DEVICE_LINK = "http://devices.example/gsinf/fl.php?m=control&c=get_goods_one_inf&tb=";
	private AsyncHttpClient Asyncclient = null;
	private RequestParams AsyncparamsPost = null;
	private static final int TCSUB = 100;
	private static final int BJSUB = 101;
	public static int mSingleChoiceID = 0;
	public static int mSingleChoiceB = 0;
	/**
	 * Layer list that cadmini.getLayer refills each time the layer picker opens.
	 */
	public static ArrayList<OdaLayerItem> tcList = new ArrayList<OdaLayerItem>();
	/**
	 * Layout names, fetched once and then reused by the layout picker.
	 */
	public static ArrayList<String> bjList = new ArrayList<String>();
	/**
	 * Products returned by the device requests; dwgDeviceCompare narrows it to the entries matched
	 * against the drawing.
	 */
	public static ArrayList<OdaDevicePro> odaDeviceList = new ArrayList<OdaDevicePro>();
	/**
	 * Device names read from the drawing; after filtering, it holds the names still unmatched,
	 * which form the next request.
	 */
	public static ArrayList<String> dwgDeviceList = new ArrayList<String>();
	public static int iDwgLinkDeviceList = 1;	//1 2 3  依次连接对应的行业设备清单
	private int iDeviceNum;	//设备清单转递置号位置记录
	private boolean bLinkBaiDuSearch = true;//系统管理员设置的是否连接百度搜索
	
	/**
	 * Raw position of the last magnifier redraw, used by setImageRangeArrow to measure the 9 px
	 * move threshold.
	 */
	private float fDownOX = 0, fDownOY = 0;
	private float DownOX = 0, DownOY = 0;
	/**
	 * Time of the last magnifier redraw, used for the 100 ms throttle.
	 */
	private long trouchtime = System.currentTimeMillis();
	
	private ImageView  id_dwg_range_arrow = null;
	private FrameLayout.LayoutParams layoutMagnifier = null;
	private final int ARROW_WIDTH_HEIGHT = 180;//放大镜开启图片大小
	private final int TOUCH_ARROW_WIDTH_HEIGHT = 30;//拖动放大镜图片差距大小
	private boolean bRangeArrowIsOpen = false;
	/**
	 * Top-left of the magnifier image in raw screen coordinates.
	 */
	private float  fArrowX = 0,fArrowY = 0;
	private final int iTimerShowArrow = 100;//拖动放大镜重绘间隔时间毫秒
	private final int iMoveSizeReDrawArrow = 9;//拖动放大镜重绘最小移动位置
	private boolean bViewRangeStatus = true;//放大镜是否拖动边界至鼠标 true是 false否
	/**
	 * Counts the events of the current double-tap; onDoubleTap resets it, and the zoom fires when
	 * the UP arrives as event 2 or later.
	 */
	private  int doublezoom = 0;
	
	private String[] mItems = null;
	/**
	 * Visible state of each layer for the layer picker, index-aligned with tcList and txList.
	 */
	private boolean[] mItemsBool = null;
	/**
	 * Copy of mItemsBool taken when the layer picker opens.
	 */
	private boolean[] mItemsBoolBack = null;
	ArrayList<String> txList = new ArrayList<String>();
	private SingleChoicePopWindow mSingleChoicePopWindow = null;
	private MultiChoicePopWindow mMultiChoicePopWindow = null;

	private View mRootView = null;
	
	
	/**
	 * Drives the fake percentage in ID_TXT_PRGRSS. The background loop wakes every 100 ms and
	 * publishes. onProgressUpdate, on the UI thread, adds 1 only on every Nth tick, and N grows
	 * with the value. Traced roughly: one per tick up to 10 (1 s), every 2nd to 20 (2 s), every
	 * 3rd to 50 (9 s), every 5th to 85 (17.5 s), every 15th to 90 (7.5 s), then every 20th until
	 * it reaches 98.
	 */
	private void countTime()
	{
		mCountTimer = new AsyncTask<Void, Void, Void>()
		{
			private int mGear = 0;

			@Override
			protected Void doInBackground(Void... params)
			{
				// cancel(true) from onProgressUpdate interrupts the sleep; the exception is
				// swallowed and the loop condition then ends the loop.
				while (!isCancelled())
				{
					try
					{
						Thread.sleep(100);
						publishProgress();
					} catch (Exception ex)
					{
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void param)
			{
			}

			@Override
			protected void onCancelled(Void result)
			{
			}

			@Override
			protected void onProgressUpdate(Void... param)
			{
				TextView txtPrgrss = (TextView) findViewById(R.id.ID_TXT_PRGRSS);

				mGear++;
				if (mNowPrgrss < 10)
				{
					mNowPrgrss++;
					txtPrgrss.setText(mNowPrgrss + "%");
				} else if (mNowPrgrss < 20)
				{
					if (mGear % 2 == 0)
					{
						mNowPrgrss++;
						txtPrgrss.setText(mNowPrgrss + "%");
					}
				} else if (mNowPrgrss < 50)
				{
					if (mGear % 3 == 0)
					{
						mNowPrgrss++;
						txtPrgrss.setText(mNowPrgrss + "%");
					}
				} else if (mNowPrgrss < 85)
				{
					if (mGear % 5 == 0)
					{
						mNowPrgrss++;
						txtPrgrss.setText(mNowPrgrss + "%");
					}
				} else if (mNowPrgrss < 90)
				{
					if (mGear % 15 == 0)
					{
						mNowPrgrss++;
						txtPrgrss.setText(mNowPrgrss + "%");
					}
				} else
				{
					if (mGear % 20 == 0)
					{
						mNowPrgrss++;
						txtPrgrss.setText(mNowPrgrss + "%");
					}
				}
				// Clamps at 98 and stops the task, so the fake count never shows 99 or 100.
				if (mNowPrgrss >= 98)
				{
					mNowPrgrss = 98;
					cancel(true);
				}
			}
		};
		mCountTimer.execute();
	}

	/**
	 * Reads the MemTotal line of /proc/meminfo and converts kB to bytes. For 'MemTotal: 3858000
	 * kB', the lower-cased remainder ' 3858000 kb' is cut at 'kb' and trimmed, giving 3858000 ×
	 * 1024 = 3,950,592,000. A read or parse failure, or a missing line, returns the 512 MB
	 * default.
	 */
	@SuppressLint("DefaultLocale")
	private long getTotalMemory()
	{
		long initial_memory = 512L * 1024L * 1024L;

		try
		{
			BufferedReader bufferRead = new BufferedReader(new FileReader(
					"/proc/meminfo"), 4096);

			String info = null;
			while ((info = bufferRead.readLine()) != null)
			{
				info = info.toLowerCase();
				int index = info.indexOf("memtotal:");
				if (index >= 0)
				{
					info = info.substring(index + "memtotal:".length());
					int kbIndex = info.indexOf("kb");
					initial_memory = Long.parseLong(info.substring(0, kbIndex)
							.trim()) * 1024L;
					break;
				}
			}
			bufferRead.close();
		} catch (Exception ex)
		{
		}

		return initial_memory;
	}

	/**
	 * Decides whether a file is small enough for the device's RAM. Up to 512 MB of RAM allows 4
	 * MB, up to 1 GB allows 6 MB and up to 2 GB allows 9 MB; larger devices allow anything under
	 * 20 MB. For example, with 1.5 GB an 8 MB file passes and a 10 MB file fails. File.length
	 * returns 0 for a missing file, so such a file passes.
	 */
	private boolean canOpenFile(String fileName)
	{
		final long KB = 1024;
		final long MB = 1024 * KB;

		boolean bRet = true;
		long ms = getTotalMemory();
		long size;

		try
		{
			File f = new File(fileName);
			size = f.length();
		} catch (Exception ex)
		{
			return false;
		}

		if (ms <= 512 * MB)
		{
			if (size > 4 * MB)
			{
				bRet = false;
			}
		} else if (ms <= 1 * 1024 * MB)
		{
			if (size > 6 * MB)
			{
				bRet = false;
			}
		} else if (ms <= 2 * 1024 * MB)
		{
			if (size > 9 * MB)
			{
				bRet = false;
			}
		} else
		{
			// Only this top tier uses >=, so exactly 20 MB is refused here, while exactly 9 MB
			// still passes on a 2 GB device.
			if (size >= 20 * MB)
			{
				bRet = false;
			}
		}

		return bRet;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		adddg = this;
		setContentView(R.layout.draw_dwg);

		// 在这个地方保持屏幕常亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		//设置当前Activity横竖屏
		orientation = getRequestedOrientation();
		// Locks the screen to its current orientation, using portrait for any other value, so the
		// orientation stays fixed while the drawing loads; the saved orientation is restored when
		// broadcast 1003 arrives.
		setScreenType = getResources().getConfiguration().orientation;
		if (Configuration.ORIENTATION_LANDSCAPE == setScreenType)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if(Configuration.ORIENTATION_PORTRAIT == setScreenType)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	//当前为竖屏
		}else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	//当前为竖屏
		}
		
		// The ring in tasks_view runs from 0 to 100 on its own thread, independent of the real
		// load, and hides itself at 100.
		mTotalProgress = 100; // 进度条的总进度
        mCurrentProgress = 0; // 进度条的初始进度
        mTasksView = (TasksCompletedView) findViewById(R.id.tasks_view);
        mTasksView.setProgress(mCurrentProgress);
        //开启一个线程来进行进度的更新
        new Thread(new ProgressRunable()).start();
        
		// 获取屏幕的高宽
		iscreenWidth = getWindowManager().getDefaultDisplay().getWidth();
		iscreenHeight = getWindowManager().getDefaultDisplay().getHeight();

		// 获取画布
		viewRender = (ViewRender) findViewById(R.id.ID_VIEW_RENDER);
		// 图纸触摸事件，缩放，移动
		mGestureDetector = new GestureDetector(this, new CADOnGestureListener());
		mGestureDetector.setIsLongpressEnabled(true);
		
		id_dwg_range_arrow = (ImageView) findViewById(R.id.id_dwg_range_arrow);
		// The magnifier image gets its own touches, so onTouch can tell a drag of
		// id_dwg_range_arrow from a touch on the drawing.
		id_dwg_range_arrow.setOnTouchListener(this);

		// 初始化CAD库
		if (cadmini.getnumRefs() >= 1)
		{
			cadmini.close();
		} else
		{
			cadmini.init();
		}

		// 启用服务更新字体状态
		Intent svrIntent = new Intent(this, ServiceOdaCad.class);
		// Type 1003 starts ServiceOdaCad's font-state update; onDestroy sends type 1005 to the
		// same service.
		svrIntent.putExtra("com.melsalio.SQ.START_SERVICE_TYPE", 1003);
		startService(svrIntent);

		// 收到图纸文件
		Intent intent = getIntent();
		// The explicit extra is tried first; otherwise the intent's data string is URL-decoded, so
		// '%20' becomes a space.
		dwgFile = intent.getStringExtra("com.melsalio.SQ.DWG_FILE");
		if (dwgFile == null || dwgFile.length() == 0)
		{
			dwgFile = intent.getDataString();
			dwgFile = Uri.decode(dwgFile); //或取图纸的路径
		}

		// 如果没有图纸文件，转到图纸扫描界面
		if (dwgFile == null)
		{
			String str = getApplicationContext().getResources().getString(R.string.id_openFileType);
			showToastMsg(toast, this, str, Toast.LENGTH_SHORT);
			Intent fileListIntent = new Intent(ActivityDrawDwg.this,
					ActivityFileList.class);
			startActivity(fileListIntent);
			finish();
		} 
		else  // 有图纸文件
		{
			int index = dwgFile.indexOf("//");
			if (index > 0)
			{
				dwgFile = dwgFile.substring(index + 2);
			}
			
			//检查图纸文件类型
			if (!checkFileType(dwgFile))
			{
				String str = getApplicationContext().getResources().getString(R.string.id_openFileType);
				showToastMsg(toast, this, str, Toast.LENGTH_SHORT);
				Intent fileListIntent = new Intent(ActivityDrawDwg.this,
						ActivityFileList.class);
				startActivity(fileListIntent);
				finish();	
			} else
			{
				File file = new File(dwgFile);
				// Files over 3 MB still open, but they get a size warning and openFile's fixed
				// option set (b5M). The toast shows whole MB: 5,500,000 bytes → 5371 KB → 5 M.
				if (file.length() > 3*1024*1024)
				{
					String str = getApplicationContext().getResources().getString(R.string.file_size_max);
					str =str+(int)(file.length() / 1024)/1024+"M ";
					showToastMsg(toast, this, str, Toast.LENGTH_SHORT);
				}
				
				// Restarts the device request chain at list 1 for each newly opened drawing.
				iDwgLinkDeviceList = 1;
				String fileName = new File(dwgFile).getName();
				initActionBar(fileName);//设置当前标题
				
				//去掉文件名后缀
				dwgFileName=fileName.substring(0,fileName.indexOf("."));
				openFile(dwgFile, intent.getStringExtra("com.melsalio.listcode"), file.length() > 3*1024*1024);
			}
		}

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		viewRender = (ViewRender) findViewById(R.id.ID_VIEW_RENDER);
		viewRender.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A new Timer is created on each resume; MyTimerTask and uploadFile schedule their polls
		// on whichever Timer this field holds.
		timer = new Timer();
		viewRender = (ViewRender) findViewById(R.id.ID_VIEW_RENDER);
		viewRender.onResume();
	}

	@Override
	protected void onRcvBroadcastMsg(Context context, Intent intent)
	{
		super.onRcvBroadcastMsg(context, intent);
		// Dispatches on the broadcast type. 1002 shows render_fail and closes, 1006 reports a font
		// update and 1003 completes loading. 1013 sends one device request and 1014 handles its
		// answer. Any other type only hides the progress layout.
		View layoutPrgrss = findViewById(R.id.ID_LAYOUT_PRGRSS);
		int message_type = intent.getIntExtra(
				"com.melsalio.SQ.BroadcastActivity.BROADCAST_TYPE", 0);

		if (message_type == 1002)
		{
			layoutPrgrss.setVisibility(View.GONE);

			// Either the OK button or cancelling the box closes the activity.
			DialogInterface.OnClickListener hClick = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					ActivityDrawDwg.this.finish();
				}
			};
			DialogInterface.OnCancelListener hCancel = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					ActivityDrawDwg.this.finish();
				}
			};
			messageBox(getString(R.string.app_name),
					getString(R.string.render_fail), R.drawable.ic_launcher,
					getString(R.string.ok), null, null, hClick, hCancel);
		}else if (message_type == 1006)
		{
			layoutPrgrss.setVisibility(View.GONE);
			String str = getApplicationContext().getResources().getString(
					R.string.font_updated);
			showToastMsg(toast, this, str, Toast.LENGTH_SHORT);
		}else if (message_type == 1003) //图纸完成载入执行界面
		{
			layoutPrgrss.setVisibility(View.GONE);
			//设置图纸触摸事件监听
			viewRender.setOnTouchListener(this);
			RenderOver = true;

			// Converted files, whose name contains '_t3', skip the conversion check, so IsTz stays
			// false and their convert entry stays hidden.
			if (dwgFileName.indexOf("_t3") == -1)
			{
				// Runs on the thread pool, so reading the first line does not wait behind serial
				// AsyncTasks such as taskcheck.
				tzTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						dwgFile);
			} 
			//恢复原来的旋转方向
			setRequestedOrientation(orientation);
			layoutPrgrss.setVisibility(View.GONE);
			
			//联网查询行业设备清单
			AsyncTask<Void, Void, Void> taskcheck = new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... params)
				{
					try
					{
						// Matches from a previous round are dropped before the list is rebuilt.
						if (!dwgDeviceShowListNum.isEmpty())
						{
							dwgDeviceShowListNum.clear();
						}
						// Only the first round (list 1) reads names from the drawing and builds
						// the request; rounds 2 and 3 reuse the request and the names left over by
						// dwgDeviceCompare.
						if (iDwgLinkDeviceList <= 1)// 第一次连接则加载数据 后面依次连接第2 3堆设备
						{
							if (!dwgDeviceList.isEmpty())
							{
								dwgDeviceList.clear();
							}
							
							if (dwgDeviceList.isEmpty())
							{
								cadmini.getDeviceList(dwgDeviceList);
							}
							
							odaDeviceList.clear();
							if (ActivityDrawDwg.this.bDwgDeviceNet
									&& !dwgDeviceList.isEmpty())
							{
								// The request XML is built only when the client is first created,
								// so it is built at most once per activity instance.
								if (Asyncclient == null)
								{
									Asyncclient = new AsyncHttpClient();
									AsyncparamsPost = new RequestParams();
									
									String reqXml = "<root>   <r i='or'>";
									String strtemp = "";
									String strtempBuf = "";
									ArrayList<String> dwgDeviceListTempB = new ArrayList<String>();
									for (int it = 0; it < dwgDeviceList.size(); it++)
									{
										strtemp = dwgDeviceList.get(it);
										strtemp = strtemp.toUpperCase();// 将字符串中的小写字符转换成大写字符。
										// Skips empty names and single-character names that are a
										// digit or a letter once upper-cased; the length test
										// comes first, so charAt(0) is never read on an empty
										// string.
										if (strtemp.length() == 0 || strtemp.length() <= 1 &&( (strtemp.charAt(0) >= '0'
												&& strtemp.charAt(0) <= '9') || (strtemp
												.charAt(0) >= 'A' && strtemp
												.charAt(0) <= 'Z')))
										{
											continue;
										}
										
										//过滤掉字符串中的英文 数字
										char strchar;
										// Removes ASCII digits, upper-case letters and the
										// characters < > & so the name can sit inside the XML;
										// 'LED灯A1' becomes '灯'. None of these characters is
										// special in a regex, so replaceAll removes each one
										// literally. ist-- then re-checks the index that now holds
										// the following character.
										for (int ist=0;ist < strtemp.length();ist++)
										{
											strchar = strtemp.charAt(ist);
											if ((strchar >= '0'&&strchar <= '9')||(strchar >= 'A'&&strchar <= 'Z')
													||(strchar == '<') || (strchar == '>') ||(strchar == '&'))//过滤英文 数字及 < > &
											{
												String newchar = "" + strchar;
												strtemp = strtemp.replaceAll(newchar, "");
												ist--;
											}
											
										}
										
										// Drops names already taken or contained in the
										// concatenation of taken names: after '水泵' is taken, a
										// later '泵' is skipped. The buffer test can also match a
										// name that spans two earlier names.
										if(strtemp.length() <= 0 || dwgDeviceListTempB.contains(strtemp)||strtempBuf.indexOf(strtemp) >= 0)
										{
											continue;
										}
										strtempBuf +=strtemp;
										
										dwgDeviceListTempB.add(strtemp);
										reqXml += "    <goods_name op='like'>"
												+ strtemp + "</goods_name>";
									}
									reqXml += "  </r> </root>";
									dwgDeviceList.clear();
									// From here on, dwgDeviceList holds only the filtered names
									// that dwgDeviceCompare matches against product names.
									dwgDeviceList = dwgDeviceListTempB;
									
									try
									{   
										AsyncparamsPost.put("reqxml",reqXml);
									} catch (Exception ex)
									{
										ex.printStackTrace();
									}
								}
							}
						}
						// 设备清单加载中 取请求玩家百度搜索对比连接参数
						Intent intent = new Intent("com.melsalio.SQ.BROADCAST_MESSAGE");
						intent.putExtra(
								"com.melsalio.SQ.BroadcastActivity.BROADCAST_TYPE",
								1013);
						sendBroadcast(intent);
					}catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result)
				{
				}
			};
			taskcheck.execute();
		}else if (message_type == 1013) //完成设备清单加载后执行连接网址 取系统管理员配置参数
		{
			if (dwgDeviceList.isEmpty())
			{
				return;
			}
			
			if (bDwgDeviceNet)
			{
				if (Asyncclient == null)
				{
					Asyncclient = new AsyncHttpClient();
					AsyncparamsPost = new RequestParams();
				}
				// iDwgLinkDeviceList, from 1 to 3, selects which list receives the same request.
				Asyncclient.post(DEVICE_LINK + iDwgLinkDeviceList,
						AsyncparamsPost, new AsyncHttpResponseHandler()
						{
							@Override
							@Deprecated
							public void onSuccess(int statusCode,
									Header[] headers, byte[] content)
							{
								InputStream httpStream = new ByteArrayInputStream(content);
								OdaDevicePro.dwgNetDeviceList = true;// 表示待处理比对设备清单待处理
								OdaDevicePro tempOdaDevicePro = DataParser.parseXml(httpStream,
										OdaDevicePro.class);

								Intent intent = new Intent(
										"com.melsalio.SQ.BROADCAST_MESSAGE");
								if (tempOdaDevicePro != null)
								{
									// An mRet of '1' counts as success: the answer is matched
									// against the drawing's names and the list is marked loaded. A
									// 1014 broadcast follows in every case, so the chain moves on.
									if (tempOdaDevicePro.getmRet().equals("1"))
									{
										// 成功
										intent.putExtra("send_result", 1);
										ActivityDrawDwg.this.dwgDeviceCompare();
										ActivityDrawDwg.this.mDeviceListLoad = true;
									} else
									{
										// 失败
										intent.putExtra("send_result", 0);
									}
								} else
								{
									// 失败
									intent.putExtra("send_result", 0);
								}
								intent.putExtra(
										"com.melsalio.SQ.BroadcastActivity.BROADCAST_TYPE",
										1014);
								thisActivity.sendBroadcast(intent);
							}

							@Override
							public void onProgress(int bytesWritten,int totalSize) {}
							
							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] bytes, Throwable throwable)
							{
								Intent intent = new Intent(
										"com.melsalio.SQ.BROADCAST_MESSAGE");
								intent.putExtra(
										"com.melsalio.SQ.BroadcastActivity.BROADCAST_TYPE",
										1014);
								intent.putExtra("send_result", 0);
								thisActivity.sendBroadcast(intent);
							}
						});

			} else
			{
				layoutPrgrss.setVisibility(View.GONE);
			}
		}else if (1014 == message_type) //完成取得设备清单数据在百度中有无搜索
		{
			if (bDwgDeviceNet)
			{
				// Advances from 1 to 2 to 3, sending one 1013 per list; after list 3 the chain
				// ends in the else branch.
				if (iDwgLinkDeviceList+1 <= 3)
				{
					iDwgLinkDeviceList++;
					Intent intent2 = new Intent("com.melsalio.SQ.BROADCAST_MESSAGE");
					intent2.putExtra("com.melsalio.SQ.BroadcastActivity.BROADCAST_TYPE",
							1013);
					sendBroadcast(intent2);
				} else
				{
					// 下载 设置页系统管理员是否允许连接百度搜索
					if (Asyncclient != null&& !dwgDeviceShowListNum.isEmpty())
					{
						Asyncclient.post(
								"http://devices.example/gsinf/fl.php?m=var&c=VAR_Show_MP2688",
								new AsyncHttpResponseHandler()
								{
									@Override
									@Deprecated
									public void onSuccess(int statusCode, Header[] headers, byte[] content)
									{
										try
										{
											InputStream httpStream = new ByteArrayInputStream(content);
											XmlPullParser xmlParse = Xml.newPullParser();

											xmlParse.setInput(httpStream,"utf-8");
											int event = xmlParse.getEventType();
											String name = "";
											// Remembers the last start-tag name and reads the text
											// that follows it. Only text under VAR_Show_MP2688
											// changes bLinkBaiDuSearch: '1' sets it, and any other
											// non-blank value clears it.
											while (XmlPullParser.END_DOCUMENT != event)
											{
												switch (event)
												{
												case XmlPullParser.START_TAG:
													name = xmlParse.getName();
													break;
												case XmlPullParser.END_TAG:
													break;
												case XmlPullParser.TEXT:
													String value = xmlParse.getText().trim();
													if (value.length() != 0)
													{
														if (name.equals("VAR_Show_MP2688"))
														{
															if (value.equals("1"))
															{
																// 开启查询后要做的事情
																bLinkBaiDuSearch = true;
															} else
															{
																// 关闭查询后要做的事情
																bLinkBaiDuSearch = false;
															}
														}
													}
													break;
												}
												event = xmlParse.next();
											}// end while

											Intent intent = new Intent("com.melsalio.SQ.BROADCAST_MESSAGE");
											intent.putExtra("com.melsalio.SQ.BroadcastActivity.BROADCAST_TYPE",1015);
											intent.putExtra("bLinkBaiDuSearch",bLinkBaiDuSearch);
											thisActivity.sendBroadcast(intent);
										} // end try
										catch (Exception e) {}
									}

									@Override
									public void onProgress(int bytesWritten,
											int totalSize)
									{
									}
									
									@Override
									public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable)
									{
									}
								});
					}
					// Marked loaded even when no setting request was sent, so the dialog switches
					// from 'loading' to 'none found'.
					mDeviceListLoad = true;
				}
			}
			
			// If the device dialog is open, its list is rebuilt with the same three states as
			// showDialog: matched products with prices, device_list_pro_no once loading has ended,
			// or device_list_pro_load while requests are still running.
			if (builder != null && builder.isShowing())
			{
				mapDialogLists = new ArrayList<HashMap<String, Object>>();
				if (!dwgDeviceShowListNum.isEmpty()) 
				{
					for (int i = 0; i < dwgDeviceShowListNum.size(); i++) 
					{
						HashMap<String , Object> map = new HashMap<String , Object>();
						map.put("name", odaDeviceList.get(dwgDeviceShowListNum.get(i)).getproName());
						map.put("much", getString(R.string.device_list_pro_price_p)+ odaDeviceList.get(dwgDeviceShowListNum.get(i)).getproPrice());
						mapDialogLists.add(map);
					}
				}else if (mDeviceListLoad) 
				{
					HashMap<String , Object> map = new HashMap<String , Object>();
					map.put("name", getString(R.string.device_list_pro_no));
					map.put("much", "");
					mapDialogLists.add(map);
				} else {
					HashMap<String , Object> map = new HashMap<String , Object>();
					map.put("name", getString(R.string.device_list_pro_load));
					map.put("much", "");
					mapDialogLists.add(map);
				}
				adapterDialog = new SimpleAdapter(this,
						mapDialogLists,
						R.layout.devicelistdialog_item,
						new String[] { "name", "much" },
						new int[] { R.id.textView,R.id.textViewMuch });
				lvDialog.setAdapter(adapterDialog);
			}

		} else
		{
			layoutPrgrss.setVisibility(View.GONE);
		}

	}

	@Override
	public void onDestroy()
	{
		if (toast != null)
		{
			toast.cancel();
		}
		super.onDestroy();
		// Releases the drawing in cadmini; the service receives 1005 only when bOpenDwgFromSelf is
		// false.
		cadmini.close();//关闭图纸文件

		if (!bOpenDwgFromSelf)
		{
			Intent svrIntent = new Intent(getApplicationContext(),
					ServiceOdaCad.class);
			svrIntent.putExtra("com.melsalio.SQ.START_SERVICE_TYPE",
					1005);
			getApplicationContext().startService(svrIntent);
		}

		// The flag is reset, then the whole process is killed, which also discards the static
		// lists (tcList, bjList and the device lists).
		bOpenDwgFromSelf = false;
		//结束当前进程
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	 
	
	 
	// 根据图纸首行的版本标记判断是否显示天正转换
	private AsyncTask<String, Integer, Boolean> tzTask = new AsyncTask<String, Integer, Boolean>()
	{
		// Opens the drawing as text and reads its first line. A line containing either of the two
		// version markers gives false; any other line, or an empty file, gives true; a read error
		// gives false. onPostExecute stores the result in IsTz on the UI thread.
		@Override
		protected Boolean doInBackground(String... params)
		{
			boolean bReturnResult = false;
			FileInputStream fis = null;
			DataInputStream dis = null;
			BufferedReader reader = null;
			String lineTxt = null;
			try {
				File file = new File(params[0]);
				fis = new FileInputStream(file);
				dis = new DataInputStream(fis);
				
				reader = new BufferedReader(new InputStreamReader(
						dis));
				lineTxt = reader.readLine();

				if (lineTxt != null)
				{
					if (lineTxt.indexOf("AC1014") != -1
							|| lineTxt.indexOf("AC1027") != -1)
					{
						bReturnResult = false;
					}else 
					{
						bReturnResult = true;
					}}
				else
				{
					bReturnResult = true;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				bReturnResult = false;
			}finally
			{
				try {
					if (fis != null) {
						fis.close();
					}
					if (dis != null) {
						dis.close();
					}
					if (reader != null) {
						reader.close();
					}
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				
			}
			return bReturnResult;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// IsTz is read when the popup menu opens in onClick; initActionBar runs in onCreate
			// before this task starts, so its own IsTz check sees false.
			IsTz = result;
		}
		
		 
	};

	/**
	 * Shows or hides the 180 px magnifier image. When shown, its top-left is placed so the touch
	 * point sits 30 px inside the bottom-right corner: a touch at raw (500, 800) gives (350, 650).
	 * Without an event it goes to the screen centre. The chosen point is passed to cadmini through
	 * viewRange.
	 */
	private void setImageRangeArrowShow(MotionEvent event ,boolean show)
	{
		// Restarts the redraw throttle, so the next drag redraw waits 100 ms.
		trouchtime = System.currentTimeMillis();
		
		 if (show)
		{
			layoutMagnifier = new FrameLayout.LayoutParams(ARROW_WIDTH_HEIGHT, ARROW_WIDTH_HEIGHT);
			fArrowX = (iscreenWidth / 2);
			fArrowY = iscreenHeight/2;
			if (event != null) //有触摸事件时按触点定位，否则放在屏幕中心
			{
				fArrowX = event.getRawX() -ARROW_WIDTH_HEIGHT+TOUCH_ARROW_WIDTH_HEIGHT;
				fArrowY = event.getRawY()- ARROW_WIDTH_HEIGHT+TOUCH_ARROW_WIDTH_HEIGHT;
			}
			
			layoutMagnifier.setMargins((int)fArrowX, (int)fArrowY,(int)fArrowX+ARROW_WIDTH_HEIGHT,(int) fArrowY+ARROW_WIDTH_HEIGHT);
			id_dwg_range_arrow.setLayoutParams(layoutMagnifier);
			id_dwg_range_arrow.setVisibility(View.VISIBLE);
			viewRange(fArrowX, fArrowY);
			
			// 下面的作用是处理当只移动一点距离或不移动时也能在small放变展示图
			DownOX = fArrowX;
			DownOY = fArrowY;
		}else
		{
			// Hiding leaves magnifier mode, sends the same -1,-1 pair that the other close paths
			// send, and resets both magnifier flags.
			mode = 0;
			id_dwg_range_arrow.setVisibility(View.GONE);
			viewRange(-1,-1);
			
			bRangeArrowIsOpen = false;
			bViewRangeStatus = true;
		}
	}
	
	/**
	 * Moves the magnifier during a drag, but only when more than 100 ms have passed and the finger
	 * moved at least 9 px on either axis since the last redraw. After 200 ms, a 5 px move is
	 * ignored and a 12 px move redraws.
	 */
	private void setImageRangeArrow(MotionEvent event )
	{
		//间隔xxx毫秒,移动超过x个像素才重绘界面 
		if ((System.currentTimeMillis() - trouchtime > iTimerShowArrow)
				&& (Math.abs((int) (event.getRawX() - fDownOX)) >= iMoveSizeReDrawArrow
						|| Math.abs((int) (event.getRawY() - fDownOY)) >= iMoveSizeReDrawArrow))

		{
			trouchtime =  System.currentTimeMillis();
			fDownOX = event.getRawX();
			fDownOY = event.getRawY();
			fArrowX = event.getRawX() -ARROW_WIDTH_HEIGHT+TOUCH_ARROW_WIDTH_HEIGHT;
			fArrowY = event.getRawY()- ARROW_WIDTH_HEIGHT+TOUCH_ARROW_WIDTH_HEIGHT;
			layoutMagnifier.setMargins((int)fArrowX, (int)fArrowY,(int) fArrowX+ARROW_WIDTH_HEIGHT,(int) fArrowY+ARROW_WIDTH_HEIGHT);
			id_dwg_range_arrow.setLayoutParams(layoutMagnifier);
			viewRange(fArrowX, fArrowY);
			// 下面的作用是处理当只移动一点距离或不移动时也能在small放变展示图
			DownOX = fArrowX;
			DownOY = fArrowY;
		}
	}
	
	/**
	 * True from ACTION_DOWN until the finger moves 8 px or grabs the magnifier; on ACTION_UP a
	 * value that is still true counts as a tap that toggles the action bar.
	 */
	private boolean bTouchDown = false;
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// The gesture detector sees each event first, so onDoubleTap can set mode 3 on the second
		// tap's DOWN before the switch below runs; its return value is ignored.
		if (mGestureDetector.onTouchEvent(event))
		{
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			bTouchDown = true;
			mFirstX = event.getRawX();
			mFirstY = event.getRawY();
			DownOX = mFirstX;
			DownOY = mFirstY;
			// Touching the magnifier image enters drag mode 5 and does not count as a tap;
			// touching the drawing while in mode 5 leaves that mode and clears the range view.
			if (bRangeArrowIsOpen)
			{
				if (v.getId() == R.id.id_dwg_range_arrow)
				{
					mode = 5;
					bTouchDown = false;
				} else if(mode == 5)
				{
					mode = 0;
					viewRange(-1,-1);
				}
			}
			if (mode == 5)
			{
				fDownOX = event.getRawX();
				fDownOY = event.getRawY();
				id_dwg_range_arrow.setVisibility(View.VISIBLE);
				setImageRangeArrow(event);
			} else if(mode != 3) //不在双击缩放模式下
			{
				mode = 1;					//按下事件
			}
			break;
			
		case MotionEvent.ACTION_UP:
			// A tap with the magnifier closed toggles the action bar.
			if (bTouchDown && !bRangeArrowIsOpen)
			{
				//点击鼠标时执行事件
				setActionBarVis(true);//按下后抬起
			}else if (mode == 5)
			{
				setImageRangeArrowShow(event,true);
				break;
			} else if (mode == 1)
			{

			}
			mode = 0;
			break;
			
		case MotionEvent.ACTION_MOVE:////滑动事件 (用户移动距离判断后且不是缩放才执行)
			// Moving 8 px or more from the current anchor ends tap detection.
			if (Math.abs(event.getRawX() - mFirstX) >= 8 || Math.abs(event.getRawY() - mFirstY) >= 8)
			{
				if (bTouchDown && mode != 5)
				{
					bTouchDown = false;
				} 
			}
			if (mode == 5)
			{
				setImageRangeArrow(event);
				break;
			} else if (mode == 2)
			{
				// Pinch: zooms only when the spacing changed by more than 1 px, using the ratio to
				// the last spacing, which then becomes the new base. 200 → 230 px zooms by 1.15,
				// and the next step compares against 230.
				float newDist = spacing(event);//计算两个触点的距离
				if (newDist > oldDist + 1)
				{
					zoom(newDist / oldDist);
					oldDist = newDist;
					
				} else if (newDist < oldDist - 1)
				{
					zoom(newDist / oldDist);
					oldDist = newDist;
				}
			} else if (mode == 1)
			{
				// Pans by the movement since the last event, then resets the anchor, so each call
				// carries only the increment.
				dolly(event.getRawX() - mFirstX,event.getRawY() - mFirstY);
				mFirstX = event.getRawX();
				mFirstY = event.getRawY();
			}
			break;
			
		case MotionEvent.ACTION_POINTER_DOWN: ////多点触摸   (用户多点移动屏幕)
			// A second finger clears the range view and leaves magnifier mode, because the pinch
			// takes over.
			if (bRangeArrowIsOpen)
			{
				viewRange(-1, -1);
				if (mode == 5)
				{
					mode = 0;
				}
			}
			oldDist = spacing(event);
			mode = 2;
			break;
		 
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one of two fingers returns to mode 0, so the remaining finger does not pan
			// until a new ACTION_DOWN.
			mode = 0;
			break;
		}
		// Every event is consumed, so the view keeps receiving the rest of the gesture.
		return true;
	}

	
	
	/**
	 * The call is queued to viewRender instead of running on the UI thread; bViewRangeStatus gets
	 * the result when the queued call runs, not when this method returns.
	 */
	private void viewRange(final float x, final float y)
	{
		viewRender.queueEvent(new Runnable()
		{
			public void run()
			{
				bViewRangeStatus = cadmini.viewRange(x, y);
			}
		});
	}
	
	/**
	 * factor is a ratio: above 1 for a spreading pinch, below 1 for a closing one, and 3 for a
	 * double tap.
	 */
	private void zoom(final float factor)
	{

		viewRender.queueEvent(new Runnable()
		{
			public void run()
			{
				cadmini.zoom(factor);
			}
		});
	}

	public void setLayerCheck(final long id, final int off)
	{

		viewRender.queueEvent(new Runnable()
		{
			public void run()
			{
				cadmini.setLayerCheck(id, off);
			}
		});
	}

	/**
	 * After switching the layout, the renderer is created again at the current surface size within
	 * the same queued call.
	 */
	public void setLayout(final String layout)
	{

		viewRender.queueEvent(new Runnable()
		{
			public void run()
			{
				cadmini.setLayout(layout);
				Rect rect = viewRender.getHolder().getSurfaceFrame();
				cadmini.createRenderer(rect.width(), rect.height());
			}
		});
	}

	private void dolly(final float x, final float y)
	{
		viewRender.queueEvent(new Runnable()
		{
			public void run()
			{
				cadmini.dolly(x, y);
			}
		});
	}

	
	/**
	 * Fits the whole drawing back into view; the reset button calls this.
	 */
	private void zoomExtents()
	{
		viewRender = (ViewRender) findViewById(R.id.ID_VIEW_RENDER);
		viewRender.queueEvent(new Runnable()
		{
			public void run()
			{
				cadmini.zoomExtents();//重现布局
			}
		});
	}

	
	//打开图纸文件
	private void openFile(final String file, final String fontListCode,final boolean b5M)
	{
		// The font lookup path is set before the background open starts.
		cadmini.setFontFillPath(FileUtil.getSDPath()+"/MiniCAD/font/");

		new AsyncTask<String, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(String... params)
			{
				boolean br = false;
				// Files over 3 MB always get the same fixed option set. Smaller files take their
				// options from the 'pushcheck' preferences: getAllFont true maps to
				// setOpenAllFont(0), and getRetrograde true sets retrograde to 1 with blocks,
				// linear and line width set to 0.
				if (b5M)
				{
					cadmini.setOpenAllFont(1);
					cadmini.setOpenRetrograde(0);
					cadmini.setOpenDrawBlocks(1);
					cadmini.setOpenlinear(1);
					cadmini.setOpenLineWidth(1);
				} else
				{
					utilfont = new SharedPreferencesUtil("pushcheck", ActivityDrawDwg.this);
					if (utilfont.getAllFont())
					{
						cadmini.setOpenAllFont(0);
					} else
					{
						cadmini.setOpenAllFont(1);
					}
					if (utilfont.getRetrograde())
					{
						cadmini.setOpenRetrograde(1);
						cadmini.setOpenDrawBlocks(0);
						cadmini.setOpenlinear(0);
						cadmini.setOpenLineWidth(0);
					} else
					{
						cadmini.setOpenRetrograde(0);
						cadmini.setOpenDrawBlocks(1);
						cadmini.setOpenlinear(1);
						cadmini.setOpenLineWidth(1); 
					}

				}
				// params[1] is the intent's listcode extra, which DataParser turns into a font
				// file list; a false return from open shows file_open_fail, and the box closes the
				// activity on OK or cancel.
				br = cadmini.open(params[0], DataParser.parseFontFileList(
						params[1], ActivityDrawDwg.this));
				return br;
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				if(!result)
				{
					findViewById(R.id.ID_LAYOUT_PRGRSS).setVisibility(View.GONE);
					
					DialogInterface.OnClickListener hClick = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							ActivityDrawDwg.this.finish();
						}
					};
					DialogInterface.OnCancelListener hCancel = new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							ActivityDrawDwg.this.finish();
						}
					};
					messageBox(getString(R.string.app_name), getString(R.string.file_open_fail), R.drawable.ic_launcher, getString(R.string.ok), null,null, hClick, hCancel);
				}else {
					viewRender.openFileFinish();//启动渲染线程
				}

			}
		}.execute(file, fontListCode);
	}

	 // 同时触屏
    private float spacing(MotionEvent event) 
    {
    	// Distance between the first two pointers in view coordinates: (100,100) and (400,500)
    	// give 500. With only one pointer getX(1) throws and 0 is returned.
    	float fx = 0,fy = 0;
    	try {
			   fx = event.getX(0) - event.getX(1);
	           fy = event.getY(0) - event.getY(1);
	            
	            return (float) Math.sqrt(fx *fx + fy*fy);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
    	
       
    }
    
	/**
	 * Double-tap handling for the drawing; it shares mode with onTouch.
	 */
	class CADOnGestureListener extends
			GestureDetector.SimpleOnGestureListener
	{
		@Override
		public void onLongPress(MotionEvent e) 
		{
		}
		
		/**
		 * Fires on the second tap's DOWN: closes the magnifier, enters mode 3 and resets the event
		 * counter.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) 
		{
			if (bRangeArrowIsOpen)
			{
				setImageRangeArrowShow(e,false);
			}
			mode = 3;
			doublezoom = 0;
			return false;
		}

		/**
		 * Counts the second tap's events. A DOWN gives 1 and keeps mode 3, and a MOVE switches to
		 * panning mode 1. An UP arriving as event 2 or later with mode still 3 zooms by 3 and
		 * returns to mode 0. So a double tap that lifts zooms in, while a double tap that drags
		 * pans.
		 */
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) 
		{
			doublezoom++;
			switch (e.getAction() & MotionEvent.ACTION_MASK)
			{
			case MotionEvent.ACTION_DOWN:
				mode = 3;
				break;
			case MotionEvent.ACTION_MOVE:////滑动事件 (用户移动距离判断后且不是缩放才执行)
				mode = 1;
				break;
			case MotionEvent.ACTION_UP:
				if (doublezoom >= 2 && mode == 3)
				{
					
					zoom(3);
					doublezoom = 0;
					mode = 0;
					return true;
				}
				break;
			}
			return false;
		}
	}

	private void initPopWindowDialog()
	{
		mRootView = findViewById(R.id.ID_VIEW_DWG);
		
	}

	/**
	 * Opens the layout picker (single choice over bjList) or the layer picker (multi choice over
	 * txList with the given states); any other id does nothing.
	 */
	public void showPopWindow(int itemID,boolean[] booleans)
	{
		initPopWindowDialog();

		if (R.id.id_dwgtoobar_layspace == itemID)
		{
			mSingleChoiceB = mSingleChoiceID;
			mSingleChoicePopWindow = new SingleChoicePopWindow(ActivityDrawDwg.this, mRootView, bjList);
			mSingleChoicePopWindow.setSelectItem(mSingleChoiceID);//选中当前布局
			mSingleChoicePopWindow.show(true);
		}else if (R.id.id_dwgtoobar_sellayer == itemID)
		{
			mMultiChoicePopWindow  = new MultiChoicePopWindow(ActivityDrawDwg.this,mRootView,txList,booleans);
			mMultiChoicePopWindow.show(true);
		}
	}
	
	
	/**
	 * The screen size is read again and the magnifier and menus are closed, because their
	 * positions came from the old size.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// 获取界面的高宽
		iscreenWidth = getWindowManager().getDefaultDisplay().getWidth();
		iscreenHeight = getWindowManager().getDefaultDisplay().getHeight();
		
		setArrowIsClose();
		closePopArrowMenu(false);
   }
	
	/**
	 * Wires this activity as click listener for the top bar and toolbar, sets the title, and
	 * builds the 300 px wide popup menu opened by id_other_menu. Always returns 0.
	 */
	private int initActionBar(String title) 
	{
		id_action_s_bar = (RelativeLayout) findViewById(R.id.id_action_s_bar);
		findViewById(R.id.back_home).setOnClickListener(this);
		findViewById(R.id.id_other_menu).setOnClickListener(this);
		
		findViewById(R.id.id_dwgtoobar_reset).setOnClickListener(this);
		findViewById(R.id.id_dwgtoobar_sellayer).setOnClickListener(this);
		findViewById(R.id.id_dwgtoobar_layspace).setOnClickListener(this);
		findViewById(R.id.id_dwgtoobar_range).setOnClickListener(this);//放大镜
		
		TextView id_dwg_title = (TextView)findViewById(R.id.id_dwg_title);
		id_dwg_title.setText(title);
		if (IsTz) 
		{
			findViewById(R.id.id_dwgtoobar_tzzh).setVisibility(View.VISIBLE);
			findViewById(R.id.id_dwgtoobar_tzzh_line).setVisibility(View.VISIBLE);
		}
		
		popupView = View.inflate(this, R.layout.dwg_menu_pop,null);
		popup = new PopupWindow(popupView, 300,FrameLayout.LayoutParams.WRAP_CONTENT);
		popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.dwg_menu_pop_bar));
		popup.setAnimationStyle(R.style.popup_anim);
		popupView.findViewById(R.id.id_dwgtoobar_tzzh).setOnClickListener(this);
		popupView.findViewById(R.id.id_dwgtoobar_range_cancel).setOnClickListener(this);
		popupView.findViewById(R.id.id_dwgtoobar_share).setOnClickListener(this);
		popupView.findViewById(R.id.id_dwgtoobar_device).setOnClickListener(this);
		popupView.findViewById(R.id.id_dwgtoobar_refresh).setOnClickListener(this);
		popup.setFocusable(true);
		 // 设置允许在外点击消失
		popup.setOutsideTouchable(true);
		return 0;  
	}
	
	/**
	 * Back first hides the action bar and popup if they are shown, and otherwise finishes; menu
	 * toggles the bar. Back returns false and every other key returns true.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		boolean bReturn = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (id_action_s_bar.getVisibility() == View.VISIBLE)
			{
				popup.dismiss();
				id_action_s_bar.setVisibility(View.GONE);
			}else
			{
				finish();
			}
			bReturn = false;
			break;

		case KeyEvent.KEYCODE_MENU:
			setActionBarVis(true);
			break;
		}
		return bReturn;
	}
	
	/**
	 * Replaced on each onResume; polls are scheduled on whichever Timer the field holds at that
	 * moment.
	 */
	private Timer timer = new Timer();
	/**
	 * Runs on the Timer thread. When nu.checkNetworkState passes, it asks the server whether
	 * conversion is done and, if so, downloads right there; otherwise it schedules a new task 15 s
	 * later. A TimerTask cannot be scheduled twice, hence a fresh instance each time.
	 */
	private class MyTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			if (nu.checkNetworkState(ActivityDrawDwg.this))// 查询当前网络情况
			{
				if (cheackServer())//服务器已完成转换
				{
					try {
						downloadFile(dwgFileName,tNamePath);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				} else
				{
					if (timer != null)
					{
						if (timerTask != null)
						{
							timerTask.cancel();
						}
						timerTask = new MyTimerTask();
						timer.schedule(timerTask, 15000);
					}
				}
			} else
			{
				// UI work goes through runOnUiThread because this code runs off the UI thread;
				// clearing changing lets the user start the conversion again.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						findViewById(R.id.ID_LAYOUT_PRGRSS).setVisibility(View.GONE);
						String str = getApplicationContext().getResources().getString(
								R.string.id_drawdwg_netchang);
						showToastMsg(toast, ActivityDrawDwg.this, str, Toast.LENGTH_SHORT);
					}
				});
				
				changing = false;
			}
		}
	}

	
	/**
	 * Dismisses the popup and hides the action bar.
	 */
	private void closePopArrowMenu(boolean br) 
	{
		popup.dismiss();
		setActionBarVis(false);
	}

	/**
	 * false always hides the bar; true toggles it.
	 */
	private void setActionBarVis(boolean br) 
	{
		if (!br)
		{
			id_action_s_bar.setVisibility(View.GONE);
		}else if (id_action_s_bar.getVisibility() == View.VISIBLE) 
		{
			id_action_s_bar.setVisibility(View.GONE);
		} else
		{
			id_action_s_bar.setVisibility(View.VISIBLE);
		}
	}
	private PopupWindow popup = null;
	private NetworkUtil nu = new NetworkUtil();
	
	private View popupView = null;
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back_home:
			finish();
			break;
		// Drops the popup below the top bar, shifted right by the display width minus the popup
		// width (1080 − 300 = 780), so it sits at the right edge.
		case R.id.id_other_menu:
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE); 
			// 计算出控件的高与宽
			int xPos = windowManager.getDefaultDisplay().getWidth()
			- popup.getWidth();  
			if (IsTz) 
			{
				popupView.findViewById(R.id.id_dwgtoobar_tzzh).setVisibility(View.VISIBLE);
				popupView.findViewById(R.id.id_dwgtoobar_tzzh_line).setVisibility(View.VISIBLE);
			}
			popup.showAsDropDown(findViewById(R.id.id_topmenu_bar),xPos,0);  
			break;
		case R.id.id_dwgtoobar_reset:
			setArrowIsClose();
			closePopArrowMenu(false);
			zoomExtents();
			break;
		case R.id.id_dwgtoobar_sellayer:
			setArrowIsClose();
			closePopArrowMenu(false);
			
			// The layer lists are rebuilt from cadmini on each opening; mItemsBool[i] is true when
			// layer i is not off, and mItemsBoolBack keeps the state before the user edits it.
			mItems = null;
			mItemsBool = null;
			txList.clear();
			tcList.clear();
			cadmini.getLayer(tcList);
			
			if (mItemsBool == null)
			{
				mItemsBool =  new boolean[tcList.size()];
			}
			
			if (mItemsBoolBack == null)
			{
				mItemsBoolBack =  new boolean[tcList.size()];
			}
			
			for (int il = 0; il < tcList.size(); il++)
	        {
				txList.add(tcList.get(il).getName());
				mItemsBool[il] = !tcList.get(il).isOff(); //图层是否显示
				mItemsBoolBack[il] = mItemsBool[il];
	        }
			showPopWindow(R.id.id_dwgtoobar_sellayer, mItemsBool);
			break;
		case R.id.id_dwgtoobar_layspace:
			setArrowIsClose();
			closePopArrowMenu(false);
			// Layouts are fetched once, and the return value of getLayouts is taken as the current
			// layout index.
			if (bjList.size() <= 0) 
			{
				mSingleChoiceID = cadmini.getLayouts(bjList);
			}
			showPopWindow(R.id.id_dwgtoobar_layspace, null);
			break;
		case R.id.id_dwgtoobar_range:
			if (!bRangeArrowIsOpen)
			{
				// Before the magnifier opens, cadmini is told the orientation (true for portrait)
				// and the current screen size; these calls are queued like the other drawing
				// calls.
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)  
		        {   //横屏  
					
					viewRender.queueEvent(new Runnable()
					{
						public void run()
						{
							cadmini.viewConfigurationChanged(false, iscreenWidth, iscreenHeight);
						}
					});
		        }else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
		        {
		        	  viewRender.queueEvent(new Runnable()
					  {
						public void run()
						{
							cadmini.viewConfigurationChanged(true, iscreenWidth, iscreenHeight);
						}
					   });
		        }
				
				mode = 5;
				bRangeArrowIsOpen = true;
				setImageRangeArrowShow(null,true);
			}
			break;
		case R.id.id_dwgtoobar_tzzh:
			setArrowIsClose();
			closePopArrowMenu(false);
			if (checkNetworkState())
			{
				// An existing <name>_t3.dwg in MiniCAD/dwg means the conversion was already done,
				// so only the success toast is shown.
				File nowFile = new File(Environment.getExternalStorageDirectory().getPath() + "/MiniCAD/dwg/" + dwgFileName + "_t3.dwg");
				if (nowFile.exists())
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							findViewById(R.id.ID_LAYOUT_PRGRSS).setVisibility(View.GONE);
							String str = getApplicationContext().getResources().getString(
									R.string.convert_success);
							showToastMsg(toast, ActivityDrawDwg.this, str + dwgFileName + "_t3.dwg", Toast.LENGTH_SHORT);
						}
					});

				} else
				{
					// changing blocks a second upload while a conversion is running.
					if (!changing)
					{
						View layoutPrgrss = findViewById(R.id.ID_LAYOUT_PRGRSS);
						layoutPrgrss.setVisibility(View.VISIBLE);
						layoutPrgrss.invalidate();
						String str = getApplicationContext().getResources().getString(
								R.string.tianzheng_converting);
						showToastMsg(toast, this, str, Toast.LENGTH_SHORT);
						uploadFile();//上传文件至服务器
						changing = true;

					} 
				}
			} else
			{
				String str = getApplicationContext().getResources().getString(
						R.string.network_abnormal);
				showToastMsg(toast, this, str, Toast.LENGTH_SHORT);
			}	
			break;
		case R.id.id_dwgtoobar_range_cancel:
			setArrowIsClose();
			popup.dismiss();
			break;
		case R.id.id_dwgtoobar_share:
			setArrowIsClose();
			closePopArrowMenu(false);
			// Shares the opened file through the system chooser as an octet stream.
			File sendFile = new File(dwgFile);                     //获取当前图纸的路径
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("application/octet-stream");
			// 通过系统发送
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sendFile));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent,
					getText(R.string.file_share)));
			break;
		case R.id.id_dwgtoobar_device:
			setArrowIsClose();
			closePopArrowMenu(false);
			showDialog();
			break;
		case R.id.id_dwgtoobar_refresh:
			// Regeneration is queued like the other drawing calls; the popup is dismissed but the
			// action bar is left as it is.
			viewRender.queueEvent(new Runnable()
			{
				public void run()
				{
					cadmini.viewRegen();
				}
			});
			setArrowIsClose();
			popup.dismiss();
			break;
		}
		
	}
	
	/**
	 * Does nothing when the magnifier is already closed.
	 */
	private void setArrowIsClose()
	{
		if (bRangeArrowIsOpen)
		{
			setImageRangeArrowShow(null,false);
			bRangeArrowIsOpen = false;
			mode = 0;
		}
	}
	
	/**
	 * Posts the drawing under a new random UUID name. On success it schedules the first
	 * MyTimerTask poll 15 s later and shows the progress layout. The UUID links the upload to the
	 * status and result URLs that cheackServer builds.
	 */
	private void uploadFile()//提交文件至转换服务器
	{
		try {
			uuid = UUID.randomUUID();
			File file = new File(dwgFile); //当前图纸路径
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("message", file);
			// 保存的文件名
			params.put("clientfile", uuid + ".dwg");
			client.post("http://convert.example/upload_sharefile.php",
					params, new AsyncHttpResponseHandler()
					{
						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] content, Throwable error)
						{
							String str = getApplicationContext().getResources().getString(
									R.string.networkerror);
							showToastMsg(toast, ActivityDrawDwg.this, str, Toast.LENGTH_SHORT);
							changing = false;
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] content)
						{
							if (timer != null)
							{
								if (timerTask != null)
								{
									timerTask.cancel();
								}
								timerTask = new MyTimerTask();
								timer.schedule(timerTask, 15000);
							}
							
							View layoutPrgrss = findViewById(R.id.ID_LAYOUT_PRGRSS);
							layoutPrgrss.setVisibility(View.VISIBLE);
							
						}
					});
		}catch (Exception e)
		{
			e.printStackTrace();
			changing = false;
		}
		
	}
	
	/**
	 * Blocking GET of the UUID's status text, called from the Timer thread. Returns true only when
	 * some line is exactly '1', which also sets tNamePath to the converted file's URL. A non-200
	 * answer returns false, so the poll is repeated.
	 */
	private boolean cheackServer()
	{
		boolean bReturnResult = false;
		InputStream inputStream = null;
		BufferedReader reader = null;
		try {
			String path = "http://convert.example/share/" + uuid + ".txt";
			URL url = new URL(path);
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(5000);// 设置读取超时时间
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				inputStream = conn.getInputStream();
				reader = new BufferedReader(new InputStreamReader(
						inputStream));
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					if (line.equals("1"))
					{
						tNamePath = "http://convert.example/share/" + uuid
								+ "_t3.dwg";
						bReturnResult = true;
						break;
					}
				}
			} else
			{
				bReturnResult = false;
			}

		} catch (Exception e)
		{
			e.printStackTrace();
			changing = false;
			conn.disconnect();
			bReturnResult = false;
		} finally
		{
			try {
				if (conn != null)
				{
					conn.disconnect();
				}
				if (inputStream != null)
				{
					inputStream.close();
				}
				if (reader != null)
				{
					reader.close();
				}
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return bReturnResult;
	}

	/**
	 * Streams fileUrl into MiniCAD/dwg/<filename>_t3.dwg on the calling thread, and sets
	 * ID_TXT_PRGRSS to the share of the content length read so far: 1,048,576 of 4,194,304 bytes
	 * shows 25%.
	 */
	private void downloadFile(final String filename,String fileUrl)//下载文件
	{
		InputStream input = null;
		String newFile = null;
		HttpURLConnection connection = null;
		FileOutputStream out = null;
		float downFileLength = 0;
		newFile = Environment.getExternalStorageDirectory().getPath()
				+ "/MiniCAD/dwg/" + filename + "_t3.dwg";
		File saveFile = new File(newFile);
		try {
			// The file is created empty first; the stream below opens it with append false, so it
			// is truncated in any case.
			saveFile.createNewFile();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		try {
			connection = (HttpURLConnection) new URL(fileUrl).openConnection();
			connection.setRequestProperty("User-Agent", "PacificHttpClient");
			connection.setConnectTimeout(10000);// 10秒
			connection.setReadTimeout(20000);// 20秒
			input = connection.getInputStream();
			out = new FileOutputStream(saveFile, false);
			byte[] buffer = new byte[4096];
			int count = -1;
			float fileLength = connection.getContentLength();
			final TextView textView = (TextView) findViewById(R.id.ID_TXT_PRGRSS);
			while ((count = input.read(buffer)) > 0)
			{
				out.write(buffer, 0, count);
				downFileLength += count;
				final int progress = (int) ((downFileLength / fileLength) * 100);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						textView.setText(progress + "%");
					}
				});
			}

			// A FileDownload with status 3, the saved path, the name and the size is sent as
			// broadcast 1005.
			mFileDownload = new FileDownload("000000");//下载完成后发送广播
			mFileDownload.setFileName(dwgFileName + "_t3.dwg");
			mFileDownload.setSize((long) fileLength);
			mFileDownload.setFilePath(newFile);
			mFileDownload.setStatu(3);

			Intent intent = new Intent("com.melsalio.SQ.BROADCAST_MESSAGE");
			intent.putExtra("com.melsalio.SQ.BroadcastActivity.BROADCAST_TYPE",
					1005);
			intent.putExtra("com.melsalio.SQ.DOWNLOAD_INFO", mFileDownload);
			sendBroadcast(intent);

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					findViewById(R.id.ID_LAYOUT_PRGRSS).setVisibility(View.GONE);
					showToastMsg(toast, ActivityDrawDwg.this,	getApplicationContext().getResources().getString(R.string.convert_success)+ dwgFileName + "_t3.dwg", Toast.LENGTH_SHORT);
				}
			});
			changing = false;

		} catch (Exception e)
		{
			e.printStackTrace();
			// A failed download deletes the partial file, so a later convert tap does not treat it
			// as finished.
			saveFile.delete();
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					findViewById(R.id.ID_LAYOUT_PRGRSS).setVisibility(View.GONE);
					showToastMsg(toast, ActivityDrawDwg.this,getApplicationContext().getResources().getString(R.string.id_drawdwg_stopchang), Toast.LENGTH_SHORT);
					changing = false;
				}
			});

		} finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
			if (input != null)
			{
				try {
					input.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (out != null)
			{
				try {
					out.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * True when there is an active network and it reports itself available.
	 */
	private boolean checkNetworkState()
	{
		boolean flag = false;
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		if (networkinfo == null || !networkinfo.isAvailable())
		{
			flag = false;
		} else
		{
			flag = true;
		}
		return flag;
	}

	/**
	 * Kept as fields so the 1014 handler can refresh the list while the dialog is showing.
	 */
	private Dialog builder = null;
	private ListView lvDialog = null;
	private List<HashMap<String, Object>> mapDialogLists = null;
	private SimpleAdapter adapterDialog = null;
	/**
	 * Builds the device dialog. The list shows matched products with prices, device_list_pro_no
	 * once loading has ended, or device_list_pro_load while requests are still running.
	 */
	private void showDialog(){
		
		// 先得到构造器
		builder = new Dialog(this,R.style.dialogDeviceList);
		builder.requestWindowFeature(Window.FEATURE_NO_TITLE);  	
		//加载所显示的界面
		View view = LayoutInflater.from(this).inflate(R.layout.devicelistdialog, null);
		builder.getWindow().setContentView(view);	//设置自定义布局
		builder.getWindow().setGravity(Gravity.CENTER);
	
	    lvDialog = (ListView) view.findViewById(R.id.lv_remain_item);

		mapDialogLists = new ArrayList<HashMap<String, Object>>();
		if (!dwgDeviceShowListNum.isEmpty()) 
		{
			for (int i = 0; i < dwgDeviceShowListNum.size(); i++) 
			{
				HashMap<String , Object> map = new HashMap<String , Object>();
				map.put("name", odaDeviceList.get(dwgDeviceShowListNum.get(i)).getproName());
				map.put("much", getString(R.string.device_list_pro_price_p)+ odaDeviceList.get(dwgDeviceShowListNum.get(i)).getproPrice());
				mapDialogLists.add(map);
			}
		}else if (mDeviceListLoad) 
		{
			HashMap<String , Object> map = new HashMap<String , Object>();
			map.put("name", getString(R.string.device_list_pro_no));
			map.put("much", "");
			mapDialogLists.add(map);
		} else {
			HashMap<String , Object> map = new HashMap<String , Object>();
			map.put("name", getString(R.string.device_list_pro_load));
			map.put("much", "");
			mapDialogLists.add(map);
		}

		adapterDialog = new SimpleAdapter(this, mapDialogLists,
				R.layout.devicelistdialog_item,
				new String[] { "name", "much" },
				new int[] { R.id.textView,R.id.textViewMuch });
		lvDialog.setAdapter(adapterDialog);
	
		View.OnClickListener clickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.id_colose_device_list:
					builder.cancel();
					break;
				default: 
					break;
				}
				
			}
		};

		builder.findViewById(R.id.id_colose_device_list).setOnClickListener(clickListener);
		lvDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only matched entries open details: the position maps through
				// dwgDeviceShowListNum to an index in odaDeviceList, and that entry is passed with
				// bLinkBaiDuSearch to DwgDeviceList.
				if (!dwgDeviceShowListNum.isEmpty())
				{
					iDeviceNum = dwgDeviceShowListNum.get(position);
					Intent dwg_devicelist = new Intent(adddg,DwgDeviceList.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("OdaDevicePro", odaDeviceList.get(iDeviceNum));
					dwg_devicelist.putExtras(bundle);
					dwg_devicelist.putExtra("bLinkBaiDuSearch", bLinkBaiDuSearch);
					startActivity(dwg_devicelist);
				}
				
			}
		});
		
		
		builder.show();
	}
	
	private ArrayList<OdaDevicePro>  odaDeviceListTemp = new ArrayList<OdaDevicePro>();//连接百度搜索关键词后更新odaDeviceList的设备清单
	private ArrayList<Integer> dwgDeviceShowListNum = new ArrayList<Integer>();//显示设备清单编号
	/**
	 * Number of products kept so far; dwgDeviceCompare starts its scan of odaDeviceList at this
	 * index.
	 */
	private int dwglistsize = 0;
	/**
	 * Returns false when either list is empty, otherwise true. With bDwgDeviceNet, each drawing
	 * name takes the first product, from index dwglistsize on, whose name contains it; that
	 * product is kept and the name removed. odaDeviceList then becomes all kept products, each one
	 * shown, and the request is rebuilt from the names still unmatched. For example, names [水泵,
	 * 阀门] against a product 立式水泵 keep that product, and the next request asks only for 阀门.
	 */
	private boolean dwgDeviceCompare()
	{
		if (dwgDeviceList.isEmpty() || odaDeviceList.isEmpty())
		{
			return false;
		} else
		{
			if (bDwgDeviceNet)
			{
				dwgDeviceShowListNum.clear();
				for (int i = 0; i < dwgDeviceList.size(); i++)
				{
					for (int j = dwglistsize ; j < odaDeviceList.size(); j++)
					{
						if ((odaDeviceList.get(j).getproName().indexOf(dwgDeviceList.get(i))) >= 0)
						{
							odaDeviceListTemp.add(odaDeviceList.get(j));
							dwgDeviceList.remove(i);
							// The name at i was removed, so i-- revisits the same index, which now
							// holds the next name.
							i--;
							break;
						}
					}
				}
				
				odaDeviceList.clear();
				odaDeviceList.addAll(odaDeviceListTemp);
				dwglistsize = odaDeviceListTemp.size();
				for (int i = 0; i < odaDeviceList.size(); i++)
				{
					dwgDeviceShowListNum.add(i);
				}
				
				String reqXml = "<root>   <r i='or'>";
				try {
					for (int i = 0; i < dwgDeviceList.size(); i++)
					{
						reqXml += "<goods_name op='like'>"+ dwgDeviceList.get(i) + "</goods_name>";
					}
				} catch (Exception e) {
					
				}
				
				reqXml += "</r> </root>";
				try
				{   
					AsyncparamsPost.remove("reqxml");
					AsyncparamsPost.put("reqxml",reqXml);
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			} else
			{
				// Without the network flag, a name and a product match if either contains the
				// other; each product and each name is used at most once.
				ArrayList<Integer> dwgDeviceNumB = new ArrayList<Integer>();
				for (int i = 0; i < odaDeviceList.size(); i++)
				{
					for (int j = 0; j < dwgDeviceList.size(); j++)
					{
						if (dwgDeviceShowListNum.contains(i) || dwgDeviceNumB.contains(j))
						{
							continue;
						}
						
						if ((odaDeviceList.get(i).getproName().indexOf(dwgDeviceList.get(j)) >= 0)
								|| (dwgDeviceList.get(j).indexOf(odaDeviceList.get(i).getproName()) >= 0))
						{
							dwgDeviceShowListNum.add(i);
							dwgDeviceNumB.add(j);
						}
					}
				}
				return true; 
			}
			return true;
		}
	}
	
	/**
	 * Advances the ring by 1 every 10 ms from a background thread, taking about one second to
	 * reach 100, then hides tasks_view on the UI thread.
	 */
	class ProgressRunable implements Runnable
	{
		public ProgressRunable()
        {
        }
        public void run()
        {
            while (mCurrentProgress < mTotalProgress)
            {
            	mCurrentProgress++;
               mTasksView.setProgress(mCurrentProgress);
               try
               {
                    Thread.sleep(10);
               } catch (Exception e)
               {
                    e.printStackTrace();
               }
               if(mCurrentProgress>=100)
               {
                   runOnUiThread(new Runnable()
                   {
                       public void run()
                       {
                    	   findViewById(R.id.tasks_view).setVisibility(View.GONE);
                       }
                   });
               }
            }
        }
	}
}
