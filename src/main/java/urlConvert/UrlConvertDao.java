package urlConvert;

import filter.ErrorNumber;
import filter.SelnolixException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class UrlConvertDao {

	private final Logger log = Logger.getLogger("UrlConvert");
	private Connection conn;

	public UrlConvertDao(Connection conn) {
		this.conn = conn;
	}

	/**
	 * Inserts one mapping row; when the connection is null nothing is written and false is
	 * returned.
	 */
	public boolean createUrl(Url url) throws SelnolixException {
		try {
			StringBuffer sb = new StringBuffer("");
			sb.append("insert into KKUSER.urlconvert (url,url_md5,dealtype,validity) values");
			sb.append("(?,?,?,?)");
			boolean isSucc = false;
			if (conn != null) {
				String sqlString = sb.toString();
				try (PreparedStatement pstmt = conn.prepareStatement(sqlString)) {
					pstmt.setString(1, url.getUrl());
					pstmt.setString(2, url.getUrl_md5());
					pstmt.setString(3, url.getDealtype());
					pstmt.setString(4, url.getValidity());
					// execute returns false for an insert, so isSucc stays false even on success and
					// callers cannot use it as a success flag; failure shows up only as the thrown
					// SelnolixException with code "1002".
					isSucc = pstmt.execute();
				}
				log.info("DB execute:" + sqlString);
			}
			return isSucc;
		} catch (SQLException e) {
			log.error("DB execute failed", e);
			throw new SelnolixException(ErrorNumber.SQLException);
		}
	}
}
