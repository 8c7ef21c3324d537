/*
 * Robolectric tests of the screens reached from the file list's slide menu: feedback, settings,
 * the file explorer and the picture viewer. Each test opens an activity with start, clicks its
 * views, and checks toasts, view visibility, started intents and files. The feedback tests depend
 * on the StubServer saving the text it receives to feedback.txt in its data folder.
 */
package com.melsalio;

import static com.melsalio.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melsalio.activitys.*;

import java.io.File;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Feedback, settings, file explorer, picture viewer. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Stays null in tests without a server, which is why stop() checks it.
	 */
	private StubServer server;

	@After
	public void stop() {
		if (server != null) {
			server.stop();
		}
	}

	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup runs the activity through resume. The intent may be null.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static String text(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void slideMenuOpensTheScreens() throws Exception {
		server = server();
		// Used only to mark external storage as mounted before the file list opens.
		sd("");
		ActivityFileList list = start(ActivityFileList.class, null);
		int[] ids = { R.id.ID_S_MENU_FEEDBACK, R.id.ID_S_MENU_SETTING, R.id.ID_S_MENU_OPEN };
		Class<?>[] screens = { ActivityOpinion.class, ActivitySetting.class, ActivityFileExplorer.class };
		for (int i = 0; i < ids.length; i++) {
			list.findViewById(ids[i]).performClick();
			Intent next;
			// A click may start other activities too, so intents are skipped until one for the
			// expected screen. A null here fails the assertion below and names that screen.
			do {
				next = shadowOf(list).getNextStartedActivity();
			} while (next != null && (next.getComponent() == null
					|| !next.getComponent().getClassName().equals(screens[i].getName())));
			assertNotNull(screens[i].getName(), next);
		}
	}

	@Test
	public void feedbackIsSent() throws Exception {
		server = server();
		final ActivityOpinion a = start(ActivityOpinion.class, null);
		final EditText edit = (EditText) a.findViewById(R.id.ID_OPINION_CONTENT);
		final View hint = a.findViewById(R.id.ID_SEND_HINT);
		edit.setText("线宽不对");
		a.findViewById(R.id.ID_BTN_OPINION).performClick();
		// The sending hint is visible as soon as the button is clicked, and hides once the reply
		// is handled.
		assertEquals(View.VISIBLE, hint.getVisibility());
		idleUntil(() -> hint.getVisibility() == View.GONE);
		assertEquals(text(R.string.id_op_commit), ShadowToast.getTextOfLatestToast());
		assertEquals("", edit.getText().toString());
		// The server got the typed text followed by a newline, and the screen cleared its field.
		assertEquals("线宽不对\n", read(new File(data, "feedback.txt")));
		a.findViewById(R.id.ID_BACK_BTN).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void feedbackEmptyOrServerDown() throws Exception {
		server = server();
		final ActivityOpinion a = start(ActivityOpinion.class, null);
		EditText edit = (EditText) a.findViewById(R.id.ID_OPINION_CONTENT);
		final View hint = a.findViewById(R.id.ID_SEND_HINT);
		// An empty message gives the id_op_inad toast without showing the hint, and nothing
		// reaches the server.
		a.findViewById(R.id.ID_BTN_OPINION).performClick();
		assertEquals(text(R.string.id_op_inad), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, hint.getVisibility());
		server.stop();
		// Set to null so stop() does not stop the server a second time.
		server = null;
		assertFalse(new File(data, "feedback.txt").exists());
		edit.setText("hello");
		a.findViewById(R.id.ID_BTN_OPINION).performClick();
		idleUntil(() -> hint.getVisibility() == View.GONE);
		// A failed send keeps the typed text so it can be sent again.
		assertEquals(text(R.string.id_op_nettry), ShadowToast.getTextOfLatestToast());
		assertEquals("hello", edit.getText().toString());
	}

	@Test
	public void settingsAreKeptAndReadBack() {
		ActivitySetting a = start(ActivitySetting.class, null);
		CheckBox allFont = (CheckBox) a.findViewById(R.id.ID_SET_ALL_FONT);
		assertFalse(allFont.isChecked());
		// Each click flips a box and saves it. A new instance of the screen reads the saved value
		// back.
		allFont.performClick();
		a = start(ActivitySetting.class, null);
		assertTrue(((CheckBox) a.findViewById(R.id.ID_SET_ALL_FONT)).isChecked());
		assertFalse(((CheckBox) a.findViewById(R.id.ID_SET_RETROGRADE)).isChecked());
		a.findViewById(R.id.ID_SET_ALL_FONT).performClick();
		a.findViewById(R.id.ID_SET_RETROGRADE).performClick();
		a = start(ActivitySetting.class, null);
		assertFalse(((CheckBox) a.findViewById(R.id.ID_SET_ALL_FONT)).isChecked());
		assertTrue(((CheckBox) a.findViewById(R.id.ID_SET_RETROGRADE)).isChecked());
	}

	/**
	 * Joins each adapter item's string form with spaces and trims the last one, giving the listing
	 * in order.
	 */
	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			sb.append(list.getAdapter().getItem(i)).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void fileExplorerBrowsesAndOpens() throws Exception {
		File dwg = write(sd("plans/a.dwg"), "dwg");
		File png = write(sd("b.png"), "png");
		File pdf = write(sd("c.pdf"), "pdf");
		sd("z").mkdirs();
		ActivityFileExplorer a = start(ActivityFileExplorer.class, null);
		ListView list = (ListView) a.findViewById(R.id.ID_EXPLORER_LIST);
		// Folders come first, each with a trailing slash, and then the files. Row 1 is therefore
		// plans/.
		assertEquals("MiniCAD/ plans/ z/ b.png c.pdf", rows(list));
		// Clicking a folder lists its contents and shows its path in ID_EXPLORER_PATH.
		list.performItemClick(null, 1, 0);
		assertEquals("a.dwg", rows(list));
		assertEquals(dwg.getParent(), ((TextView) a.findViewById(R.id.ID_EXPLORER_PATH)).getText().toString());
		list.performItemClick(null, 0, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityDrawDwg.class.getName(), next.getComponent().getClassName());
		assertEquals(dwg.getPath(), next.getStringExtra("com.melsalio.SQ.DWG_FILE"));
		// Back inside a folder goes up one level instead of finishing the screen.
		a.onBackPressed();
		assertEquals("MiniCAD/ plans/ z/ b.png c.pdf", rows(list));
		assertFalse(a.isFinishing());
		list.performItemClick(null, 3, 0);
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityPicture.class.getName(), next.getComponent().getClassName());
		assertEquals(png.getPath(), next.getStringExtra("com.melsalio.SQ.PIC_FILE"));
		// Row 4 is c.pdf, which goes out as a view intent with the pdf type.
		list.performItemClick(null, 4, 0);
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("application/pdf", next.getType());
		// The history holds each drawing and picture opened, as path, tab, name and newline. The
		// pdf is not in it.
		assertEquals(dwg.getPath() + "\ta.dwg\n" + png.getPath() + "\tb.png\n",
				read(sd("MiniCAD/font/browshistory.txt")));
		// Back at the top folder finishes the screen.
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding, as the start draws its screen
	public void pictureIsShown() throws Exception {
		File file = sd("p.png");
		file.getParentFile().mkdirs();
		// A 3x2 image with one red pixel at (2, 1). The rest stays black, so a pixel read in the
		// wrong place would not be red.
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		image.setRGB(2, 1, 0xff0000);
		ImageIO.write(image, "png", file);
		Intent intent = new Intent().putExtra("com.melsalio.SQ.PIC_FILE", file.getPath());
		ActivityPicture a = start(ActivityPicture.class, intent);
		Bitmap shown = ((BitmapDrawable) ((android.widget.ImageView) a.findViewById(R.id.ID_PIC_IMAGE))
				.getDrawable()).getBitmap();
		assertEquals(Color.RED, shown.getPixel(2, 1));
		assertEquals(3, shown.getWidth());
		assertEquals(2, shown.getHeight());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}
}
