/*
 * Runs one statement per call on a new JDBC connection built from the jdbc.url, jdbc.user and
 * jdbc.password settings. Any result rows are copied into a RecordSet before the connection
 * closes, so the caller never holds an open cursor.
 */
package wfc.service.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

import wfc.service.config.Config;

/** 执行 SQL，连接取自配置项 jdbc.url、jdbc.user、jdbc.password. */
public class SQL {
	/** 执行带参数的 SQL，查询时返回读出的全部行 */
	public static RecordSet execute(String sql, Object[] params) {
		RecordSet rs = new RecordSet();
		try {
			Connection conn = DriverManager.getConnection(Config.get("jdbc.url"), Config.get("jdbc.user"), Config.get("jdbc.password"));
			try {
				PreparedStatement ps = conn.prepareStatement(sql);
				// Parameters bind to placeholders 1, 2, ... in array order; a null array binds
				// nothing.
				for (int i = 0; params != null && i < params.length; i++) {
					ps.setObject(i + 1, params[i]);
				}
				// execute() is false for updates, so they return an empty RecordSet.
				if (ps.execute()) {
					ResultSet result = ps.getResultSet();
					ResultSetMetaData md = result.getMetaData();
					while (result.next()) {
						HashMap row = new HashMap();
						for (int i = 1; i <= md.getColumnCount(); i++) {
							// Labels honour aliases and are lower-cased, so select ID as UserId
							// yields the key userid.
							row.put(md.getColumnLabel(i).toLowerCase(), result.getObject(i));
						}
						rs.addRow(row);
					}
				}
			} finally {
				conn.close();
			}
		} catch (SQLException ex) {
			// SQLException is rethrown unchecked.
			throw new RuntimeException(ex);
		}
		return rs;
	}
}
