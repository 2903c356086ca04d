/*
 * Static checks of whether a table, column or index exists, each answered by counting matching
 * rows in the catalog of the database that the given DatabasePointer selects. The catalog query is
 * chosen by the DatabaseType that the UpgradeContext reports, and names are upper-cased first so
 * that they match catalogs storing unquoted identifiers in upper case. Each check returns true
 * only when the count is exactly one.
 */
package com.alvilin.tools.dbupgrade.steps;

import com.alvilin.tools.dbupgrade.DatabasePointer;
import com.alvilin.tools.dbupgrade.DatabaseType;
import com.alvilin.tools.dbupgrade.UpgradeContext;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class SchemaUtils {

  /**
   * Only static methods are offered, so instances cannot be created.
   */
  private SchemaUtils() {}

  public static boolean tableExists(UpgradeContext ctx, DatabasePointer whichDatabase, String tableName) {
    // names are compared in upper case
    tableName = tableName.toUpperCase();
    DatabaseType dbtype = ctx.getDatabaseType(whichDatabase);
    SimpleJdbcTemplate jdbc = ctx.getJdbcTemplate(whichDatabase);
    int matchingTables;
    // postgres and derby have no case here and fall to the default, which throws.
    switch(dbtype) {
      case mssql:
        matchingTables = jdbc.queryForInt("select count(*) from INFORMATION_SCHEMA.TABLES where table_name = ?", tableName);
        break;
      case oracle:
        // user_tables only lists tables in the connected user's schema.
        matchingTables = jdbc.queryForInt("select count(*) from user_tables where table_name = ?", tableName);
        break;
      case db2:
        // Restricted to type 'T' but not to a schema, so the same name in two schemas counts 2.
        matchingTables = jdbc.queryForInt("select count(*) from syscat.tables where type = 'T' and tabname = ?", tableName);
        break;
      case db2zos:
        // On z/OS the context's schema is used as the creator, which limits matches to that
        // schema.
        matchingTables = jdbc.queryForInt("select count(*) from sysibm.systables where type = 'T' and name = ? and creator = ?", tableName, ctx.getDatabaseSchema(whichDatabase));
        break;
      default:
        throw new IllegalArgumentException("Unrecognized database type: " + dbtype);
    }
    // The assert is checked only when assertions are enabled. Otherwise a count of 2 simply
    // returns false.
    assert matchingTables <= 1;
    return matchingTables == 1;
  }

  public static boolean columnExists(UpgradeContext ctx, DatabasePointer whichDatabase, String tableName, String columnName) {
    // as above, names are compared in uppercase.  Normalize here.
    tableName = tableName.toUpperCase();
    columnName = columnName.toUpperCase();
    DatabaseType dbtype = ctx.getDatabaseType(whichDatabase);
    SimpleJdbcTemplate jdbc = ctx.getJdbcTemplate(whichDatabase);
    int matchingColumns;
    switch(dbtype) {
      case mssql:
        matchingColumns = jdbc.queryForInt("select count(*) from INFORMATION_SCHEMA.COLUMNS where table_name = ? and column_name = ?", tableName, columnName);
        break;
      case oracle:
        matchingColumns = jdbc.queryForInt("select count(*) from user_tab_columns where table_name = ? and column_name = ?", tableName, columnName);
        break;
      case db2:
        matchingColumns = jdbc.queryForInt("select count(*) from syscat.columns where tabname = ? and colname = ?", tableName, columnName);
        break;
      case db2zos:
        // The arguments are given in placeholder order: schema, then table, then column.
        matchingColumns = jdbc.queryForInt("select count(*) from sysibm.syscolumns where tbcreator = ? and tbname = ? and name = ?", ctx.getDatabaseSchema(whichDatabase), tableName, columnName);
        break;
      default:
        throw new IllegalArgumentException("Unrecognized database type: " + dbtype);
    }
    assert matchingColumns <= 1;
    return matchingColumns == 1;
  }

  public static boolean indexExists(UpgradeContext ctx, DatabasePointer whichDatabase, String indexName) {
    // see tableExists above
    indexName = indexName.toUpperCase();
    DatabaseType dbtype = ctx.getDatabaseType(whichDatabase);
    SimpleJdbcTemplate jdbc = ctx.getJdbcTemplate(whichDatabase);
    int matchingIndexes;
    // There is no db2zos case here, so asking for an index on z/OS throws.
    switch(dbtype) {
      case mssql:
        // sysindexes is not filtered by table, so an index name used on two tables counts 2 and
        // returns false.
        matchingIndexes = jdbc.queryForInt("select count(*) from sysindexes where name=?", indexName);
        break;
      case oracle:
        matchingIndexes = jdbc.queryForInt("select count(*) from user_indexes where index_name=?", indexName);
        break;
      case db2:
        matchingIndexes = jdbc.queryForInt("select count(*) from syscat.indexes where indname=?", indexName);
        break;
      default:
        throw new IllegalArgumentException("Unrecognized database type: " + dbtype);
    }
    assert matchingIndexes <= 1;
    return matchingIndexes == 1;
  }

}
