package com.alvilin.tools.dbupgrade;

/**
 * One step of a database upgrade: UpgradeDatabase executes it when shouldExecute holds.
 */
public interface DatabaseUpgradeStep
{
  void execute( UpgradeContext ctx ) throws Exception;

  String getDescription();

  /**
   * Implementations read the current schema version, which earlier steps may already have moved.
   */
  boolean shouldExecute( UpgradeContext ctx );
}
