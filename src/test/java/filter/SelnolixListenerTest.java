/*
 * Checks that the listener's start opens the native memc pool and reports it through the servlet
 * context's log. Its stop logs the shutdown message last and leaves no pool open, so a further
 * TRLogon.UnInitMemcPool answers false.
 */
package filter;

import static filter.Fakes.fake;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.Test;

import example.ServerExample;

public class SelnolixListenerTest {
	@Test
	public void startOpensMemcPoolFromSettingsAndStopClosesIt() {
		ServerExample.loadNative();
		List<Object> log = new ArrayList<>();
		// The context's log call appends its first argument to log, so the messages can be checked
		// in the order they were logged.
		Function<Object[], Object> logger = args -> log.add(args[0]);
		ServletContextEvent event = new ServletContextEvent(fake(ServletContext.class, Map.of("log", logger)));
		SelnolixListener listener = new SelnolixListener();

		listener.contextInitialized(event);
		assertTrue(log.toString(), log.contains(">>TROLL数据连接池加载成功"));
		listener.contextDestroyed(event);
		assertEquals(">>销毁TROLL数据连接池", log.get(log.size() - 1));
		assertFalse(TRLogon.UnInitMemcPool());
	}
}
