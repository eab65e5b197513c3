/*
 * Runs as a JUnit test that drives a speed-test app on an Android device through an Appium server,
 * reads the download and upload speeds it shows, and saves them through TestSqlHelper. setUp opens
 * the session into the static driver, and test() calls start(). start() labels the network and
 * runs the speed test. It then saves the result, asks at the console whether to save it, or
 * restarts the app and tries again. productName and groupId can be changed with the setters before
 * test() runs and go into every saved row.
 */
package SpeedTest;

import com.ctc.mail.dao.TestSqlHelper;

import io.appium.java_client.android.AndroidDriver;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.remote.DesiredCapabilities;

import pers.vinken.appiumUtil.formatUtil;

public class SpeedTestApp {
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public String screenshotName = "SpeedTest";
	/**
	 * Static and shared by all methods; setUp replaces it before each test.
	 */
	public static AndroidDriver driver;
	public String productName = "139";
	public String groupId = "1";

	/** 将productName、groupIds设置成可调整 */
	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	/**
	 * Working directory plus a trailing slash, so fileDir resolves to a log folder beneath it,
	 * where screenShot writes.
	 */
	String projectRootPath = new File(System.getProperty("user.dir")).getPath().concat("/");
	String fileDir = projectRootPath + "log/";

	/**
	 * 新建webdriver对象并初始化
	 */
	@Before
	public void setUp() throws Exception {
		DesiredCapabilities capabilities = DesiredCapabilities.android();
		capabilities.setCapability("platformName", "Android");
		capabilities.setCapability("deviceName", "Android");
		capabilities.setCapability("platformVersion", "5.0");
		capabilities.setCapability("appPackage", "org.zwanoo.android.speedtest");
		capabilities.setCapability("appActivity", "com.ookla.speedtest.softfacade.MainActivity");
		capabilities.setCapability("unicodeKeyboard", true);// 支持中文输入
		capabilities.setCapability("resetKeyboard", true);// 重置
		// Opens the session against a local Appium server and launches the package and activity
		// set above; throws if the server is unreachable.
		driver = new AndroidDriver(new URL("http://127.0.0.1:4723/wd/hub"), capabilities);
	}

	/**
	 * 退出webdriver
	 */
	@After
	public void tearDown() throws Exception {
		driver.quit();
	}

	/**
	 * 测试主方法：执行网速测试
	 * 
	 * @throws Exception
	 */
	@Test
	public void test() throws Exception {
		System.out.println("---------------网速测试----------------");
		try {
			start(driver);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Waits one second and quits the session whether start() succeeded or threw.
			Thread.sleep(1000);
			driver.quit();
		}
	}

	private void start(AndroidDriver driver) throws Exception {
		// Each findElement below polls up to 60 seconds before throwing.
		driver.manage().timeouts().implicitlyWait(60, TimeUnit.SECONDS);
		boolean dataEnabled = false;
		boolean wifiEnabled = false;
		String networkType = "";

		dataEnabled = driver.getNetworkConnection().dataEnabled();
		wifiEnabled = driver.getNetworkConnection().wifiEnabled();

		// wifi关闭且移动网络开启，则认为在移动网络测试
		if (wifiEnabled == false && dataEnabled == true) {
			networkType = "4G";
		} else {
			networkType = "CMCC";
		}

		Thread.sleep(2000);
		driver.findElement(By.xpath("//android.widget.TextView[contains(@text,'Begin Test')]")).click();
		// Fixed 30-second wait; the speeds read next are whatever text the screen shows at that
		// moment.
		Thread.sleep(30000);
		String downloadSpeed = driver.findElement(By.id("org.zwanoo.android.speedtest:id/downloadSpeed")).getAttribute("text");
		String uploadSpeed = driver.findElement(By.id("org.zwanoo.android.speedtest:id/uploadSpeed")).getAttribute("text");

		System.out.println("下行速率：" + downloadSpeed + ";上行速率:" + uploadSpeed);
		// Parsing drops "Mbps" and trims, e.g. "12.5 Mbps" gives 12.5; other text throws
		// NumberFormatException, which test() prints and throws on.
		Double download = Double.parseDouble(downloadSpeed.replace("Mbps", "").trim());
		Double upload = Double.parseDouble(uploadSpeed.replace("Mbps", "").trim());

		// 下行和上行速率都不低于2Mbps，则保留。
		if (download >= 2 && upload >= 2) {

			// Row order is product, network label, timestamp, download, upload, group; the speeds
			// keep their original text minus " Mbps".
			String[] parameters = { //
					productName, //
					networkType, //
					dateFormat.format(new Date()), //
					downloadSpeed.replace(" Mbps", ""), //
					uploadSpeed.replace(" Mbps", ""), //
					groupId };
			// Mobile-data results are saved without asking.
			if (networkType.equals("4G")) {
				TestSqlHelper.testInsertSpeed(parameters);
				System.out.println("数据保存成功！");
			} else {
				// Only an exact "y" saves, taking a screenshot first; any other answer restarts
				// the app and retries.
				Scanner input = new Scanner(System.in);
				System.out.println("是否需要需要保留数据【y/n】");
				String line = input.nextLine();
				if (line.equals("y")) {
					screenShot(driver);
					TestSqlHelper.testInsertSpeed(parameters);
					System.out.println("数据保存成功！");
				} else {
					System.out.println("数据不符合要求，重新获取数据");
					driver.closeApp();
					driver.launchApp();
					// Retries by recursion, so each rejection adds a stack frame and nothing
					// limits the count.
					start(driver);
				}
			}
		} else {
			System.out.println("数据不符合要求，重新获取数据");
			driver.closeApp();
			driver.launchApp();
			start(driver);
		}
	}

	/**
	 * 截屏并保存
	 * 
	 * @param driver
	 */
	public void screenShot(AndroidDriver driver) {
		try {
			File screenshot = driver.getScreenshotAs(OutputType.FILE);
			// The file name joins screenshotName with timestamp text from formatUtil; an
			// IOException is printed and swallowed, so the row is still saved.
			FileUtils.copyFile(screenshot, new File(fileDir + screenshotName + " - No." + formatUtil.getSystemTime(" - MM.dd-HH.mm.ss") + ".png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
