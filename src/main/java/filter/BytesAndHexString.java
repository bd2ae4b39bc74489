/*
 * Converts between byte arrays and lowercase hex strings, checking hex input first. Both public
 * methods return null instead of throwing when given empty or malformed input.
 */
package filter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BytesAndHexString {
	
	private static final byte[] hex = "0123456789abcdef".getBytes();
	private static boolean isHexString(String xStr){
		// Odd lengths are rejected because each byte needs exactly two digits, so "abc" fails
		// before the regex runs.
		if(xStr==null || xStr.length()==0 || (xStr.length()%2)!=0)
			return false;
		Pattern pattern = Pattern.compile("^[A-Fa-f0-9]+$");
		Matcher matcher = pattern.matcher(xStr);
		if(!matcher.matches())
			return false;
		return true;		
	}
	/***
	 * Bytes数组转16进制字符串 
	 * 
	 * */
    public static String Bytes2HexString(byte[] b) {
    	if(b==null||b.length==0)
    		return null;
        byte[] buff = new byte[2 * b.length];
        for (int i = 0; i < b.length; i++) {
            // A negative byte is sign-extended by the shift, so the mask keeps only the high
            // nibble; for example, (byte)0xA5 gives 'a' and then '5'.
            buff[2 * i] = hex[(b[i] >> 4) & 0x0f];
            buff[2 * i + 1] = hex[b[i] & 0x0f];
        }
        return new String(buff);
    }
    /**
     *  16进制字符串转Bytes数组
     * */
    public static byte[] HexString2Bytes(String xStr){
    	if(!isHexString(xStr))
    		return null;
    	byte b[] = new byte[xStr.length()/2]; 
    	for(int i=0;i<b.length;i++){
    		char c1 = xStr.charAt(i*2);
    		char c2 = xStr.charAt(i*2+1);
    		b[i] = (byte)((parse(c1)<<4)| parse(c2));
    	}
    	return b;
    }
    
    private static int parse(char c){
    	// The checks run from the highest range down ('a' > 'A' > '0'), so the first matching
    	// range decides. Input has already passed isHexString, so only 0-9, A-F and a-f get here.
    	if (c >= 'a')return (c - 'a' + 10) & 0x0f;
    	if(c>='A')return (c-'A'+10)&0x0f;
    	return (c - '0') & 0x0f;
    }
}
