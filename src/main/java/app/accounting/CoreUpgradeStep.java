/*
 * Runs the final upgrade step by passing this task's connection and the owning SchemaUpgrade's
 * menu description to SchemaUpgrade.upgradeDatabase.
 */
package app.accounting;

import java.sql.Connection;
import java.sql.SQLException;

class CoreUpgradeStep extends DbTask
{
  final SchemaUpgrade owner;

  CoreUpgradeStep(SchemaUpgrade owner)
  { this.owner=owner;
  }

  @Override public void execute() throws SQLException
  { Connection con=getConnection();
    SchemaUpgrade.upgradeDatabase(con,owner.createMenuDescription());
  }
}
