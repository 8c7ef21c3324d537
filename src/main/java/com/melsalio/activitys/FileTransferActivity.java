/*
 * Shows one transfer list that merges local files queued for upload with files a remote peer has
 * published for download, all tied to a session name passed in the intent extra "xml". At startup
 * it writes an empty XML manifest to external storage and posts it to the upload endpoint. A
 * Handler runnable then fetches the peer's "_pc.xml" manifest every 10 seconds and adds entries
 * not yet shown, while onResume adds local paths from IConstants.REQUEST_DATA. Tapping an entry
 * uploads it with AsyncHttpClient or downloads it with HttpURLConnection on a pool thread, moving
 * the FileItem through load states 0 to 3. Finished items go into static upload/download lists,
 * and a second tap on one of them opens the file instead.
 */
package com.melsalio.activitys;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.melsalio.IConstants;
import com.melsalio.R;
import com.melsalio.data.FileItem;
import com.melsalio.listener.IAdapterList;
import com.melsalio.utils.SharedPreferencesUtil;
import com.melsalio.views.AdapterList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;

import org.apache.http.Header;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * onItemChanged has the shape of an adapter getView and builds each row; onClick serves both the
 * toolbar buttons and the per-row transfer icon.
 */
public class FileTransferActivity extends BroadcastActivity implements View.OnClickListener,AdapterView.OnItemClickListener,IAdapterList{
		private ImageButton backUpBtn,refBtn;
		private Button fileAddBtn;
		private ImageView hitiImg;
		private ListView transListView;
		private AdapterList adapterList;
		private Toast toast=null;
		private ProgressBar progressBar;
		/**
		 * Holds the keys already added to the adapter: file paths for local entries and mCode
		 * values for remote ones. One list removes duplicates from both sources; it is static, and
		 * initView replaces it with a new list.
		 */
		private static ArrayList<String> phoneArrayList;
		/**
		 * Items whose transfer finished; membership is what turns a later tap into "open the file"
		 * rather than "transfer again", and this list is the full source for every manifest
		 * rewrite in updataXML.
		 */
		private static ArrayList<FileItem> upload;
		private static ArrayList<FileItem> download;
		private SharedPreferences sp;
		/**
		 * Session name used both for the local "<xml>_phone.xml" manifest and for the remote
		 * "<xml>_pc.xml" manifest that parseXML reads.
		 */
		private static String xml;
		private static File uploadFile;
		/**
		 * Created during field initialisation on the UI thread, so posted runnables, including the
		 * polling runnable, run on the main thread.
		 */
		private Handler handler = new Handler();
		private SharedPreferencesUtil util;
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.file_transfer);
			initView();
		}


		private void initView() {
			util = new SharedPreferencesUtil("pushcheck", this);
			backUpBtn = (ImageButton) findViewById(R.id.ID_BACK_UP);
			refBtn = (ImageButton) findViewById(R.id.ID_BTN_REF);
			fileAddBtn = (Button) findViewById(R.id.ID_FILE_TRANSTER_ADD);
			hitiImg = (ImageView) findViewById(R.id.ID_FILE_TRANSTER_HITI);
			progressBar = (ProgressBar) findViewById(R.id.ID_REF_PRGRSSBAR);
			phoneArrayList = new ArrayList<String>();
			upload = new ArrayList<FileItem>();
			download = new ArrayList<FileItem>();

			backUpBtn.setOnClickListener(this);
			refBtn.setOnClickListener(this);
			fileAddBtn.setOnClickListener(this);


			/*传输列表代码*/
			sp = getSharedPreferences("files", Context.MODE_PRIVATE);
			transListView = (ListView) findViewById(R.id.ID_FILE_TRANSTER_LIST);
			adapterList = new AdapterList(this, 1);
			transListView.setAdapter(adapterList);
			transListView.setOnItemClickListener(this);

			// If the extra is absent, string concatenation puts the literal text "null" into the
			// manifest file name.
			xml = getIntent().getStringExtra("xml");
			uploadFile = new File(Environment.getExternalStorageDirectory()
					.getPath() + "/MiniCAD/share/" + xml + "_phone.xml");
			// uploadFile must be assigned before this call, because createXML writes and posts
			// that file.
			createXML();
			
			// Removing first keeps a second posting chain from stacking on top of one already
			// queued.
			handler.removeCallbacks(runnable);
			handler.postDelayed(runnable, 10000);

		}



		@Override
		protected void onResume() {
			//startHandler
			handler.removeCallbacks(runnable);
			// After each resume the first poll comes 5 seconds later; the runnable then reposts
			// itself every 10 seconds.
			handler.postDelayed(runnable, 5000);
			if (!IConstants.REQUEST_DATA.isEmpty()) {
				hitiImg.setVisibility(View.GONE);
				transListView.setVisibility(View.VISIBLE);
				AdapterList adapter = (AdapterList) transListView.getAdapter();
				for (int i = 0; i < IConstants.REQUEST_DATA.size(); i++) {
					if (!phoneArrayList.contains(IConstants.REQUEST_DATA.get(i))) {
						// File.length and lastModified return 0 for a path that does not exist, so
						// such an entry shows as 0kb.
						FileItem item = new FileItem(sp.getString(IConstants.REQUEST_DATA.get(i),""),
								IConstants.REQUEST_DATA.get(i),
								new File(IConstants.REQUEST_DATA.get(i)).length(),
								new File(IConstants.REQUEST_DATA.get(i)).lastModified(),
								true);
						phoneArrayList.add(IConstants.REQUEST_DATA.get(i));
						// State 0 is the only state upLoadFile acts on, so a new local entry can
						// be uploaded right away.
						item.setLoadState(0);
						adapter.addItem(item);
					}
				}
				adapter.notifyDataSetChanged();
			}
			super.onResume();
		}

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ID_BACK_UP:
				showDialog();
				break;
			case R.id.ID_BTN_REF:
				// The refresh button only hides itself and shows the spinner for 5 seconds; the
				// list is still filled by the polling runnable.
				refBtn.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void unused) {
						refBtn.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				break;
			case R.id.ID_FILE_TRANSTER_ADD:
				FileAddActivity.bFromActivity = false;
				Intent intent = new Intent(FileTransferActivity.this,
						FileAddActivity.class);
				startActivity(intent);
				break;
			case R.id.ID_FILE_YUN_DL:
				// The FileItem was attached as the icon's tag in onItemChanged.
				final FileItem fileItem = (FileItem) v.findViewById(
						R.id.ID_FILE_YUN_DL).getTag();
				// Uploads start on the UI thread because AsyncHttpClient posts asynchronously;
				// downloads need a pool thread because downLoadFile blocks on HttpURLConnection.
				if (!fileItem.isYun()) {
					upLoadFile(fileItem);
				} else {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							downLoadFile(fileItem);
							return null;
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				break;
			default:
				break;
			}
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public View onItemChanged(int position, View convertView, ViewGroup parent) {
			FileItem fileItem = (FileItem) adapterList.getItem(position);
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(this);
				convertView = inflater.inflate(R.layout.file_transfer_item, parent,
						false);
			}
			// The hint text shows today's date, not the file's modification time.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日");
			Date curDate = new Date(System.currentTimeMillis());
			String str = formatter.format(curDate);
			TextView textView = (TextView) convertView.findViewById(R.id.ID_TXT_FILE);
			TextView sizeView = (TextView) convertView.findViewById(R.id.ID_TXT_SIZE);
			TextView hitiView = (TextView) convertView.findViewById(R.id.ID_FILE_HITI);
			TextView sucessView = (TextView) convertView.findViewById(R.id.ID_TXT_HITI);
			ImageView uploadView = (ImageView) convertView.findViewById(R.id.ID_FILE_YUN_DL);
			ProgressBar prgrssBar = (ProgressBar) convertView.findViewById(R.id.ID_PRGRSSBAR);
			// The icon click listener is attached only for rows that belong to this activity's
			// transfer list.
			if (parent.getId() == R.id.ID_FILE_TRANSTER_LIST) {
				uploadView.setTag(fileItem);
				uploadView.setOnClickListener(this);
			}
			long size = fileItem.getSize();
			String metric=null;
			// Integer division truncates: 5,000,000 bytes is over 1,048,576, so it shows "4Mb";
			// 500 bytes falls to the last branch and shows "0kb".
			if (size > 1024 * 1024 * 1024) {
				size /= (1024 * 1024 * 1024);
				metric="Gb";
			} else if(size>1024*1024) {
				size /= (1024 * 1024);
				metric="Mb";
			}else{
				size /= (1024);
				metric="kb";
			}
			sizeView.setText(size+metric);
			textView.setText(fileItem.getFileName());

			if (fileItem.isYun()) {
				hitiView.setText(str +getApplicationContext().getResources().getText(R.string.id_filetran_pc));
				uploadView.setImageResource(R.drawable.file_download_yun);
			} else {
				hitiView.setText(str +getApplicationContext().getResources().getText(R.string.id_filetran_local));
				uploadView.setImageResource(R.drawable.file_upload_yun);
			}
			int fileSize = (int) fileItem.getSize();
			// A zero size leaves the progress bar's max and progress untouched.
			if (fileSize != 0) {
				prgrssBar.setMax(fileSize);
				prgrssBar.setProgress((int) fileItem.getLoadSize());
			}
			// load states: 0 idle, 1 uploaded, 2 downloaded, 3 transferring
			int loadState = fileItem.getLoadState();
			switch (loadState) {
			case 0:
				prgrssBar.setVisibility(View.VISIBLE);
				sucessView.setVisibility(View.GONE);
				uploadView.setEnabled(true);
				break;
			case 1:
				prgrssBar.setVisibility(View.GONE);
				sucessView.setText(R.string.id_filetran_setup);
				sucessView.setVisibility(View.VISIBLE);
				uploadView.setEnabled(false);
				break;
			case 2:
				prgrssBar.setVisibility(View.GONE);
				sucessView.setText(R.string.id_filetran_setdown);
				sucessView.setVisibility(View.VISIBLE);
				uploadView.setEnabled(false);
				break;
			case 3:
				uploadView.setEnabled(false);
				break;
			default:
				break;
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			final FileItem fileItem = (FileItem) adapterList.getItem(position);
			if (fileItem.isYun()) {
				// A remote item not yet in download is fetched; once a download finishes, a tap
				// opens the saved copy.
				if (!download.contains(fileItem)) {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							downLoadFile(fileItem);
							return null;
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else { // 再次点击
					// When checkFileExists returns 0 for the saved path, a toast shows that path
					// and the isClearFileMsgSp flag is set instead of opening anything.
					if (checkFileExists(fileItem.getPathName()) == 0) {
						ActivityFileList.isClearFileMsgSp = 1;
						showToastMsg(toast, FileTransferActivity.this,
								getApplicationContext().getResources().getString(R.string.id_downfile_fillnull) + fileItem.getPathName(), Toast.LENGTH_SHORT);
					} else {
						String path = fileItem.getPathName();
						if (checkFileType(path)) { // 是CAD文件
							saveSPStringValueHis(fileItem.getPathName(),fileItem.getFileName());
							BroadcastActivity.bOpenDwgFromSelf = true;
							Intent intent = new Intent(this,ActivityDrawDwg.class);
							intent.putExtra("com.melsalio.SQ.DWG_FILE",fileItem.getPathName());
							intent.putExtra("com.melsalio.listcode",util.getVersion());
							startActivity(intent);
						} else if (isImage(path)) {
							saveSPStringValueHis(fileItem.getPathName(),fileItem.getFileName());
							Intent intent = new Intent(this,ActivityPicture.class);
							intent.putExtra("com.melsalio.SQ.PIC_FILE", path);
							startActivity(intent);
						} else {
							openFileUseSystem(path);
						}
					}
				}
			}else{
				// A local item not yet in upload is sent; after a successful upload a tap opens
				// the file locally.
				if (!upload.contains(fileItem)) {
					upLoadFile(fileItem);
				} else { // 再次点击
					String path = fileItem.getPathName();
					if (checkFileType(path)) {
						saveSPStringValueHis(fileItem.getPathName(),fileItem.getFileName());
						Intent intent = new Intent(this,ActivityDrawDwg.class);
						intent.putExtra("com.melsalio.SQ.DWG_FILE",fileItem.getPathName());
						intent.putExtra("com.melsalio.listcode",util.getVersion());
						startActivity(intent);
					} else if (isImage(path)) {
						saveSPStringValueHis(fileItem.getPathName(),fileItem.getFileName());
						Intent intent = new Intent(this,ActivityPicture.class);
						intent.putExtra("com.melsalio.SQ.PIC_FILE", path);
						startActivity(intent);
					} else {
						openFileUseSystem(path);
					}
				}
			}
		}

		/**
		 * 本地文件上传到服务器
		 * @param fileItem
		 */
		private void upLoadFile(final FileItem fileItem) {
			try {
				// Only the idle state starts a transfer; state 3 (in progress) and the finished
				// states fall to default, so repeated taps are ignored.
				switch (fileItem.getLoadState()) {
				case 0:
					// The state is set to 3 before the request starts, so a second tap during the
					// upload does nothing.
					fileItem.setLoadState(3);
					adapterList.notifyDataSetChanged();
					File file = new File(fileItem.getPathName());
					AsyncHttpClient client = new AsyncHttpClient();
					RequestParams params = new RequestParams();
					// The remote name is the CRC32 of the path's bytes plus ".dwg", so the same
					// path always maps to the same remote file, and updataXML writes the same
					// value as the entry's id.
					CRC32 id = new CRC32();
					byte[] bs = fileItem.getPathName().getBytes();
					id.update(bs);
					params.put("message", file);
					params.put("clientfile", id.getValue() + ".dwg");
					if (!upload.contains(fileItem)) {
						client.post("http://www.cad-share.example/upload_sharefile.php",
								params, new AsyncHttpResponseHandler() {
							@Override
							@Deprecated
							public void onSuccess(int statusCode,Header[] headers,byte[] content) {
									Log.w("~~~~~~~~~~~~~~~~~~~~~~~~~~~","上传成功");
									// The item is added to upload before updataXML runs, so the
									// rewritten manifest already lists it.
									fileItem.setLoadState(1);
									upload.add(fileItem);
									updataXML(fileItem.getFileName(),fileItem.getSize()+"");
									adapterList.notifyDataSetChanged();
								}
								@Override
								public void onProgress(int bytesWritten,int totalSize) {
									// bytesWritten is compared against the progress bar max, which
									// onItemChanged sets to the file size.
									fileItem.setLoadSize(bytesWritten);
									adapterList.notifyDataSetChanged();
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, byte[] content,
										Throwable error) {
									Log.w("~~~~~~~~~~~~~~~~~~~~~~~~~~~","上传失败");
									// 恢复为原始状态
									fileItem.setLoadState(0);
									adapterList.notifyDataSetChanged();
									showToastMsg(
											toast,
											FileTransferActivity.this,
											fileItem.getFileName()+ getApplicationContext().getResources().getString(R.string.id_filetran_seterror), Toast.LENGTH_SHORT);
								}
							});
					} else {
						showToastMsg(toast, this, fileItem.getFileName()+getApplicationContext().getResources().getString(R.string.id_filetran_set), Toast.LENGTH_SHORT);
					}
					break;
				default:
					break;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// A FileNotFoundException from params.put, for a missing file, undoes the state 3
				// set above and reports the failure.
				fileItem.setLoadState(0);
				adapterList.notifyDataSetChanged();
				showToastMsg(toast, this, fileItem.getFileName()+getApplicationContext().getResources().getString(R.string.id_filetran_seterror), Toast.LENGTH_SHORT);
			}
		}

		private void downLoadFile(final FileItem fileItem) {
			// This runs on a background thread, so every adapter or state change meant for the UI
			// is wrapped in runOnUiThread.
			switch (fileItem.getLoadState()) {
			case 0:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fileItem.setLoadState(3);
						adapterList.notifyDataSetChanged();
					}
				});
				// The remote file is looked up by the entry's mCode, which parseXML takes from the
				// manifest's id attribute.
				String fileUrl = "http://cad-share.example/share/"+ fileItem.getmCode() + ".dwg";
				// The copy is saved under the entry's display name plus ".dwg" inside
				// MiniCAD/share.
				String mDwgFilePath = Environment.getExternalStorageDirectory().getPath()+ File.separator + "MiniCAD/share/"+ fileItem.getFileName() + ".dwg";
				InputStream is = null;
				HttpURLConnection connection = null;
				FileOutputStream os = null;
				long totalLength = 0;
				File saveFile = new File(mDwgFilePath);
				File shareDir = new File(Environment.getExternalStorageDirectory().getPath()+ File.separator + "MiniCAD/share");
				// A display name such as "../../a" resolves outside the share directory, so the
				// download is refused and the item goes back to state 0.
				if (!isInsideDir(shareDir, saveFile)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							fileItem.setLoadState(0);
							adapterList.notifyDataSetChanged();
							showToastMsg(toast, FileTransferActivity.this,
									fileItem.getFileName()+ getApplicationContext().getResources().getString(R.string.id_filetran_downerror),Toast.LENGTH_SHORT);
						}
					});
					break;
				}
				try {
					// Any earlier copy is replaced with an empty file before the transfer starts.
					if (saveFile.exists()) {
						saveFile.delete();
					}
					saveFile.createNewFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					URL upurl = new URL(fileUrl);
					connection = (HttpURLConnection) upurl.openConnection();
					connection.setRequestProperty("User-Agent","PacificHttpClient");
					connection.setConnectTimeout(10 * 1000);
					connection.setReadTimeout(20 * 1000);
					// A non-200 response resets the item to 0 and shows a long toast; the empty
					// file created above stays on disk.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						is = connection.getInputStream();
						os = new FileOutputStream(saveFile, false); // 向文件中写东西
						byte[] buffer = new byte[0x1000];
						// Each pass copies up to 4096 bytes; read returns -1 at end of stream,
						// which ends the loop.
						for (int downFileLength = 0; (downFileLength = is.read(buffer)) > 0;) {
							os.write(buffer, 0, downFileLength);
							totalLength += downFileLength;
							// The running total is stored on the item from this thread, then a UI
							// refresh is posted for each chunk.
							fileItem.setLoadSize(totalLength);
							runOnUiThread(new Runnable() {
												@Override
												public void run() {
													adapterList.notifyDataSetChanged();
												}
												});
							}
						// The item's path now points to the downloaded copy, so a later tap opens
						// that file.
						fileItem.setmFilePathName(saveFile.getPath());
						fileItem.setLoadState(2);
						download.add(fileItem);
						runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapterList.notifyDataSetChanged();
							showToastMsg(toast, FileTransferActivity.this,
							fileItem.getFileName()+ getApplicationContext().getResources().getString(R.string.id_filetran_setdown), Toast.LENGTH_SHORT);
						}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								fileItem.setLoadState(0);
								adapterList.notifyDataSetChanged();
								Toast.makeText(FileTransferActivity.this, fileItem.getFileName()+ getApplicationContext().getResources().getString(R.string.id_filetran_downerror),Toast.LENGTH_LONG).show();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					// The partial file is deleted so a failed download leaves nothing
					// half-written.
					saveFile.delete();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// 恢复为原始状态
							fileItem.setLoadState(0);
							adapterList.notifyDataSetChanged();
							showToastMsg(toast, FileTransferActivity.this,
									fileItem.getFileName()+ getApplicationContext().getResources().getString(R.string.id_filetran_downerror),Toast.LENGTH_SHORT);
						}
					});
				} finally {
					// Runs on success and on failure, so the connection and both streams are
					// released in every case.
					if (connection != null) {
						connection.disconnect();
					}
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (os != null) {
						try {
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			default:
				break;
			}
		}

		private static boolean isInsideDir(File dir, File file) {
			try {
				// Adding the separator stops a sibling such as "share2/x" from matching the
				// "share" prefix; the canonical form also resolves ".." segments before the
				// comparison.
				String base = dir.getCanonicalPath() + File.separator;
				return file.getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				return false;
			}
		}

		/**
		 * Reads the static xml session name, so initView must run first. Returns null on a non-200
		 * response, and an empty list when the manifest has no dwg elements.
		 */
		public static List<FileItem> parseXML() throws Exception {
			String xmlPath = "http://www.cad-share.example/share/"+ xml + "_pc.xml";
			List<FileItem> list = null;
			FileItem fileItem = null;
			URL url = new URL(xmlPath);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10 * 1000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = conn.getInputStream();
				XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
				parser.setInput(inputStream, "UTF-8"); // 设置输入流 并指明编码方式
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						list = new ArrayList<FileItem>();
						break;
					case XmlPullParser.START_TAG:
						String name = parser.getName();
						if ("dwg".equals(name)) {
							String sSize = parser.getAttributeValue(null, "size");
							// A missing or non-numeric size attribute throws
							// NumberFormatException; AutoRefer catches it and treats the poll as
							// empty.
							long size = Long.valueOf(sSize);
							String id = parser.getAttributeValue(null, "id");
							// nextText reads the element text and leaves the parser on the end
							// tag, so the next() call below moves on to the following element.
							fileItem = new FileItem(parser.nextText(), size,id, true);
							list.add(fileItem);
						}
					}
					eventType = parser.next();
				}
				inputStream.close();
			}
			conn.disconnect();
			return list;
		}

		private void updataXML(String name,String size) {
			try {
				XmlSerializer xs = Xml.newSerializer();
				// Opening the stream truncates the manifest; the whole file is then written again
				// from the upload list.
				FileOutputStream out = new FileOutputStream(uploadFile);
				xs.setOutput(out, "UTF-8");
				xs.startDocument(null, true);
				xs.startTag(null, "root");
				xs.startTag(null, "file");
				// For example, after two successful uploads the manifest holds two dwg elements,
				// one per item in upload.
				for (int i = 0; i < upload.size(); i++) {
					CRC32 id = new CRC32();
					byte[] bs = upload.get(i).getPathName().getBytes();
					id.update(bs);
					xs.startTag(null, "dwg");
					// This id is the same CRC32 value used for the uploaded file's remote name, so
					// the peer can fetch "<id>.dwg".
					xs.attribute(null, "id", id.getValue() + "");
					xs.attribute(null, "size", upload.get(i).getSize() + "");
					xs.text(upload.get(i).getFileName() + ".dwg");
					xs.endTag(null, "dwg");
				}
				xs.endTag(null, "file");
				xs.endTag(null, "root");
				xs.endDocument();
				xs.flush();
				out.close();
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("message", uploadFile);
				// The same remote name as in createXML, so each post replaces the peer-visible
				// manifest.
				params.put("clientfile", xml + "_phone.xml");
				client.post("http://www.cad-share.example/upload_sharefile.php",
				params, new AsyncHttpResponseHandler() {
					@Override
					@Deprecated
					public void onFailure(int statusCode, Header[] headers,byte[] content,Throwable error) {
						showToastMsg(toast, FileTransferActivity.this, name+ getResources().getString(R.string.id_filetran_seterror), Toast.LENGTH_SHORT);
					}

					@Override
					@Deprecated
					public void onSuccess(int statusCode, Header[] headers,byte[] content) {
						showToastMsg(toast, FileTransferActivity.this, name+ getResources().getString(R.string.id_filetran_setup), Toast.LENGTH_SHORT);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void createXML() {
			// mkdir creates only the last directory level, so MiniCAD must already exist for this
			// step to succeed.
			File dir = new File(Environment.getExternalStorageDirectory().getPath()+ "/MiniCAD/share/");
			if (!dir.exists()) {
				dir.mkdir();
			}
			if (!uploadFile.exists()) {
				try {
					uploadFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// An empty root/file manifest is posted at session start, so the remote side has a
			// phone manifest before anything is uploaded.
			try {
				XmlSerializer xs = Xml.newSerializer();
				FileOutputStream out = new FileOutputStream(uploadFile);
				xs.setOutput(out, "UTF-8");
				xs.startDocument(null, true);
				xs.startTag(null, "root");
				xs.startTag(null, "file");
				xs.endTag(null, "file");
				xs.endTag(null, "root");
				xs.endDocument();
				xs.flush();
				out.close();
				// 创建完成将其上传
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("message", uploadFile);
				params.put("clientfile", xml + "_phone.xml");
				client.post("http://www.cad-share.example/upload_sharefile.php",params, new AsyncHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers,byte[] content) {
						showToastMsg(toast, FileTransferActivity.this, getApplicationContext().getResources().getString(R.string.id_filetran_link), Toast.LENGTH_SHORT);
					}
				@Override
				public void onFailure(int statusCode, Header[] headers,byte[] content, Throwable error) {
				}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * After each fetch the runnable reposts itself, keeping the poll running until
		 * removeCallbacks stops it in onDestroy.
		 */
		private Runnable runnable = new Runnable(){
			@Override
			public void run() {
				AutoRefer();
				handler.postDelayed(this, 10000);
			}
		};


		private void AutoRefer() {
		    new AsyncTask<Void, Void, List<FileItem>>() {
				@Override
				protected List<FileItem> doInBackground(Void... params) {
					List<FileItem> list = null;
					try {
						list = parseXML();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return list;

				}

				@Override
				protected void onPostExecute(List<FileItem> result) {
					// A failed, null or empty poll leaves the list and the hint image as they
					// were.
					if (result == null || result.size() == 0) {
					} else {
							hitiImg.setVisibility(View.GONE);
							transListView.setVisibility(View.VISIBLE);
							AdapterList adapter = (AdapterList) transListView.getAdapter();
							for (int i = 0; i < result.size(); i++) {
								// Remote entries are matched by mCode, so an entry that already
								// appears in the manifest is never added twice.
								if (!phoneArrayList.contains(result.get(i).getmCode())) {
									phoneArrayList.add(result.get(i).getmCode());
									result.get(i).setLoadState(0);
									adapter.addItem(result.get(i));
								}
							}
							adapter.notifyDataSetChanged();
					}
				}
			}.execute();
		}

		/*
		 * 弹出提示信息
		 */
		private void showDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					FileTransferActivity.this);
			builder.setMessage(R.string.id_filetran_linkfa);
			builder.setPositiveButton(R.string.done,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						// Confirming the dialog deletes the local manifest, empties the shared
						// lists and closes the activity; cancelling does nothing.
						if (uploadFile.exists()) {
							try {
								uploadFile.delete();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// 清除临时列表变量
						for (int i = 0; i < phoneArrayList.size(); i++) {
							phoneArrayList.remove(i);
						}
						for (int i = 0; i < upload.size(); i++) {
							upload.remove(i);
						}
						for (int i = 0; i < download.size(); i++) {
							download.remove(i);
						}
						for (int i = 0; i < IConstants.REQUEST_DATA.size(); i++) {
							IConstants.REQUEST_DATA.remove(i);
						}
						FileTransferActivity.this.finish();
					}
					});
			builder.setNegativeButton(R.string.canlse,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
					});
			builder.create().show();
		}

		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				showDialog();
			}
			return false;
		}



		@Override
		protected void onDestroy() {
			// 清除临时列表变量
			for (int i = 0; i < phoneArrayList.size(); i++) {
				phoneArrayList.remove(i);
			}
			for (int i = 0; i < upload.size(); i++) {
				upload.remove(i);
			}
			for (int i = 0; i < download.size(); i++) {
				download.remove(i);
			}
			for (int i = 0; i < IConstants.REQUEST_DATA.size(); i++) {
				IConstants.REQUEST_DATA.remove(i);
				IConstants.REQUEST_DATA.clear();
			}
			//exit HandlerTime
			handler.removeCallbacks(runnable);
			// Cancels any toast this activity is still showing, so it does not stay on screen
			// after the activity is destroyed.
			if(toast!=null){
				toast.cancel();
			}
			super.onDestroy();
		}


}
