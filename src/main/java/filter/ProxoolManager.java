/*
 * Opens JDBC connections from Proxool pools chosen by alias and closes them again. Each successful
 * open also prints a pool snapshot, but only when the active count differs from the last one
 * printed. activeCount is one static value shared by every alias and every caller, so it holds
 * whichever pool was reported most recently.
 */
package filter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.ProxoolFacade;
import org.logicalcobwebs.proxool.admin.SnapshotIF;

public class ProxoolManager {
	private static Logger log = Logger.getLogger("ProxoolManager");
	private static int activeCount=0;
	
	public static Connection getConnection(String alias) throws SelnolixException{
		Connection con=null;		
		
		try {
			StringBuffer urlsb = new StringBuffer("proxool.");
			// The URL is "proxool." followed by the alias; for example, alias "db" becomes
			// "proxool.db", which the Proxool driver resolves to the pool registered under that
			// name.
			String url = urlsb.append(alias).toString();
						
			// Loading the driver class registers it with DriverManager before the URL is looked
			// up.
			Class.forName("org.logicalcobwebs.proxool.ProxoolDriver");
			con = DriverManager.getConnection(url);
			showSnapshotInfo(alias);
		} catch (Exception e) {
			e.printStackTrace();
			log.error("get DB connection failed");
			
			throw new SelnolixException(ErrorNumber.ConException);			
		}
		return con;
	}
	
	public static void freeConnection(Connection conn) throws SelnolixException{
		if (conn != null)
		{
			try
			{
				conn.close();
				log.info("Connection close");
				
			} catch(SQLException e)
			{
				log.error("Connection close failed");
				throw new SelnolixException(ErrorNumber.ConCloseException);
			}
		}
	}
	/**
	 * The alias is not used; closing goes through the single-argument overload.
	 */
	public static void freeConnection(String alias,Connection conn) throws SelnolixException{
		freeConnection(conn);
	}

	private static void showSnapshotInfo(String alias)   { 
		try {
			SnapshotIF snapshot = ProxoolFacade.getSnapshot(alias, true);   
	        int curActiveCount = snapshot.getActiveConnectionCount();   
	        int availableCount = snapshot.getAvailableConnectionCount();   
	        int maxCount = snapshot.getMaximumConnectionCount();
	        // Printing happens only when the count changes, so repeated calls at the same load
	        // stay quiet.
	        if(curActiveCount!=activeCount){
	        	System.out.println("链接别名："+alias+"  活动连接数:"+curActiveCount+"(active)  可得到的连接数:"+availableCount+"(available)  总连接数:"+maxCount+"(max)"); 
	        	activeCount = curActiveCount;
	        }
		} catch (ProxoolException e) {
			e.printStackTrace();
		}
	}
}
