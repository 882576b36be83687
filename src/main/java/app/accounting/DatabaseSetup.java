package app.accounting;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

// Preparar o crear las tablas de datos maestros
public class DatabaseSetup {
  // CREAR O PREPARAR LAS TABLAS NECESARIAS
  public static void initialize(Connection _entorno) throws SQLException {
    // Only an empty CUENTAS table triggers setup, so balances and ratios are never recreated once
    // any account exists.
    if (!hasAccounts(_entorno)) {
      createAccountsAndBalances(_entorno);
      createRatios(_entorno);
    }
  }

  // comprobar la existencia de cuentas
  public static boolean hasAccounts(Connection _entorno) throws SQLException {
    try (
        Statement _comprobacion = _entorno.createStatement();) {
      _comprobacion.setFetchSize(1);
      // COUNT always yields one row, so next() is not checked.
      ResultSet _resultado = _comprobacion.executeQuery("SELECT COUNT FROM CUENTAS");
      _resultado.next();
      return _resultado.getInt(1) > 0;
    }
  }

  // CREAR LAS CUENTAS RAÍZ Y LOS BALANCES
  public static void createAccountsAndBalances(Connection _entorno) throws SQLException {
    try (
        Statement _sql = _entorno.createStatement();) {
      // Locks every table before the root accounts and balances are created; the commit below ends
      // the transaction and releases it.
      _sql.executeUpdate("LOCK TABLE * IN EXCLUSIVE MODE");
      _sql.executeUpdate("CALL NIC_CREAR_CUENTAS_RAIZ");
      _sql.executeUpdate("CALL NIC_CREAR_BALANCES");
      // Commits on the caller's connection, so any work pending on it is committed too.
      _entorno.commit();
    }
  }

  // CREAR LOS PLANES DE RATIOS
  public static void createRatios(Connection _entorno) throws SQLException {
    try (
        Statement _sql = _entorno.createStatement();) {
      _sql.executeUpdate("CALL NIC_CREAR_RATIOS");
      _entorno.commit();
    }
  }
}
