/*
 * Robolectric tests of the drawing viewer ActivityDrawDwg: how it is opened, how it fails, and how
 * gestures, toolbar buttons, pickers, the magnifier, share and back reach the CAD engine class
 * cadmini. The engine's effects are read from cadmini.getState(), a string of key=value tokens
 * picked apart by st() and polled by waitSt(). create() keeps the controller of the screen in the
 * static field last and destroys the one before it; fresh() clears that field before each test so
 * an earlier test's screen is never touched. touch() builds multi-pointer MotionEvents, and
 * pop()/menu() open a toolbar popup and take its content from the latest popup window.
 */
package com.melsalio;

import static android.view.MotionEvent.*;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.melsalio.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.*;
import android.widget.*;

import com.melsalio.activitys.*;
import com.melsalio.data.FileItem;
import com.opendesign.android.cadmini;

import java.io.File;
import java.util.ArrayList;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/** The drawing viewer (ActivityDrawDwg) on the CAD engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DrawingTest {
	// layers WALLS (shown) and HIDDEN (colour < 0: off), layouts Model and Layout1
	static final String DXF = "0\nSECTION\n2\nTABLES\n0\nTABLE\n2\nLAYER\n0\nLAYER\n2\nWALLS\n62\n7\n0\nLAYER\n"
			+ "2\nHIDDEN\n62\n-1\n0\nENDTAB\n0\nENDSEC\n0\nSECTION\n2\nOBJECTS\n0\nLAYOUT\n1\nModel\n"
			+ "0\nLAYOUT\n1\nLayout1\n0\nENDSEC\n0\nEOF\n";

	/** A surface holder with a frame (Robolectric's has none). */
	@Implements(GLSurfaceView.class)
	public static class FramedSurfaceView extends ShadowGLSurfaceView {
		/**
		 * Shadows GLSurfaceView so its holder reports a 300x400 frame; layoutPickerSwitchesLayouts
		 * expects the engine to render into exactly that size.
		 */
		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return new FakeSurfaceHolder() {
				@Override
				public Rect getSurfaceFrame() {
					return new Rect(0, 0, 300, 400);
				}
			};
		}
	}

	/**
	 * Static because the static helpers share it; create() relies on it to end the previous
	 * screen.
	 */
	static ActivityController<ActivityDrawDwg> last;

	@Before
	public void fresh() {
		// Cleared so create() never destroys a screen left from an earlier test.
		last = null;
	}

	/** A drawing screen; the one before ends (on a phone its process is gone). */
	static ActivityController<ActivityDrawDwg> create(Intent intent) {
		// Only one drawing screen lives at a time, as the next create() ends the one before.
		if (last != null) last.destroy();
		return last = Robolectric.buildActivity(ActivityDrawDwg.class, intent).create();
	}

	static ActivityDrawDwg start(Intent intent) {
		return create(intent).start().resume().visible().get();
	}

	static ActivityDrawDwg open(File f) throws Exception {
		// The path goes in the com.melsalio.SQ.DWG_FILE extra, the same one the file list sends.
		return loaded(start(new Intent().putExtra("com.melsalio.SQ.DWG_FILE", f.getPath())));
	}

	/** Waits for the drawing to load (1003 hides the progress). */
	static ActivityDrawDwg loaded(ActivityDrawDwg a) throws Exception {
		idleUntil(() -> a.findViewById(R.id.ID_LAYOUT_PRGRSS).getVisibility() == GONE);
		return a;
	}

	/** A value of the stand-in's state, e.g. st("scale"). */
	static String st(String key) {
		// The whole state is replaced by the non-space run after "key=", e.g. "scale=2.0
		// pan=50.0,30.0" with key "pan" gives "50.0,30.0"; if the key is absent, the state comes
		// back unchanged.
		return cadmini.getState().replaceAll(".*\\b" + key + "=(\\S+).*", "$1");
	}

	static void waitSt(String key, String value) throws Exception {
		idleUntil(() -> value.equals(st(key)));
	}

	static void touch(View v, long t, int action, float... xy) {
		// xy holds x,y pairs, one per pointer; pointer i gets id i.
		int n = xy.length / 2;
		PointerProperties[] pp = new PointerProperties[n];
		PointerCoords[] pc = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new PointerProperties();
			pp[i].id = i;
			pc[i] = new PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		// Down time and event time are both t; metaState 0, buttonState 0, precisions 1, deviceId,
		// edgeFlags, source and flags 0.
		v.dispatchTouchEvent(obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	static void doubleTap(View v) {
		// Two taps at the same point 100 ms apart, each 50 ms long, make a double tap.
		for (int t : new int[] { 5000, 5100 }) {
			touch(v, t, ACTION_DOWN, 50, 50);
			touch(v, t + 50, ACTION_UP, 50, 50);
		}
	}

	/** What the button shows in a popup. */
	static View pop(ActivityDrawDwg a, int button) {
		a.findViewById(button).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** An item of the "more" menu. */
	static View menu(ActivityDrawDwg a, int id) {
		return pop(a, R.id.id_other_menu).findViewById(id);
	}

	static void back(ActivityDrawDwg a) {
		// A key down followed by a key up, as a real back press delivers.
		for (int act : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
			a.dispatchKeyEvent(new KeyEvent(act, KeyEvent.KEYCODE_BACK));
	}

	static String title(ActivityDrawDwg a) {
		return ((TextView) a.findViewById(R.id.id_dwg_title)).getText().toString();
	}

	@Test
	public void opensFromTheFileListAndFromOtherApps() throws Exception {
		write(sd("MiniCAD/dwg/plan.dxf"), DXF);
		ActivityFileList list = Robolectric.buildActivity(ActivityFileList.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.ID_LIST_FILE);
		// Index 0 is the list header, so the search starts at 1.
		for (int i = 1; i < rows.getAdapter().getCount(); i++) {
			if (((FileItem) rows.getAdapter().getItem(i)).getFileName().equals("plan.dxf")) {
				rows.performItemClick(null, i, i);
			}
		}
		// Only created so far: the title is already set and the progress layout is visible before
		// start; loading then continues on the same controller.
		ActivityDrawDwg a = create(shadowOf(list).getNextStartedActivity()).get();
		assertEquals("plan.dxf", title(a));
		assertEquals(VISIBLE, a.findViewById(R.id.ID_LAYOUT_PRGRSS).getVisibility());
		loaded(last.start().resume().visible().get());

		Uri uri = Uri.fromFile(write(sd("Download/part.dwg"), "AC1018 binary"));
		// A file URI with the application/acad type must resolve to the viewer, as it would for
		// another app's VIEW intent.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/acad");
		assertEquals(ActivityDrawDwg.class.getName(),
				list.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		assertEquals("part.dwg", title(loaded(start(view))));
		// An upper-case .DXF name under a folder with dots in it must resolve too, with no MIME
		// type given.
		view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(sd("v1.2/PUMP.V2.DXF")));
		assertEquals(ActivityDrawDwg.class.getName(),
				list.getPackageManager().resolveActivity(view, 0).activityInfo.name);
	}

	@Test
	public void aFileTheEngineCantOpenOrNoDrawingClosesTheScreen() throws Exception {
		ActivityDrawDwg a = start(new Intent().putExtra("com.melsalio.SQ.DWG_FILE",
				write(sd("MiniCAD/dwg/broken.dwg"), "not a drawing").getPath()));
		// The engine's failure is reported in an alert with the file_open_fail message; its
		// positive button finishes the screen.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.file_open_fail), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing());

		// A file that is not a drawing gets the id_openFileType toast, sends the user to the file
		// list, and finishes.
		a = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(write(sd("notes.txt"), "text"))));
		assertEquals(a.getString(R.string.id_openFileType), ShadowToast.getTextOfLatestToast());
		assertEquals(ActivityFileList.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void dragPinchDoubleTapResetAndRefreshReachTheEngine() throws Exception {
		ActivityDrawDwg a = open(write(sd("g.dxf"), DXF));
		View v = a.findViewById(R.id.ID_VIEW_RENDER);
		touch(v, 0, ACTION_DOWN, 100, 100);
		// Dragging from (100,100) to (150,130) pans the engine by 50,30.
		touch(v, 10, ACTION_MOVE, 150, 130);
		touch(v, 20, ACTION_UP, 150, 130);
		waitSt("pan", "50.0,30.0");
		touch(v, 1000, ACTION_DOWN, 100, 100);
		// Pointer index 1 is put in the action's pointer-index bits (shift 8) to signal the second
		// finger.
		touch(v, 1010, ACTION_POINTER_DOWN | (1 << 8), 100, 100, 200, 100);
		// The fingers' distance goes from 100 to 200 px, so the engine's scale becomes 2.0.
		touch(v, 1020, ACTION_MOVE, 100, 100, 300, 100);
		touch(v, 1030, ACTION_POINTER_UP | (1 << 8), 100, 100, 300, 100);
		touch(v, 1040, ACTION_UP, 100, 100);
		waitSt("scale", "2.0");
		doubleTap(v);
		// The double tap takes the scale from 2.0 to 6.0.
		waitSt("scale", "6.0");
		a.findViewById(R.id.id_dwgtoobar_reset).performClick();
		// Reset returns the view to scale 1.0 and pan 0,0.
		waitSt("scale", "1.0");
		assertEquals("0.0,0.0", st("pan"));
		int frames = Integer.parseInt(st("frames"));
		menu(a, R.id.id_dwgtoobar_refresh).performClick();
		// Refresh makes the engine draw exactly one more frame.
		waitSt("frames", "" + (frames + 1));
	}

	@Test
	public void layerPickerShowsAndSwitchesLayers() throws Exception {
		ActivityDrawDwg a = open(write(sd("l.dxf"), DXF));
		ListView rows = (ListView) pop(a, R.id.id_dwgtoobar_sellayer);
		assertEquals("WALLS", rows.getAdapter().getItem(0));
		assertEquals("HIDDEN", rows.getAdapter().getItem(1));
		// WALLS has colour 7 and is checked; HIDDEN has a negative colour (off in DXF) and is not.
		assertTrue(rows.isItemChecked(0));
		assertFalse(rows.isItemChecked(1));
		rows.performItemClick(null, 1, 1);
		// the picker lists the engine's layers again: HIDDEN is shown now
		idleUntil(() -> ((ListView) pop(a, R.id.id_dwgtoobar_sellayer)).isItemChecked(1));
	}

	@Test
	@Config(shadows = FramedSurfaceView.class)
	public void layoutPickerSwitchesLayouts() throws Exception {
		ActivityDrawDwg a = open(write(sd("b.dxf"), DXF));
		ListView rows = (ListView) pop(a, R.id.id_dwgtoobar_layspace);
		assertEquals("Model", rows.getAdapter().getItem(0));
		assertEquals("Layout1", rows.getAdapter().getItem(1));
		assertEquals(0, rows.getCheckedItemPosition());
		rows.performItemClick(null, 1, 1);
		// setLayout then renders the new layout in the surface's frame
		waitSt("view", "300x400");
		// After the switch the engine's getLayouts reports 1, the index of Layout1.
		assertEquals(1, cadmini.getLayouts(new ArrayList<String>()));
	}

	@Test
	public void magnifierOpensMovesAndCloses() throws Exception {
		ActivityDrawDwg a = open(write(sd("m.dxf"), DXF));
		View arrow = a.findViewById(R.id.id_dwg_range_arrow);
		a.findViewById(R.id.id_dwgtoobar_range).performClick();
		assertEquals(VISIBLE, arrow.getVisibility());
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) arrow.getLayoutParams();
		Display d = a.getWindowManager().getDefaultDisplay();
		int x = d.getWidth() / 2, y = d.getHeight() / 2;
		// On opening, the magnifier's corner is put at the display's centre and the engine's range
		// set to the same point.
		assertEquals(x + "," + y, lp.leftMargin + "," + lp.topMargin);
		waitSt("range", x + ".0," + y + ".0");

		touch(arrow, 0, ACTION_DOWN, 200, 300);
		// The sleep puts real time past the throttle, since the view checks
		// System.currentTimeMillis and ignores the events' times.
		Thread.sleep(150); // it follows the pointer at most every 100 ms (System.currentTimeMillis)
		touch(arrow, 200, ACTION_MOVE, 260, 340);
		// the pointer holds the magnifier 150 px from its corner
		lp = (FrameLayout.LayoutParams) arrow.getLayoutParams();
		// The pointer at (260,340) minus 150 px gives margins 110,190.
		assertEquals("110,190", lp.leftMargin + "," + lp.topMargin);
		waitSt("range", "110.0,190.0");
		touch(arrow, 210, ACTION_UP, 260, 340);

		menu(a, R.id.id_dwgtoobar_range_cancel).performClick();
		assertEquals(GONE, arrow.getVisibility());
		// Cancelling hides the arrow and sends -1,-1 to the engine as the range.
		waitSt("range", "-1.0,-1.0");

		a.findViewById(R.id.id_dwgtoobar_range).performClick();
		assertEquals(VISIBLE, arrow.getVisibility());
		doubleTap(a.findViewById(R.id.ID_VIEW_RENDER));
		// A double tap on the drawing also closes the magnifier.
		assertEquals(GONE, arrow.getVisibility());
	}

	@Test
	public void shareSendsTheDrawingAndBackFirstHidesTheBars() throws Exception {
		File f = write(sd("s.dxf"), DXF);
		ActivityDrawDwg a = open(f);
		View bars = a.findViewById(R.id.id_action_s_bar);
		// The first back only hides the toolbars; the screen stays.
		back(a);
		assertEquals(GONE, bars.getVisibility());
		assertFalse(a.isFinishing());
		View v = a.findViewById(R.id.ID_VIEW_RENDER);
		touch(v, 0, ACTION_DOWN, 50, 50);
		// A single tap on the drawing brings the bars back.
		touch(v, 10, ACTION_UP, 50, 50);
		assertEquals(VISIBLE, bars.getVisibility());

		menu(a, R.id.id_dwgtoobar_share).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		// Share starts a chooser whose wrapped ACTION_SEND carries the drawing's file URI as
		// EXTRA_STREAM.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(f), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// With the bars shown, back now finishes the screen.
		back(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void tianzhengItemOnlyWithoutAC1014OrAC1027() throws Exception {
		// AsyncTasks run at once: tzTask has ended when its result is posted
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		for (String version : new String[] { "AC1014", "AC1027", "AC1018" }) {
			// Every file also holds AC1014 on its second line, so only the header version decides;
			// just the AC1018 file may show the Tianzheng item.
			ActivityDrawDwg a = open(write(sd(version + ".dwg"), version + " binary\nAC1014"));
			idle();
			assertEquals(version, version.equals("AC1018"),
					menu(a, R.id.id_dwgtoobar_tzzh).getVisibility() == VISIBLE);
		}
	}

	@Test
	public void settingsReachTheOpenOptionsExceptOver3MB() throws Exception {
		open(write(sd("o.dxf"), DXF));
		// all fonts, retrograde, draw blocks, linear, line width
		assertEquals("1,0,1,1,1", st("options"));
		ActivitySetting s = Robolectric.setupActivity(ActivitySetting.class);
		s.findViewById(R.id.ID_SET_ALL_FONT).performClick();
		s.findViewById(R.id.ID_SET_RETROGRADE).performClick();
		// Reopening after the two setting toggles gives options 0,1,0,0,0.
		open(write(sd("o.dxf"), DXF));
		assertEquals("0,1,0,0,0", st("options"));

		// 3,200,000 filler characters under group code 999 (a DXF comment) push the file past 3 MB
		// (3,145,728 bytes), so the default options 1,0,1,1,1 are used and a size toast is shown.
		ActivityDrawDwg a = open(write(sd("big.dxf"), "999\n" + "x".repeat(3200000) + "\n" + DXF));
		assertEquals("1,0,1,1,1", st("options"));
		assertEquals(a.getString(R.string.file_size_max) + "3M ", ShadowToast.getTextOfLatestToast());
	}
}
