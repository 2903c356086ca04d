package com.alvilin.tools.dbupgrade;

/**
 * The two databases an upgrade works on; the key prefixes their settings
 * (for example ProcessServer.db.url).
 */
public enum DatabasePointer
{
  ProcessServerDatabase( "ProcessServer" ),
  PerfServerDatabase( "PerformanceServer" );

  /**
   * The key is not the constant's name: PerfServerDatabase reads the PerformanceServer.*
   * properties.
   */
  private final String key;

  private DatabasePointer( String key )
  {
    this.key = key;
  }

  public String getKey()
  {
    return key;
  }
}
