/*
 * Registers Ann and Bob on the test server when constructed and holds the two steps the
 * conversation tests repeat. In one, a member opens a thread with Ann and sends texts. In the
 * other, Ann signs in and opens the first inbox row.
 */
package com.evdavex.smugchat;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.evdavex.smugchat.ui.activity.ThreadActivity;

/**
 * Ann, who uses the device, and Bob, the other member acting through the server from his own
 * phone: the two users the chat jobs start with, shared by ConversationJobsTest,
 * ConversationRulesTest and AudioJobsTest.
 */
class ChatSteps {
	private final Device device;
	/** Ann's id on the server. */
	final int ann;
	final Member bob;

	ChatSteps(Device device) {
		this.device = device;
		// Only Ann's server id is kept; Bob is reached through a Member that signs in with the
		// same login and password.
		ann = device.server.addUser("ann@example.com", "secret1", "Ann", "Lee");
		device.server.addUser("bob@example.com", "secret2", "Bob", "Ray");
		bob = new Member(device.server, "bob@example.com", "secret2");
	}

	/** The member starts a chat with Ann and sends the texts; returns the topic id. */
	String chatWithAnn(Member member, String... texts) {
		String topic = member.openThread(String.valueOf(ann));
		for (String text : texts)
			member.send(topic, text);
		return topic;
	}

	/** Ann starts the app, logs in and opens the thread at the top of her inbox. */
	void openFromInbox() {
		device.signIn("ann@example.com", "secret1");
		// Row 0 is whatever the inbox lists first, so tests with several threads open theirs by
		// its text instead.
		device.tap(((ListView) device.current().findViewById(android.R.id.list)).getChildAt(0));
		assertTrue(device.current() instanceof ThreadActivity);
	}
}
