/*
 * Runs SpeedTestApp end to end against a Python stub and the PostgreSQL database, scripting
 * console answers and stub arguments per test, then checking rows saved under this test's product
 * name and, sometimes, the screenshot count in log.
 */
package SpeedTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ctc.mail.dao.TestSqlHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** 每个任务一个测试：SpeedTestApp 连接 stubs/ 中的替身和 .ci/run 启动的 PostgreSQL */
public class SpeedTestAppTest {
	/**
	 * Unique per test instance, so rows() sees only rows written by this test even though the
	 * table is never cleared.
	 */
	private final String product = "T" + System.nanoTime();
	private Process stub;

	/** 启动替身，像 JUnit 运行器一样运行 SpeedTestApp；控制台每次读取只得到一行回答 */
	private void run(List<String> answers, String... stubArgs) throws Exception {
		Iterator<String> lines = answers.iterator();
		// Each bulk read hands back exactly one whole answer plus newline, then -1 once answers
		// run out; the single-byte read throws so only bulk readers work.
		System.setIn(new InputStream() {
			public int read() {
				throw new UnsupportedOperationException();
			}

			public int read(byte[] b, int off, int len) {
				if (!lines.hasNext()) {
					return -1;
				}
				byte[] line = (lines.next() + "\n").getBytes();
				System.arraycopy(line, 0, b, off, line.length);
				return line.length;
			}
		});
		List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/appium_stub.py"));
		command.addAll(Arrays.asList(stubArgs));
		stub = new ProcessBuilder(command).inheritIO().start();
		// Waits for the stub to accept connections on port 4723: 101 attempts 100 ms apart, about
		// 10 s, before rethrowing the last failure.
		for (int i = 0;; i++) {
			try (Socket s = new Socket("127.0.0.1", 4723)) {
				break;
			} catch (IOException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		// Calls the app's lifecycle in the order a JUnit runner would, after product and group are
		// set.
		SpeedTestApp app = new SpeedTestApp();
		app.setProductName(product);
		app.setGroupId("7");
		app.setUp();
		app.test();
		app.tearDown();
	}

	@After
	public void stopStub() throws Exception {
		if (stub != null) {
			stub.destroy();
			stub.waitFor();
		}
	}

	private List<String> rows() throws Exception {
		String sql = "SELECT network_type, download_speed, upload_speed, group_id FROM speed_result WHERE product_name = ?";
		try (Connection conn = DriverManager.getConnection(TestSqlHelper.URL, TestSqlHelper.USER, TestSqlHelper.PASSWORD);
				PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, product);
			ResultSet rs = ps.executeQuery();
			List<String> rows = new ArrayList<>();
			while (rs.next()) {
				rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4));
			}
			return rows;
		}
	}

	private static int screenshots() {
		// Counts PNG screenshots in the log directory; list returns null when the directory is
		// missing, counted as zero.
		String[] names = new File("log").list((dir, name) -> name.startsWith("SpeedTest - No. - ") && name.endsWith(".png"));
		return names == null ? 0 : names.length;
	}

	@Test
	public void mobileDataSavesWithoutAsking() throws Exception {
		run(Arrays.asList(), "data", "12.5 Mbps/3.1 Mbps");
		assertEquals(Arrays.asList("4G 12.5 3.1 7"), rows());
	}

	@Test
	public void otherNetworkAsksAndMeasuresAgain() throws Exception {
		int before = screenshots();
		// Three speeds are scripted for two answers; only the last measurement, 30.2/6.4, is
		// expected saved, with one new screenshot.
		run(Arrays.asList("n", "y"), "wifi", "1.5 Mbps/3.0 Mbps", "20.1 Mbps/5.2 Mbps", "30.2 Mbps/6.4 Mbps");
		assertEquals(Arrays.asList("CMCC 30.2 6.4 7"), rows());
		assertEquals(before + 1, screenshots());
	}

	@Test
	public void unreadableSpeedIsPrintedAndNothingSaved() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			run(Arrays.asList(), "data", "-- Mbps/3.1 Mbps");
			fail("reported as passed");
		} catch (NumberFormatException e) {
			// The exception must both escape run and appear on the captured stderr; any other
			// outcome, including success, fails.
			assertTrue(printed.toString().contains("NumberFormatException"));
		} finally {
			System.setErr(err);
		}
		assertEquals(0, rows().size());
	}

	@Test
	public void saveOneResult() throws Exception {
		TestSqlHelper.testInsertSpeed(new String[] { product, "4G", "2026-12-15 10:00:00", "12.5", "3.1", "7" });
		assertEquals(Arrays.asList("4G 12.5 3.1 7"), rows());
	}
}
