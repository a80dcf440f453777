/*
 * Tests the invite-a-friend screen's four ways of sharing the app: SMS to picked contacts, a QR
 * code, a hotspot download and Bluetooth. invite() builds the screen, and follow() taps a button
 * and builds whichever activity that tap started, taking the class from the intent. Contacts come
 * from the installed sample phone data. The QR test decodes the dialog's bitmap with ZXing. The
 * hotspot test fetches the served file over HTTP and compares it with the installed APK, and the
 * Bluetooth test inspects the chooser intent.
 */
package com.qihoo360.groupshare.sharenearby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.qihoo360.groupshare.GroupShareManager;
import com.qihoo360.groupshare.R;
import com.qihoo360.groupshare.webserver.GroupShareWebServerTest;
import com.qihoo360.weather.common.pinyin.order.PinyinOrderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Phone;

import helpers.MainLooper;

/** Inviting a friend by SMS to picked contacts, by the download QR code, and by Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendActivityTest {

	private static InviteFriendActivity invite() {
		return Robolectric.buildActivity(InviteFriendActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), InviteFriendActivity.class)).setup().get();
	}

	/** Taps the invite button and builds the screen it opens. */
	private static Activity follow(Activity from, int button) throws ClassNotFoundException {
		from.findViewById(button).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		// Class.forName on the started component turns the intent into an activity class, so
		// follow works for any button without naming its target.
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
	}

	@Test
	public void smsToPickedContacts() throws Exception {
		Phone.install(Phone.SAMPLES);
		Activity pick = follow(invite(), R.id.qihoo_fc_invite_sms);
		ListView list = (ListView) pick.findViewById(R.id.qihoo_fc_contact_list);
		// Up to 100 rounds, each moving the looper clock 50 ms and sleeping 20 ms of real time,
		// give the contact load at most 5 s of clock and 2 s of real time before the list is read.
		for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		int contacts = 0;
		for (int i = 0; i < list.getCount(); i++) {
			Object row = list.getItemAtPosition(i);
			// Rows of other types are skipped, so the count covers contacts only.
			if (row instanceof ContactSelectFragment.ContactInfo) {
				contacts++;
				String name = ((ContactSelectFragment.ContactInfo) row).mFullName;
				if (name.equals("王芳") || name.equals("张伟")) {
					list.getAdapter().getView(i, null, list).performClick(); // the row as the list shows it
				}
			}
		}
		assertEquals("one row per number: 陈静 has none, 李娜 two", 6, contacts);
		pick.findViewById(R.id.qihoo_fc_invite_friend).performClick();
		Intent sms = shadowOf(pick).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// Two picks give two numbers, joined by a comma after "smsto:", in list order.
		assertEquals(Uri.parse("smsto:13800138001,13900139003"), sms.getData());
		// The message body must end with the full download URL, while the QR code carries the
		// short one.
		assertTrue(sms.getStringExtra("sms_body").endsWith(GroupShareManager.getFullAppDownloadUrl()));
	}

	/** The contacts of one letter are listed by pinyin, whatever order the phone gives them in (here its name order). */
	@Test
	public void contactsOfOneLetterAreInPinyinOrder() {
		PinyinOrderManager order = PinyinOrderManager.getInstance(RuntimeEnvironment.getApplication());
		order.recyecle();
		Map<String, List<ContactSelectFragment.ContactInfo>> letters = new HashMap<>();
		// The names are added in an order that is not pinyin order; all three fall under the "z"
		// key, and addData must order them within it.
		for (String name : new String[] {"周杰", "张伟", "赵磊"}) {
			ContactSelectFragment.ContactInfo contact = new ContactSelectFragment.ContactInfo();
			contact.mFullName = name;
			order.addData(contact, letters);
		}
		List<String> names = new ArrayList<>();
		for (ContactSelectFragment.ContactInfo contact : letters.get("z")) {
			names.add(contact.mFullName);
		}
		assertEquals(Arrays.asList("张伟", "赵磊", "周杰"), names);
	}

	@Test
	public void contactListShowsOnceAfterRecreate() throws Exception {
		Phone.install(Phone.SAMPLES);
		ActivityController<ContactSelectActivity> pick = Robolectric.buildActivity(ContactSelectActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ContactSelectActivity.class)).setup();
		// recreate destroys and rebuilds the activity, and the container must then hold one child,
		// not one left over from each creation.
		pick.recreate(); // as when the phone turns
		assertEquals(1, ((ViewGroup) pick.get().findViewById(R.id.qihoo_fc_fragment_container)).getChildCount());
	}

	@Test
	public void qrCodeCarriesTheDownloadUrl() throws Exception {
		InviteFriendActivity invite = invite();
		invite.findViewById(R.id.qihoo_fc_invite_qrcode).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(GroupShareManager.getShortAppDownloadUrl(), qrText(dialog));
	}

	@Test
	public void hotspotServesTheAppsOwnApk() throws Exception {
		Phone.install(Phone.SAMPLES);
		InviteFriendActivity invite = invite();
		invite.findViewById(R.id.qihoo_fc_invite_mianll).performClick();
		ActivityController<InviteFriendByWifiAp> screen = Robolectric.buildActivity(InviteFriendByWifiAp.class, shadowOf(invite).getNextStartedActivity()).setup();
		TextView url = (TextView) screen.get().findViewById(R.id.qihoo_fc_text2);
		// Waits up to 30 s for the shown address to end with port 8888, which happens once the
		// server is up.
		MainLooper.await(() -> url.getText().toString().endsWith(":8888"), 30000);
		// Strips the localized prompt text, leaving host and port, which are then fetched as a
		// browser would.
		String shown = url.getText().toString().substring(invite.getString(R.string.qihoo_fc_friend_open_explorer_enter_url).length());
		byte[] apk = GroupShareWebServerTest.get("http://" + shown, null); // as a browser gets it
		// The bytes served must equal the installed APK file that sourceDir names.
		assertArrayEquals(Files.readAllBytes(new File(invite.getApplicationInfo().sourceDir).toPath()), apk);
		// Read by reflection so the test can check that the screen holds the lock only while it is
		// visible.
		PowerManager.WakeLock screenOn = ReflectionHelpers.getField(screen.get(), "wakeLock");
		screen.pause().stop(); // home: the hotspot closes, the screen may go dark
		assertFalse(screenOn.isHeld());
		screen.start().resume();
		assertTrue(screenOn.isHeld());
		screen.pause().stop().destroy();
		// Waiting for the web port to be free keeps later tests that start a web server from
		// colliding with this one.
		MainLooper.await(GroupShareWebServerTest::webPortFree, 30000);
	}

	/** The text of the QR code that a QRCodeDialog shows. */
	public static String qrText(Dialog dialog) throws Exception {
		Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.qihoo_fc_qrcode_imageview)).getDrawable()).getBitmap();
		// getPixels fills ARGB ints, one per pixel, row by row.
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		for (int i = 0; i < pixels.length; i++) {
			// A value of 0 is fully transparent black, which the luminance source, ignoring alpha,
			// would read as dark; it is replaced with opaque white so the background is light.
			pixels[i] = pixels[i] == 0 ? 0xffffffff : pixels[i]; // transparent shows the dialog's white
		}
		// HybridBinarizer turns luminance into black and white before QRCodeReader decodes it; if
		// no code is found the decode throws and the test fails.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
	}

	@Test
	public void bluetoothSharesTheAppsOwnApk() throws Exception {
		Activity bt = follow(invite(), R.id.qihoo_fc_invite_bluetooch);
		assertTrue(bt.isFinishing()); // no screen of its own
		Intent chooser = shadowOf(bt).getNextStartedActivity(); // no Bluetooth app here: the user picks how
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The real send intent travels inside the chooser as EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/vnd.android.package-archive", send.getType());
		// Comparing the stream URI's path with sourceDir, as File objects, checks that the
		// attachment is the installed APK itself.
		assertEquals(new File(bt.getApplicationInfo().sourceDir), new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
	}
}
