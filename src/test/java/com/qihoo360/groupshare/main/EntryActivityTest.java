/*
 * Drives the home screen under Robolectric. entry() launches the launcher activity, takes the
 * intent it started, builds EntryActivity from that intent, then drains the main looper. Each test
 * starts from entry() and first answers or dismisses the licence dialog, because that dialog is
 * shown before anything else can be used. Results are checked both on screen and through
 * SettingUtils. Within one test, the saved settings carry over from one entry() call to the next,
 * so a refused or accepted licence changes what the next launch shows.
 */
package com.qihoo360.groupshare.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.qihoo360.feichuan.MainActivity;
import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.core.ShareCircleNotificationManager;
import com.qihoo360.groupshare.service.ShareService;
import com.qihoo360.groupshare.setting.SettingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The home screen: the first-run licence, the settings menu's switches, changing the name. */
@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

	/** EntryActivity as the launcher's MainActivity opens it; its upgrade check and stats go to loopback. */
	public static Activity entry() {
		// Both properties are set before any activity is built, so they are already present when
		// setup() runs the activities' creation code.
		System.setProperty("host.upgrade.service.example", "127.0.0.1");
		System.setProperty("host.stats.service.example", "127.0.0.1");
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class)).setup();
		// EntryActivity is built from the very intent MainActivity started, so it gets the same
		// component, extras and flags as on a device.
		Activity entry = Robolectric.buildActivity(EntryActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// Runs everything posted to the main looper during setup, so the caller sees the screen as
		// it stands once queued work is done.
		shadowOf(Looper.getMainLooper()).idle();
		return entry;
	}

	/**
	 * Clicks a view inside a dialog by id, then lets the resulting main-looper work run, so
	 * dismissals and started services are visible to the next assertion.
	 */
	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void licenceRefusedLeavesAgreedStartsService() {
		Application app = RuntimeEnvironment.getApplication();
		Activity first = entry();
		// Refusing finishes the screen and leaves the agreed flag unset, so the next entry() must
		// ask again.
		click(ShadowDialog.getLatestDialog(), R.id.qihoo_fc_dialog_cancle_btn);
		assertTrue(first.isFinishing());
		assertFalse(SettingUtils.hasShowLicenseDialog(app));

		// Second launch: the licence shows again because it was refused, and accepting it starts
		// ShareService straight from the dialog's button.
		entry();
		Dialog licence = ShadowDialog.getLatestDialog();
		assertEquals("软件许可协议", ((TextView) licence.findViewById(R.id.qihoo_fc_dialog_title_text)).getText().toString());
		click(licence, R.id.qihoo_fc_dialog_confirm_btn);
		assertFalse(licence.isShowing());
		assertEquals(ShareService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Reset so that getLatestDialog() can only report a dialog created by the third launch.
		ShadowDialog.reset();
		entry(); // accepted: no licence any more, and MainActivity now starts the service itself
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(ShareService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void settingsMenuSwitches() {
		Application app = RuntimeEnvironment.getApplication();
		Activity entry = entry();
		ShadowDialog.getLatestDialog().dismiss();
		entry.findViewById(R.id.qihoo_fc_actionbar_left_image).performClick(); // opens the menu
		// Each pair is a row layout and its check box; clicking the row, not the box, must flip
		// the box.
		int[][] switches = { { R.id.qihoo_fc_open_shake_layout, R.id.qihoo_fc_open_shake_checkBox },
				{ R.id.qihoo_fc_open_statusbar_layout, R.id.qihoo_fc_open_statusbar_checkBox },
				{ R.id.qihoo_fc_open_sound_tip_layout, R.id.qihoo_fc_open_sound_tip_checkBox },
				{ R.id.qihoo_fc_close_3g_layout, R.id.qihoo_fc_close_3g_checkBox } };
		// Starting state of each box, in the same order as switches; after the loop every box is
		// inverted, and the four SettingUtils checks below confirm each inversion was saved.
		boolean[] was = { true, true, true, false }; // the defaults
		for (int i = 0; i < switches.length; i++) {
			CheckBox box = (CheckBox) entry.findViewById(switches[i][1]);
			assertEquals(was[i], box.isChecked());
			entry.findViewById(switches[i][0]).performClick();
			assertEquals(!was[i], box.isChecked());
		}
		assertFalse(SettingUtils.isShakeOpen(app));
		assertFalse(SettingUtils.isStatusBarOpen(app));
		assertFalse(SettingUtils.isOpenSoundTip(app));
		assertTrue(SettingUtils.isClose3GWhenSend(app));
		// Clearing first means any broadcast found afterwards can only have come from the call
		// below.
		shadowOf(app).clearBroadcastIntents(); // status bar entry off: a circle found brings no notification
		ShareCircleNotificationManager.sendOneShareCircleNotificationBroadcast(app, "小明");
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void changeNameAndAvatar() {
		Activity entry = entry();
		ShadowDialog.getLatestDialog().dismiss();
		// The modify button opens the dialog for name and avatar.
		entry.findViewById(R.id.qihoo_fc_actionbar_modify).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		GridView faces = (GridView) dialog.findViewById(R.id.qihoo_fc_faces_grid);
		// Robolectric does not lay out the grid by itself; populateItems creates the child views,
		// so getChildAt(3) is not null.
		shadowOf(faces).populateItems();
		// Picking face 3 fills the name box with that face's adapter item, and index 3 is what
		// getUserHeadId returns later.
		faces.performItemClick(faces.getChildAt(3), 3, 3);
		EditText name = (EditText) dialog.findViewById(R.id.qihoo_fc_my_edit_name);
		assertEquals(faces.getAdapter().getItem(3), name.getText().toString());
		// The typed name replaces the one the pick filled in, while the avatar index from the pick
		// is still the one saved.
		name.setText("小明");
		click(dialog, R.id.qihoo_fc_dialog_confirm_btn);
		assertEquals("小明", ((TextView) entry.findViewById(R.id.qihoo_fc_actionbar_name)).getText().toString());
		assertEquals("小明", SettingUtils.getUserName(entry));
		assertEquals(3, SettingUtils.getUserHeadId(entry));
	}
}
