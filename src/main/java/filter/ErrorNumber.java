package filter;

/**
 * Codes are strings so they can go straight into SelnolixException messages and the errorno element
 * of the error XML.
 */
public class ErrorNumber {
	  // 未知异常   
	  public static final String UnkownException = "2000";      
	  // 系统错误   
	  public static final String ConException = "1000";  
	  public static final String ConCloseException = "1001";
	  public static final String SQLException = "1002";
	  
	  // 参数错误   
	  public static final String ParamErrorException = "2001";
	  // 参数格式错误     
	  public static final String ParamFormatException = "2002";
	  
	  // 系统错误  
	  public static final String UnlawfullyException = "2003"; //非法调用接口	  
	  public static final String LicenseNotEnoughException = "2004"; //经销商license达到购买上限，剩余数量为0
	  public static final String CreateFileException = "2005"; //服务器调用dll生成布丁加密文件程序异常
	  public static final String SessionTimeoutException = "2006"; //令牌过期
	  public static final String LoginRepeatException = "2007"; //重复登录
	  
	  // 用户账号错误3000-3999      
	  public static final String PassportIsDisabledException = "3001"; //账户被禁用
	  public static final String PassportAlreadyExistsException = "3002"; //Passport在集团已经存在
	  public static final String PassportUnExistsException = "3003"; //Passport尚未存在
	  public static final String PassportPasswordIsIncorrectException = "3004"; //密码错误
	  public static final String PassportLoginLimitException = "3005"; //该Passport限制前台登录	
	  public static final String PassportUnLoginException = "3006"; //该Passport未登录
	  
	  // 用户账号错误4000-4999      
	  public static final String PassportFormatException = "4001"; //Passport格式错误
	  public static final String PassportPasswordFormatException = "4002"; //Passport密码格式错误
	  public static final String PassportHeadPicFormatException = "4003"; //HeadPic格式错误
	  public static final String PassportNameFormatException = "4004"; //Name格式错误
	  public static final String PassportEmailFormatException = "4005"; //email格式错误
	  public static final String PassportMobileFormatException = "4006"; //Mobile格式错误
	  public static final String PassportSexFormatException = "4007"; //SEX格式错误
	  public static final String PassportBirthdayFormatException = "4008"; //Birthday格式错误
	  public static final String PassportIndustryFormatException = "4009"; //Industry格式错误
	  public static final String PassportJobFormatException = "4010";//Job格式错误
	  public static final String PassportDegreeFormatException = "4011"; //Degree格式错误
	  public static final String PassportIncomeFormatException = "4012"; // Income格式错误
}
