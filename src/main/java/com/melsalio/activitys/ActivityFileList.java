/*
 * Shows a file browser over external storage with four views: drawings (code 1020), documents
 * (1021), favorites (1022) and recently opened files (1023). The radio buttons and incoming
 * broadcasts choose the view, and the view is tracked in selectedITtem and isCollect. The
 * drawings, documents and favorites lists come from the SharedPreferences stores "files",
 * "FDocList" and "collect", each keyed by full path with the file name as value. The browhis
 * history map is saved to MiniCAD/font/browshistory.txt on pause and destroy, and read back in
 * initView and onResume. A refresh runs NewDataTask, which waits one second and then calls
 * refreshFile; refreshFile walks storage off the UI thread into adapterListTemp, and its
 * onPostExecute swaps the result into adapterList and broadcasts type 1012 to restore the
 * controls.
 */
package com.melsalio.activitys;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.RefreshableListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.melsalio.MainApp;
import com.melsalio.R;
import com.melsalio.data.FileDownload;
import com.melsalio.data.FileItem;
import com.melsalio.data.SlideMenuLayout;
import com.melsalio.listener.IAdapterList;
import com.melsalio.utils.FileActivityHepler;
import com.melsalio.utils.SharedPreferencesUtil;
import com.melsalio.views.AdapterList;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Handles its own button clicks, list item taps and radio changes, and acts as the IAdapterList
 * whose onItemChanged draws every row of adapterList.
 */
@SuppressLint("HandlerLeak")
public class ActivityFileList extends BroadcastActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		RadioGroup.OnCheckedChangeListener, IAdapterList {
	private static final int SCAN_OK = 0;
	private static final int SD_NOT_EXIST = 1001;
	private ImageButton downBtn = null;
	private ImageButton menuBtn = null;
	/**
	 * Set to 1 when a tapped entry's file no longer exists; refreshFile resets it to 0 at the
	 * start of each background scan.
	 */
	public static int isClearFileMsgSp = 0;

	private SlidingMenu menu = null;

	/**
	 * Each row holds the labels for one ViewPager page, so the number of rows is the number of
	 * slide-menu pages built in onCreate.
	 */
	public static String[][] menus = null;
	public static int count = 0;
	public static String[] menusStr = null;

	/**
	 * Code of the view that context-menu actions apply to: 1020 drawings, 1021 documents, 1022
	 * favorites, 1023 history. The refresh button sets it to 1. The confirm dialogs in
	 * onContextItemSelected read this field when a button is pressed, not when the dialog opens.
	 */
	private int isCollect = 1020;
	private ArrayList<View> menuViews = null;
	private ImageView imagePrevious = null;
	private ImageView imageNext = null;
	private ViewPager viewPager = null;
	private ViewGroup main = null;
	/**
	 * Follows the ViewPager's current page: the previous and next arrows step it, and
	 * onPageSelected sets it to the page actually shown.
	 */
	private int pagerIndex = 0;
	private SlideMenuLayout menuSML = null;
	/**
	 * Key of the selected view: "allimg", "alldoc", "mycollect" or "lastopen". Because it is
	 * static, its value outlives this activity instance, and onResume, the refresh paths and the
	 * context menu all branch on it.
	 */
	public static String selectedITtem = "allimg";
	public static ActivityFileList aflThis = null;
	/**
	 * Pixel width of the sliding menu. initView raises it to 440 on screens at least 1000 px wide,
	 * and the content offset is the screen width minus this value.
	 */
	private int sliding_menu_width = 330;

	private RadioGroup radioGroup;
	private RadioButton allImg;
	private RadioButton lastOpen;

	/**
	 * Passing false stops the slide menu from handling clicks and makes the radio group
	 * unfocusable while a scan runs. NewDataTask.onPreExecute and broadcast 1011 pass false;
	 * broadcast 1012, initBar and the history branch of refreshFile turn it back on.
	 */
	private void setRefreshStatusPop(boolean br) {
		menuSML.setClickStatusLis(br);
		if (br) {
			radioGroup.setFocusable(true);
		} else {
			radioGroup.setFocusable(false);
		}
	}

	/**
	 * The order matters: initView must run before the storage check, because that branch fills
	 * adapterList, which initView creates.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		main = (ViewGroup) getLayoutInflater().inflate(
				R.layout.file_list, null);
		setContentView(main);
		// lastOpen
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(this);
		lastOpen = (RadioButton) findViewById(R.id.lastOpen);
		allImg = (RadioButton) findViewById(R.id.allImg);

		// Starts on the allImg button, so the first view is the one its label selects.
		allImg.setChecked(true);
		lastOpen.setTextColor(getResources().getColor(R.color.white));
		allImg.setTextColor(getResources().getColor(R.color.black));
		// viewPager
		menus = new String[][] { { getString(R.string.file_list),
				getString(R.string.file_doc_list),
				getString(R.string.file_collects) } };
		menusStr = new String[] { getString(R.string.file_list),
				getString(R.string.file_doc_list),
				getString(R.string.file_collects),
				getString(R.string.file_Browsing_history) };
		menuViews = new ArrayList<View>();
		menuSML = new SlideMenuLayout(this, allImg);
		for (int i = 0; i < menus.length; i++) {
			menuViews.add(menuSML.getSlideMenuLinerLayout(menus[i], iscreenWidth));
		}
		aflThis = this;
		// 引导页 上一页、下一页
		imagePrevious = (ImageView) findViewById(R.id.ivPreviousButton);
		imageNext = (ImageView) findViewById(R.id.ivNextButton);
		imagePrevious.setOnClickListener(this);
		imageNext.setOnClickListener(this);
		// The next arrow is shown only when there is more than one page; onPageSelected keeps both
		// arrows in step afterwards.
		if (menuViews.size() > 1) {
			imageNext.setVisibility(View.VISIBLE);
		}

		viewPager = (ViewPager) main.findViewById(R.id.slideMenu1);
		viewPager.setAdapter(new SlideMenuAdapter());
		viewPager.setOnPageChangeListener(new SlideMenuChangeListener());
		this.initView();

		this.initBar();

		// Without mounted external storage nothing can be listed, so the dialog's OK button ends
		// the whole process.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.sd_dialog_titil)
					.setMessage(R.string.sd_dialog_message)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									android.os.Process.killProcess(android.os.Process.myPid());
								}
							});

			alertDialog.show();

		} else {

			// An empty "files" store means nothing has been recorded yet, so the store and the
			// list are seeded from the top level of MiniCAD/dwg, without recursion or size
			// filtering. Otherwise the list is rebuilt from the store.
			SharedPreferences sp = getSharedPreferences(
					"files",
					Context.MODE_PRIVATE);
			if (sp.getAll().isEmpty()) {
				File sdcard = new File(Environment.getExternalStorageDirectory()
						.getPath() + "/MiniCAD/dwg/");
				File[] files = sdcard.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						String fileName = pathname.getName();
						return isImage(fileName)
								|| checkFileType(fileName)
								|| pathname.isDirectory();
					}
				});

				SharedPreferences.Editor _editor = sp.edit();
				// Each entry is committed and added to adapterList one at a time, so an entry
				// shows even if a later one fails.
				for (File file : files) {
					_editor.putString(file.getPath(), file.getName());
					_editor.commit();
					FileItem fileItem = new FileItem(file.getName(),
							file.getAbsolutePath(), file.length(),
							file.lastModified(), false);
					adapterList.addItemFileList(fileItem);

				}
			} else {
				showSharedPreferences(sp, 2);
			}
		}
	}

	/**
	 * The history is written out before the activity leaves the foreground, so entries added by
	 * opening files survive the process being killed.
	 */
	@Override
	protected void onPause() {
		saveSharedPreferencesFile();
		super.onPause();
	}

