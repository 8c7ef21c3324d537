/*
 * Shows the image file named by the PIC_FILE extra, decoded at full size; decodeFile returns null
 * for a file it can't decode, which leaves the ImageView empty.
 */
package com.melsalio.activitys;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.melsalio.R;

/**
 * 图片查看：显示 com.melsalio.SQ.PIC_FILE 指向的图片，返回键关闭
 */
public class ActivityPicture extends BroadcastActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture);
		String path = getIntent().getStringExtra("com.melsalio.SQ.PIC_FILE");
		ImageView image = (ImageView) findViewById(R.id.ID_PIC_IMAGE);
		image.setImageBitmap(BitmapFactory.decodeFile(path));
	}
}
