/*
 * Checks ProxoolManager against the pool registered under the alias kkuser. getConnection lends a
 * working connection, which Proxool's snapshot counts as active until freeConnection gives it
 * back. An alias with no pool raises the exception with message 1000.
 */
package filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.logicalcobwebs.proxool.ProxoolFacade;

import example.ServerExample;

public class ProxoolManagerTest {
	@BeforeClass
	public static void registerPool() throws Exception {
		ServerExample.registerPool();
	}

	@Test
	public void getConnectionFromNamedPoolAndFreeIt() throws Exception {
		Connection conn = ProxoolManager.getConnection("kkuser");
		try (ResultSet rs = conn.createStatement().executeQuery("select count(*) from KKUSER.urlconvert")) {
			assertTrue(rs.next());
		}
		// The count is one while the connection is borrowed and zero after it is freed, which
		// shows freeConnection returns it to the pool.
		assertEquals(1, ProxoolFacade.getSnapshot("kkuser").getActiveConnectionCount());
		ProxoolManager.freeConnection(conn);
		assertEquals(0, ProxoolFacade.getSnapshot("kkuser").getActiveConnectionCount());
	}

	@Test
	public void unknownAliasGives1000() {
		assertEquals("1000", assertThrows(SelnolixException.class, () -> ProxoolManager.getConnection("nosuchpool")).getMessage());
	}
}
