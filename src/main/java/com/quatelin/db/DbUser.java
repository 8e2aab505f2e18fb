package com.quatelin.db;

/**
 * &lt;p&gt;
 * Database credentials: a user name and its password.
 */
public class DbUser
{
  private String userName;
  private String password;

  public DbUser(String userName, String password)
  {
    this.userName = userName;
    this.password = password;
  }

  public String getUserName()
  {
    return userName;
  }

  public String getPassword()
  {
    return password;
  }
}
