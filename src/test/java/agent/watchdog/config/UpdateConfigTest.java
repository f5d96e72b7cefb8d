/*
 * Checks syncPropertyChanges, which merges a remote UpdateConfig into a local one using both
 * sides' change lists and keeps, for each property, the change made later.
 */
package agent.watchdog.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.objectchanges.ObjectChangesList;

import org.junit.jupiter.api.Test;

class UpdateConfigTest {

	@Test
	void mergingTakesTheNewestChangeOfEachProperty() throws Exception {
		UpdateConfig local = new UpdateConfig();
		local.setNotifyRecipient("local@example.com");
		local.setAutoModelUpdate(false);
		ObjectChangesList localChanges = local.buildChangesList(new UpdateConfig(), "UpdateConfig");
		// The sleeps keep the two sides' change times apart, so the newer change of each property
		// is unambiguous.
		Thread.sleep(5);

		UpdateConfig remote = new UpdateConfig();
		remote.setNotifyRecipient("remote@example.com");
		remote.setAutoModelUpdate(false);
		remote.setAutoKeyUpdate(false);
		ObjectChangesList remoteChanges = remote.buildChangesList(new UpdateConfig(), "UpdateConfig");
		Thread.sleep(5);

		//local turns the model updates on again, after remote turned them off
		UpdateConfig before = new UpdateConfig();
		before.setNotifyRecipient("local@example.com");
		before.setAutoModelUpdate(false);
		local.setAutoModelUpdate(true);
		// Adds the local autoModelUpdate change, made after the remote one, to the local list.
		ObjectChangesList.buildChangesList(localChanges, before, local, "UpdateConfig");

		// Expected: the recipient comes from remote, whose change came later; model updates are
		// true from the later local change; key updates are false, since only remote changed them.
		local.syncPropertyChanges(remote, remoteChanges, localChanges);
		assertEquals("remote@example.com", local.getNotifyRecipient());
		assertTrue(local.isAutoModelUpdate());
		assertFalse(local.isAutoKeyUpdate());
	}
}
