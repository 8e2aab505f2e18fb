/*
 * Opens H2 databases through H2.getConnection in file, memory and TCP modes and checks that data
 * written by one connection is seen by the next. withRow creates the table if needed and adds one
 * row, and count closes its connection after reading, so each count shows how many rows have been
 * added so far. assertRefused expects SQLException for a wrong user password, a wrong file
 * password, or a missing database opened with OPENIFEXISTS.
 */
package com.quatelin.db;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;

import org.h2.tools.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class H2Test
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static int count(Connection connection) throws Exception
	{
		try
		{
			ResultSet result = connection.createStatement().executeQuery("SELECT COUNT(*) FROM T");
			result.next();
			return result.getInt(1);
		}
		finally
		{
			// Closing here lets a file database be reopened under another lock mode in the next
			// step.
			connection.close();
		}
	}

	private static Connection withRow(Connection connection) throws Exception
	{
		connection.createStatement().execute("CREATE TABLE IF NOT EXISTS T(ID INT)");
		connection.createStatement().execute("INSERT INTO T VALUES(1)");
		return connection;
	}

	@Test
	public void encryptedFileDatabaseReopensWithTheSameUser() throws Exception
	{
		String db = folder.getRoot().getPath() + "/enc";
		DbUser user = new DbUser("sa", "userpw");
		H2.EncryptionMode xtea = new H2.EncryptionMode(H2.EncryptionMode.XTEA, "filepw");
		// The encrypted file database is created with one row; the second open reuses it, so the
		// count rises to 2.
		assertEquals(1, count(withRow(H2.getConnection(user, H2.ConnectionType.FILE, db, xtea, H2.LockType.SERIALIZED))));
		// The user's password is unchanged after connecting, so the same DbUser can be used again.
		assertEquals("userpw", user.getPassword());
		assertEquals(2, count(withRow(H2.getConnection(user, H2.ConnectionType.FILE, db, xtea, H2.LockType.FILE, H2.Setting.OPENIFEXISTS))));
		assertTrue(new java.io.File(db + H2.DB_FILE_XTN).exists());

		assertRefused(new DbUser("sa", "nope"), db, xtea);
		assertRefused(user, db, new H2.EncryptionMode(H2.EncryptionMode.XTEA, "badfile"));
		assertRefused(user, db + "missing", null, H2.Setting.OPENIFEXISTS);
	}

	private static void assertRefused(DbUser user, String db, H2.EncryptionMode mode, H2.Setting... settings) throws Exception
	{
		try
		{
			H2.getConnection(user, H2.ConnectionType.FILE, db, mode, null, settings).close();
			fail("connected");
		}
		catch (java.sql.SQLException expected)
		{
		}
	}

	@Test
	public void memoryAndTcpDatabases() throws Exception
	{
		DbUser user = new DbUser("sa", "");
		Connection memory = withRow(H2.getConnection(user, H2.ConnectionType.MEMORY, "h2test", null, H2.LockType.DEFAULT));
		// The named memory database stays alive while the first connection is open, so a second
		// connection by URL sees its row.
		assertEquals(1, count(H2.getConnection("jdbc:h2:mem:h2test", user)));
		memory.close();

		int port;
		// Binds port 0 to learn a free port, then frees it for the TCP server.
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();
		Server server = Server.createTcpServer("-tcpPort", String.valueOf(port), "-baseDir", folder.getRoot().getPath()).start();
		try
		{
			String db = "127.0.0.1:" + port + "/remote";
			assertEquals(1, count(withRow(H2.getConnection(user, H2.ConnectionType.TCP, db, new H2.EncryptionMode(null, null), null))));
			// An EncryptionMode with nulls and no EncryptionMode open the same unencrypted
			// database, so the second call sees both rows.
			assertEquals(2, count(withRow(H2.getConnection(user, H2.ConnectionType.TCP, db, null, null))));
		}
		finally
		{
			server.stop();
		}
	}
}
