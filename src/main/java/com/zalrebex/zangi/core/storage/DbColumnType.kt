/*
 * Maps each column kind to its SQL column type clause, including defaults and the autoincrement
 * key; toSqlType returns that constant's sqlType.
 */
package com.zalrebex.zangi.core.storage

enum class DbColumnType(val sqlType: String) {
    DBINT("INT"),
    DBINT_DEFAULT("INT DEFAULT 0"),
    DBINT_AUTO("INTEGER PRIMARY KEY AUTOINCREMENT"),
    DBBIGINT("BIGINT"),
    DBBIGINT_DEFAULT("BIGINT DEFAULT 0"),
    DBSTRING("TEXT"),
    DBBLOB("BLOB"),
    DBBLOB_DEFAULT("BLOB DEFAULT NULL");

    companion object {
        fun toSqlType(dbTableType: DbColumnType): String {
            return dbTableType.sqlType
        }
    }
}
