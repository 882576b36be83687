/*
 * A task whose execute does nothing; it keeps a reference to the LegacySchemaUpgrade that
 * registers it.
 */
package app.accounting;

class NoOpStep extends DbTask
{ final LegacySchemaUpgrade owner;

  NoOpStep(LegacySchemaUpgrade owner)
  { this.owner=owner;
  }

  @Override public void execute() {}
}
