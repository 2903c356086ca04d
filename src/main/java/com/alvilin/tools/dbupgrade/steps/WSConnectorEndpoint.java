package com.alvilin.tools.dbupgrade.steps;

import com.lombardi.langutil.collections.CollectionsFactory;
import com.alvilin.tools.dbupgrade.DatabasePointer;
import com.alvilin.tools.dbupgrade.SchemaUpgradeStep;

/**
 * Runs the section WSConnectorEndpoint of the upgrade schema file on the Process Server database at 7.1.0.
 */
public class WSConnectorEndpoint extends SchemaUpgradeStep {

  public WSConnectorEndpoint() {
    // Must run while the schema is still at 7.1.0, before ProcessServerSchemaUpgrade710to720 moves
    // it on.
    super(DatabasePointer.ProcessServerDatabase, CollectionsFactory.buildSmallSet("7.1.0"), null, "WSConnectorEndpoint");
  }

  @Override
  public String getDescription() {
    return "Set the endpoints of web service connectors";
  }
}
