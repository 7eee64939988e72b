package com.alvora.c2r.platform

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PrototypeOpsDatabase_Impl : PrototypeOpsDatabase() {
  private val prototypeOpsDao: Lazy<PrototypeOpsDao> = lazy {
      PrototypeOpsDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "709042dc8ad1b8990418788e96108fed", "93874442cf8654e19cd61f398e2dab07") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `prototype_ops_records` (`recordId` TEXT NOT NULL, `kindCode` TEXT NOT NULL, `originNodeId` TEXT NOT NULL, `authorLabel` TEXT NOT NULL, `body` TEXT NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, `hopCount` INTEGER NOT NULL, `maxHops` INTEGER NOT NULL, `directionCode` TEXT NOT NULL, `deliveryStateCode` TEXT NOT NULL, `relayEligible` INTEGER NOT NULL, `gatewayEligible` INTEGER NOT NULL, `lastPeerNodeId` TEXT, `attemptCount` INTEGER NOT NULL, `failureReason` TEXT, PRIMARY KEY(`recordId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_prototype_ops_records_kindCode_createdAtEpochMillis` ON `prototype_ops_records` (`kindCode`, `createdAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_prototype_ops_records_deliveryStateCode_updatedAtEpochMillis` ON `prototype_ops_records` (`deliveryStateCode`, `updatedAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_prototype_ops_records_gatewayEligible_deliveryStateCode` ON `prototype_ops_records` (`gatewayEligible`, `deliveryStateCode`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_prototype_ops_records_originNodeId_createdAtEpochMillis` ON `prototype_ops_records` (`originNodeId`, `createdAtEpochMillis`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `prototype_delivery_events` (`eventId` TEXT NOT NULL, `recordId` TEXT, `eventTypeCode` TEXT NOT NULL, `peerNodeId` TEXT, `atEpochMillis` INTEGER NOT NULL, `detail` TEXT NOT NULL, PRIMARY KEY(`eventId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_prototype_delivery_events_recordId_atEpochMillis` ON `prototype_delivery_events` (`recordId`, `atEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_prototype_delivery_events_eventTypeCode_atEpochMillis` ON `prototype_delivery_events` (`eventTypeCode`, `atEpochMillis`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `prototype_field_test_events` (`eventId` TEXT NOT NULL, `eventTypeCode` TEXT NOT NULL, `atEpochMillis` INTEGER NOT NULL, `summary` TEXT NOT NULL, `recordId` TEXT, PRIMARY KEY(`eventId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_prototype_field_test_events_eventTypeCode_atEpochMillis` ON `prototype_field_test_events` (`eventTypeCode`, `atEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_prototype_field_test_events_recordId` ON `prototype_field_test_events` (`recordId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `prototype_gateway_batches` (`batchId` TEXT NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `recordCount` INTEGER NOT NULL, `statusCode` TEXT NOT NULL, `payloadPreviewHash` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `failureReason` TEXT, PRIMARY KEY(`batchId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_prototype_gateway_batches_createdAtEpochMillis` ON `prototype_gateway_batches` (`createdAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_prototype_gateway_batches_statusCode` ON `prototype_gateway_batches` (`statusCode`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '709042dc8ad1b8990418788e96108fed')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `prototype_ops_records`")
        connection.execSQL("DROP TABLE IF EXISTS `prototype_delivery_events`")
        connection.execSQL("DROP TABLE IF EXISTS `prototype_field_test_events`")
        connection.execSQL("DROP TABLE IF EXISTS `prototype_gateway_batches`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsPrototypeOpsRecords: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPrototypeOpsRecords.put("recordId", TableInfo.Column("recordId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeOpsRecords.put("kindCode", TableInfo.Column("kindCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeOpsRecords.put("originNodeId", TableInfo.Column("originNodeId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeOpsRecords.put("authorLabel", TableInfo.Column("authorLabel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeOpsRecords.put("body", TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeOpsRecords.put("createdAtEpochMillis", TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeOpsRecords.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeOpsRecords.put("hopCount", TableInfo.Column("hopCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeOpsRecords.put("maxHops", TableInfo.Column("maxHops", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeOpsRecords.put("directionCode", TableInfo.Column("directionCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeOpsRecords.put("deliveryStateCode", TableInfo.Column("deliveryStateCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeOpsRecords.put("relayEligible", TableInfo.Column("relayEligible", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeOpsRecords.put("gatewayEligible", TableInfo.Column("gatewayEligible", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeOpsRecords.put("lastPeerNodeId", TableInfo.Column("lastPeerNodeId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeOpsRecords.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeOpsRecords.put("failureReason", TableInfo.Column("failureReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPrototypeOpsRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPrototypeOpsRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPrototypeOpsRecords.add(TableInfo.Index("index_prototype_ops_records_kindCode_createdAtEpochMillis", false, listOf("kindCode", "createdAtEpochMillis"), listOf("ASC", "ASC")))
        _indicesPrototypeOpsRecords.add(TableInfo.Index("index_prototype_ops_records_deliveryStateCode_updatedAtEpochMillis", false, listOf("deliveryStateCode", "updatedAtEpochMillis"), listOf("ASC", "ASC")))
        _indicesPrototypeOpsRecords.add(TableInfo.Index("index_prototype_ops_records_gatewayEligible_deliveryStateCode", false, listOf("gatewayEligible", "deliveryStateCode"), listOf("ASC", "ASC")))
        _indicesPrototypeOpsRecords.add(TableInfo.Index("index_prototype_ops_records_originNodeId_createdAtEpochMillis", false, listOf("originNodeId", "createdAtEpochMillis"), listOf("ASC", "ASC")))
        val _infoPrototypeOpsRecords: TableInfo = TableInfo("prototype_ops_records", _columnsPrototypeOpsRecords, _foreignKeysPrototypeOpsRecords, _indicesPrototypeOpsRecords)
        val _existingPrototypeOpsRecords: TableInfo = TableInfo.read(connection, "prototype_ops_records")
        if (!_infoPrototypeOpsRecords.equals(_existingPrototypeOpsRecords)) {
          return ValidationResult(false, """
              |prototype_ops_records(com.alvora.c2r.platform.PrototypeOpsRecordEntity).
              | Expected:
              |""".trimMargin() + _infoPrototypeOpsRecords + """
              |
              | Found:
              |""".trimMargin() + _existingPrototypeOpsRecords)
        }
        val _columnsPrototypeDeliveryEvents: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPrototypeDeliveryEvents.put("eventId", TableInfo.Column("eventId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeDeliveryEvents.put("recordId", TableInfo.Column("recordId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeDeliveryEvents.put("eventTypeCode", TableInfo.Column("eventTypeCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeDeliveryEvents.put("peerNodeId", TableInfo.Column("peerNodeId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeDeliveryEvents.put("atEpochMillis", TableInfo.Column("atEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeDeliveryEvents.put("detail", TableInfo.Column("detail", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPrototypeDeliveryEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPrototypeDeliveryEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPrototypeDeliveryEvents.add(TableInfo.Index("index_prototype_delivery_events_recordId_atEpochMillis", false, listOf("recordId", "atEpochMillis"), listOf("ASC", "ASC")))
        _indicesPrototypeDeliveryEvents.add(TableInfo.Index("index_prototype_delivery_events_eventTypeCode_atEpochMillis", false, listOf("eventTypeCode", "atEpochMillis"), listOf("ASC", "ASC")))
        val _infoPrototypeDeliveryEvents: TableInfo = TableInfo("prototype_delivery_events", _columnsPrototypeDeliveryEvents, _foreignKeysPrototypeDeliveryEvents, _indicesPrototypeDeliveryEvents)
        val _existingPrototypeDeliveryEvents: TableInfo = TableInfo.read(connection, "prototype_delivery_events")
        if (!_infoPrototypeDeliveryEvents.equals(_existingPrototypeDeliveryEvents)) {
          return ValidationResult(false, """
              |prototype_delivery_events(com.alvora.c2r.platform.PrototypeDeliveryEventEntity).
              | Expected:
              |""".trimMargin() + _infoPrototypeDeliveryEvents + """
              |
              | Found:
              |""".trimMargin() + _existingPrototypeDeliveryEvents)
        }
        val _columnsPrototypeFieldTestEvents: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPrototypeFieldTestEvents.put("eventId", TableInfo.Column("eventId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeFieldTestEvents.put("eventTypeCode", TableInfo.Column("eventTypeCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeFieldTestEvents.put("atEpochMillis", TableInfo.Column("atEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeFieldTestEvents.put("summary", TableInfo.Column("summary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeFieldTestEvents.put("recordId", TableInfo.Column("recordId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPrototypeFieldTestEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPrototypeFieldTestEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPrototypeFieldTestEvents.add(TableInfo.Index("index_prototype_field_test_events_eventTypeCode_atEpochMillis", false, listOf("eventTypeCode", "atEpochMillis"), listOf("ASC", "ASC")))
        _indicesPrototypeFieldTestEvents.add(TableInfo.Index("index_prototype_field_test_events_recordId", false, listOf("recordId"), listOf("ASC")))
        val _infoPrototypeFieldTestEvents: TableInfo = TableInfo("prototype_field_test_events", _columnsPrototypeFieldTestEvents, _foreignKeysPrototypeFieldTestEvents, _indicesPrototypeFieldTestEvents)
        val _existingPrototypeFieldTestEvents: TableInfo = TableInfo.read(connection, "prototype_field_test_events")
        if (!_infoPrototypeFieldTestEvents.equals(_existingPrototypeFieldTestEvents)) {
          return ValidationResult(false, """
              |prototype_field_test_events(com.alvora.c2r.platform.PrototypeFieldTestEventEntity).
              | Expected:
              |""".trimMargin() + _infoPrototypeFieldTestEvents + """
              |
              | Found:
              |""".trimMargin() + _existingPrototypeFieldTestEvents)
        }
        val _columnsPrototypeGatewayBatches: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPrototypeGatewayBatches.put("batchId", TableInfo.Column("batchId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeGatewayBatches.put("createdAtEpochMillis", TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeGatewayBatches.put("recordCount", TableInfo.Column("recordCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeGatewayBatches.put("statusCode", TableInfo.Column("statusCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeGatewayBatches.put("payloadPreviewHash", TableInfo.Column("payloadPreviewHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeGatewayBatches.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrototypeGatewayBatches.put("failureReason", TableInfo.Column("failureReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPrototypeGatewayBatches: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPrototypeGatewayBatches: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPrototypeGatewayBatches.add(TableInfo.Index("index_prototype_gateway_batches_createdAtEpochMillis", false, listOf("createdAtEpochMillis"), listOf("ASC")))
        _indicesPrototypeGatewayBatches.add(TableInfo.Index("index_prototype_gateway_batches_statusCode", false, listOf("statusCode"), listOf("ASC")))
        val _infoPrototypeGatewayBatches: TableInfo = TableInfo("prototype_gateway_batches", _columnsPrototypeGatewayBatches, _foreignKeysPrototypeGatewayBatches, _indicesPrototypeGatewayBatches)
        val _existingPrototypeGatewayBatches: TableInfo = TableInfo.read(connection, "prototype_gateway_batches")
        if (!_infoPrototypeGatewayBatches.equals(_existingPrototypeGatewayBatches)) {
          return ValidationResult(false, """
              |prototype_gateway_batches(com.alvora.c2r.platform.PrototypeGatewayBatchEntity).
              | Expected:
              |""".trimMargin() + _infoPrototypeGatewayBatches + """
              |
              | Found:
              |""".trimMargin() + _existingPrototypeGatewayBatches)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "prototype_ops_records",
        "prototype_delivery_events", "prototype_field_test_events", "prototype_gateway_batches")
  }

  public override fun clearAllTables() {
    super.performClear(false, "prototype_ops_records", "prototype_delivery_events",
        "prototype_field_test_events", "prototype_gateway_batches")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PrototypeOpsDao::class, PrototypeOpsDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override
      fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun dao(): PrototypeOpsDao = prototypeOpsDao.value
}
