/*
 * Tests Message.push against one PushReceiver started before and stopped after all tests of the
 * class. One test checks that push returns 0 and that the receiver recorded the title and user ids
 * sent; the other checks that a path the receiver does not serve gives -1.
 */
package pushMessage;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import messageagent.PushReceiver;

public class MessageTest {
	private static PushReceiver receiver;

	@BeforeClass
	public static void startReceiver() throws Exception {
		// Port 0 is passed here, and url() always builds addresses from getPort, so the tests use
		// whatever port the receiver reports.
		receiver = new PushReceiver(0);
	}

	@AfterClass
	public static void stopReceiver() {
		receiver.stop();
	}

	private static String url(String path) {
		return "http://127.0.0.1:" + receiver.getPort() + path;
	}

	@Test
	public void pushPostsMessageAndReturnsErrorcode() throws Exception {
		Message message = new Message();
		message.setSendBussiness("superadmin");
		message.setTitle("消息中心推送");
		message.setContext("消息中心推送测试");
		message.setUserids(Arrays.asList(920, 123));
		assertEquals(0, message.push(url("/MessageAgent/pushmessage")));
		assertEquals("消息中心推送", receiver.accepted.get(0).getString("title"));
		assertEquals(Arrays.asList(920, 123), receiver.accepted.get(0).getJSONArray("userids"));
	}

	@Test
	public void non200AnswerGivesMinusOne() throws Exception {
		assertEquals(-1, new Message().push(url("/MessageAgent/unknown")));
	}
}
