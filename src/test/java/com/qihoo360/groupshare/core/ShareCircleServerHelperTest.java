package com.qihoo360.groupshare.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalbemex.nearfield.AppNearfieldInMain;
import com.dalbemex.nearfield.dao.NioUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The sender's rules for join requests: one decided at a time, the others queued, at most five phones in. */
@RunWith(RobolectricTestRunner.class)
public class ShareCircleServerHelperTest {

	private static NioUserInfo phone(int n) {
		NioUserInfo user = new NioUserInfo();
		user.uni_id = n;
		user.account = user.nickName = "Phone-" + n;
		return user;
	}

	@Test
	public void requestsWaitTheirTurnAndAtMostFiveGetIn() {
		AppNearfieldInMain nearfield = AppNearfieldInMain.getInstance();
		nearfield.initAppNearfield(RuntimeEnvironment.getApplication(), "360FC_", "GroupShare", "v1.0.0");
		List<NioUserInfo> asked = new ArrayList<NioUserInfo>(); // the requests shown to the sender, in order
		ShareCircleServerHelper helper = new ShareCircleServerHelper(nearfield, asked::add);

		for (int n = 1; n <= 7; n++) {
			helper.handleClientRequestEnter(phone(n));
		}
		helper.handleClientRequestEnter(phone(2)); // asking again keeps one place in the queue
		assertEquals(1, asked.size()); // the others wait while the first is decided
		for (int n = 1; n <= 5; n++) {
			assertEquals(phone(n), asked.get(n - 1));
			assertEquals(n < 5, helper.allowClientEnter(phone(n))); // each accept shows the next request
		}
		assertEquals(5, helper.getAllAcceptedClients().size());
		assertEquals(5, asked.size()); // the sixth waits: five phones are in
		helper.handleClientRequestEnter(phone(8));
		assertEquals(5, asked.size());

		assertTrue(helper.handleNextQueueClient(phone(3), true)); // one leaves: the sixth is asked about
		assertEquals(phone(6), asked.get(5));
		assertTrue(helper.resetCurrentClientInfo(phone(6))); // it goes away undecided: the next one's turn
		assertFalse(helper.resetCurrentClientInfo(phone(7)));
		assertTrue(helper.handleNextQueueClient(phone(6), true));
		assertEquals(phone(7), asked.get(6));
		assertFalse(helper.allowClientEnter(phone(7))); // five in again: the eighth keeps waiting
		assertEquals(7, asked.size());
	}

	@Test
	public void anAcceptedPhoneAskingAgainDoesNotHoldUpTheQueue() {
		AppNearfieldInMain nearfield = AppNearfieldInMain.getInstance();
		nearfield.initAppNearfield(RuntimeEnvironment.getApplication(), "360FC_", "GroupShare", "v1.0.0");
		List<NioUserInfo> asked = new ArrayList<NioUserInfo>();
		ShareCircleServerHelper helper = new ShareCircleServerHelper(nearfield, asked::add);

		helper.handleClientRequestEnter(phone(1));
		helper.allowClientEnter(phone(1));
		helper.handleClientRequestEnter(phone(1)); // already in, it asks again and is shown again
		helper.handleClientRequestEnter(phone(2));
		assertEquals(2, asked.size());
		assertTrue(helper.allowClientEnter(phone(1))); // accepted again: the next request is shown
		assertEquals(phone(2), asked.get(2));
		assertEquals(1, helper.getAllAcceptedClients().size());
	}
}
