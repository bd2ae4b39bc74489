/*
 * Exercises CheckLogin's two readers of the encoded request parameters. getParam reads the query
 * string, or the form field of the same name when the query value is empty. getIOStreamParam reads
 * a multipart body and returns an AttachFile part as an InputStream. Requests are proxies from
 * Fakes that answer only the calls named in their maps. The tests also check that logged values
 * are masked, and that a missing encoded query raises the exception with message 2003.
 */
package filter;

import static filter.Fakes.fake;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

import example.ServerExample;

public class CheckLoginTest {
	private static final String BOUNDARY = "b0undary";

	/**
	 * Loads the native code through ServerExample once, before any test runs.
	 */
	@BeforeClass
	public static void loadTRLogon() {
		ServerExample.loadNative();
	}

	/**
	 * Hex-encodes the query's UTF-8 bytes, which is the form both readers decode back into a map.
	 */
	private static String encrypt(String query) {
		return BytesAndHexString.Bytes2HexString(query.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Builds one multipart part: the boundary line, then Content-Disposition with any extra header
	 * text from head, then a blank line, then the value.
	 */
	private static String field(String name, String head, String value) {
		return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"" + head + "\r\n\r\n" + value + "\r\n";
	}

	/**
	 * Wraps the parts in a POST whose body ends with the closing boundary. The content length is
	 * read before any byte is consumed, and the stream reports finished once the bytes run out.
	 */
	private static HttpServletRequest multipart(String fields) {
		ByteArrayInputStream body = new ByteArrayInputStream((fields + "--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
		ServletInputStream in = new ServletInputStream() {
			public int read() { return body.read(); }
			public boolean isFinished() { return body.available() == 0; }
			public boolean isReady() { return true; }
			public void setReadListener(ReadListener listener) { }
		};
		return fake(HttpServletRequest.class, Map.of("getContentType", "multipart/form-data; boundary=" + BOUNDARY,
				"getContentLength", body.available(), "getInputStream", in, "getMethod", "POST"));
	}

	@Test
	public void getParamDecodesQueryStringElseFormField() throws Exception {
		// The bare flag with no = is dropped, and the non-ASCII name survives the hex round trip.
		HashMap<?, ?> fromQuery = CheckLogin.getParam(fake(HttpServletRequest.class,
				Map.of("getQueryString", "EncryptQueryString=" + encrypt("sess_sn=s1&userid=920&flag&name=电视"))));
		assertEquals(Map.of("sess_sn", "s1", "userid", "920", "name", "电视"), fromQuery);
		// An empty EncryptQueryString in the query sends getParam to the form parameter of the
		// same name.
		HashMap<?, ?> fromForm = CheckLogin.getParam(fake(HttpServletRequest.class,
				Map.of("getQueryString", "EncryptQueryString=", "getParameter:EncryptQueryString", encrypt("userid=7"))));
		assertEquals(Map.of("userid", "7"), fromForm);
	}

	@Test
	public void getIOStreamParamDecodesMultipartFieldAndKeepsAttachFile() throws Exception {
		HashMap<?, ?> param = CheckLogin.getIOStreamParam(multipart(field("EncryptQueryString", "", encrypt("sess_sn=s2&userid=8"))
				+ field("AttachFile", "; filename=\"tv.jpg\"\r\nContent-Type: image/jpeg", "jpeg-bytes")));
		assertEquals("s2", param.get("sess_sn"));
		assertEquals("8", param.get("userid"));
		// The file part's bytes are kept as a stream, not decoded into the map as text.
		assertEquals("jpeg-bytes", new String(((InputStream) param.get("AttachFile")).readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void decryptedValuesStayOutOfTheLog() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Redirects System.out to capture what the readers print, and restores it in finally so
		// later output goes to the console again.
		System.setOut(new PrintStream(log, true, "UTF-8"));
		try {
			CheckLogin.getParam(fake(HttpServletRequest.class, Map.of("getQueryString", "EncryptQueryString=" + encrypt("sess_sn=t0ken&userid=8"))));
			CheckLogin.getIOStreamParam(multipart(field("EncryptQueryString", "", encrypt("sess_sn=t0ken&userid=8"))));
		} finally {
			System.setOut(console);
		}
		// Both readers log the parameter names with their values replaced by ***, and the session
		// value never appears.
		assertTrue(log.toString("UTF-8").contains("sess_sn=***&userid=***"));
		assertFalse(log.toString("UTF-8").contains("t0ken"));
	}

	@Test
	public void missingEncryptedQueryGives2003() {
		// An empty map answers null to every call, so getParam finds no query string. A multipart
		// body holding only a file part has no encoded field either.
		assertEquals("2003", assertThrows(SelnolixException.class,
				() -> CheckLogin.getParam(fake(HttpServletRequest.class, Map.of()))).getMessage());
		assertEquals("2003", assertThrows(SelnolixException.class,
				() -> CheckLogin.getIOStreamParam(multipart(field("AttachFile", "; filename=\"a.jpg\"", "x")))).getMessage());
	}
}
