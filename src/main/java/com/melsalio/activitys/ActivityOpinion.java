/*
 * Sends the feedback typed on this screen to a server form endpoint together with the app's
 * version name, and reports the outcome in a toast. onClick rejects empty text, shows the sending
 * hint and runs a background task that calls postStreamFromHttp. When the task finishes it hides
 * the hint. A response body of exactly "y" counts as success and clears the input. Any other body,
 * including null from a status other than 200 and "" after an exception, shows the retry message.
 */
package com.melsalio.activitys;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melsalio.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * ClassName:ActivityOpinion Function: 功能说明： 给我们提意见
 */
public class ActivityOpinion extends BroadcastActivity implements
		View.OnClickListener {
	private ImageButton backBtn;
	private Button feekbackBtn;
	private EditText feekbackText;
	private LinearLayout linearLayout;
	/**
	 * One shared Toast that showToastMsg reuses, so a new message replaces the text of the one
	 * showing.
	 */
	private Toast toast = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opinion);
		backBtn = (ImageButton) findViewById(R.id.ID_BACK_BTN);
		feekbackBtn = (Button) findViewById(R.id.ID_BTN_OPINION);
		feekbackText = (EditText) findViewById(R.id.ID_OPINION_CONTENT);
		linearLayout = (LinearLayout) findViewById(R.id.ID_SEND_HINT);
		backBtn.setOnClickListener(this);
		feekbackBtn.setOnClickListener(this);
	}

	@Override
	public void showToastMsg(Toast mToast, Context mContext, String text,
			int duration) {
		// As in the font screen, the mToast and duration arguments are ignored and the length is
		// always short.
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
			this.finish();// 结束当前Activity
			break;
		case R.id.ID_BTN_OPINION:
			final String opinion = feekbackText.getText().toString();
			// Only a completely empty string is rejected; text made only of spaces is still sent.
			if (opinion.equals("")) {
				showToastMsg(toast, this, getApplicationContext().getResources()
						.getString(R.string.id_op_inad),
						Toast.LENGTH_SHORT);
			} else {
				linearLayout.setVisibility(View.VISIBLE);
				AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
					@Override
					protected String doInBackground(String... params) {
						// Starts empty so that an exception leaves a value that onPostExecute
						// treats as a failure.
						String result = "";
						try {
							result = postStreamFromHttp(
									"http://www.cad-vendor.example/api/save_ajax.php",
									params[0]);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return result;
					}

					@Override
					protected void onProgressUpdate(Void... values) {
						super.onProgressUpdate(values);
					}

					@Override
					protected void onPostExecute(String result) {
						linearLayout.setVisibility(View.GONE);
						// Calling equals on the constant also copes with the null returned for a
						// status other than 200.
						if ("y".equals(result)) {
							feekbackText.setText("");
							showToastMsg(
									toast,
									ActivityOpinion.this,
									getApplicationContext().getResources()
											.getString(R.string.id_op_commit),
									Toast.LENGTH_SHORT);
						} else {
							showToastMsg(
									toast,
									ActivityOpinion.this,
									 getApplicationContext().getResources()
											.getString(R.string.id_op_nettry),
									Toast.LENGTH_SHORT);
						}
					}
				};
				task.execute(new String[] { opinion });
			}
			break;
		}
	}

	/**
	 * 方法说明： 提交意见，返回服务器响应内容
	 * 
	 * @param url
	 * @param opinion
	 * 
	 * @return String
	 * @throws Exception
	 */
	private String postStreamFromHttp(String url, final String opinion)
			throws Exception {
		// Remains null unless the server answers 200, in which case it holds the whole response
		// body as text.
		String strResult = null;
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		HttpClientParams.setRedirecting(httpParams, true);
		// Turning off expect-continue sends the form body at once, without first waiting for a 100
		// response.
		httpParams.setBooleanParameter("http.protocol.expect-continue", false);
		HttpPost httpPost = new HttpPost(url);
		// The versionName from the package info is sent in the "type1" field alongside the
		// feedback text.
		String vername = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		List<NameValuePair> messages = new ArrayList<NameValuePair>();
		messages.add(new BasicNameValuePair("messages", opinion));
		messages.add(new BasicNameValuePair("type1", vername));
		// The two fields are form encoded as UTF-8 so that non-ASCII feedback text arrives intact.
		HttpEntity entity = new UrlEncodedFormEntity(messages, HTTP.UTF_8);
		httpPost.setEntity(entity);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpResponse httpResponse = httpClient.execute(httpPost);
		int nStatusCode = httpResponse.getStatusLine().getStatusCode();
		if (HttpStatus.SC_OK == nStatusCode) {
			strResult = EntityUtils.toString(httpResponse.getEntity());
		}
		// Shutting down the connection manager releases the connection, because each call creates
		// its own client.
		httpClient.getConnectionManager().shutdown();
		return strResult;
	}
}
