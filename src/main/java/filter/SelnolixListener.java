/*
 * At web application start, reads the pool sizes and the memaddr setting through
 * StringUtil.getSpPropeurl and passes them to the native TRLogon.InitMemcPool. At shutdown it
 * calls UnInitMemcPool. Failures in either phase are only logged to the servlet context, so the
 * application keeps starting even when the pool is not set up.
 */
package filter;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServlet;

public class SelnolixListener extends HttpServlet implements ServletContextListener {  
	private static final long serialVersionUID = 1L;

	public void contextInitialized(ServletContextEvent event) {  
		  event.getServletContext().log(">>加载TROLL数据连接池");
		  System.out.println("System.Out>>加载TROLL数据连接");
		  
		  try{
			  // A missing or non-numeric setting makes parseInt throw. The catch below then logs
			  // it, and InitMemcPool is never called.
			  int iMinPool = Integer.parseInt(StringUtil.getSpPropeurl("iMinPool"));
			  int iMaxPool = Integer.parseInt(StringUtil.getSpPropeurl("iMaxPool"));
			  int iMaxIdlePool = Integer.parseInt(StringUtil.getSpPropeurl("iMaxIdlePool"));
			  String strMemcached = StringUtil.getSpPropeurl("memaddr");
			  
		  	  System.out.println(">>iMinPool="+iMinPool);
			  System.out.println(">>iMaxPool="+iMaxPool);
			  System.out.println(">>iMaxIdlePool="+iMaxIdlePool);
			  System.out.println(">>strMemcached="+strMemcached);
		  	
			  int nRet = TRLogon.InitMemcPool(iMinPool, iMaxPool, iMaxIdlePool, strMemcached);		  
			  // Any non-zero return counts as failure; its number becomes the exception message,
			  // which the catch block logs.
			  if(nRet != 0){
				  System.out.println("System.Out>>加载TROLL数据连接池失败");
				  throw new SelnolixException(String.valueOf(nRet));
			  }			
			  System.out.println("System.Out>>加载TROLL数据连接池成功");
			  event.getServletContext().log(">>TROLL数据连接池加载成功");
		  }
		  catch(Exception ex){
			  event.getServletContext().log(">>ROLL数据连接池加载异常"); 
			  event.getServletContext().log(ex.getMessage()); 
		  }		  		 
	  }  
	  public void contextDestroyed(ServletContextEvent event) {   
		  try{
			  // The boolean result is not checked; only thrown exceptions are logged.
			  TRLogon.UnInitMemcPool();
			  event.getServletContext().log(">>销毁TROLL数据连接池");
		  }
		  catch(Exception ex){
			  event.getServletContext().log(">>销毁TROLL数据连接池异常"); 
			  event.getServletContext().log(ex.getMessage());  
		  }		  
	  }
}
