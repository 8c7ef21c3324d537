/*
 * Lets the user download a file by its code through a bound download service, lists the downloads
 * in progress, and opens the finished file. Intent flags choose the mode: state fetches a daily
 * code over HTTP or reuses the copy cached in the "pushcheck" preferences, notify and scan take
 * the code from intent extras, and tiqu changes the hint and the completion handling. Control
 * flows from initView, which binds the service and reads the flags, to onServiceConnected, which
 * fills the list and wires the download button. The button calls downloadFile, which starts a
 * download, and service broadcasts then reach onRcvBroadcastMsg to update or remove rows. The
 * fields code, name and size and the EVERYDAY_CODE intent extra tie the steps together.
 */
package com.melsalio.activitys;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melsalio.R;
import com.melsalio.data.EverydayDrawEntity;
import com.melsalio.data.FileDownload;
import com.melsalio.listener.IAdapterList;
import com.melsalio.services.ServiceOdaCad;
import com.melsalio.utils.DataParser;
import com.melsalio.utils.SharedPreferencesUtil;
import com.melsalio.views.AdapterList;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 在这里实现文件下载和用户操作
 */
public class ActivityDownFile extends BroadcastActivity implements ServiceConnection,
                                                                   View.OnClickListener,IAdapterList
{
	private EditText codeEdit = null;
	private ImageButton backBtn = null;
	private Button button = null;
	private CheckBox checkBox = null;
	private TextView textView = null;
	private TextView title = null;
	private TextView hiti = null;
	/**
	 * Code to download; when non-null, downloadFile uses it instead of the typed text. It is
	 * filled from preferences, intent extras or the HTTP result, and cleared after a completion
	 * dialog is confirmed.
	 */
	private String code = null;
	private String fileCode = null; 
	private String name = null;
	private String size = null;
	private ServiceOdaCad mService = null;
	private SharedPreferencesUtil util = null;
	private Toast toast = null;
	/**
	 * Day-resolution formatter; its strings are compared as text with the dates stored in
	 * preferences, so equal strings mean the same day.
	 */
	private SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd") ;
	/**
	 * Today's date, computed once in onCreate, so comparisons made later still use the day the
	 * screen was opened.
	 */
	private String sysTimeS = null;
	/**
	 * Mode flags read from intent extras in initView; more than one may be true, and the blocks
	 * that read them run in order, so later blocks overwrite the title and hint.
	 */
	private boolean state = false;
	private boolean notify = false;
	private boolean scan = false;
	private boolean tiqu = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_down);
		sysTimeS=format.format(new Date());
		initView();
	}
	
	//这里判断是否获取每日一练
	private boolean checkEveryDayDownload(){
		SharedPreferencesUtil spUtil = new SharedPreferencesUtil("pushcheck",this);
		if(sysTimeS.compareTo(spUtil.getNCheckdate())==0 || sysTimeS.compareTo(spUtil.getNdate())==0){
			return false;
		}        		
		return true;
	}
	
	//每日一练和通知接收到后跳转到这来了
	private void initView()
	{
		backBtn = (ImageButton)findViewById(R.id.ID_BACK_BTN);
		codeEdit = (EditText)findViewById(R.id.ID_EDIT_CODE);
		checkBox = (CheckBox)findViewById(R.id.ID_CHECKBOX);
		textView = (TextView)findViewById(R.id.ID_TEXT_TU);
		hiti = (TextView)findViewById(R.id.tv_hint);
		title = (TextView)findViewById(R.id.ID_FILEDOWN_TITLE_TEXT);
		button = (Button)findViewById(R.id.ID_BTN_DOWN);
		View ivCheck = findViewById(R.id.ID_CHECK);
		ivCheck.setVisibility(View.GONE);
		// Shared preferences file holding the push switch and the cached daily code, name, size,
		// check date, download date and path.
		util = new SharedPreferencesUtil("pushcheck",this);
		
		backBtn.setOnClickListener(this);
		ListView listView = (ListView)findViewById(R.id.ID_LIST_DOWN);
		// The activity is passed to the adapter as its IAdapterList; onItemChanged has the
		// row-building signature and reads items back from this adapter.
		AdapterList adapter = new AdapterList(this, 1);
		listView.setAdapter(adapter);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes notification id 1 when this screen opens.
		manager.cancel(1);
		Intent intent = new Intent(ActivityDownFile.this,ServiceOdaCad.class);
		// mService stays null until onServiceConnected, so broadcasts are ignored and the download
		// button listener is not set until the binding completes.
		bindService(intent, this, Context.BIND_AUTO_CREATE);
		
		Intent myIntent = getIntent();
		state = myIntent.getBooleanExtra("com.melsalio.CODESTATE", false);
		notify = myIntent.getBooleanExtra("com.melsalio.CODENOTIFY", false);
		scan = myIntent.getBooleanExtra("com.melsalio.CODESCAN", false);
		tiqu = myIntent.getBooleanExtra("com.melsalio.CODETIQU", false);
		if (tiqu) {
			codeEdit.setHint(R.string.down_file_hiti);
		}
		if(state){
						
			title.setText(R.string.every_day_draw);

			//判断每日一练的时间是否是今天
			if(sysTimeS.compareTo(util.getNCheckdate())==0){
				codeEdit.setEnabled(false);
				codeEdit.setFocusable(false);
				codeEdit.setFocusableInTouchMode(false);
				View ivChecked = findViewById(R.id.ID_CHECK);
				ivChecked.setVisibility(View.VISIBLE);

				hiti.setVisibility(View.GONE);
				code = util.getNcode();
				name = util.getNname();
				size = util.getNsize();
				// Puts the code into the intent extra so that onDownloadEnd can tell when the
				// daily file finishes.
				getIntent().putExtra("com.melsalio.EVERYDAY_CODE", code);
				if(code!=null){
					codeEdit.setHint(name+":"+size);
				}else{
					codeEdit.setHint(R.string.id_downfile_reading);
					button.setBackgroundResource(R.drawable.btn_down_close);
					button.setEnabled(false);
					// With no cached code the field stays disabled and the button stays off until
					// edTask delivers one. An AsyncTask can run only once, and the two branches
					// that start edTask exclude each other.
					edTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				
			}else{
				codeEdit.setEnabled(false);
				codeEdit.setFocusable(false);
				codeEdit.setFocusableInTouchMode(false);
				View ivChecked = findViewById(R.id.ID_CHECK);
				ivChecked.setVisibility(View.VISIBLE);

				hiti.setVisibility(View.GONE);
				codeEdit.setHint(R.string.id_downfile_reading);
				button.setBackgroundResource(R.drawable.btn_down_close);
				button.setEnabled(false);
				edTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			
		}	
		
		// Notification mode takes code, name and size from extras and never fetches; a missing
		// code leaves the button disabled.
		if(notify){
			title.setText(R.string.every_day_draw);
			codeEdit.setEnabled(false);
			codeEdit.setFocusable(false);
			codeEdit.setFocusableInTouchMode(false);
			View ivChecked = findViewById(R.id.ID_CHECK);
			ivChecked.setVisibility(View.VISIBLE);
			hiti.setVisibility(View.GONE);
			code = myIntent.getStringExtra("com.melsalio.EVERYDAY_CODE");
			name = myIntent.getStringExtra("com.melsalio.EVERYDAY_NAME");
			size = myIntent.getStringExtra("com.melsalio.EVERYDAY_SIZE");
			if (code!=null) {
				codeEdit.setHint(name+":"+size);
			}else {
				codeEdit.setHint(R.string.id_downfile_reading);
				button.setBackgroundResource(R.drawable.btn_down_close);
				button.setEnabled(false);
			}
		}
		// Scan mode shows the scanned code as the hint; the hint text is set but the hint view
		// stays hidden.
		if(scan){
			title.setText(R.string.menu_scan_down);
			codeEdit.setEnabled(false);
			codeEdit.setFocusable(false);
			codeEdit.setFocusableInTouchMode(false);
			hiti.setText(getResources().getString(R.string.erwei_hint));
			hiti.setVisibility(View.GONE);
			code = myIntent.getStringExtra("com.melsalio.EVERYDAY_CODE");
			codeEdit.setHint(code);
		}
		
		// The checkbox starts from the stored push flag rather than from any layout default.
		if(util.getisPush()){
			checkBox.setChecked(true);
		}else{
			checkBox.setChecked(false);
		}
		
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {
				// Toggles by the stored flag, not by isChecked. The box already holds the value
				// being set, so setChecked does not fire this listener again.
				if(util.getisPush()){
				
					showToastMsg(toast, ActivityDownFile.this, getApplicationContext().getResources().getString(R.string.id_downfile_dclose)+" ", Toast.LENGTH_SHORT);
					checkBox.setChecked(false);
					util.setIsPush(false);
					
				}else{
				
					showToastMsg(toast, ActivityDownFile.this, getApplicationContext().getResources().getString(R.string.id_downfile_dopen)+" ", Toast.LENGTH_SHORT);
					checkBox.setChecked(true);
					util.setIsPush(true);
				}
				
			}
		});
	}
	
	/**
	 * Fetches the daily entry off the main thread; onPostExecute runs on the main thread and
	 * updates the views and the cache.
	 */
	private AsyncTask<Void, Void, EverydayDrawEntity> edTask = new AsyncTask<Void, Void, EverydayDrawEntity>() {
		@Override
        protected EverydayDrawEntity doInBackground(Void... params)
		{
			EverydayDrawEntity result = null;
			// Any failure, including a non-200 status, yields null and leads to the network-error
			// branch.
			try {
				result = getInstanceFromHttpXml(EverydayDrawEntity.class, "http://cad-service.example/minicad/phone_cad.php");
			}catch (Exception e) {
				e.printStackTrace();
			}
		    return result;
		}

        @Override
        protected void onPostExecute(EverydayDrawEntity result)
        {	
       	    if(result!=null){
       		code = result.getCode();
            name = result.getName();
            size = result.getSize();
            
            util.setNCode(code);
            util.setNname(name);
            util.setNsize(size);
            // Recording today as the check date makes the next opening today take the cached
            // branch in initView.
            util.setNCheckdate(sysTimeS);
            getIntent().putExtra("com.melsalio.EVERYDAY_CODE", code);
            

       		if(code!=null){
       		     codeEdit.setHint(name+":"+size);
       		     button.setEnabled(true);
       		     button.setBackgroundResource(R.drawable.tiqu_btn_selector);
       		     // The button listener is set here too, so the daily download can start once a
       		     // code has arrived.
       		     button.setOnClickListener(ActivityDownFile.this);
       		   
       		}else{
       		     codeEdit.setHint(R.string.id_downfile_reading);
       		     button.setBackgroundResource(R.drawable.btn_down_close);
       			 button.setEnabled(false);
       		}
       	}else{
       		codeEdit.setHint(R.string.id_downfile_reading);
       		button.setBackgroundResource(R.drawable.btn_down_close);
			button.setEnabled(false);
			showToastMsg(toast, ActivityDownFile.this, getApplicationContext().getResources().getString(R.string.networkerror)+" ", Toast.LENGTH_SHORT);
		}
       		
     }
	};

    /**
     * Builds a client with 30-second connect and read timeouts, redirects enabled and
     * Expect-continue disabled, then GETs the URL with "?tid=1" appended. A status other than 200
     * shuts the client down and throws; otherwise the body is parsed by DataParser.parseXml into
     * an instance of clazz.
     */
    private <Type> Type getInstanceFromHttpXml(Class<Type> clazz, String url) throws Exception
    {
    	BasicHttpParams connParam = new BasicHttpParams();
    	 // 30*1000 = 30000 ms for the connect timeout; the next line sets the same value for the
    	 // socket read timeout.
    	 HttpConnectionParams.setConnectionTimeout(connParam, 30*1000);
         HttpConnectionParams.setSoTimeout(connParam, 30*1000);
        HttpClientParams.setRedirecting(connParam, true);
        connParam.setBooleanParameter(HttpProtocolParams.USE_EXPECT_CONTINUE,false);
        HttpGet httpRequest = new HttpGet(url+"?tid=1");
        DefaultHttpClient httpClient = new DefaultHttpClient(connParam);
        HttpResponse httpResponse = httpClient.execute(httpRequest);
        int nStatusCode = httpResponse.getStatusLine().getStatusCode();
        if(HttpStatus.SC_OK != nStatusCode) {
            // Releases the connection manager before throwing, because the caller only catches the
            // exception.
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
	 * Prefers the stored code over the typed text. An empty code shows a prompt, except in daily
	 * mode, where it does nothing; otherwise the service starts the download and the returned item
	 * is appended to the list.
	 */
	private void downloadFile()
	{
		EditText editCode = (EditText)findViewById(R.id.ID_EDIT_CODE);
		if(code==null){
			fileCode = editCode.getText().toString();
		}else{
			fileCode = code;
		}
		if(0 == fileCode.length()){
			if(!state){
			    messageBox(getString(R.string.app_name), getString(R.string.down_file_hiti), getString(R.string.ok));
			}	
		}else{
			FileDownload fileDownload = mService.startDownload(fileCode);
			// startDownload may return null, in which case no row is added.
			if(null != fileDownload)
			{
				ListView listView = (ListView)findViewById(R.id.ID_LIST_DOWN);
				AdapterList adapter = (AdapterList)listView.getAdapter();
				adapter.addItem(fileDownload);
				adapter.notifyDataSetChanged();
			}
		}	
	}
	
	private void onDownloadPFileName(Intent intent)
	{
		FileDownload fileDownload = 
				   intent.getParcelableExtra("com.melsalio.SQ.DOWNLOAD_INFO");
			
			// Size shown in K as integer division plus one, so 2048 bytes gives 3K and 500 bytes
			// gives 1K.
			codeEdit.setHint(fileDownload.getFileName() + " : " + (fileDownload.getSize()/1024 + 1) + "K");
	}
	
	/**
	 * Finds the first row whose code matches the broadcast item and copies the new state into that
	 * same object, so the adapter keeps its instance. If no row matches, the list is only redrawn.
	 */
	private void onDownloadPrgrss(Intent intent)
	{
		FileDownload fileDownload = 
		   intent.getParcelableExtra("com.melsalio.SQ.DOWNLOAD_INFO");
		ListView listView = (ListView)findViewById(R.id.ID_LIST_DOWN);
		AdapterList adapter = (AdapterList)listView.getAdapter();
		String FILE_CODE = fileDownload.getCode();
		int ITEM_COUNT = adapter.getCount();
		for(int i=0; i<ITEM_COUNT; i++)
		{
			FileDownload fileItem = (FileDownload)adapter.getItem(i);
			if(FILE_CODE.equals(fileItem.getCode())){
				fileItem.clone(fileDownload);
				break;
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Copies the final state into the matching row, removes that row, then acts on the status: 3
	 * builds a success message, 2 shows a failure box, 6 shows a code error, and any other value
	 * does nothing further.
	 */
	private void onDownloadEnd(Intent intent)
	{
		FileDownload fileDownload = 
		   intent.getParcelableExtra("com.melsalio.SQ.DOWNLOAD_INFO");
		ListView listView = (ListView)findViewById(R.id.ID_LIST_DOWN);
		AdapterList adapter = (AdapterList)listView.getAdapter();
		String FILE_CODE = fileDownload.getCode();
		StringBuilder buffer = new StringBuilder();
		Intent myIntent = getIntent();
		// The code stored in the intent extra decides whether this completion gets an open-file
		// dialog.
		String EVERYDAY_CODE = myIntent.getStringExtra("com.melsalio.EVERYDAY_CODE");
		int ITEM_COUNT = adapter.getCount();
		for(int i=0; i<ITEM_COUNT; i++)
		{
			FileDownload fileItem = (FileDownload)adapter.getItem(i);
			if(FILE_CODE.equals(fileItem.getCode())){
				fileItem.clone(fileDownload);
				adapter.removeItem(i);
				break;
			}
		}
		adapter.notifyDataSetChanged();
		switch(fileDownload.getStatu())
		{
		case 3:
			buffer.append(getString(R.string.download_ok))
				  .append("\n")
				  .append(getString(R.string.file_name))
				  .append(": ")
				  .append(fileDownload.getFileName())
				  .append("\n")
				  .append(getString(R.string.file_path))
				  .append(": ")
				  .append(fileDownload.getFilePath());
			// In daily mode, records today's download date and path; onClick later uses them to
			// offer the existing file instead of downloading again.
			if(state){
				util.setNdate(sysTimeS);
				util.setNpath(fileDownload.getFilePath());
			}
			// In tiqu mode every successful download gets a toast and a dialog, whichever code it
			// had.
			if(tiqu){
				showToastMsg(toast, ActivityDownFile.this, fileDownload.getFileName()+getApplicationContext().getResources().getString(R.string.download_ok)+" ", Toast.LENGTH_SHORT);
			
				DialogInterface.OnClickListener onClick = 
						new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if(state){
							codeEdit.setHint(getString(R.string.every_day_draw)+getString(R.string.id_filetran_setdown));
						}else{
							codeEdit.setHint(getString(R.string.down_file_hiti));
						}
						// Clearing code makes the next downloadFile read the typed text.
						code = null;
						
						// A result of 0 from checkFileExists means the file is gone, so this sets
						// ActivityFileList.isClearFileMsgSp to 1, shows the path and stops without
						// opening anything or finishing.
						if(checkFileExists(fileDownload.getFilePath())==0){
							ActivityFileList.isClearFileMsgSp = 1;
							showToastMsg(toast, ActivityDownFile.this, getApplicationContext().getResources().getString(R.string.id_downfile_fillnull) + fileDownload.getFilePath(), Toast.LENGTH_SHORT);
							return ;
						}
						String path = fileDownload.getFilePath();
						// checkFileType routes to the drawing viewer, isImage to ActivityPicture,
						// and anything else to the system opener. Only the first two add a history
						// entry, and all three then close this screen.
						if(checkFileType(path))
						{
							saveSPStringValueHis(fileDownload.getFilePath(), fileDownload.getFileName());
							openActivityDrawDwg("com.melsalio.SQ.DWG_FILE", path, "com.melsalio.listcode",util.getVersion());
						}
						else if(isImage(path))
						{
							saveSPStringValueHis(fileDownload.getFilePath(), fileDownload.getFileName());
							Intent intent = new Intent(ActivityDownFile.this, ActivityPicture.class);
							intent.putExtra("com.melsalio.SQ.PIC_FILE", path);
							startActivity(intent);
						}
						else
						{
							openFileUseSystem(path);
						}
						finish();
					}
				};
				messageBox(getString(R.string.app_name), buffer.toString(), R.drawable.ic_launcher,
						getString(R.string.ok), null, null, onClick, null);
			}else{
				
				// Outside tiqu mode, only the download whose code matches the intent extra opens a
				// dialog; other codes finishing alongside it only show a toast.
				if(FILE_CODE.equals(EVERYDAY_CODE)){
			        DialogInterface.OnClickListener onClick = 
					new DialogInterface.OnClickListener() 
			        {
				    @Override
				    public void onClick(DialogInterface dialog, int which)
				    {
					
					String path = fileDownload.getFilePath();
					if(state){
						codeEdit.setHint(getString(R.string.every_day_draw)+getString(R.string.id_filetran_setdown));
					}else{
					   codeEdit.setHint(getString(R.string.down_file_hiti));
					}
					code = null;
					
					if(checkFileExists(path)==0){
						ActivityFileList.isClearFileMsgSp = 1;
						showToastMsg(toast, ActivityDownFile.this, getApplicationContext().getResources().getString(R.string.id_downfile_fillnull) + path, Toast.LENGTH_SHORT);
						return ;
					}
					
					if(checkFileType(path))
					{
						saveSPStringValueHis(path, fileDownload.getFileName());
						openActivityDrawDwg("com.melsalio.SQ.DWG_FILE", path, "com.melsalio.listcode",util.getVersion());
					}
					else if(isImage(path))
					{
						saveSPStringValueHis(path, fileDownload.getFileName());
						Intent intent = new Intent(ActivityDownFile.this, ActivityPicture.class);
						intent.putExtra("com.melsalio.SQ.PIC_FILE", path);
						startActivity(intent);
					}
					else
					{
						openFileUseSystem(path);
					}
					finish();
			        }
			        };
			        messageBox(getString(R.string.app_name), buffer.toString(), R.drawable.ic_launcher,
							getString(R.string.ok), null, null, onClick, null);
				}else{
					showToastMsg(toast, ActivityDownFile.this, fileDownload.getFileName()+getApplicationContext().getResources().getString(R.string.download_ok)+" ", Toast.LENGTH_SHORT);
				}

			}
			break;
		case 2:
			messageBox(getString(R.string.app_name), getString(R.string.download_fail),
					   getString(R.string.ok));
			break;
		case 6:
			messageBox(getString(R.string.app_name), getString(R.string.code_error),
					   getString(R.string.ok));
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * The argument is the row code put in the button tag by onItemChanged; a non-String tag is
	 * ignored. The status is set to 4 locally before the service is told, and only when it is not
	 * already 4, so repeated taps do nothing.
	 */
	private void pauseDownload(Object code)
	{
		if(null == code ||
		   !(code instanceof String))
		{
			return;
		}
		String fileCode = (String)code;
		ListView listView = (ListView)findViewById(R.id.ID_LIST_DOWN);
		AdapterList adapter = (AdapterList)listView.getAdapter();
		int ITEM_SIZE = adapter.getCount();
		for(int i=0; i<ITEM_SIZE; i++)
		{
			FileDownload downloadInfo = (FileDownload)adapter.getItem(i);
			if(fileCode.equals(downloadInfo.getCode()))
			{
				if(4 != downloadInfo.getStatu())
				{
					downloadInfo.setStatu(4);
					mService.pauseDownload(fileCode);
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	}
	
	/**
	 * Acts only on a row whose status is 4, the value pauseDownload writes, and marks it 5 before
	 * asking the service to resume.
	 */
	private void resumeDownload(Object code)
	{
		if(null == code ||
		   !(code instanceof String))
		{
			return;
		}
		String fileCode = (String)code;
		ListView listView = (ListView)findViewById(R.id.ID_LIST_DOWN);
		AdapterList adapter = (AdapterList)listView.getAdapter();
		int ITEM_SIZE = adapter.getCount();
		for(int i=0; i<ITEM_SIZE; i++)
		{
			FileDownload downloadInfo = (FileDownload)adapter.getItem(i);
			if(fileCode.equals(downloadInfo.getCode()))
			{
				if(4 == downloadInfo.getStatu())
				{
					downloadInfo.setStatu(5);
					mService.resumeDownload(fileCode);
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		if(null != toast)
		{
			toast.cancel();
		}
		super.onDestroy();
		// Unbinding matches the bindService call in initView.
		unbindService(this);
	}

	@Override
	protected void onRcvBroadcastMsg(Context context, Intent intent)
	{
		super.onRcvBroadcastMsg(context, intent);
		// Broadcasts arriving before the service connects are dropped.
		if(null == mService)
		{
			return;
		}
		// A missing type defaults to 0 and falls to the default branch.
		int message_type = intent.getIntExtra("com.melsalio.SQ.BroadcastActivity.BROADCAST_TYPE", 0);
		switch(message_type)
		{
		case 1010:
			onDownloadPFileName(intent);
			break;
		case 1004:
			onDownloadPrgrss(intent);
			break;
		case 1005:
			onDownloadEnd(intent);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.ID_BACK_BTN:
			finish();
			break;
		case R.id.ID_BTN_DOWN:
			// When the daily file was downloaded today, is still present (checkFileExists returns
			// 1) and daily mode is on, a dialog offers to open it. If the file was deleted,
			// control falls through to downloadFile and it is fetched again.
			if(sysTimeS.compareTo(util.getNdate())==0 && 1==checkFileExists(util.getNpath()) && state){
				StringBuilder buffer = new StringBuilder();
				buffer.append(getString(R.string.download_ok))
					  .append("\n")
					  .append(getString(R.string.file_name))
					  .append(": ")
					  .append(util.getNname())
					  .append("\n")
					  .append(getString(R.string.file_path))
					  .append(": ")
					  .append(util.getNpath());
				// Both the dialog path and any exception return here, so downloadFile is skipped
				// either way.
				try {
					DialogInterface.OnClickListener onClick = 
							new DialogInterface.OnClickListener() 
					{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String path = util.getNpath();
						if(checkFileType(path))
						{
							saveSPStringValueHis(path, util.getNname());
							openActivityDrawDwg("com.melsalio.SQ.DWG_FILE", path, "com.melsalio.listcode",util.getVersion());
						}
						else if(isImage(path))
						{
							saveSPStringValueHis(path, util.getNname());
							Intent intent = new Intent(ActivityDownFile.this, ActivityPicture.class);
							intent.putExtra("com.melsalio.SQ.PIC_FILE", path);
							startActivity(intent);
						}
						else
						{
							openFileUseSystem(path);
						}
						finish();
					}
					};
					messageBox(getString(R.string.app_name), buffer.toString(), R.drawable.ic_launcher,
							getString(R.string.ok), null, null, onClick, null);
					return;
				} catch (Exception e) {
					return;
				}
			}
			downloadFile();	
			break;
		// Row pause and start buttons share this listener, and their tag carries the row's code.
		case R.id.ID_BTN_PAUSE:
			pauseDownload(v.getTag());
			break;
		case R.id.ID_BTN_START:
			resumeDownload(v.getTag());
			break;
		}
	}

	/**
	 * Inflates a row only when no recycled view is given. Status 4 shows start and hides pause,
	 * and any other status does the reverse. Both buttons get the tag and listener each time,
	 * because a recycled view may carry either state.
	 */
	@Override
	public View onItemChanged(int position, View convertView, ViewGroup parent)
	{
		if(null == convertView)
		{
			convertView =  LayoutInflater.from(this).inflate(R.layout.file_down_item, parent, false);
		}
		ListView listView = (ListView)findViewById(R.id.ID_LIST_DOWN);
		AdapterList adapter = (AdapterList)listView.getAdapter();
		FileDownload fileDownload = (FileDownload)adapter.getItem(position);
		if(4 == fileDownload.getStatu())
		{
			Button button = (Button)convertView.findViewById(R.id.ID_BTN_PAUSE);
			button.setVisibility(View.INVISIBLE);
			button.setTag(fileDownload.getCode());
			button.setOnClickListener(this);
			button = (Button)convertView.findViewById(R.id.ID_BTN_START);
			button.setVisibility(View.VISIBLE);
			button.setTag(fileDownload.getCode());
			button.setOnClickListener(this);
		}
		else
		{
			Button button = (Button)convertView.findViewById(R.id.ID_BTN_START);
			button.setVisibility(View.INVISIBLE);
			button.setTag(fileDownload.getCode());
			button.setOnClickListener(this);
			button = (Button)convertView.findViewById(R.id.ID_BTN_PAUSE);
			button.setVisibility(View.VISIBLE);
			button.setTag(fileDownload.getCode());
			button.setOnClickListener(this);
		}
		int fileSize = (int)fileDownload.getSize();
		TextView textView;
		
		// With size 0 the progress bar and size text keep whatever the reused view last held.
		if(0 != fileSize)
		{
			ProgressBar prgrssBar = (ProgressBar)convertView.findViewById(R.id.ID_PRGRSSBAR);
			prgrssBar.setMax(fileSize);
			prgrssBar.setProgress((int)fileDownload.getDownloadSize());
			
			textView = (TextView)convertView.findViewById(R.id.ID_TXT_SIZE);
			// Thresholds are strict: 3145728 bytes is over 1048576, so 3145728/1048576 gives
			// "3MB", while exactly 1048576 falls to the KB branch as "1024KB".
			if(fileSize > (1024*1024*1024))
			{
				fileSize /= (1024*1024*1024);
				textView.setText(fileSize + "GB");
			}
			else if(fileSize > (1024*1024))
			{
				fileSize /= (1024*1024);
				textView.setText(fileSize + "MB");
			}
			else
			{
				fileSize /= 1024;
				textView.setText(fileSize + "KB");
			}
		}
		// The name text is set only when the name is non-empty, so an empty name also leaves the
		// reused view's text in place.
		if(null != fileDownload.getFileName() && fileDownload.getFileName().length() > 0)
		{
			textView = (TextView)convertView.findViewById(R.id.ID_TXT_FILE);
			textView.setText(fileDownload.getFileName());
		}
		
		return convertView;
	}

	@Override
	public void onServiceConnected(ComponentName componentName, IBinder service)
	{
		// Casts the binder to the service's own binder to reach the instance. Downloads already
		// held by the service are loaded into the list, so transfers started earlier reappear
		// here.
		ServiceOdaCad.MyBinder myBinder = (ServiceOdaCad.MyBinder)service;
		mService = myBinder.getService();
		
		findViewById(R.id.ID_BTN_DOWN).setOnClickListener(this);
		
		List<FileDownload> fileList = mService.getDownloadList();
		ListView listView = (ListView)findViewById(R.id.ID_LIST_DOWN);
		AdapterList adapter = (AdapterList)listView.getAdapter();
		for(FileDownload fileDownload : fileList)
		{
			adapter.addItem(fileDownload);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Left empty, so mService keeps the last instance after a disconnect.
	 */
	@Override
	public void onServiceDisconnected(ComponentName componentName)
	{
	}

}
