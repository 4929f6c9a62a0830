/*
 * Checks that BroadcastAction.parse maps each constant's own name back to that constant, and
 * returns null for a foreign action string and for null.
 */
package me.tenyears.futureline.consts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import me.tenyears.futureline.consts.TenYearsConst.BroadcastAction;

public class TenYearsConstTest {

	@Test
	public void broadcastActionParsesItsOwnNamesOnly() {
		for (BroadcastAction action : BroadcastAction.values()) {
			assertEquals(action, BroadcastAction.parse(action.name()));
		}
		assertNull(BroadcastAction.parse("android.intent.action.SCREEN_OFF"));
		assertNull(BroadcastAction.parse(null));
	}
}
