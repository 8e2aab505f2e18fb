package com.quatelin.db;

import java.sql.Connection;

/**
 * &lt;p&gt;
 * Helper for H2 database connections, built on SqlServer.
 *
 */
public class H2
{
  public static final String H2_DRIVER =
    "org.h2.Driver";
  public static final String DB_FILE_XTN =
    ".h2.db";

  // START OF UTILITY METHODS

  /**
   * &lt;p&gt;
   * Get an H2 database connection.
   *
   * @param connectionStr - H2 connection string
   * @param user - User credentials
   * @return SQL connection
   */
  public static Connection getConnection(final String connectionStr, final DbUser user) throws Exception
  {
    return SqlServer.getConnection(H2_DRIVER, connectionStr, user);
  }

  /**
   * &lt;p&gt;
   * Get a database connection.
   *
   * @param user Database credentials
   * @param type The desired type of database connection
   * @param dataBase The name of the database/database file
   * @param encMode The desired encryption of the database file
   * @param lockType The desired type of locking on the database/database file
   * @param settings Additional connection settings
   * @return Sql connection
   * @throws Exception
   */
  public static Connection getConnection(DbUser user,
      ConnectionType type,
      String dataBase,
      EncryptionMode encMode,
      LockType  lockType,
      Setting... settings) throws Exception
  {
    String connectStr = type.toString() + dataBase;

    if ( encMode != null )
    {
      if ( encMode.getPwd().length() != 0 )
      {
        // Prepend the file password to the user password, leaving the caller's user unchanged

        user = new DbUser(user.getUserName(), encMode.getPwd() + " " + user.getPassword());
      }

      connectStr += encMode.getType();
    }

    if ( lockType != null )
    {
      connectStr += lockType;
    }

    if ( settings != null )
    {
      for ( Setting s : settings )
      {
        connectStr += s;
      }
    }

    // Finally, get the connection

    return SqlServer.getConnection(H2_DRIVER, connectStr, user);
  }

  // STOP OF UTILITY METHODS

  // H2 SUPPORT CLASSES

  /**
   * &lt;p&gt;
   * Describes the possible connection types for h2 connections.
   */
  public enum ConnectionType
  {
    DEFAULT ("jdbc:h2:"),
    FILE (DEFAULT.toString() + "file:"),
    MEMORY (DEFAULT.toString() + "mem:"),
    ZIP (DEFAULT.toString() + "zip:"),
    TCP (DEFAULT.toString() + "tcp://"),
    SSL (DEFAULT.toString() + "ssl://");

    private final String type;

    private ConnectionType(String type)
    {
      this.type = type;
    }

    public String toString()
    {
      return type;
    }
  }

  /**
   * &lt;p&gt;
   * Describes the possible encryption algorithms for h2 database files.
   */
  public static class EncryptionMode
  {
    public static final String NONE = "";
    public static final String XTEA = ";CIPHER=XTEA";
    public static final String AES = ";CIPHER=AES";

    private final String  type;
    private final String  pwd;

    public EncryptionMode(String type, String pwd)
    {
      if ( type == null )
      {
        this.type = NONE;
      }
      else
      {
        this.type = type;
      }

      if ( pwd == null )
      {
        this.pwd = "";
      }
      else
      {
        this.pwd = pwd;
      }
    }

    public String getType()
    {
      return type;
    }

    public String getPwd()
    {
      return pwd;
    }
  }

  /**
   * &lt;p&gt;
   * Describes the possible locking methods for h2 databases/database files.
   */
  public enum LockType
  {
    DEFAULT (""),
    FILE (";FILE_LOCK=FILE"),
    SOCKET (";FILE_LOCK=SOCKET"),
    SERIALIZED (";FILE_LOCK=SERIALIZED");

    private final String type;

    private LockType(String type)
    {
      this.type = type;
    }

    public String toString()
    {
      return type;
    }
  }

  /**
   * &lt;p&gt;
   * Describes the possible miscellaneous h2 connection settings.
   */
  public enum Setting
  {
    OPENIFEXISTS (";IFEXISTS=TRUE");

    private final String type;

    private Setting(String type)
    {
      this.type = type;
    }

    public String toString()
    {
      return type;
    }
  }
}
