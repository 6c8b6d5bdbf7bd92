package com.gardavio.android.armada.sdk.impression

/**
 * All four tables share type, source and placement, and differ only in their last timestamp
 * column. Columns are declared without types, which SQLite allows.
 */
internal object ImpressionSchema {

  /**
   * A change to these arrays reaches existing installs only when the owning helper's DB_VERSION is
   * raised. onCreate does not run again for an existing file.
   */
  private val impressionColumns = arrayOf(
    // The mediation ad type that Armada supports.
    "type",
    // The ad source of the material who causes this event.
    "source",
    // The placement ID that the material requested from.
    "placement",
    // The last impression timestamp of the specific material.
    "last_impression_time"
  )

  private val clickColumns = arrayOf(
    // The mediation ad type that Armada supports.
    "type",
    // The ad source of the material who causes this event.
    "source",
    // The placement ID that the material requested from.
    "placement",
    // The last click timestamp.
    "last_click_time"
  )

  private val noFillColumns = arrayOf(
    // The mediation ad type that Armada supports.
    "type",
    // The ad source of the material who causes this event.
    "source",
    // The placement ID that the material requested from.
    "placement",
    // The last no-fill timestamp.
    "last_no_fill_time"
  )

  private val fillColumns = arrayOf(
    // The mediation ad type that Armada supports.
    "type",
    // The ad source of the material who causes this event.
    "source",
    // The placement ID that the material requested from.
    "placement",
    // The last fill timestamp.
    "last_fill_time"
  )

  /**
   * Builds the create statement from the column array, for example "create table
   * impression_records(type,source,placement,last_impression_time);".
   */
  fun impressionTableSql(): String {
    val sql = StringBuilder()
    sql.append("create table ")
    sql.append("impression_records")
    sql.append("(")
    for (i in impressionColumns.indices) {
      sql.append(impressionColumns[i])
      // The comma goes between names only, never after the last column.
      if (i < impressionColumns.size - 1) {
        sql.append(",")
      }
    }
    sql.append(");")
    return sql.toString()
  }

  fun clickTableSql(): String {
    val sql = StringBuilder()
    sql.append("create table ")
    sql.append("click_records")
    sql.append("(")
    for (i in clickColumns.indices) {
      sql.append(clickColumns[i])
      if (i < clickColumns.size - 1) {
        sql.append(",")
      }
    }
    sql.append(");")
    return sql.toString()
  }

  fun noFillTableSql(): String {
    val sql = StringBuilder()
    sql.append("create table ")
    sql.append("no_fill_records")
    sql.append("(")
    for (i in noFillColumns.indices) {
      sql.append(noFillColumns[i])
      if (i < noFillColumns.size - 1) {
        sql.append(",")
      }
    }
    sql.append(");")
    return sql.toString()
  }

  fun fillTableSql(): String {
    val sql = StringBuilder()
    sql.append("create table ")
    sql.append("fill_records")
    sql.append("(")
    for (i in fillColumns.indices) {
      sql.append(fillColumns[i])
      if (i < fillColumns.size - 1) {
        sql.append(",")
      }
    }
    sql.append(");")
    return sql.toString()
  }
}
