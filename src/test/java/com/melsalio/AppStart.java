package com.melsalio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: what Android does at launch, with Robolectric as the host. MainApp is created by
 * the runner, then the launcher activity that the manifest names; prints the screen's visible
 * texts and writes target/screen.png. Run by name: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@SuppressWarnings("unchecked")
	@Test
	public void start() throws Exception {
		File data = new File(System.getProperty("stub.data", "target/stubdata"));
		data.mkdirs();
		StubServer server = StubServer.start(data);
		// a phone's storage is mounted
		TestSupport.sd("");
		try {
			// the services MainApp started (update, daily drawing and font-list checks, usage ping)
			Intent started;
			while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				Class<Service> service = (Class<Service>) Class.forName(started.getComponent().getClassName());
				Robolectric.buildService(service, started).create().startCommand(0, 1);
			}
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage("com.melsalio");
			Class<Activity> cls = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Started " + cls.getName() + ":");
			printTexts(activity.getWindow().getDecorView());
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new android.graphics.Canvas(bitmap));
			FileOutputStream out = new FileOutputStream("target/screen.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screen written to target/screen.png");
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
