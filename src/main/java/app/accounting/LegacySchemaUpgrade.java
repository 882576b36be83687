/*
 * Declares an updater with target version 8.3.1 whose applyUpdates calls blockVersion with 7.5 and
 * then registers one migration step per version key, from 7.5.2 up to the target. Every key is
 * higher than the one before it, so the order of registration follows version order. The last key
 * maps to a step that changes nothing.
 */
package app.accounting;

public class LegacySchemaUpgrade extends VersionUpdater
{
  public LegacySchemaUpgrade(ApplicationWindow mainWindow)
  { super(mainWindow,"8.3.1");
  }

  @Override
  public void applyUpdates()
  { blockVersion("7.5");
    addUpdate("7.5.2",new AddProductionFlagStep());
    addUpdate("7.5.3",new AddContactsUniqueConstraint());
    addUpdate("7.5.5",new AddDocumentColumns());
    addUpdate("7.6.4",new AddSiiDescripColumns());
    addUpdate("7.6.5",new AlterIvaSopDocumento());
    addUpdate("7.7",new AlterInvenlinPrice());
    // The same ratio-table step is also registered by SchemaUpgrade, under the key 7.7.0.1.
    addUpdate("7.7.1",new CreateRatiosStep());
    addUpdate("7.7.4",new CreateMail347Tables());
    addUpdate("7.7.5",new CreateSaveDataTables());
    addUpdate("7.7.6",new CreatePaymentOrderTables());
    addUpdate("7.8.4",new AddSiiEnvioXml());
    addUpdate("7.8.6",new AddIvaSopAgyp());
    addUpdate("7.8.7",new ParivaRepresentante());
    addUpdate("7.8.9",new ParivaBankAccount());
    addUpdate("7.9",new ParivaBankReference());
    addUpdate("8",new IvaRepRectified());
    addUpdate("8.0.1",new ClientesRetention());
    addUpdate("8.0.2",new IvaRepRectifiedUniqueDrop());
    addUpdate("8.0.3",new CobrosIvaRates());
    addUpdate("8.0.4",new QueryDefinitions());
    addUpdate("8.0.8",new IvaRepTimeRecord());
    addUpdate("8.1.1",new IvasSopAutoInvoice());
    addUpdate("8.1.3",new ParivaL390Code());
    addUpdate("8.1.4",new BalancesCleanup());
    addUpdate("8.1.5",new IvaTypeFourMigration());
    addUpdate("8.1.6",new IvaRepNsrlocMigration());
    addUpdate("8.1.7",new BankConciliationLinkMigration());
    addUpdate("8.2",new MemoriasTableMigration());
    addUpdate("8.2.2",new TaxAccountSchemaUpdate());
    addUpdate("8.2.3",new FacturaeSchemaUpgrade());
    addUpdate("8.2.4",new ClifaceRolCountryMigration());
    addUpdate("8.2.5",new ForIvaRepMigration());
    addUpdate("8.2.7",new CuentasImputacionMigration());
    addUpdate("8.3",new IvaRepUnitsMigration());
    // This key equals the target version given to the constructor, so reaching 8.3.1 runs a step
    // whose execute is empty.
    addUpdate("8.3.1",new NoOpStep(this));
  }
}