	/**
	 * The history file is read again here so that the "lastopen" view shows entries saved by
	 * another screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		readSharedPreferencesFile();
		if (selectedITtem.equals("lastopen")) {
			reFreshHisList();
		}
	}

	/**
	 * Cancels any toast still on screen so it does not stay visible after this screen is gone.
	 */
	@Override
	protected void onStop() {
		if (toast != null) {
			toast.cancel();
		}
		super.onStop();
	}

	/**
	 * Saves the history a second time here, in case it changed after the last onPause.
	 */
	@Override
	protected void onDestroy() {
		if (toast != null) {
			toast.cancel();
		}
		saveSharedPreferencesFile();
		super.onDestroy();
	}

	/**
	 * Holds the rows on screen; every view rebuilds it, and refreshFile replaces its data from
	 * adapterListTemp.
	 */
	@SuppressWarnings("deprecation")
	private AdapterList adapterList = null;

	/**
	 * Binds the list view only if it is not bound yet, then passes the inverse of br to
	 * SetIsRefreshing. Drawings and documents call it with true; favorites and history call it
	 * with false.
	 */
	private void initMlistViewRefresh(boolean br) {

		if (mListView == null) {
			mListView = (RefreshableListView) findViewById(R.id.ID_LIST_FILE);
			mListView.setAdapter(adapterList);
		}
		mListView.SetIsRefreshing(!br);

	}

	/**
	 * The list reports one header row ahead of the items, so click and context-menu positions are
	 * turned into item indices with position - 1. Code that needs the adapter unwraps it through
	 * HeaderViewListAdapter.
	 */
	private RefreshableListView mListView = null;
	/**
	 * Time in ms of the last first back press; a second press within 2000 ms exits.
	 */
	private long exitTime = 0;

	private SharedPreferencesUtil util = null;
	private View popupView = null;
	private WindowManager windowManager = null;
	/**
	 * 0 when idle, 1 while a pull-to-refresh scan runs, 2 while a refresh-button scan runs. Each
	 * path refuses to start while the other's value is set, and refreshFile's onPostExecute resets
	 * it to 0.
	 */
	private int reType = 0;
	private Toast toast = null;

