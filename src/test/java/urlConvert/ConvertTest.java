/*
 * Checks Convert.convertUrl against the database pool that ServerExample registers. The returned
 * short link must carry the expected 32-character key, and the row stored under that key must hold
 * the original URL, deal type and validity as passed.
 */
package urlConvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

import example.ServerExample;
import filter.ProxoolManager;

public class ConvertTest {
	@Test
	public void convertUrlStoresRowAndReturnsShortLink() throws Exception {
		ServerExample.registerPool();
		Connection conn = ProxoolManager.getConnection("kkuser");
		String link = Convert.convertUrl(conn, "http://tv.example.com/guide?channel=5", "7", "2094-09-07 23:47:43");
		assertEquals("http://127.0.0.1:8080/KKINTEF/urlconvert/UrlConvert?url=5CD6E7DFE2096809258601E8F6C40232", link);

		PreparedStatement ps = conn.prepareStatement("select url, dealtype, validity from KKUSER.urlconvert where url_md5 = ?");
		ps.setString(1, "5CD6E7DFE2096809258601E8F6C40232");
		try (ResultSet rs = ps.executeQuery()) {
			assertTrue(rs.next());
			assertEquals("http://tv.example.com/guide?channel=5", rs.getString(1));
			assertEquals("7", rs.getString(2));
			assertEquals("2094-09-07 23:47:43", rs.getString(3));
			// Exactly one row may match the key, so a second row for it fails the test, whether
			// this call added it or an earlier run left it.
			assertFalse(rs.next());
		}
		ProxoolManager.freeConnection(conn);
	}
}
