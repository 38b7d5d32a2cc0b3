/*
 * Checks that PropertyReaderUtil merges a class-path properties file with a config-center
 * process's rows and decrypts password_encry into password, and that SSOConfigManager opens a
 * SQLite file. The first test starts that process on a free port and writes the files to a
 * temporary folder. It puts the folder on the context class loader and captures System.out. Both
 * are restored in finally so later tests see the originals.
 */
package com.ai.sso.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;

/**
 * Settings from a file on the class path merged with the config center's rows (the stand-in in
 * stubs/), and the local SQLite connection.
 */
public class SettingsTest
{
	/**
	 * One config-center row. Arguments fill DOMAIN, MODULE, FILENAME, ATTR_NAME and ATTR_VALUE in
	 * that order.
	 */
	private static final String ROW = "{\"DOMAIN\":\"%s\",\"MODULE\":\"%s\",\"FILENAME\":\"%s\",\"ATTR_NAME\":\"%s\",\"ATTR_VALUE\":\"%s\"}";

	/** password_encry as the README makes it, with openssl. */
	private static String encrypt(String text) throws Exception
	{
		Process openssl = new ProcessBuilder("openssl", "enc", "-aes-128-ecb", "-K",
				"636f6d2e61692e736563757269747921", "-base64").start();
		// Closing openssl's input ends the stream; without it openssl would keep waiting and the
		// read below would block.
		openssl.getOutputStream().write(text.getBytes("UTF-8"));
		openssl.getOutputStream().close();
		// The "\A" delimiter makes the whole output one token.
		String encrypted = new Scanner(openssl.getInputStream(), "UTF-8").useDelimiter("\\A").next().trim();
		assertEquals(0, openssl.waitFor());
		return encrypted;
	}

	private static void write(File file, String text) throws Exception
	{
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void mainPrintsTheFileMergedWithTheConfigCenterRows() throws Exception
	{
		File dir = Files.createTempDirectory("settings").toFile();
		// Binding port 0 and closing at once yields a free port for the config-center process to
		// bind.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		write(new File(dir, "cfg.properties"), "config_server=http://127.0.0.1:" + port
				+ "/\nserver_domain=d\nserver_module=m\n");
		write(new File(dir, "client.properties"), "a=file\nb=file\npassword_encry=" + encrypt("file-secret") + "\n");
		// Only the first two rows match domain d, module m and client.properties. Each of the
		// other three differs in one field, so b must keep its file value.
		write(new File(dir, "rows.json"), "[" + String.format(ROW, "d", "m", "client.properties", "a", "center")
				+ "," + String.format(ROW, "d", "m", "client.properties", "password_encry", encrypt("center-secret"))
				+ "," + String.format(ROW, "x", "m", "client.properties", "b", "other domain")
				+ "," + String.format(ROW, "d", "x", "client.properties", "b", "other module")
				+ "," + String.format(ROW, "d", "m", "other.properties", "b", "other file") + "]");
		Process center = new ProcessBuilder("python3", "stubs/config_center.py", String.valueOf(port),
				new File(dir, "rows.json").getPath()).inheritIO().start();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try
		{
			// Waits up to 50 × 100 ms, about 5 s, for the process to accept a connection before
			// reading settings.
			for (int i = 0; i < 50; i++)
			{
				try (Socket probe = new Socket("127.0.0.1", port))
				{
					break;
				}
				catch (Exception e)
				{
					Thread.sleep(100);
				}
			}
			// Files asked for by name are now found in the temporary folder.
			Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {dir.toURI().toURL()}, loader));
			// Reading the file alone still yields password decrypted from the file's
			// password_encry.
			assertEquals("file-secret", PropertyReaderUtil.readPropertiesFromFile("client.properties").getProperty("password"));
			System.setOut(new PrintStream(printed, true, "UTF-8"));
			PropertyReaderUtil.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
			Thread.currentThread().setContextClassLoader(loader);
			center.destroy();
		}
		Map<String,String> settings = new HashMap<String,String>();
		// Parses printed text such as "{a=center, b=file}" by stripping braces and splitting on ",
		// ". Each pair splits at the first '=', so values holding '=' stay whole.
		for (String pair : printed.toString("UTF-8").trim().replaceAll("^\\{|\\}$", "").split(", "))
		{
			settings.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		assertEquals("center", settings.get("a"));
		assertEquals("file", settings.get("b"));
		assertEquals("center-secret", settings.get("password"));
	}

	@Test
	public void getConnectionOpensTheDatabaseInTheLocalFolder() throws Exception
	{
		File db = new File("target/test-db/settings-test.db");
		// Deleting first means the final isFile check proves getConnection created the file under
		// target/test-db.
		db.delete();
		Connection conn = SSOConfigManager.getInstance().getConnection("settings-test.db");
		try
		{
			conn.createStatement().execute("create table tenant (name text)");
			PreparedStatement insert = conn.prepareStatement("insert into tenant (name) values (?)");
			insert.setString(1, "张三");
			insert.executeUpdate();
			ResultSet rs = conn.createStatement().executeQuery("select name from tenant");
			assertTrue(rs.next());
			assertEquals("张三", rs.getString(1));
			// Exactly one row was inserted, so a second next must fail.
			assertFalse(rs.next());
		}
		finally
		{
			conn.close();
		}
		assertTrue(db.isFile());
	}
}
