/*
 * Checks StringUtil's request, response and settings helpers, together with MD5Util and
 * BytesAndHexString, each on fixed inputs with known results.
 */
package filter;

import static filter.Fakes.fake;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class StringUtilTest {
	/**
	 * Runs ErrorXml for the login command into a StringWriter and returns the text it wrote.
	 */
	private static String errorXml(String errorno) {
		StringWriter out = new StringWriter();
		StringUtil.ErrorXml(fake(HttpServletResponse.class, Map.of("getWriter", new PrintWriter(out))), "login", errorno);
		return out.toString();
	}

	@Test
	public void getParameterKeepsTheValuesTheContainerDecoded() throws Exception {
		// Values the container has already decoded, containing +, spaces, % and non-ASCII text,
		// come back unchanged.
		HttpServletRequest request = fake(HttpServletRequest.class, Map.of("getParameterNames",
				Collections.enumeration(List.of("q", "n")), "getParameter:q", "a+b 电 100%", "getParameter:n", "7"));
		assertEquals(Map.of("q", "a+b 电 100%", "n", "7"), StringUtil.getParameter(request));
	}

	@Test
	public void errorXmlKeepsNumericCodeElseUnknown() {
		assertTrue(errorXml("2003").contains("<result><cmd>login</cmd><successful>no</successful><errorno>2003</errorno></result>"));
		// A code that is not numeric is replaced by 2000.
		assertTrue(errorXml("bad").contains("<errorno>2000</errorno>"));
	}

	@Test
	public void settingsAndNumbers() {
		assertEquals("127.0.0.1:11211", StringUtil.getSpPropeurl("memaddr"));
		assertEquals("UTF-8", StringUtil.getContentByKey("charset"));
		// With a delta of 0 the sum must be exactly 0.3, which plain double addition of 0.1 and
		// 0.2 does not give.
		assertEquals(0.3, StringUtil.add(0.1, 0.2), 0);
		assertTrue(StringUtil.isInt("-12"));
		assertFalse(StringUtil.isInt("1.5"));
	}

	@Test
	public void md5AndHexStrings() {
		// MD5 returns upper-case hex and MD5Encode lower-case. An unknown charset name gives null
		// instead of throwing.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", MD5Util.MD5("abc"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.MD5Encode("abc"));
		assertEquals("3a2f904027d7b9da9b20fbe80aa9b354", MD5Util.MD5Encode("电视", "UTF-8"));
		assertNull(MD5Util.MD5Encode("电视", "no-such-charset"));
		// Each byte prints as two lower-case hex digits, with -1 as ff. Parsing accepts either
		// case but gives null for an odd length or a non-hex digit.
		byte[] bytes = { 0, (byte) 0xA5, -1 };
		assertEquals("00a5ff", BytesAndHexString.Bytes2HexString(bytes));
		assertArrayEquals(bytes, BytesAndHexString.HexString2Bytes("00A5fF"));
		assertNull(BytesAndHexString.HexString2Bytes("abc"));
		assertNull(BytesAndHexString.HexString2Bytes("0g"));
	}
}
