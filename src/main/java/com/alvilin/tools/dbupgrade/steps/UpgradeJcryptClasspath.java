package com.alvilin.tools.dbupgrade.steps;

import com.lombardi.langutil.collections.CollectionsFactory;
import com.alvilin.tools.dbupgrade.DatabasePointer;
import com.alvilin.tools.dbupgrade.SchemaUpgradeStep;

/**
 * Runs the section UpgradeJcryptClasspath of the upgrade schema file on the Process Server database at 7.0.0.
 */
public class UpgradeJcryptClasspath extends SchemaUpgradeStep {

  public UpgradeJcryptClasspath() {
    // Applies only while the Process Server schema is at 7.0.0. The null target keeps the recorded
    // version unchanged.
    super(DatabasePointer.ProcessServerDatabase, CollectionsFactory.buildSmallSet("7.0.0"), null, "UpgradeJcryptClasspath");
  }

  @Override
  public String getDescription() {
    return "Point the classpath at the new jcrypt jar";
  }
}
