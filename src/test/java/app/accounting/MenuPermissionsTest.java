package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import client.jdbc.ConnectionFactory;
import client.jdbc.XDriver;
import lib.util.XArray;

/**
 * Menu permissions: MENUS holds the program's menu codes (SchemaUpgrade from MenuBuilder), a profile
 * keeps a MENLINEAS row per checked entry, and the accounting window hides what
 * MENPERMISOS_GET_REVOKES returns (AccountingFrame.revokeMenuPermissions into NameRegistry).
 */
class MenuPermissionsTest {

  @TempDir
  Path base;

  @Test
  void anEntryUncheckedInTheProfileIsHidden() throws Exception {
    Object previous = TestCompany.useFolder(base);
    // FRM_ENVIOMAIL and the rest are registered first. MENPERMISOS_GET_REVOKES is added only if
    // that left it out.
    ProcedureRegistry.registerProcedures();
    if (XDriver.getProcedure("MENPERMISOS_GET_REVOKES") == null) {
      XDriver.addProcedure("MENPERMISOS_GET_REVOKES", MenuRevokes.class);
    }
    try {
      DatabaseCreator.createDatabase("CONTMENUS", false);
      try (Connection c = ConnectionFactory.connect("jdbc:bd4://CONTMENUS", "DBA", "SQL")) {
        FiscalYearCreator.runSchemaScript(new FiscalYearCreator(), c, "/apl/cont/prog/cont.txt");
        try (Statement s = c.createStatement()) {
          // accounts already set up, so the upgrade only syncs the menus and seeds the countries
          s.executeUpdate("INSERT INTO CUENTAS (CODIGO) VALUES ('1')");
        }
        MenuBuilder menus = new MenuBuilder();
        // With CUENTAS not empty, the upgrade only syncs MENUS from the menu builder and seeds the
        // countries.
        SchemaUpgrade.upgradeDatabase(c, menus);
        c.commit();
        try (Statement s = c.createStatement()) {
          s.executeUpdate("INSERT INTO MENPERMISOS (CODIGO,NOMBRE) VALUES (1,'Sin cuentas')");
        }
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO MENLINEAS (MENPERMISO,MENU) VALUES (1,?)")) {
          // Every menu code but FRM_CUENTAS is checked in profile 1, so exactly one entry is
          // revoked.
          for (String code : menus.getMenuCodes()) {
            if (!code.equals("FRM_CUENTAS")) {
              ps.setString(1, code);
              ps.executeUpdate();
            }
          }
        }
        c.commit();

        NameRegistry permissions = new NameRegistry();
        try (PreparedStatement ps = c.prepareStatement("CALL MENPERMISOS_GET_REVOKES (?,?)")) {
          ps.setObject(1, 7);
          ps.setObject(2, null);
          ResultSet rs = ps.executeQuery();
          assertTrue(rs.next());
          XArray revokes = (XArray) rs.getObject(1);
          // The only revoke expected is the unchecked accounts form.
          assertEquals(1, revokes.size());
          for (Object key : revokes) {
            permissions.add((String) key);
          }
        }
        // Only the accounts form is hidden. The CUENTAS report and other forms, such as ASIENTOS,
        // stay free.
        assertFalse(permissions.isFormFree("CUENTAS"));
        assertTrue(permissions.isInfFree("CUENTAS"));
        assertTrue(permissions.isFormFree("ASIENTOS"));
      }
    } finally {
      TestCompany.restore(previous);
    }
  }
}
