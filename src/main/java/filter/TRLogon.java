package filter;

/**
 * Declares only static native methods and loads no library itself. CheckLogin uses GetParameter to
 * turn the encrypted query string into plain key=value text. SelnolixListener calls InitMemcPool
 * at application start and UnInitMemcPool at stop.
 */
public class TRLogon {
	public native static byte[] Decode(byte[] encodeUrl);
	public native static byte[] Encode(byte[] plainUrl);
	public native static String GetParameter(String encryptQueryString);
	public native static int InitMemcPool(int min, int max, int idle, String ipport);
	public native static boolean UnInitMemcPool();
	public native static int SetPassportInfo(String sess_sn,int loginFlag, String userInfo, String userType, String userID);
	public native static boolean DeleteAllPassportInfo(String passportid);
	
	//删除用户账号
	public native static boolean DeleteLogonidBySN(String LogonID);
	//加密、解密
	public native static byte[] cEncode(byte[] plainUrl,byte[] initialVector);
	public native static byte[] cDecode(byte[] encodeUrl,byte[] initialVector);
	
}
