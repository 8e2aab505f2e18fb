package com.quatelin.db;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * &lt;p&gt;
 * Opens JDBC connections.
 */
public class SqlServer
{
  /**
   * &lt;p&gt;
   * Get a database connection through the given JDBC driver.
   *
   * @param driverClass - JDBC driver class name
   * @param url - JDBC connection string
   * @param user - User credentials
   * @return SQL connection
   */
  public static Connection getConnection(final String driverClass, final String url, final DbUser user) throws Exception
  {
    Class.forName(driverClass);

    return DriverManager.getConnection(url, user.getUserName(), user.getPassword());
  }
}