	// (OnCheckedChangeListener)
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The allImg button stands for one of three views depending on its current label. A label
		// that matches none of the three fixed strings leaves the view unchanged.
		switch (checkedId) {
		case R.id.allImg:
			lastOpen.setTextColor(getResources().getColor(R.color.white));
			allImg.setTextColor(getResources().getColor(R.color.black));
			if (allImg.getText().toString().equals("所有图纸")) {
				selectedITtem = "allimg";
				isCollect = 1020;
				onClickListMenuItem(1020);
			} else if (allImg.getText().toString().equals("所有文档")) {
				selectedITtem = "alldoc";
				isCollect = 1021;
				onClickListMenuItem(1021);
			} else if (allImg.getText().toString().equals("我的收藏")) {
				selectedITtem = "mycollect";
				isCollect = 1022;
				onClickListMenuItem(1022);
			}
			break;
		case R.id.lastOpen:
			selectedITtem = "lastopen";
			lastOpen.setTextColor(getResources().getColor(R.color.black));
			allImg.setTextColor(getResources().getColor(R.color.white));
			isCollect = 1023;
			onClickListMenuItem(1023);
			break;
		default:

			break;
		}
	}

	/**
	 * Builds the adapter, list view, buttons and sliding menu, and loads the history map before
	 * anything can read browhis.
	 */
	private void initView() {
		util = new SharedPreferencesUtil("pushcheck", this);
		adapterList = new AdapterList(this, 1);
		mListView = (RefreshableListView) findViewById(R.id.ID_LIST_FILE);
		mListView.setAdapter(adapterList);
		mListView.setOnItemClickListener(this);
		mListView.setOnRefreshListener(new refViewListener());
		initMlistViewRefresh(true);
		menuBtn = (ImageButton) findViewById(R.id.ID_REF_BTN);
		menuBtn.setOnClickListener(this);

		downBtn = (ImageButton) findViewById(R.id.ID_DOWN_BTN);
		downBtn.setOnClickListener(this);

		// Guarantees that browhis is non-null before the first click or onResume uses it.
		readSharedPreferencesFile();

		windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);

		// Long presses on list rows open the menu built in onCreateContextMenu.
		registerForContextMenu(mListView);

		menu = new SlidingMenu(this);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowDrawable(R.drawable.menu_shadow);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		// For a 1080 px wide screen the menu becomes 440 px with an offset of 1080 - 440 = 640 px.
		// For a 720 px screen it stays 330 px with an offset of 390 px.
		iscreenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		if (iscreenWidth >= 1000) {
			sliding_menu_width = 440;
		}
		menu.setBehindWidthRes(R.dimen.slidingmenu_width);
		menu.setBehindWidth(sliding_menu_width);
		menu.setBehindOffset(iscreenWidth - sliding_menu_width);
		menu.setFadeDegree(0.0f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.sliding_menu);

		menu.findViewById(R.id.ID_S_MENU_FILE).setOnClickListener(this);
		menu.findViewById(R.id.ID_S_ED_DRAW).setOnClickListener(this);
		menu.findViewById(R.id.ID_S_MENU_FEEDBACK).setOnClickListener(this);
		menu.findViewById(R.id.ID_S_MENU_FONT).setOnClickListener(this);
		menu.findViewById(R.id.ID_S_MENU_OPEN).setOnClickListener(this);
		menu.findViewById(R.id.ID_S_MENU_SCAN).setOnClickListener(this);
		menu.findViewById(R.id.ID_S_MENU_WEBCHAT).setOnClickListener(this);
		menu.findViewById(R.id.ID_S_CS_DRAW).setOnClickListener(this);
		menu.findViewById(R.id.ID_S_MENU_SETTING).setOnClickListener(this);

	}

	/**
	 * Handles broadcast 1005. Only status 3 is acted on: the finished file is recorded in the
	 * "files" store and inserted at the top of whichever list is on screen.
	 */
	private void onDownloadEnd(Intent intent) { // Parcelable
		FileDownload fd = intent
				.getParcelableExtra("com.melsalio.SQ.DOWNLOAD_INFO");

		if (3 == fd.getStatu()) {
			AdapterList adapter = (AdapterList) ((HeaderViewListAdapter) mListView
					.getAdapter()).getWrappedAdapter();

			File file = new File(fd.getFilePath());

			FileItem fileItem = new FileItem(fd.getFileName(), fd.getFilePath(),
					fd.getSize(), file.lastModified(), false);
			SharedPreferences sp = getSharedPreferences(
					"files",
					Context.MODE_PRIVATE);

			SharedPreferences.Editor _editor = sp.edit();
			_editor.putString(fileItem.getPathName(), fileItem.getFileName());
			_editor.commit();
			// Index 0 puts the new download first, without re-sorting.
			adapter.addItem(0, fileItem);
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Scans storage for code dir and replaces the list with what it finds. Code 1 scans only
	 * MiniCAD/dwg; any other code starts at the storage root. NewDataTask calls it on the UI
	 * thread with 1020 or 1021.
	 */
	protected void refreshFile(final int dir) {

		// The staging adapter is emptied before the task starts so the previous scan's results
		// cannot be merged into this one.
		adapterListTemp.removeAll();
		new AsyncTask<Integer, Void, Void>() {

			@Override
			protected Void doInBackground(Integer... params) {
				try {
					getSharedPreferences(
							"files",
							Context.MODE_PRIVATE);
					SharedPreferences spDocList = getSharedPreferences(
							"FDocList",
							Context.MODE_PRIVATE);
					isClearFileMsgSp = 0;
					adapterListTemp.removeAll();
					// 清空列表时必然要清空 sharedpreferences;
					if (params[0] == 1021) {
						// refreshFiles adds a document to the list only if its path is not in
						// FDocList yet. Clearing the store first lets every document found in this
						// scan appear, not just new ones.
						spDocList.edit().clear().commit();
					}
					// 所有文档刷新列表 前需要判定 是否清空列表

					if (params[0] == 1021
							&& isClearFileMsgSp == 1) {
						isClearFileMsgSp = 0;
						adapterList.removeAll();
					} else {
						if (isClearFileMsgSp == 1) {
							isClearFileMsgSp = 0;
							adapterList.removeAll();
						}
					}
					File sdcard;
					// Code 1 limits the walk to the app folder; 1020 and 1021 search all of
					// external storage.
					if (params[0] != 1) {
						sdcard = Environment.getExternalStorageDirectory();// 获取目录文件夹
					} else {
						sdcard = new File(Environment
								.getExternalStorageDirectory().getPath()
								+ "/MiniCAD/dwg/");
					}

					// The skip-list set is filled once and reused by later scans.
					if (DIR_PASS_TEMP.isEmpty()) {
						for (int i = 0; i < DIR_PASS.length; i++) {
							DIR_PASS_TEMP.add(DIR_PASS[i]);
						}
					}
					// Level 0 is the starting folder; refreshFiles counts depth from here.
					refreshFiles(params[0], 0, sdcard);

					// Saves browhis to its file while still off the UI thread, after the scan
					// finishes.
					saveSharedPreferencesFile();

				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			// Recursive worker: lists the accepted entries of fileDir, descends into subfolders,
			// and adds matching files to adapterListTemp and the matching store. Any exception
			// ends only this folder's loop; the caller's loop carries on with its next entry.
			protected void refreshFiles(final int isearchF, int iLeavel,
					File fileDir) {
				try {
					File[] files;
					// In the documents scan, only document files and folders are listed.
					if (isearchF == 1021) {
						files = fileDir.listFiles(new FileFilter() {
							@Override
							public boolean accept(File pathname) {
								String fileName = pathname.getName();
								return isDocFile(fileName)
										|| pathname.isDirectory();
							}
						});
					} else {
						files = fileDir.listFiles(new FileFilter() {
							@Override
							public boolean accept(File pathname) {
								String fileName = pathname.getName();
								// 指定图片目录下
								if (pathname.getPath().indexOf("/MiniCAD/dwg/") >= 0) {
									// Inside MiniCAD/dwg, images are accepted alongside drawing
									// types; elsewhere only drawing types and folders pass.
									return (isImage(fileName)
											|| checkFileType(fileName) || pathname
												.isDirectory());
								} else {
									return checkFileType(fileName)
											|| pathname.isDirectory();
								}
							}
						});
					}
					// A folder that cannot be listed yields null, and an empty one yields no
					// entries; either ends this branch.
					if (files == null || files.length == 0) {
						return;
					}

					// Collects this folder's accepted non-document files by path before they are
					// written out in one pass.
					HashMap<String, File> map = new HashMap<String, File>();
					for (File file : files) {
						if (file.isDirectory()) {
							// Folders deeper than level 12 are not entered, so level 13 is the
							// deepest folder listed. Folders whose exact name is in the skip list
							// are passed over at any depth.
							if (iLeavel > 12 || DIR_PASS_TEMP.contains(file.getName())) {
								continue;
							}
							// Hidden folders, whose names start with a dot, are skipped.
							if (file.getName().charAt(0) == '.') {
								continue;
							}
							refreshFiles(isearchF, iLeavel + 1, file);

							// 判断是否为符合要求的文件格式，否则为不显示
						} else if (isearchF == 1021) {

							SharedPreferences spDocList = getSharedPreferences(
									"FDocList",
									Context.MODE_PRIVATE);

							// Re-read for each file, so a document committed earlier in this scan
							// is not added twice.
							Map<String, ?> filemap = spDocList.getAll();
							// 不存在时

							if (!filemap.containsKey(file.getPath())) {
								FileItem fileItem = new FileItem(
										file.getName(), file.getAbsolutePath(),
										file.length(), file.lastModified(),
										false);
								// Sizes are whole bytes, so this test drops only zero-length
								// files.
								if (fileItem.getSize() < 0.9F) {
									continue;// 跳过空文件
								}

								SharedPreferences.Editor edDocList = spDocList
										.edit();
								edDocList
										.putString(file.getPath(),
												file.getName());
								edDocList.commit();
								adapterListTemp.addItem(0, fileItem);
							}

						} else {
							FileItem fileItem = new FileItem(file.getName(),
									file.getAbsolutePath(), file.length(),
									file.lastModified(), false);

							if (fileItem.getSize() < 0.9F) {
								continue;// 跳过空文件
							}

							// The same zero-length test as for documents; the surviving file waits
							// in the map until the folder loop finishes.
							map.put(file.getPath(), file);
						}

					}

					SharedPreferences sp = getSharedPreferences(
							"files",
							Context.MODE_PRIVATE);

					// Files from the map are recorded only for codes 1020 and 1, so any other
					// non-document code finds files but keeps none.
					if (((map.size() != 0) && isearchF == 1020)
							|| ((map.size() != 0) && isearchF == 1)) {
						Set<String> keyset = map.keySet();
						SharedPreferences.Editor editor = null;
						for (String key : keyset) {
							FileItem fileItem = new FileItem(map.get(key)
									.getName(), map.get(key).getAbsolutePath(),
									map.get(key).length(), map.get(key)
											.lastModified(), false);
							editor = sp.edit();
							editor.putString(key, map.get(key).getName());
							editor.commit();
							adapterListTemp.addItem(0, fileItem);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// If the user switched to history during the scan, the results are thrown away and
			// only the controls are restored, with menu clicks enabled directly and no broadcast
			// sent.
			@Override
			protected void onPostExecute(Void v) {
				// Sets the new data, sorts it by time and redraws it, then hides the progress bar
				// and shows the refresh button again.
				if (!selectedITtem.equals("lastopen")) {
					adapterList.setAdapterDatas(adapterListTemp);
					adapterList.sortByTime();
					adapterList.notifyDataSetChanged();
					if (reType == 1) {
						mListView.completeRefreshing();
					}
					// Broadcast 1012 carries reType before it is reset to 0, so onRcvBroadcastMsg
					// can tell a pull refresh (1) from a button refresh (2).
					Intent intent = new Intent("com.melsalio.SQ.BROADCAST_MESSAGE");
					intent.putExtra("com.melsalio.SQ.BroadcastActivity.BROADCAST_TYPE",
							1012);
					intent.putExtra("reType", reType);
					sendBroadcast(intent);
					findViewById(R.id.ID_REF_PRGRSSBAR).setVisibility(
							View.GONE);
					findViewById(R.id.ID_REF_BTN).setVisibility(
							View.VISIBLE);
					reType = 0;
				} else {
					// Restores the same controls as the branch above and ends the pull animation,
					// because no 1012 broadcast is sent from this branch.
					findViewById(R.id.ID_REF_PRGRSSBAR).setVisibility(
							View.GONE);
					findViewById(R.id.ID_REF_BTN).setVisibility(
							View.VISIBLE);
					mListView.completeRefreshing();
					menuSML.setClickStatusLis(true);
					reType = 0;
				}
			}
		}.execute(dir);
	}

	/**
	 * Dispatches on the BROADCAST_TYPE extra after the base class has handled the message.
	 */
	@Override
	protected void onRcvBroadcastMsg(Context context, Intent intent) {
		super.onRcvBroadcastMsg(context, intent);
		int message_type = intent
				.getIntExtra("com.melsalio.SQ.BroadcastActivity.BROADCAST_TYPE", 0);
		switch (message_type) {
		// 1005 means a download has finished.
		case 1005:
			onDownloadEnd(intent);
			break; // 文件下载

		// 1011 locks the menu and radio group, as a scan does.
		case 1011:
			setRefreshStatusPop(false);
			break;
		// 1012 marks the end of a refresh. A pull refresh (reType 1) also redraws the list and
		// restores the button; a button refresh (2) only ends the pull animation. Any other value
		// just unlocks.
		case 1012:
			try {
				int reType = intent.getIntExtra("reType", 0);
				switch (reType) {
				case 1:// 主动刷新
					adapterList.notifyDataSetChanged();
					mListView.completeRefreshing();

					findViewById(R.id.ID_REF_PRGRSSBAR)
							.setVisibility(View.GONE);
					findViewById(R.id.ID_REF_BTN).setVisibility(
							View.VISIBLE);
					break;
				case 2:
					mListView.completeRefreshing();
					break;
				}
				// Every 1012 message unlocks the menu, whatever its reType.
				setRefreshStatusPop(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// Codes 1020 to 1023 switch the list directly. They do not change the radio buttons or
		// selectedITtem.
		case 1020:
			onClickListMenuItem(1020);
			break;
		case 1021:
			onClickListMenuItem(1021);
			break;
		case 1022:
			onClickListMenuItem(1022);
			break;
		case 1023:
			onClickListMenuItem(1023);
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the tapped file with a handler chosen by its type and records it in browhis; a file
	 * that no longer exists only shows a toast with its path.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		AdapterList adapterList = (AdapterList) ((HeaderViewListAdapter) parent
				.getAdapter()).getWrappedAdapter();
		// Subtracts 1 to skip the header row.
		FileItem fileItem = (FileItem) adapterList.getItem(position - 1);
		if (fileItem != null) {
			String path = fileItem.getPathName();
			// A result of 0 means the file is gone; setting the flag marks the list as out of
			// date.
			if (checkFileExists(path) == 0) {
				isClearFileMsgSp = 1;
				showToastMsg(
						toast,
						ActivityFileList.this,
						getApplicationContext().getResources().getString(
								R.string.id_downfile_fillnull)
								+ path, Toast.LENGTH_SHORT);
				return;
			}
			// 文件存在时
			if (browhis != null && browhis.containsKey(fileItem.getPathName())) {
				// Removing the key first makes the put below add it again at the end of an
				// insertion-ordered map such as the LinkedHashMap from readSharedPreferencesFile.
				// That keeps the most recently opened file last.
				browhis.remove(fileItem.getPathName());
			}

			browhis.put(fileItem.getPathName(), fileItem.getFileName());

			// Drawing types go to the drawing viewer, images to ActivityPicture, and anything else
			// to the system's own handler.
			if (checkFileType(path)) {
				openActivityDrawDwg("com.melsalio.SQ.DWG_FILE", path,
						"com.melsalio.listcode", util.getVersion());
			} else if (ActivityFileList.isImage(path)) {
				Intent intent = new Intent(this, ActivityPicture.class);

				intent.putExtra("com.melsalio.SQ.PIC_FILE", path);
				startActivity(intent);

			} else {
				openFileUseSystem(path);
			}

		}
	}

	/**
	 * Draws one row for adapterList: the name, a size label, a type icon and, in the main list
	 * only, a share button.
	 */
	@Override
	public View onItemChanged(int position, View convertView, ViewGroup parent) {
		FileItem fileItem = (FileItem) adapterList.getItem(position);
		// Reuses the recycled row view when one is supplied, and inflates a new one only when it
		// is null.
		if (convertView == null) {
			convertView = LayoutInflater.from(this).inflate(
					R.layout.file_list_item, parent, false);
		}

		TextView textView = (TextView) convertView
				.findViewById(R.id.ID_IMG_TITLE);
		TextView sizeView = (TextView) convertView
				.findViewById(R.id.ID_IMG_SIZE);
		ImageView ficon = (ImageView) convertView.findViewById(R.id.file_icon);

		// Integer division truncates the size. 5,500,000 bytes is over 1,048,576, so it shows as
		// 5Mb. Exactly 1,048,576 bytes fails the strict test and shows as 1024kb. 800 bytes shows
		// as 0kb.
		long size = fileItem.getSize();
		String metric;
		if (size > (1024 * 1024 * 1024)) {
			metric = "Gb";
			size /= (1024 * 1024 * 1024);
		} else if (size > (1024 * 1024)) {
			metric = "Mb";
			size /= (1024 * 1024);
		} else {
			metric = "kb";
			size /= (1024);
		}

		sizeView.setText(size + metric);
		textView.setText(fileItem.getFileName());

		// getFileTypeNum codes 0 to 6 pick a specific icon; any other code gets the generic icon.
		switch (getFileTypeNum(fileItem.getPathName())) {
		case 0:
			ficon.setBackgroundResource(R.drawable.dwg_icon);
			break;
		case 1:
			ficon.setBackgroundResource(R.drawable.icon_list_dxf);
			break;
		case 2:
			ficon.setBackgroundResource(R.drawable.icon_list_img);
			break;
		case 3:
			ficon.setBackgroundResource(R.drawable.icon_list_doc);
			break;
		case 4:
			ficon.setBackgroundResource(R.drawable.icon_list_xls);
			break;
		case 5:
			ficon.setBackgroundResource(R.drawable.icon_list_ppt);
			break;
		case 6:
			ficon.setBackgroundResource(R.drawable.icon_list_pdf);
			break;
		default:
			ficon.setBackgroundResource(R.drawable.icon_list_null);
			break;
		}

		// The share button carries its FileItem as a tag, which onClick reads back for ID_SHARE.
		if (parent.getId() == R.id.ID_LIST_FILE) {
			ImageView imgShare = (ImageView) convertView
					.findViewById(R.id.ID_SHARE);
			imgShare.setTag(fileItem);
			imgShare.setOnClickListener(this);
		}
		return convertView;
	}

	// 本地文件列表中返回按钮处理
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The menu key is consumed with false and never reaches the base class. Back needs two
		// presses within 2000 ms: the first shows a hint and stores the time, and the second
		// finishes and ends the process.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			if ((System.currentTimeMillis() - exitTime) > 2000) {
				showToastMsg(
						toast,
						ActivityFileList.this,
						getApplicationContext().getResources().getString(
								R.string.out_hint)
								+ " ", Toast.LENGTH_SHORT);
				exitTime = System.currentTimeMillis();
			} else {
				// 退出
				finish();
				// Ends the process after finish rather than only closing this screen.
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}

			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			AdapterList adapterList = (AdapterList) ((HeaderViewListAdapter) mListView
					.getAdapter()).getWrappedAdapter();
			for (int i = 0; i < adapterList.getCount();) {
				FileItem fileItem = (FileItem) adapterList.getItem(i);
				if (fileItem.ismChecked()) {
					fileItem.setmChecked(false);
				} else {
					i++;
				}
			}
			adapterList.notifyDataSetChanged();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Lists the history newest first. Each pass of the while loop walks the keys and adds only the
	 * brsize-th one, so keys A, B, C are added as C, then B, then A. Entries whose file has zero
	 * length, as a missing file does, are dropped from browhis.
	 */
	private void reFreshHisList() {// 显示上次打开
		try {
			if (browhis != null && browhis.size() != 0) {

				int brsize = browhis.size();
				int itemsize = 0;
				// Called with false, as for the other non-scanning views.
				initMlistViewRefresh(false);
				Set<String> keyset = browhis.keySet();
				AdapterList adapter = (AdapterList) ((HeaderViewListAdapter) mListView
						.getAdapter()).getWrappedAdapter();
				adapter.removeAll();

				while (brsize >= 1) {
					for (String key : new ArrayList<String>(keyset)) {
						// 显示 最后一条历史记录
						if (++itemsize == brsize) {
							// The history map's value is the file's name and its key is the path.
							FileItem fileItem_lsopen = new FileItem(browhis
									.get(key), key, new File(key).length(),
									new File(key).lastModified(), false);
							if (fileItem_lsopen.getSize() <= 0) {
								browhis.remove(fileItem_lsopen.getPathName());
							} else {
								adapter.addItemFileList(fileItem_lsopen);
							}
						}
					}
					// Resets the counter and takes a fresh key set, because the pass may have
					// removed entries.
					itemsize = 0;
					--brsize;// 刷新历史记录到 列表
					keyset = browhis.keySet();
				}
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Switches the list to the view whose code is given, highlights its slide-menu entry (0 to 3),
	 * and loads the view's data or shows an "empty" toast.
	 */
	private void onClickListMenuItem(int item) {// 所有图纸点击 所有文档 我的收藏
		switch (item) {
		// 1030 only moves the highlight to the first entry.
		case 1030:
			try {
				menuSML.setSelectItemMenu(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// History is listed only when browhis has entries; otherwise only a toast is shown and the
		// list keeps its rows.
		case 1023:
			try {
				menuSML.setSelectItemMenu(3);
				if (browhis != null && browhis.size() != 0) {

					reFreshHisList();
				} else {
					showToastMsg(
							toast,
							this,
							getApplicationContext().getResources().getText(
									R.string.id_abrower_his)
									+ " ", Toast.LENGTH_SHORT);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// Favorites are read from the "collect" store; an empty store clears the list and shows a
		// toast.
		case 1022:
			try {
				menuSML.setSelectItemMenu(2);
				SharedPreferences spf = getSharedPreferences(
						"collect",
						Context.MODE_PRIVATE);
				Map<String, ?> filemap = spf.getAll();
				initMlistViewRefresh(false);

				if (filemap.size() != 0) {
					showSharedPreferences(spf, 0);
				} else {
					AdapterList adapter = (AdapterList) ((HeaderViewListAdapter) mListView
							.getAdapter()).getWrappedAdapter();
					adapter.removeAll();
					adapter.notifyDataSetChanged();
					showToastMsg(
							toast,
							this,
							getApplicationContext().getResources().getText(
									R.string.id_abrower_fillnull)
									+ " ", Toast.LENGTH_SHORT);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		// Drawings come straight from the "files" store, without a scan.
		case 1020:
			try {
				menuSML.setSelectItemMenu(0);
				initMlistViewRefresh(true);
				SharedPreferences sp = getSharedPreferences(
						"files",
						Context.MODE_PRIVATE);
				showSharedPreferences(sp, 0);

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		// Documents come from FDocList. If the store is empty, it is seeded from the top level of
		// MiniCAD/dwg without a size filter, and a full scan only happens on refresh.
		case 1021:
			try {
				menuSML.setSelectItemMenu(1);
				adapterList.removeAll();
				adapterList.notifyDataSetChanged();
				SharedPreferences spDocList = getSharedPreferences(
						"FDocList",
						Context.MODE_PRIVATE);
				Map<String, ?> filemap = spDocList.getAll();
				initMlistViewRefresh(true);
				if (filemap.size() != 0) {
					showSharedPreferences(spDocList, 0);
				} else {
					File sdcard = new File(Environment
							.getExternalStorageDirectory().getPath()
							+ "/MiniCAD/dwg/");
					File[] files = sdcard.listFiles(new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							String fileName = pathname.getName();
							return isDocFile(fileName)
									|| pathname.isDirectory();
						}
					});

					SharedPreferences.Editor edDocList = spDocList.edit();
					for (File file : files) {
						edDocList.putString(file.getPath(), file.getName());
						edDocList.commit();
						FileItem fileItem = new FileItem(file.getName(),
								file.getAbsolutePath(), file.length(),
								file.lastModified(), false);
						adapterList.addItemFileList(fileItem);

					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Handles the refresh button, the page arrows, the row share buttons and every sliding-menu
	 * entry.
	 */
	public void onClick(View v) {

		switch (v.getId()) {
		// Favorites and history have nothing to scan, so the refresh button only shows a toast for
		// them.
		case R.id.ID_REF_BTN:
			if (allImg.getText().toString().equals("我的收藏")
					|| radioGroup.getCheckedRadioButtonId() == R.id.lastOpen) {
				// 我的收藏
				// 最近打开
				showToastMsg(toast, this, getApplicationContext()
						.getResources().getString(R.string.id_reFileCol), Toast.LENGTH_SHORT);
			} else {
				// A pull refresh already running (reType 1) blocks this one. Hiding the button
				// until onPostExecute keeps a second press from starting another scan.
				isCollect = 1;
				if (reType != 1) {
				reType = 2;

				findViewById(R.id.ID_REF_PRGRSSBAR).setVisibility(
						View.VISIBLE);
				findViewById(R.id.ID_REF_BTN).setVisibility(View.GONE);
				if (selectedITtem.equals("alldoc")) {
					new NewDataTask().execute(1021);
				} else {
					new NewDataTask().execute(1020);
				}
				}
			}
			break;

		// Opens the sliding menu.
		case R.id.ID_DOWN_BTN:
			menu.showMenu();
			break;
		// The arrows move the page by one; onPageSelected then brings pagerIndex back in line with
		// the page actually shown.
		case R.id.ivPreviousButton:

			pagerIndex--;
			viewPager.setCurrentItem(pagerIndex);

			break;
		case R.id.ivNextButton:

			pagerIndex++;

			viewPager.setCurrentItem(pagerIndex);

			break;
		// Sends the file as a generic binary stream through the system chooser, but only for a
		// non-empty path that exists on disk.
		case R.id.ID_SHARE:
			try {
				FileItem fileItem = (FileItem) v.findViewById(R.id.ID_SHARE)
						.getTag();
				if (!fileItem.getPathName().equals("")) {
					File sendFile = new File(fileItem.getPathName());
					if (sendFile.exists()) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("application/octet-stream");
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sendFile));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(Intent.createChooser(intent,
								getText(R.string.file_share)));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// SlidingMenu
		case R.id.ID_S_MENU_FILE:
			menu.showContent();
			break;
		case R.id.ID_S_MENU_OPEN:
			Intent intent_o = new Intent(ActivityFileList.this,
					ActivityFileExplorer.class);
			startActivity(intent_o);
			break;
		case R.id.ID_S_MENU_SCAN:
			Intent intent_scan = new Intent(ActivityFileList.this,
					CaptureActivity.class);
			intent_scan.putExtra("SCAN", "1");
			startActivity(intent_scan);
			break;
		case R.id.ID_S_ED_DRAW:
			Intent intent_day = new Intent(MainApp.getApp(),
					ActivityDownFile.class);
			intent_day.putExtra("com.melsalio.CODESTATE", true);
			startActivity(intent_day);
			break;
		// If the "sp_pc" store has any entries, the transfer screen opens directly; otherwise the
		// scanner opens in mode "2".
		case R.id.ID_S_CS_DRAW:

			SharedPreferences spdraw = getSharedPreferences(
					"sp_pc",
					Context.MODE_PRIVATE);
			Map<String, ?> filemap = spdraw.getAll();
			if (filemap.size() != 0) {
				Intent intent_connect = new Intent(ActivityFileList.this,
						ConnectTransferActivity.class);
				startActivity(intent_connect);
			} else {
				Intent intent_cs = new Intent(ActivityFileList.this,
						CaptureActivity.class);
				intent_cs.putExtra("SCAN", "2");
				startActivity(intent_cs);
			}
			break;
		case R.id.ID_S_MENU_WEBCHAT:

			try {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.file_shareText));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent,
						getText(R.string.file_share)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.ID_S_MENU_FONT:
			Intent intent_s = new Intent(this, ActivityFontDown.class);
			startActivity(intent_s);
			break;
		case R.id.ID_S_MENU_SETTING:
			Intent intent_set = new Intent(this, ActivitySetting.class);
			startActivity(intent_set);
			break;
		case R.id.ID_S_MENU_FEEDBACK:
			Intent intent_f = new Intent(this, ActivityOpinion.class);
			startActivity(intent_f);
			break;

		}
	}

	/**
	 * Handles pull-to-refresh. For favorites and history it shows a toast and broadcasts 1012 to
	 * unlock the controls. For drawings or documents it starts a scan unless a button refresh
	 * (reType 2) is running, in which case it ends the pull at once.
	 */
	private class refViewListener implements RefreshableListView.OnRefreshListener {
		@Override
		public void onRefresh(RefreshableListView listView) {

			// A 1012 broadcast without a reType extra reads as 0, so the receiver only unlocks the
			// menu.
			if (selectedITtem.equals("mycollect")
					|| selectedITtem.equals("lastopen")) {
				showToastMsg(toast, ActivityFileList.this, getApplicationContext()
						.getResources().getString(R.string.id_reFileCol), Toast.LENGTH_SHORT);
				Intent intent = new Intent("com.melsalio.SQ.BROADCAST_MESSAGE");
				intent.putExtra("com.melsalio.SQ.BroadcastActivity.BROADCAST_TYPE",
						1012);
				sendBroadcast(intent);
			} else {
				// Sets isCollect to match the view being refreshed, so context-menu actions use
				// that view's store.
				if (selectedITtem.equals("alldoc")) {
					isCollect = 1021;
				} else if (selectedITtem.equals("allimg")) {
					isCollect = 1020;
				}
				if (reType != 2) {
					reType = 1;
					findViewById(R.id.ID_REF_PRGRSSBAR).setVisibility(
							View.VISIBLE);
					findViewById(R.id.ID_REF_BTN).setVisibility(View.GONE);
					if (selectedITtem.equals("alldoc")) {
						new NewDataTask().execute(1021);
					} else {
						new NewDataTask().execute(1020);
					}
				} else {
					// A button scan is running, so the pull ends without starting another.
					mListView.completeRefreshing();
					Intent intent = new Intent("com.melsalio.SQ.BROADCAST_MESSAGE");
					intent.putExtra("com.melsalio.SQ.BroadcastActivity.BROADCAST_TYPE",
							1012);
					sendBroadcast(intent);
				}
			}
		}
	}

	/**
	 * Locks the menu on the UI thread, waits one second in the background, then hands the code it
	 * was given to refreshFile on the UI thread. The wait is not cut short on interruption; the
	 * code is returned either way.
	 */
	private class NewDataTask extends AsyncTask<Integer, Void, Integer> {

		@Override
		protected void onPreExecute() {
			setRefreshStatusPop(false);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			return params[0];
		}

		@Override
		protected void onPostExecute(Integer v) {
			refreshFile(v);
			super.onPostExecute(null);
		}
	}

	private String buildTransaction(String type) {
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * Starts with the menu and radio group unlocked.
	 */
	private void initBar() {
		setRefreshStatusPop(true);
	}

	/**
	 * Builds the long-press menu for a row. Item id 1 means delete history, remove favorite or
	 * rename depending on the view. Id 2 is delete and id 3 is add to favorites, offered only in
	 * the drawings and documents views.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info;
		// Get the info on which item was selected
		try {
			// A menu info that is not adapter-based means there is no row to act on.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			// If the menu object can't be cast, bail
			return;
		}

		// 我的收藏去掉 收藏，文档列表 增加 删除
		FileItem fileItem = (FileItem) adapterList.getItem(info.position - 1);
		// Only the file name is needed, for the menu title.
		File file = new File(fileItem.getPathName());

		menu.setHeaderTitle(file.getName());

		if (selectedITtem.equals("lastopen")) {
			menu.add(0, 1, 2, getString(R.string.file_delete)
					+ getString(R.string.file_Browsing_history));
		} else {
			if (selectedITtem.equals("mycollect")) {
				menu.add(0, 1, 2, getString(R.string.file_delcol));
			} else {
				menu.add(0, 1, 2, getString(R.string.file_rename));
				menu.add(0, 2, 3, getString(R.string.file_delete));
				// "Add to favorites" is left out when the allImg label is the favorites label.
				if (allImg != null) {
					if (!allImg.getText().toString()
							.equals((getText(R.string.file_collects)))) {
						menu.add(0, 3, 4, getString(R.string.file_collect));
					}
				} else {
					menu.add(0, 3, 4, getString(R.string.file_collect));
				}
			}
		}
	}

	// 长按菜单选择
	public boolean onContextItemSelected(MenuItem item) {
		// Carries out the chosen long-press action. It first sets isCollect from selectedITtem,
		// then checks whether the row is one of the two bundled files, then dispatches on the item
		// id.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		FileItem fileItem = (FileItem) adapterList.getItem(info.position - 1);
		File sendFile = new File(fileItem.getPathName());
		String strsimp = Environment.getExternalStorageDirectory().getPath()
				+ "/MiniCAD/dwg/simple.dwg";
		String strhelp = Environment.getExternalStorageDirectory().getPath()
				+ "/MiniCAD/dwg/MiniCADHelp.docx";
		// 1 when the row is one of the two bundled files listed below.
		int isBundled = 0;
		isCollect = 1020;
		String messages = null;
		if (selectedITtem.equals("mycollect")) {
			isCollect = 1022;
		} else if (selectedITtem.equals("lastopen")) {
			isCollect = 1023;
		} else if (selectedITtem.equals("alldoc")) {
			isCollect = 1021;
		}
		// The bundled simple.dwg and MiniCADHelp.docx are matched by exact full path. They cannot
		// be deleted, and in the drawings and documents tabs they cannot be renamed.
		if (strsimp.compareTo(fileItem.getPathName()) == 0
				|| strhelp.compareTo(fileItem.getPathName()) == 0) {// simple.dwg
			isBundled = 1;
		}
		SharedPreferences sp = getSharedPreferences(
				"files",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		switch (item.getItemId()) {
		// Id 1: bundled files cannot be renamed in drawings or documents. Removing a favorite,
		// removing a history entry, and renaming a file that is also a favorite all ask for
		// confirmation first. A plain rename runs at once.
		case 1:
			if (isBundled == 1 && (isCollect == 1020 || isCollect == 1021)) {
				showToastMsg(
						toast,
						ActivityFileList.this,
						getApplicationContext().getResources().getString(
								R.string.id_filelist_simple),
						Toast.LENGTH_SHORT);
				break;
			} else {

				// messages stays null only for drawing or document files that are not favorites,
				// and that is the only case that skips the dialog.
				if (isCollect == 1020
						&& (checkFileIsSP(1022, fileItem.getPathName()) == 1)) {
					messages = getString(R.string.id_fileRname1);
				} else if (isCollect == 1022) {
					messages = getString(R.string.id_delFileCol);
				} else if (isCollect == 1023) {
					messages = getString(R.string.warn_hint);
				} else if (isCollect == 1021
						&& (checkFileIsSP(1022, fileItem.getPathName()) == 1)) {
					messages = getString(R.string.id_fileRname1);
				}
				if (messages != null) {

					// The dialog's OK handler repeats the work for the current view: it updates
					// the matching store or map, and renames through FileActivityHepler in the
					// drawings and documents views.
					messageBox(getString(R.string.warn), messages, 0,
							getString(R.string.ok),
							getString(R.string.canlse), null,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 	DialogInterface.BUTTON_POSITIVE) {
										// Removing a favorite deletes only its "collect" entry,
										// then reloads the favorites list.
										if (isCollect == 1022) {
											// 删除收藏
											SharedPreferences spf = getSharedPreferences(
													"collect",
													Context.MODE_PRIVATE);
											SharedPreferences.Editor eds = spf.edit();
											eds.remove(fileItem.getPathName());
											eds.commit();
											showSharedPreferences(spf, 0);
										} else if (isCollect == 1023) {
											// Removing a history entry touches only browhis, not
											// the file on disk.
											if (browhis != null) {
												if (browhis
														.containsKey(fileItem
																.getPathName())) {
													browhis.remove(fileItem
															.getPathName());
												}
											}
											showSharedPreferencesHis();
										} else if (isCollect == 1021) {

											// For documents, the old path leaves FDocList before
											// the rename so the store does not keep an entry for a
											// name that is about to change.
											SharedPreferences spDocList = getSharedPreferences(
													"FDocList",
													Context.MODE_PRIVATE);
											SharedPreferences.Editor edDocList = spDocList
													.edit();
											edDocList
													.remove(fileItem
															.getPathName());
											edDocList.commit();
											FileActivityHepler
													.renameFile(
															ActivityFileList.this,
															sendFile,
															info.position - 1,
															adapterList,
															1021,
															fileItem.getPathName());
											adapterList.notifyDataSetChanged();
										} else {
											// In any other view the old path leaves the "files"
											// store before the rename.
											SharedPreferences sp = getSharedPreferences(
													"files",
													Context.MODE_PRIVATE);
											SharedPreferences.Editor _editor = sp
													.edit();
											_editor.remove(fileItem
													.getPathName());
											_editor.commit();

											FileActivityHepler
													.renameFile(
															ActivityFileList.this,
															sendFile,
															info.position - 1,
															adapterList,
															0,
															fileItem.getPathName());
											adapterList.notifyDataSetChanged();
										}
									}
								}
							}, null);

				} else {

					// 执行重命名

					if (isCollect == 1021) {
						// A direct document rename: the old path leaves FDocList, then the rename
						// runs with the documents code.
						SharedPreferences spDocList = getSharedPreferences(
								"FDocList",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor edDocList = spDocList.edit();
						edDocList.remove(fileItem.getPathName());
						edDocList.commit();
						FileActivityHepler.renameFile(
								ActivityFileList.this, sendFile,
								info.position - 1, adapterList, 1021,
								fileItem.getPathName());

						break;
					} else {
						// Drops the old path from the "files" store before renaming.
						editor.remove(fileItem.getPathName());
						editor.commit();
					}
					if (isCollect == 1020) {
						FileActivityHepler.renameFile(
								ActivityFileList.this, sendFile,
								info.position - 1, adapterList, 1020,
								fileItem.getPathName());
					} else {
						FileActivityHepler.renameFile(
								ActivityFileList.this, sendFile,
								info.position - 1, adapterList, 1022,
								fileItem.getPathName());
					}
				}
			}

			break;
		// Id 2: bundled files cannot be deleted in any view. The warning says more when the file
		// is also a favorite.
		case 2:// 删除
			if (isBundled == 1) {
				showToastMsg(
						toast,
						ActivityFileList.this,
						getApplicationContext().getResources().getString(
								R.string.id_filelist_simple),
						Toast.LENGTH_SHORT);
				break;
			} else {
				messages = getString(R.string.warn_hint);
				if (checkFileIsSP(1022, fileItem.getPathName()) == 1) {
					messages = getString(R.string.warn_hint)
							+ ","
							+ getString(R.string.id_filecol1);
				}
				// OK removes the path from the view's store and from "collect", deletes the file
				// from disk, and drops the row.
				messageBox(getString(R.string.warn), messages, 0,
						getString(R.string.ok), getString(R.string.canlse),
						null, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (which == 	DialogInterface.BUTTON_POSITIVE) {
									// In the documents view the path is removed from FDocList; in
									// every other view it is removed from "files".
									if (isCollect == 1021) {
										SharedPreferences spDocList = getSharedPreferences(
												"FDocList",
												Context.MODE_PRIVATE);
										SharedPreferences.Editor edDocList = spDocList
												.edit();
										edDocList.remove(fileItem.getPathName());
										edDocList.commit();
									} else {
										SharedPreferences sp = getSharedPreferences(
												"files",
												Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = sp
												.edit();
										editor.remove(fileItem.getPathName());
										editor.commit();
									}

									// 删除收藏
									SharedPreferences spf = getSharedPreferences(
											"collect",
											Context.MODE_PRIVATE);
									// The favorite entry is always removed, so the favorites list
									// never points at a deleted file.
									SharedPreferences.Editor eds = spf.edit();
									eds.remove(fileItem.getPathName());
									eds.commit();

									// The row is removed after the file is deleted, at the same
									// index the menu used.
									sendFile.delete();
									adapterList.removeItem(info.position - 1);
									adapterList.notifyDataSetChanged();
								}
							}
						}, null);
			}

			break;
		// Id 3 records the file in the "collect" store under its path, so adding it again only
		// overwrites the same entry.
		case 3:
			// 收藏

			SharedPreferences spf = getSharedPreferences(
					"collect",
					Context.MODE_PRIVATE);
			showToastMsg(
					toast,
					this,
					fileItem.getFileName()
							+ getApplicationContext().getResources().getString(
									R.string.id_abrower_succcoll)
							+ " ", Toast.LENGTH_SHORT);
			SharedPreferences.Editor eds = spf.edit(); // 提交更改
			eds.putString(fileItem.getPathName(), fileItem.getFileName());
			eds.commit();
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Returns 1 if sfname is a key, by exact string match, in the store that spfnum selects: 1022
	 * for "collect", 1021 for "FDocList", anything else for "files". Otherwise returns 0. For
	 * example, checkFileIsSP(1022, path) is 1 exactly when path is a favorite.
	 */
	public int checkFileIsSP(int spfnum, String sfname) {

		Map<String, ?> filemap;
		if (spfnum == 1022) {
			SharedPreferences spf = getSharedPreferences(
					"collect",
					Context.MODE_PRIVATE);
			filemap = spf.getAll();
		} else if (spfnum == 1021) {
			SharedPreferences spDocList = getSharedPreferences(
					"FDocList",
					Context.MODE_PRIVATE);
			filemap = spDocList.getAll();
		} else {
			SharedPreferences sp = getSharedPreferences(
					"files",
					Context.MODE_PRIVATE);
			filemap = sp.getAll();
		}

		if (filemap.size() != 0) {
			Set<String> keyset = filemap.keySet();
			for (String key : keyset) {
				if ((key.compareTo(sfname) == 0)) {
					return 1;
				}
			}
		}
		return 0;
	}

	/**
	 * Redraws the history from browhis in the map's own key order, oldest first, unlike
	 * reFreshHisList. Entries whose file has zero length are removed from the map as they are met;
	 * an empty or null map clears the list.
	 */
	private void showSharedPreferencesHis() {
		if (browhis != null && browhis.size() != 0) {
			Set<String> keyset = browhis.keySet();

			AdapterList adapter = (AdapterList) ((HeaderViewListAdapter) mListView
					.getAdapter()).getWrappedAdapter();
			adapter.removeAll();
			// Iterates over a copy of the keys, so removing invalid entries from browhis inside
			// the loop is allowed.
			for (String key : new ArrayList<String>(keyset)) {

				FileItem fileItem = new FileItem(browhis.get(key), key, new File(key).length(),
						new File(key).lastModified(), false);
				if (fileItem.getSize() <= 0) {
					browhis.remove(fileItem.getPathName());// 删除无效

				} else {
					adapter.addItemFileList(fileItem);
				}
			}
			adapter.notifyDataSetChanged();
		} else {
			AdapterList adapter = (AdapterList) ((HeaderViewListAdapter) mListView
					.getAdapter()).getWrappedAdapter();

			adapter.removeAll();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds the on-screen list from one store, whose keys are paths and whose values are names.
	 * Sizes and times are read from disk each time. The showt argument does not change what is
	 * shown.
	 */
	private void showSharedPreferences(SharedPreferences spfm, int showt) {

		Map<String, ?> filemap = spfm.getAll();

		SharedPreferences.Editor edspfm = spfm.edit();

		mListView = (RefreshableListView) findViewById(R.id.ID_LIST_FILE);
		AdapterList adapter = (AdapterList) ((HeaderViewListAdapter) mListView
				.getAdapter()).getWrappedAdapter();
		// Both the adapter wrapped by the list view and adapterList are emptied before refilling.
		if (!adapter.isEmpty()) {
			adapter.removeAll();
		}
		if (!adapterList.isEmpty()) {
			adapterList.removeAll();
		}

		if (filemap.size() != 0) {
			Set<String> keyset = filemap.keySet();
			for (String key : keyset) {

				FileItem fileItem = new FileItem(spfm.getString(key, ""), key,
						new File(key).length(), new File(key).lastModified(),
						false);

				// A zero-length or missing file whose name passes any of the three type checks is
				// removed from the store. A file whose name passes none of them is still shown,
				// whatever its size.
				if (fileItem.getSize() <= 0.9F
						&& (isImage(fileItem.getFileName())
								|| checkFileType(fileItem.getFileName()) || isDocFile(fileItem
								.getFileName()))) {
					edspfm.remove(fileItem.getPathName());
					edspfm.commit();

				} else {

					adapter.addItemFileList(fileItem);
				}
			}
				// Rows are ordered by modification time once every key has been read.
				adapter.sortByTime();
		}
		adapterList.notifyDataSetChanged();
	}

	/**
	 * Returns true only when the history file exists; any exception while checking counts as
	 * false.
	 */
	private boolean checkSharedPreferencesFile() {
		boolean flage = false;
		try {
			File file = new File(Environment.getExternalStorageDirectory()
					.getPath()
					+ "/MiniCAD/font/" + "browshistory.txt");
			if (file.exists()) {
				flage = true;
			} else {
				flage = false;
			}
		} catch (Exception e) {
			flage = false;

		}
		return flage;
	}

	/**
	 * Writes browhis, as formatted by transMapToStringBrowsHis, over the history file, replacing
	 * its contents. Nothing is written while browhis is null, and write errors are only printed.
	 */
	private void saveSharedPreferencesFile() {

		String spmess = null;
		try {
			if (browhis != null) {
				spmess = transMapToStringBrowsHis(browhis);
			String filepath = Environment.getExternalStorageDirectory().getPath()
					+ "/MiniCAD/font/" + "browshistory.txt";
			// false opens the file for overwrite, not append.
			OutputStream fileOutputStream = new BufferedOutputStream(
					new FileOutputStream(filepath, false));// 是否追加
			fileOutputStream.write(spmess.getBytes());
			fileOutputStream.close();

			}
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces browhis with whatever transStringToMapHis parses from the history file, then
	 * ensures browhis is non-null. If the file is missing, the map in memory is kept.
	 */
	private void readSharedPreferencesFile() {
		String spmess = null;
		File file;
		try {
			file = new File(Environment.getExternalStorageDirectory()
					.getPath()
					+ "/MiniCAD/font/", "browshistory.txt");
			if (file.exists()) {
				FileInputStream fileinputStream = new FileInputStream(file);
				// The buffer is sized to the file's length, and a single read call fills it.
				byte[] buffer = new byte[(int) file.length()];
				int length = fileinputStream.read(buffer);

				fileinputStream.close();
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				// Only the bytes read are copied; -1 means an empty file and leaves the text
				// empty.
				if (length != -1) {
					byteArrayOutputStream.write(buffer, 0, length);
				}
				spmess = byteArrayOutputStream.toString();
				byteArrayOutputStream.close();

			if (spmess != null) {

				browhis = transStringToMapHis(spmess);
			}

			}
			// Without a file or a parse result, history starts as an empty insertion-ordered map.
			if (browhis == null) {
				browhis = new LinkedHashMap<String, String>();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * After a rotation only the offset changes, because the menu width chosen in initView is kept.
	 * With a 440 px menu, a 1920 px wide screen gives a 1480 px offset.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		iscreenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		iscreenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		menu.setBehindWidth(sliding_menu_width);
		menu.setBehindOffset(iscreenWidth - sliding_menu_width);
	}

	// 扫描 SD 卡时跳过的目录
	private final String[] DIR_PASS = { "Android", "MIUI", "Movies",
			"Music", "Ringtones", "Screenshots", "Wallpaper", "taobao",
			"u360", "weather", "weather2345", "qianshengqian", "MiMarket",
			"msc", "misshop", "mipush", "Faai", "DuoKan", "data", "360log",
			"Pictures", "qqmusic", "Camera", "backups", "baidu", "Hooray",
			"miliao", "video", "sina", "DCIM" };
	/**
	 * Set form of DIR_PASS, filled at the start of the first refreshFile scan and used for the
	 * case-sensitive folder-name lookups in refreshFiles.
	 */
	private Set<String> DIR_PASS_TEMP = new HashSet<String>();

	/**
	 * Staging adapter for background scans, created when the activity object is constructed. It
	 * reaches the screen only through refreshFile's onPostExecute.
	 */
	private AdapterList adapterListTemp = new AdapterList(this, 1);

	/**
	 * Serves the prebuilt views in menuViews as pages. Each page's view is its own key, so
	 * isViewFromObject is an identity check, and no page state is saved or restored.
	 */
	class SlideMenuAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return menuViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(menuViews.get(position));
		}

		/**
		 * Adds the page's view to the pager and returns that view as the key for the page.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(menuViews.get(position));
			return menuViews.get(position);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}
	}

	/**
	 * Only page selection is acted on: it updates pagerIndex and shows or hides the two arrows.
	 */
	class SlideMenuChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Index of the last page. With three pages, page 0 shows only the next arrow, page 1
			// shows both, and page 2 shows only the previous arrow. With a single page both arrows
			// are hidden.
			int pageCount = menuViews.size() - 1;
			pagerIndex = position;
			// 首页隐藏上一页，末页隐藏下一页
			if (position >= 0 && position < pageCount) {
				imageNext.setVisibility(View.VISIBLE);
			} else {
				imageNext.setVisibility(View.INVISIBLE);
			}
			if (position > 0 && position <= pageCount) {
				imagePrevious.setVisibility(View.VISIBLE);
			} else {
				imagePrevious.setVisibility(View.INVISIBLE);
			}
		}
	}
}
