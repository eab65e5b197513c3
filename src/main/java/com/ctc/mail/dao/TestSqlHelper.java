/*
 * Stores one speed-test result as a speed_result row, opening a fresh PostgreSQL connection per
 * call; the connection constants are public so tests reuse them.
 */
package com.ctc.mail.dao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

public class TestSqlHelper {
	// 数据库连接设置，表结构见 src/main/resources/speedtest.sql
	public static final String URL = "jdbc:postgresql://localhost:5432/speedtest";
	public static final String USER = "speedtest";
	public static final String PASSWORD = "speedtest";

	/**
	 * 保存一次网速测试结果
	 * 
	 * @param parameters 产品、网络类型、时间(yyyy-MM-dd HH:mm:ss)、下行速率、上行速率(Mbps)、组
	 */
	public static void testInsertSpeed(String[] parameters) throws Exception {
		String sql = "INSERT INTO speed_result (product_name, network_type, test_time, download_speed, upload_speed, group_id)"
				+ " VALUES (?, ?, CAST(? AS timestamp), CAST(? AS numeric), CAST(? AS numeric), ?)";
		try (Connection conn = DriverManager.getConnection(URL, USER, PASSWORD);
				PreparedStatement ps = conn.prepareStatement(sql)) {
			// All six values bind as text; the SQL casts time and speeds, so malformed input fails
			// on execute.
			for (int i = 0; i < 6; i++) {
				ps.setString(i + 1, parameters[i]);
			}
			ps.executeUpdate();
		}
	}
}
