package com.alvora.c2r.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class OperationalDatabase_Impl : OperationalDatabase() {
  private val _identityDao: Lazy<IdentityDao> = lazy {
    IdentityDao_Impl(this)
  }

  private val _nodeDao: Lazy<NodeDao> = lazy {
    NodeDao_Impl(this)
  }

  private val _observationDao: Lazy<ObservationDao> = lazy {
    ObservationDao_Impl(this)
  }

  private val _meshRecordDao: Lazy<MeshRecordDao> = lazy {
    MeshRecordDao_Impl(this)
  }

  private val _projectionDao: Lazy<ProjectionDao> = lazy {
    ProjectionDao_Impl(this)
  }

  private val _deliveryEvidenceDao: Lazy<DeliveryEvidenceDao> = lazy {
    DeliveryEvidenceDao_Impl(this)
  }

  private val _syncStateDao: Lazy<SyncStateDao> = lazy {
    SyncStateDao_Impl(this)
  }

  private val _outboxDao: Lazy<OutboxDao> = lazy {
    OutboxDao_Impl(this)
  }

  private val _topologyDao: Lazy<TopologyDao> = lazy {
    TopologyDao_Impl(this)
  }

  private val _gatewayMissionDao: Lazy<GatewayMissionDao> = lazy {
    GatewayMissionDao_Impl(this)
  }

  private val _notificationDao: Lazy<NotificationDao> = lazy {
    NotificationDao_Impl(this)
  }

  private val _quarantineDao: Lazy<QuarantineDao> = lazy {
    QuarantineDao_Impl(this)
  }

  private val _operationalRetentionDao: Lazy<OperationalRetentionDao> = lazy {
    OperationalRetentionDao_Impl(this)
  }

  private val _operationalRecordV1Dao: Lazy<OperationalRecordV1Dao> = lazy {
    OperationalRecordV1Dao_Impl(this)
  }

  private val _deliveryFactV1Dao: Lazy<DeliveryFactV1Dao> = lazy {
    DeliveryFactV1Dao_Impl(this)
  }

  private val _outboundWorkV1Dao: Lazy<OutboundWorkV1Dao> = lazy {
    OutboundWorkV1Dao_Impl(this)
  }

  private val _missionRevisionV1Dao: Lazy<MissionRevisionV1Dao> = lazy {
    MissionRevisionV1Dao_Impl(this)
  }

  private val _operationalMigrationStateDao: Lazy<OperationalMigrationStateDao> = lazy {
    OperationalMigrationStateDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "dcd4825857c29958924032df5812f660", "9f29a209afa58498f12d141691293d5d") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `local_identity_metadata` (`singletonId` INTEGER NOT NULL, `nodeId` TEXT NOT NULL, `publicKeyFingerprint` TEXT NOT NULL, `identityVersion` INTEGER NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`singletonId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `nodes` (`nodeId` TEXT NOT NULL, `publicKeyFingerprint` TEXT, `protocolMajor` INTEGER, `capabilityBits` INTEGER NOT NULL, `firstSeenAtEpochMillis` INTEGER NOT NULL, `lastSeenAtEpochMillis` INTEGER NOT NULL, `trustStateCode` TEXT NOT NULL, PRIMARY KEY(`nodeId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_nodes_publicKeyFingerprint` ON `nodes` (`publicKeyFingerprint`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_nodes_lastSeenAtEpochMillis` ON `nodes` (`lastSeenAtEpochMillis`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `public_profiles` (`nodeId` TEXT NOT NULL, `nickname` TEXT NOT NULL, `coarseAgeBand` TEXT, `capabilityTagsCanonical` TEXT NOT NULL, `visibilityScopeCode` TEXT NOT NULL, `publishedAtEpochMillis` INTEGER NOT NULL, `expiresAtEpochMillis` INTEGER NOT NULL, `sourceRecordId` TEXT NOT NULL, PRIMARY KEY(`nodeId`), FOREIGN KEY(`nodeId`) REFERENCES `nodes`(`nodeId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_public_profiles_expiresAtEpochMillis` ON `public_profiles` (`expiresAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_public_profiles_sourceRecordId` ON `public_profiles` (`sourceRecordId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `peer_observations` (`observationId` TEXT NOT NULL, `peerNodeId` TEXT NOT NULL, `relationCode` TEXT NOT NULL, `transportCode` TEXT NOT NULL, `discoverySourceCode` TEXT NOT NULL, `protocolMajor` INTEGER, `observedAtEpochMillis` INTEGER NOT NULL, `expiresAtEpochMillis` INTEGER NOT NULL, `signalDbm` INTEGER, `signalScopeCode` TEXT, PRIMARY KEY(`observationId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_peer_observations_peerNodeId_observedAtEpochMillis` ON `peer_observations` (`peerNodeId`, `observedAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_peer_observations_expiresAtEpochMillis` ON `peer_observations` (`expiresAtEpochMillis`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `link_observations` (`observationId` TEXT NOT NULL, `fromNodeId` TEXT NOT NULL, `toNodeId` TEXT NOT NULL, `transportCode` TEXT NOT NULL, `observationSourceCode` TEXT NOT NULL, `observedAtEpochMillis` INTEGER NOT NULL, `expiresAtEpochMillis` INTEGER NOT NULL, `latencyMillis` INTEGER, `signalDbm` INTEGER, `signalScopeCode` TEXT, `success` INTEGER NOT NULL, PRIMARY KEY(`observationId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_link_observations_fromNodeId_toNodeId_observedAtEpochMillis` ON `link_observations` (`fromNodeId`, `toNodeId`, `observedAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_link_observations_expiresAtEpochMillis` ON `link_observations` (`expiresAtEpochMillis`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `mesh_envelopes` (`recordId` TEXT NOT NULL, `recordHash` TEXT NOT NULL, `payloadHash` TEXT NOT NULL, `canonicalVersion` INTEGER NOT NULL, `protocolMajor` INTEGER NOT NULL, `originNodeId` TEXT NOT NULL, `originIncarnationId` TEXT NOT NULL, `originSequence` INTEGER NOT NULL, `recordTypeCode` TEXT NOT NULL, `visibilityScopeCode` TEXT NOT NULL, `destinationNodeId` TEXT, `createdAtEpochMillis` INTEGER NOT NULL, `expiresAtEpochMillis` INTEGER NOT NULL, `maxHops` INTEGER NOT NULL, `priorityCode` TEXT NOT NULL, `payloadEncodingCode` TEXT NOT NULL, `originPublicKey` BLOB NOT NULL, `payloadBytes` BLOB NOT NULL, `signature` BLOB NOT NULL, `acceptedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`recordId`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_mesh_envelopes_originNodeId_originIncarnationId_originSequence` ON `mesh_envelopes` (`originNodeId`, `originIncarnationId`, `originSequence`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mesh_envelopes_recordTypeCode_createdAtEpochMillis` ON `mesh_envelopes` (`recordTypeCode`, `createdAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mesh_envelopes_expiresAtEpochMillis` ON `mesh_envelopes` (`expiresAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mesh_envelopes_recordHash` ON `mesh_envelopes` (`recordHash`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `message_projection` (`recordId` TEXT NOT NULL, `threadId` TEXT NOT NULL, `senderNodeId` TEXT NOT NULL, `destinationNodeId` TEXT, `messageKindCode` TEXT NOT NULL, `occurredAtEpochMillis` INTEGER NOT NULL, `expiresAtEpochMillis` INTEGER, `localOrigin` INTEGER NOT NULL, PRIMARY KEY(`recordId`), FOREIGN KEY(`recordId`) REFERENCES `mesh_envelopes`(`recordId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_projection_threadId_occurredAtEpochMillis` ON `message_projection` (`threadId`, `occurredAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_projection_destinationNodeId` ON `message_projection` (`destinationNodeId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_projection_expiresAtEpochMillis` ON `message_projection` (`expiresAtEpochMillis`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `resource_projection` (`recordId` TEXT NOT NULL, `reporterNodeId` TEXT NOT NULL, `resourceTypeCode` TEXT NOT NULL, `quantityBandCode` TEXT, `locationScopeToken` TEXT, `observedAtEpochMillis` INTEGER NOT NULL, `expiresAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`recordId`), FOREIGN KEY(`recordId`) REFERENCES `mesh_envelopes`(`recordId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_resource_projection_resourceTypeCode_observedAtEpochMillis` ON `resource_projection` (`resourceTypeCode`, `observedAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_resource_projection_expiresAtEpochMillis` ON `resource_projection` (`expiresAtEpochMillis`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sos_projection` (`recordId` TEXT NOT NULL, `originNodeId` TEXT NOT NULL, `urgencyCode` TEXT NOT NULL, `stateCode` TEXT NOT NULL, `locationScopeToken` TEXT, `observedAtEpochMillis` INTEGER NOT NULL, `expiresAtEpochMillis` INTEGER, PRIMARY KEY(`recordId`), FOREIGN KEY(`recordId`) REFERENCES `mesh_envelopes`(`recordId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sos_projection_stateCode_observedAtEpochMillis` ON `sos_projection` (`stateCode`, `observedAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sos_projection_expiresAtEpochMillis` ON `sos_projection` (`expiresAtEpochMillis`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `delivery_evidence_ids` (`evidenceId` TEXT NOT NULL, `evidenceHash` TEXT NOT NULL, `recordId` TEXT NOT NULL, `branchCode` TEXT NOT NULL, `observedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`evidenceId`), FOREIGN KEY(`recordId`) REFERENCES `mesh_envelopes`(`recordId`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_delivery_evidence_ids_recordId_observedAtEpochMillis` ON `delivery_evidence_ids` (`recordId`, `observedAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_delivery_evidence_ids_evidenceHash` ON `delivery_evidence_ids` (`evidenceHash`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `custody_events` (`eventId` TEXT NOT NULL, `eventHash` TEXT NOT NULL, `recordId` TEXT NOT NULL, `recordHash` TEXT NOT NULL, `eventTypeCode` TEXT NOT NULL, `observedByNodeId` TEXT NOT NULL, `relatedNodeId` TEXT, `occurredAtEpochMillis` INTEGER NOT NULL, `externalReference` TEXT, `issuerSignature` BLOB NOT NULL, `issuerPublicKey` BLOB NOT NULL, PRIMARY KEY(`eventId`), FOREIGN KEY(`recordId`) REFERENCES `mesh_envelopes`(`recordId`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`eventId`) REFERENCES `delivery_evidence_ids`(`evidenceId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_custody_events_recordId_occurredAtEpochMillis` ON `custody_events` (`recordId`, `occurredAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_custody_events_eventHash` ON `custody_events` (`eventHash`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `receipt_events` (`receiptId` TEXT NOT NULL, `receiptHash` TEXT NOT NULL, `recordId` TEXT NOT NULL, `recordHash` TEXT NOT NULL, `receiptTypeCode` TEXT NOT NULL, `issuerNodeId` TEXT NOT NULL, `intendedRecipientNodeId` TEXT, `occurredAtEpochMillis` INTEGER NOT NULL, `externalReference` TEXT, `issuerSignature` BLOB NOT NULL, `issuerPublicKey` BLOB NOT NULL, PRIMARY KEY(`receiptId`), FOREIGN KEY(`recordId`) REFERENCES `mesh_envelopes`(`recordId`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`receiptId`) REFERENCES `delivery_evidence_ids`(`evidenceId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_receipt_events_recordId_occurredAtEpochMillis` ON `receipt_events` (`recordId`, `occurredAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_receipt_events_receiptHash` ON `receipt_events` (`receiptHash`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_receipt_events_receiptTypeCode_occurredAtEpochMillis` ON `receipt_events` (`receiptTypeCode`, `occurredAtEpochMillis`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_cursors` (`peerNodeId` TEXT NOT NULL, `originNodeId` TEXT NOT NULL, `originIncarnationId` TEXT NOT NULL, `contiguousSequence` INTEGER NOT NULL, `summaryHash` TEXT, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`peerNodeId`, `originNodeId`, `originIncarnationId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_cursors_peerNodeId_updatedAtEpochMillis` ON `sync_cursors` (`peerNodeId`, `updatedAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_cursors_updatedAtEpochMillis` ON `sync_cursors` (`updatedAtEpochMillis`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_peer_state` (`peerNodeId` TEXT NOT NULL, `stateCode` TEXT NOT NULL, `consecutiveFailures` INTEGER NOT NULL, `lastAttemptAtEpochMillis` INTEGER, `lastSuccessfulSyncAtEpochMillis` INTEGER, `nextEligibleAtEpochMillis` INTEGER, `lastFailureCode` TEXT, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`peerNodeId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_peer_state_nextEligibleAtEpochMillis` ON `sync_peer_state` (`nextEligibleAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_peer_state_lastSuccessfulSyncAtEpochMillis` ON `sync_peer_state` (`lastSuccessfulSyncAtEpochMillis`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox_items` (`outboxId` TEXT NOT NULL, `recordId` TEXT NOT NULL, `targetPeerNodeId` TEXT, `purposeCode` TEXT NOT NULL, `stateCode` TEXT NOT NULL, `priorityRank` INTEGER NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `nextAttemptAtEpochMillis` INTEGER NOT NULL, `lastAttemptAtEpochMillis` INTEGER, `attemptCount` INTEGER NOT NULL, `expiresAtEpochMillis` INTEGER, `lastFailureCode` TEXT, PRIMARY KEY(`outboxId`), FOREIGN KEY(`recordId`) REFERENCES `mesh_envelopes`(`recordId`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_items_recordId` ON `outbox_items` (`recordId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_items_stateCode_nextAttemptAtEpochMillis_priorityRank` ON `outbox_items` (`stateCode`, `nextAttemptAtEpochMillis`, `priorityRank`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_items_targetPeerNodeId_stateCode` ON `outbox_items` (`targetPeerNodeId`, `stateCode`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_items_expiresAtEpochMillis` ON `outbox_items` (`expiresAtEpochMillis`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `topology_edges` (`fromNodeId` TEXT NOT NULL, `toNodeId` TEXT NOT NULL, `transportCode` TEXT NOT NULL, `evidenceScopeCode` TEXT NOT NULL, `confidencePermille` INTEGER NOT NULL, `firstObservedAtEpochMillis` INTEGER NOT NULL, `lastObservedAtEpochMillis` INTEGER NOT NULL, `expiresAtEpochMillis` INTEGER NOT NULL, `lastSignalDbm` INTEGER, PRIMARY KEY(`fromNodeId`, `toNodeId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_topology_edges_toNodeId` ON `topology_edges` (`toNodeId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_topology_edges_expiresAtEpochMillis` ON `topology_edges` (`expiresAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_topology_edges_lastObservedAtEpochMillis` ON `topology_edges` (`lastObservedAtEpochMillis`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `route_candidates` (`routeId` TEXT NOT NULL, `destinationNodeId` TEXT NOT NULL, `nextHopNodeId` TEXT NOT NULL, `hopCount` INTEGER NOT NULL, `confidencePermille` INTEGER NOT NULL, `sourceCode` TEXT NOT NULL, `selected` INTEGER NOT NULL, `lastVerifiedAtEpochMillis` INTEGER NOT NULL, `expiresAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`routeId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_route_candidates_destinationNodeId_selected_confidencePermille` ON `route_candidates` (`destinationNodeId`, `selected`, `confidencePermille`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_route_candidates_nextHopNodeId` ON `route_candidates` (`nextHopNodeId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_route_candidates_expiresAtEpochMillis` ON `route_candidates` (`expiresAtEpochMillis`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `gateway_state` (`gatewayNodeId` TEXT NOT NULL, `capable` INTEGER NOT NULL, `active` INTEGER NOT NULL, `validatedNetworkObservedAtEpochMillis` INTEGER, `authenticatedSessionObservedAtEpochMillis` INTEGER, `leaseEvidenceHash` TEXT, `leaseExpiresAtEpochMillis` INTEGER, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`gatewayNodeId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_gateway_state_active_leaseExpiresAtEpochMillis` ON `gateway_state` (`active`, `leaseExpiresAtEpochMillis`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `mission_revisions` (`missionId` TEXT NOT NULL, `revision` INTEGER NOT NULL, `assignmentId` TEXT NOT NULL, `targetNodeId` TEXT NOT NULL, `revisionHash` TEXT NOT NULL, `previousRevisionHash` TEXT, `issuedByNodeId` TEXT NOT NULL, `issuedAtEpochMillis` INTEGER NOT NULL, `expiresAtEpochMillis` INTEGER NOT NULL, `sealedCommandPayload` BLOB NOT NULL, `commandSignature` BLOB NOT NULL, PRIMARY KEY(`missionId`, `revision`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mission_revisions_assignmentId` ON `mission_revisions` (`assignmentId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mission_revisions_targetNodeId` ON `mission_revisions` (`targetNodeId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mission_revisions_expiresAtEpochMillis` ON `mission_revisions` (`expiresAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mission_revisions_revisionHash` ON `mission_revisions` (`revisionHash`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `notification_outbox` (`notificationId` TEXT NOT NULL, `recordId` TEXT NOT NULL, `categoryCode` TEXT NOT NULL, `coalesceKey` TEXT NOT NULL, `stateCode` TEXT NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `nextAttemptAtEpochMillis` INTEGER NOT NULL, `attemptCount` INTEGER NOT NULL, `lastFailureCode` TEXT, PRIMARY KEY(`notificationId`), FOREIGN KEY(`recordId`) REFERENCES `mesh_envelopes`(`recordId`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_notification_outbox_stateCode_nextAttemptAtEpochMillis` ON `notification_outbox` (`stateCode`, `nextAttemptAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_notification_outbox_coalesceKey` ON `notification_outbox` (`coalesceKey`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_notification_outbox_recordId` ON `notification_outbox` (`recordId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `notification_handled_ids` (`handledId` TEXT NOT NULL, `recordId` TEXT NOT NULL, `handledAtEpochMillis` INTEGER NOT NULL, `expiresAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`handledId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_notification_handled_ids_handledAtEpochMillis` ON `notification_handled_ids` (`handledAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_notification_handled_ids_expiresAtEpochMillis` ON `notification_handled_ids` (`expiresAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_notification_handled_ids_recordId` ON `notification_handled_ids` (`recordId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `quarantined_records` (`quarantineId` TEXT NOT NULL, `recordId` TEXT NOT NULL, `acceptedHash` TEXT, `observedHash` TEXT NOT NULL, `reasonCode` TEXT NOT NULL, `sourceNodeId` TEXT, `observedAtEpochMillis` INTEGER NOT NULL, `metadataCanonical` TEXT, PRIMARY KEY(`quarantineId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_quarantined_records_recordId_observedAtEpochMillis` ON `quarantined_records` (`recordId`, `observedAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_quarantined_records_observedHash` ON `quarantined_records` (`observedHash`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_quarantined_records_observedAtEpochMillis` ON `quarantined_records` (`observedAtEpochMillis`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `operational_records` (`recordId` TEXT NOT NULL, `contentHash` TEXT NOT NULL, `originNodeId` TEXT NOT NULL, `finalDestinationCode` TEXT NOT NULL, `finalDestinationNodeId` TEXT, `recordTypeCode` TEXT NOT NULL, `canonicalPayload` BLOB NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `expiresAtEpochMillis` INTEGER NOT NULL, `maxHops` INTEGER NOT NULL, `originSequence` INTEGER, PRIMARY KEY(`recordId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_operational_records_contentHash` ON `operational_records` (`contentHash`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_operational_records_originNodeId_originSequence` ON `operational_records` (`originNodeId`, `originSequence`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_operational_records_expiresAtEpochMillis` ON `operational_records` (`expiresAtEpochMillis`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `delivery_facts` (`receiptId` TEXT NOT NULL, `factTypeCode` TEXT NOT NULL, `recordId` TEXT NOT NULL, `contentHash` TEXT NOT NULL, `issuerNodeId` TEXT NOT NULL, `intendedRecipientCode` TEXT NOT NULL, `intendedRecipientNodeId` TEXT, `missionId` TEXT, `missionRevision` INTEGER, `committedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`receiptId`), FOREIGN KEY(`recordId`) REFERENCES `operational_records`(`recordId`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_delivery_facts_recordId_committedAtEpochMillis` ON `delivery_facts` (`recordId`, `committedAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_delivery_facts_factTypeCode_committedAtEpochMillis` ON `delivery_facts` (`factTypeCode`, `committedAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_delivery_facts_contentHash` ON `delivery_facts` (`contentHash`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbound_work` (`workId` TEXT NOT NULL, `subjectTypeCode` TEXT NOT NULL, `subjectId` TEXT NOT NULL, `expectedAcknowledgementReceiptId` TEXT NOT NULL, `nextHopCode` TEXT NOT NULL, `nextHopNodeId` TEXT, `finalDestinationCode` TEXT NOT NULL, `finalDestinationNodeId` TEXT, `messageLayerCode` TEXT NOT NULL, `urgency` INTEGER NOT NULL, `routeRevision` INTEGER NOT NULL, `hopCount` INTEGER NOT NULL, `firstQueuedAtEpochMillis` INTEGER NOT NULL, `nextEligibleAtEpochMillis` INTEGER NOT NULL, `attemptCount` INTEGER NOT NULL, `lastAttemptAtEpochMillis` INTEGER, `expiresAtEpochMillis` INTEGER NOT NULL, `stateCode` TEXT NOT NULL, `lastFailureCode` TEXT, `acknowledgedReceiptId` TEXT, `acknowledgedAtEpochMillis` INTEGER, PRIMARY KEY(`workId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbound_work_subjectTypeCode_subjectId` ON `outbound_work` (`subjectTypeCode`, `subjectId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbound_work_stateCode_nextEligibleAtEpochMillis_messageLayerCode_urgency` ON `outbound_work` (`stateCode`, `nextEligibleAtEpochMillis`, `messageLayerCode`, `urgency`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbound_work_nextHopCode_nextHopNodeId_stateCode` ON `outbound_work` (`nextHopCode`, `nextHopNodeId`, `stateCode`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbound_work_expiresAtEpochMillis` ON `outbound_work` (`expiresAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbound_work_expectedAcknowledgementReceiptId` ON `outbound_work` (`expectedAcknowledgementReceiptId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `mission_revision_state` (`missionId` TEXT NOT NULL, `revision` INTEGER NOT NULL, `assignmentRecordId` TEXT NOT NULL, `helpNodeId` TEXT NOT NULL, `rescueNodeId` TEXT NOT NULL, `lastKnownHelpLatitude` REAL, `lastKnownHelpLongitude` REAL, `lastKnownHelpAccuracyMeters` REAL, `lastKnownHelpObservedAtEpochMillis` INTEGER, `lifecycleStatusCode` TEXT NOT NULL, `terminal` INTEGER NOT NULL, `isCurrent` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`missionId`, `revision`), FOREIGN KEY(`assignmentRecordId`) REFERENCES `operational_records`(`recordId`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mission_revision_state_assignmentRecordId` ON `mission_revision_state` (`assignmentRecordId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mission_revision_state_helpNodeId` ON `mission_revision_state` (`helpNodeId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mission_revision_state_rescueNodeId` ON `mission_revision_state` (`rescueNodeId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mission_revision_state_missionId_isCurrent` ON `mission_revision_state` (`missionId`, `isCurrent`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mission_revision_state_updatedAtEpochMillis` ON `mission_revision_state` (`updatedAtEpochMillis`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `operational_migration_state` (`singletonId` INTEGER NOT NULL, `sourceSchemaVersion` INTEGER NOT NULL, `destinationSchemaVersion` INTEGER NOT NULL, `startedAtEpochMillis` INTEGER NOT NULL, `sourceRecordCount` INTEGER NOT NULL, `sourceDeliveryFactCount` INTEGER NOT NULL, `sourceOutboundWorkCount` INTEGER NOT NULL, `sourceMissionRevisionCount` INTEGER NOT NULL, `sourceAggregateHash` TEXT, `importedRecordCount` INTEGER, `importedDeliveryFactCount` INTEGER, `importedOutboundWorkCount` INTEGER, `importedMissionRevisionCount` INTEGER, `importedAggregateHash` TEXT, `completedAtEpochMillis` INTEGER, PRIMARY KEY(`singletonId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'dcd4825857c29958924032df5812f660')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `local_identity_metadata`")
        connection.execSQL("DROP TABLE IF EXISTS `nodes`")
        connection.execSQL("DROP TABLE IF EXISTS `public_profiles`")
        connection.execSQL("DROP TABLE IF EXISTS `peer_observations`")
        connection.execSQL("DROP TABLE IF EXISTS `link_observations`")
        connection.execSQL("DROP TABLE IF EXISTS `mesh_envelopes`")
        connection.execSQL("DROP TABLE IF EXISTS `message_projection`")
        connection.execSQL("DROP TABLE IF EXISTS `resource_projection`")
        connection.execSQL("DROP TABLE IF EXISTS `sos_projection`")
        connection.execSQL("DROP TABLE IF EXISTS `delivery_evidence_ids`")
        connection.execSQL("DROP TABLE IF EXISTS `custody_events`")
        connection.execSQL("DROP TABLE IF EXISTS `receipt_events`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_cursors`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_peer_state`")
        connection.execSQL("DROP TABLE IF EXISTS `outbox_items`")
        connection.execSQL("DROP TABLE IF EXISTS `topology_edges`")
        connection.execSQL("DROP TABLE IF EXISTS `route_candidates`")
        connection.execSQL("DROP TABLE IF EXISTS `gateway_state`")
        connection.execSQL("DROP TABLE IF EXISTS `mission_revisions`")
        connection.execSQL("DROP TABLE IF EXISTS `notification_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `notification_handled_ids`")
        connection.execSQL("DROP TABLE IF EXISTS `quarantined_records`")
        connection.execSQL("DROP TABLE IF EXISTS `operational_records`")
        connection.execSQL("DROP TABLE IF EXISTS `delivery_facts`")
        connection.execSQL("DROP TABLE IF EXISTS `outbound_work`")
        connection.execSQL("DROP TABLE IF EXISTS `mission_revision_state`")
        connection.execSQL("DROP TABLE IF EXISTS `operational_migration_state`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsLocalIdentityMetadata: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLocalIdentityMetadata.put("singletonId", TableInfo.Column("singletonId", "INTEGER",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalIdentityMetadata.put("nodeId", TableInfo.Column("nodeId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalIdentityMetadata.put("publicKeyFingerprint", TableInfo.Column(
            "publicKeyFingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalIdentityMetadata.put("identityVersion", TableInfo.Column("identityVersion",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalIdentityMetadata.put("createdAtEpochMillis", TableInfo.Column(
            "createdAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalIdentityMetadata.put("updatedAtEpochMillis", TableInfo.Column(
            "updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocalIdentityMetadata: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocalIdentityMetadata: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLocalIdentityMetadata: TableInfo = TableInfo("local_identity_metadata",
            _columnsLocalIdentityMetadata, _foreignKeysLocalIdentityMetadata,
            _indicesLocalIdentityMetadata)
        val _existingLocalIdentityMetadata: TableInfo =
            read(connection, "local_identity_metadata")
        if (!_infoLocalIdentityMetadata.equals(_existingLocalIdentityMetadata)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |local_identity_metadata(com.alvora.c2r.data.local.LocalIdentityMetadataEntity).
              | Expected:
              |""".trimMargin() + _infoLocalIdentityMetadata + """
              |
              | Found:
              |""".trimMargin() + _existingLocalIdentityMetadata)
        }
        val _columnsNodes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsNodes.put("nodeId", TableInfo.Column("nodeId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNodes.put("publicKeyFingerprint", TableInfo.Column("publicKeyFingerprint", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNodes.put("protocolMajor", TableInfo.Column("protocolMajor", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNodes.put("capabilityBits", TableInfo.Column("capabilityBits", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNodes.put("firstSeenAtEpochMillis", TableInfo.Column("firstSeenAtEpochMillis",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNodes.put("lastSeenAtEpochMillis", TableInfo.Column("lastSeenAtEpochMillis",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNodes.put("trustStateCode", TableInfo.Column("trustStateCode", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNodes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNodes: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesNodes.add(TableInfo.Index("index_nodes_publicKeyFingerprint", false,
            listOf("publicKeyFingerprint"), listOf("ASC")))
        _indicesNodes.add(TableInfo.Index("index_nodes_lastSeenAtEpochMillis", false,
            listOf("lastSeenAtEpochMillis"), listOf("ASC")))
        val _infoNodes: TableInfo = TableInfo("nodes", _columnsNodes, _foreignKeysNodes,
            _indicesNodes)
        val _existingNodes: TableInfo = read(connection, "nodes")
        if (!_infoNodes.equals(_existingNodes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |nodes(com.alvora.c2r.data.local.NodeEntity).
              | Expected:
              |""".trimMargin() + _infoNodes + """
              |
              | Found:
              |""".trimMargin() + _existingNodes)
        }
        val _columnsPublicProfiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPublicProfiles.put("nodeId", TableInfo.Column("nodeId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPublicProfiles.put("nickname", TableInfo.Column("nickname", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPublicProfiles.put("coarseAgeBand", TableInfo.Column("coarseAgeBand", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPublicProfiles.put("capabilityTagsCanonical",
            TableInfo.Column("capabilityTagsCanonical", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPublicProfiles.put("visibilityScopeCode", TableInfo.Column("visibilityScopeCode",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPublicProfiles.put("publishedAtEpochMillis",
            TableInfo.Column("publishedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPublicProfiles.put("expiresAtEpochMillis", TableInfo.Column("expiresAtEpochMillis",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPublicProfiles.put("sourceRecordId", TableInfo.Column("sourceRecordId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPublicProfiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysPublicProfiles.add(TableInfo.ForeignKey("nodes", "CASCADE", "NO ACTION",
            listOf("nodeId"), listOf("nodeId")))
        val _indicesPublicProfiles: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPublicProfiles.add(TableInfo.Index("index_public_profiles_expiresAtEpochMillis",
            false, listOf("expiresAtEpochMillis"), listOf("ASC")))
        _indicesPublicProfiles.add(TableInfo.Index("index_public_profiles_sourceRecordId", false,
            listOf("sourceRecordId"), listOf("ASC")))
        val _infoPublicProfiles: TableInfo = TableInfo("public_profiles", _columnsPublicProfiles,
            _foreignKeysPublicProfiles, _indicesPublicProfiles)
        val _existingPublicProfiles: TableInfo = read(connection, "public_profiles")
        if (!_infoPublicProfiles.equals(_existingPublicProfiles)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |public_profiles(com.alvora.c2r.data.local.PublicProfileEntity).
              | Expected:
              |""".trimMargin() + _infoPublicProfiles + """
              |
              | Found:
              |""".trimMargin() + _existingPublicProfiles)
        }
        val _columnsPeerObservations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPeerObservations.put("observationId", TableInfo.Column("observationId", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeerObservations.put("peerNodeId", TableInfo.Column("peerNodeId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeerObservations.put("relationCode", TableInfo.Column("relationCode", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeerObservations.put("transportCode", TableInfo.Column("transportCode", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeerObservations.put("discoverySourceCode",
            TableInfo.Column("discoverySourceCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPeerObservations.put("protocolMajor", TableInfo.Column("protocolMajor", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeerObservations.put("observedAtEpochMillis",
            TableInfo.Column("observedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPeerObservations.put("expiresAtEpochMillis",
            TableInfo.Column("expiresAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPeerObservations.put("signalDbm", TableInfo.Column("signalDbm", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeerObservations.put("signalScopeCode", TableInfo.Column("signalScopeCode", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPeerObservations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPeerObservations: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPeerObservations.add(TableInfo.Index(
            "index_peer_observations_peerNodeId_observedAtEpochMillis", false, listOf("peerNodeId",
            "observedAtEpochMillis"), listOf("ASC", "ASC")))
        _indicesPeerObservations.add(TableInfo.Index("index_peer_observations_expiresAtEpochMillis",
            false, listOf("expiresAtEpochMillis"), listOf("ASC")))
        val _infoPeerObservations: TableInfo = TableInfo("peer_observations",
            _columnsPeerObservations, _foreignKeysPeerObservations, _indicesPeerObservations)
        val _existingPeerObservations: TableInfo = read(connection, "peer_observations")
        if (!_infoPeerObservations.equals(_existingPeerObservations)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |peer_observations(com.alvora.c2r.data.local.PeerObservationEntity).
              | Expected:
              |""".trimMargin() + _infoPeerObservations + """
              |
              | Found:
              |""".trimMargin() + _existingPeerObservations)
        }
        val _columnsLinkObservations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLinkObservations.put("observationId", TableInfo.Column("observationId", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLinkObservations.put("fromNodeId", TableInfo.Column("fromNodeId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLinkObservations.put("toNodeId", TableInfo.Column("toNodeId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLinkObservations.put("transportCode", TableInfo.Column("transportCode", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLinkObservations.put("observationSourceCode",
            TableInfo.Column("observationSourceCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLinkObservations.put("observedAtEpochMillis",
            TableInfo.Column("observedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLinkObservations.put("expiresAtEpochMillis",
            TableInfo.Column("expiresAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLinkObservations.put("latencyMillis", TableInfo.Column("latencyMillis", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLinkObservations.put("signalDbm", TableInfo.Column("signalDbm", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLinkObservations.put("signalScopeCode", TableInfo.Column("signalScopeCode", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLinkObservations.put("success", TableInfo.Column("success", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLinkObservations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLinkObservations: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLinkObservations.add(TableInfo.Index(
            "index_link_observations_fromNodeId_toNodeId_observedAtEpochMillis", false,
            listOf("fromNodeId", "toNodeId", "observedAtEpochMillis"), listOf("ASC", "ASC", "ASC")))
        _indicesLinkObservations.add(TableInfo.Index("index_link_observations_expiresAtEpochMillis",
            false, listOf("expiresAtEpochMillis"), listOf("ASC")))
        val _infoLinkObservations: TableInfo = TableInfo("link_observations",
            _columnsLinkObservations, _foreignKeysLinkObservations, _indicesLinkObservations)
        val _existingLinkObservations: TableInfo = read(connection, "link_observations")
        if (!_infoLinkObservations.equals(_existingLinkObservations)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |link_observations(com.alvora.c2r.data.local.LinkObservationEntity).
              | Expected:
              |""".trimMargin() + _infoLinkObservations + """
              |
              | Found:
              |""".trimMargin() + _existingLinkObservations)
        }
        val _columnsMeshEnvelopes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMeshEnvelopes.put("recordId", TableInfo.Column("recordId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeshEnvelopes.put("recordHash", TableInfo.Column("recordHash", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeshEnvelopes.put("payloadHash", TableInfo.Column("payloadHash", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeshEnvelopes.put("canonicalVersion", TableInfo.Column("canonicalVersion",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeshEnvelopes.put("protocolMajor", TableInfo.Column("protocolMajor", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeshEnvelopes.put("originNodeId", TableInfo.Column("originNodeId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeshEnvelopes.put("originIncarnationId",
            TableInfo.Column("originIncarnationId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeshEnvelopes.put("originSequence", TableInfo.Column("originSequence", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeshEnvelopes.put("recordTypeCode", TableInfo.Column("recordTypeCode", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeshEnvelopes.put("visibilityScopeCode",
            TableInfo.Column("visibilityScopeCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeshEnvelopes.put("destinationNodeId", TableInfo.Column("destinationNodeId", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeshEnvelopes.put("createdAtEpochMillis",
            TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeshEnvelopes.put("expiresAtEpochMillis",
            TableInfo.Column("expiresAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeshEnvelopes.put("maxHops", TableInfo.Column("maxHops", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeshEnvelopes.put("priorityCode", TableInfo.Column("priorityCode", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeshEnvelopes.put("payloadEncodingCode",
            TableInfo.Column("payloadEncodingCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeshEnvelopes.put("originPublicKey", TableInfo.Column("originPublicKey", "BLOB",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeshEnvelopes.put("payloadBytes", TableInfo.Column("payloadBytes", "BLOB", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeshEnvelopes.put("signature", TableInfo.Column("signature", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeshEnvelopes.put("acceptedAtEpochMillis",
            TableInfo.Column("acceptedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMeshEnvelopes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMeshEnvelopes: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMeshEnvelopes.add(TableInfo.Index(
            "index_mesh_envelopes_originNodeId_originIncarnationId_originSequence", true, listOf(
            "originNodeId", "originIncarnationId", "originSequence"), listOf("ASC", "ASC", "ASC")))
        _indicesMeshEnvelopes.add(TableInfo.Index(
            "index_mesh_envelopes_recordTypeCode_createdAtEpochMillis", false, listOf("recordTypeCode",
            "createdAtEpochMillis"), listOf("ASC", "ASC")))
        _indicesMeshEnvelopes.add(TableInfo.Index("index_mesh_envelopes_expiresAtEpochMillis", false,
            listOf("expiresAtEpochMillis"), listOf("ASC")))
        _indicesMeshEnvelopes.add(TableInfo.Index("index_mesh_envelopes_recordHash", false,
            listOf("recordHash"), listOf("ASC")))
        val _infoMeshEnvelopes: TableInfo = TableInfo("mesh_envelopes", _columnsMeshEnvelopes,
            _foreignKeysMeshEnvelopes, _indicesMeshEnvelopes)
        val _existingMeshEnvelopes: TableInfo = read(connection, "mesh_envelopes")
        if (!_infoMeshEnvelopes.equals(_existingMeshEnvelopes)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |mesh_envelopes(com.alvora.c2r.data.local.MeshEnvelopeEntity).
              | Expected:
              |""".trimMargin() + _infoMeshEnvelopes + """
              |
              | Found:
              |""".trimMargin() + _existingMeshEnvelopes)
        }
        val _columnsMessageProjection: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessageProjection.put("recordId", TableInfo.Column("recordId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageProjection.put("threadId", TableInfo.Column("threadId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageProjection.put("senderNodeId", TableInfo.Column("senderNodeId", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageProjection.put("destinationNodeId",
            TableInfo.Column("destinationNodeId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageProjection.put("messageKindCode", TableInfo.Column("messageKindCode", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageProjection.put("occurredAtEpochMillis",
            TableInfo.Column("occurredAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageProjection.put("expiresAtEpochMillis",
            TableInfo.Column("expiresAtEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageProjection.put("localOrigin", TableInfo.Column("localOrigin", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessageProjection: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysMessageProjection.add(TableInfo.ForeignKey("mesh_envelopes", "CASCADE",
            "NO ACTION", listOf("recordId"), listOf("recordId")))
        val _indicesMessageProjection: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMessageProjection.add(TableInfo.Index(
            "index_message_projection_threadId_occurredAtEpochMillis", false, listOf("threadId",
            "occurredAtEpochMillis"), listOf("ASC", "ASC")))
        _indicesMessageProjection.add(TableInfo.Index("index_message_projection_destinationNodeId",
            false, listOf("destinationNodeId"), listOf("ASC")))
        _indicesMessageProjection.add(TableInfo.Index("index_message_projection_expiresAtEpochMillis",
            false, listOf("expiresAtEpochMillis"), listOf("ASC")))
        val _infoMessageProjection: TableInfo = TableInfo("message_projection",
            _columnsMessageProjection, _foreignKeysMessageProjection, _indicesMessageProjection)
        val _existingMessageProjection: TableInfo = read(connection, "message_projection")
        if (!_infoMessageProjection.equals(_existingMessageProjection)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |message_projection(com.alvora.c2r.data.local.MessageProjectionEntity).
              | Expected:
              |""".trimMargin() + _infoMessageProjection + """
              |
              | Found:
              |""".trimMargin() + _existingMessageProjection)
        }
        val _columnsResourceProjection: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsResourceProjection.put("recordId", TableInfo.Column("recordId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResourceProjection.put("reporterNodeId", TableInfo.Column("reporterNodeId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResourceProjection.put("resourceTypeCode", TableInfo.Column("resourceTypeCode",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResourceProjection.put("quantityBandCode",
            TableInfo.Column("quantityBandCode", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsResourceProjection.put("locationScopeToken",
            TableInfo.Column("locationScopeToken", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsResourceProjection.put("observedAtEpochMillis",
            TableInfo.Column("observedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsResourceProjection.put("expiresAtEpochMillis",
            TableInfo.Column("expiresAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysResourceProjection: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysResourceProjection.add(TableInfo.ForeignKey("mesh_envelopes", "CASCADE",
            "NO ACTION", listOf("recordId"), listOf("recordId")))
        val _indicesResourceProjection: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesResourceProjection.add(TableInfo.Index(
            "index_resource_projection_resourceTypeCode_observedAtEpochMillis", false, listOf("resourceTypeCode",
            "observedAtEpochMillis"), listOf("ASC", "ASC")))
        _indicesResourceProjection.add(TableInfo.Index("index_resource_projection_expiresAtEpochMillis",
            false, listOf("expiresAtEpochMillis"), listOf("ASC")))
        val _infoResourceProjection: TableInfo = TableInfo("resource_projection",
            _columnsResourceProjection, _foreignKeysResourceProjection, _indicesResourceProjection)
        val _existingResourceProjection: TableInfo = read(connection, "resource_projection")
        if (!_infoResourceProjection.equals(_existingResourceProjection)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |resource_projection(com.alvora.c2r.data.local.ResourceProjectionEntity).
              | Expected:
              |""".trimMargin() + _infoResourceProjection + """
              |
              | Found:
              |""".trimMargin() + _existingResourceProjection)
        }
        val _columnsSosProjection: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSosProjection.put("recordId", TableInfo.Column("recordId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSosProjection.put("originNodeId", TableInfo.Column("originNodeId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSosProjection.put("urgencyCode", TableInfo.Column("urgencyCode", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSosProjection.put("stateCode", TableInfo.Column("stateCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSosProjection.put("locationScopeToken", TableInfo.Column("locationScopeToken",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSosProjection.put("observedAtEpochMillis",
            TableInfo.Column("observedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSosProjection.put("expiresAtEpochMillis",
            TableInfo.Column("expiresAtEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSosProjection: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysSosProjection.add(TableInfo.ForeignKey("mesh_envelopes", "CASCADE", "NO ACTION",
            listOf("recordId"), listOf("recordId")))
        val _indicesSosProjection: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSosProjection.add(TableInfo.Index("index_sos_projection_stateCode_observedAtEpochMillis",
            false, listOf("stateCode", "observedAtEpochMillis"), listOf("ASC", "ASC")))
        _indicesSosProjection.add(TableInfo.Index("index_sos_projection_expiresAtEpochMillis", false,
            listOf("expiresAtEpochMillis"), listOf("ASC")))
        val _infoSosProjection: TableInfo = TableInfo("sos_projection", _columnsSosProjection,
            _foreignKeysSosProjection, _indicesSosProjection)
        val _existingSosProjection: TableInfo = read(connection, "sos_projection")
        if (!_infoSosProjection.equals(_existingSosProjection)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |sos_projection(com.alvora.c2r.data.local.SosProjectionEntity).
              | Expected:
              |""".trimMargin() + _infoSosProjection + """
              |
              | Found:
              |""".trimMargin() + _existingSosProjection)
        }
        val _columnsDeliveryEvidenceIds: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDeliveryEvidenceIds.put("evidenceId", TableInfo.Column("evidenceId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryEvidenceIds.put("evidenceHash", TableInfo.Column("evidenceHash", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryEvidenceIds.put("recordId", TableInfo.Column("recordId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryEvidenceIds.put("branchCode", TableInfo.Column("branchCode", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryEvidenceIds.put("observedAtEpochMillis",
            TableInfo.Column("observedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDeliveryEvidenceIds: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysDeliveryEvidenceIds.add(TableInfo.ForeignKey("mesh_envelopes", "NO ACTION",
            "NO ACTION", listOf("recordId"), listOf("recordId")))
        val _indicesDeliveryEvidenceIds: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDeliveryEvidenceIds.add(TableInfo.Index(
            "index_delivery_evidence_ids_recordId_observedAtEpochMillis", false, listOf("recordId",
            "observedAtEpochMillis"), listOf("ASC", "ASC")))
        _indicesDeliveryEvidenceIds.add(TableInfo.Index("index_delivery_evidence_ids_evidenceHash",
            false, listOf("evidenceHash"), listOf("ASC")))
        val _infoDeliveryEvidenceIds: TableInfo = TableInfo("delivery_evidence_ids",
            _columnsDeliveryEvidenceIds, _foreignKeysDeliveryEvidenceIds,
            _indicesDeliveryEvidenceIds)
        val _existingDeliveryEvidenceIds: TableInfo = read(connection, "delivery_evidence_ids")
        if (!_infoDeliveryEvidenceIds.equals(_existingDeliveryEvidenceIds)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |delivery_evidence_ids(com.alvora.c2r.data.local.DeliveryEvidenceIdEntity).
              | Expected:
              |""".trimMargin() + _infoDeliveryEvidenceIds + """
              |
              | Found:
              |""".trimMargin() + _existingDeliveryEvidenceIds)
        }
        val _columnsCustodyEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCustodyEvents.put("eventId", TableInfo.Column("eventId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustodyEvents.put("eventHash", TableInfo.Column("eventHash", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustodyEvents.put("recordId", TableInfo.Column("recordId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustodyEvents.put("recordHash", TableInfo.Column("recordHash", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustodyEvents.put("eventTypeCode", TableInfo.Column("eventTypeCode", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustodyEvents.put("observedByNodeId", TableInfo.Column("observedByNodeId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustodyEvents.put("relatedNodeId", TableInfo.Column("relatedNodeId", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustodyEvents.put("occurredAtEpochMillis",
            TableInfo.Column("occurredAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCustodyEvents.put("externalReference", TableInfo.Column("externalReference", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustodyEvents.put("issuerSignature", TableInfo.Column("issuerSignature", "BLOB",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustodyEvents.put("issuerPublicKey", TableInfo.Column("issuerPublicKey", "BLOB",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCustodyEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysCustodyEvents.add(TableInfo.ForeignKey("mesh_envelopes", "NO ACTION", "NO ACTION",
            listOf("recordId"), listOf("recordId")))
        _foreignKeysCustodyEvents.add(TableInfo.ForeignKey("delivery_evidence_ids", "CASCADE",
            "NO ACTION", listOf("eventId"), listOf("evidenceId")))
        val _indicesCustodyEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCustodyEvents.add(TableInfo.Index(
            "index_custody_events_recordId_occurredAtEpochMillis", false, listOf("recordId",
            "occurredAtEpochMillis"), listOf("ASC", "ASC")))
        _indicesCustodyEvents.add(TableInfo.Index("index_custody_events_eventHash", false,
            listOf("eventHash"), listOf("ASC")))
        val _infoCustodyEvents: TableInfo = TableInfo("custody_events", _columnsCustodyEvents,
            _foreignKeysCustodyEvents, _indicesCustodyEvents)
        val _existingCustodyEvents: TableInfo = read(connection, "custody_events")
        if (!_infoCustodyEvents.equals(_existingCustodyEvents)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |custody_events(com.alvora.c2r.data.local.CustodyEventEntity).
              | Expected:
              |""".trimMargin() + _infoCustodyEvents + """
              |
              | Found:
              |""".trimMargin() + _existingCustodyEvents)
        }
        val _columnsReceiptEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsReceiptEvents.put("receiptId", TableInfo.Column("receiptId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptEvents.put("receiptHash", TableInfo.Column("receiptHash", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptEvents.put("recordId", TableInfo.Column("recordId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptEvents.put("recordHash", TableInfo.Column("recordHash", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptEvents.put("receiptTypeCode", TableInfo.Column("receiptTypeCode", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptEvents.put("issuerNodeId", TableInfo.Column("issuerNodeId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptEvents.put("intendedRecipientNodeId",
            TableInfo.Column("intendedRecipientNodeId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptEvents.put("occurredAtEpochMillis", TableInfo.Column("occurredAtEpochMillis",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptEvents.put("externalReference", TableInfo.Column("externalReference", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptEvents.put("issuerSignature", TableInfo.Column("issuerSignature", "BLOB",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptEvents.put("issuerPublicKey", TableInfo.Column("issuerPublicKey", "BLOB",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReceiptEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysReceiptEvents.add(TableInfo.ForeignKey("mesh_envelopes", "NO ACTION", "NO ACTION",
            listOf("recordId"), listOf("recordId")))
        _foreignKeysReceiptEvents.add(TableInfo.ForeignKey("delivery_evidence_ids", "CASCADE",
            "NO ACTION", listOf("receiptId"), listOf("evidenceId")))
        val _indicesReceiptEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesReceiptEvents.add(TableInfo.Index(
            "index_receipt_events_recordId_occurredAtEpochMillis", false, listOf("recordId",
            "occurredAtEpochMillis"), listOf("ASC", "ASC")))
        _indicesReceiptEvents.add(TableInfo.Index("index_receipt_events_receiptHash", false,
            listOf("receiptHash"), listOf("ASC")))
        _indicesReceiptEvents.add(TableInfo.Index(
            "index_receipt_events_receiptTypeCode_occurredAtEpochMillis", false,
            listOf("receiptTypeCode", "occurredAtEpochMillis"), listOf("ASC", "ASC")))
        val _infoReceiptEvents: TableInfo = TableInfo("receipt_events", _columnsReceiptEvents,
            _foreignKeysReceiptEvents, _indicesReceiptEvents)
        val _existingReceiptEvents: TableInfo = read(connection, "receipt_events")
        if (!_infoReceiptEvents.equals(_existingReceiptEvents)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |receipt_events(com.alvora.c2r.data.local.ReceiptEventEntity).
              | Expected:
              |""".trimMargin() + _infoReceiptEvents + """
              |
              | Found:
              |""".trimMargin() + _existingReceiptEvents)
        }
        val _columnsSyncCursors: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncCursors.put("peerNodeId", TableInfo.Column("peerNodeId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncCursors.put("originNodeId", TableInfo.Column("originNodeId", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncCursors.put("originIncarnationId", TableInfo.Column("originIncarnationId",
            "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncCursors.put("contiguousSequence", TableInfo.Column("contiguousSequence",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncCursors.put("summaryHash", TableInfo.Column("summaryHash", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncCursors.put("updatedAtEpochMillis",
            TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncCursors: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncCursors: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSyncCursors.add(TableInfo.Index(
            "index_sync_cursors_peerNodeId_updatedAtEpochMillis", false, listOf("peerNodeId",
            "updatedAtEpochMillis"), listOf("ASC", "ASC")))
        _indicesSyncCursors.add(TableInfo.Index("index_sync_cursors_updatedAtEpochMillis", false,
            listOf("updatedAtEpochMillis"), listOf("ASC")))
        val _infoSyncCursors: TableInfo = TableInfo("sync_cursors", _columnsSyncCursors,
            _foreignKeysSyncCursors, _indicesSyncCursors)
        val _existingSyncCursors: TableInfo = read(connection, "sync_cursors")
        if (!_infoSyncCursors.equals(_existingSyncCursors)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |sync_cursors(com.alvora.c2r.data.local.SyncCursorEntity).
              | Expected:
              |""".trimMargin() + _infoSyncCursors + """
              |
              | Found:
              |""".trimMargin() + _existingSyncCursors)
        }
        val _columnsSyncPeerState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncPeerState.put("peerNodeId", TableInfo.Column("peerNodeId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncPeerState.put("stateCode", TableInfo.Column("stateCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncPeerState.put("consecutiveFailures", TableInfo.Column("consecutiveFailures",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncPeerState.put("lastAttemptAtEpochMillis",
            TableInfo.Column("lastAttemptAtEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncPeerState.put("lastSuccessfulSyncAtEpochMillis",
            TableInfo.Column("lastSuccessfulSyncAtEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncPeerState.put("nextEligibleAtEpochMillis",
            TableInfo.Column("nextEligibleAtEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncPeerState.put("lastFailureCode", TableInfo.Column("lastFailureCode", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncPeerState.put("updatedAtEpochMillis",
            TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncPeerState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncPeerState: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSyncPeerState.add(TableInfo.Index("index_sync_peer_state_nextEligibleAtEpochMillis",
            false, listOf("nextEligibleAtEpochMillis"), listOf("ASC")))
        _indicesSyncPeerState.add(TableInfo.Index(
            "index_sync_peer_state_lastSuccessfulSyncAtEpochMillis", false, listOf("lastSuccessfulSyncAtEpochMillis"),
            listOf("ASC")))
        val _infoSyncPeerState: TableInfo = TableInfo("sync_peer_state", _columnsSyncPeerState,
            _foreignKeysSyncPeerState, _indicesSyncPeerState)
        val _existingSyncPeerState: TableInfo = read(connection, "sync_peer_state")
        if (!_infoSyncPeerState.equals(_existingSyncPeerState)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |sync_peer_state(com.alvora.c2r.data.local.SyncPeerStateEntity).
              | Expected:
              |""".trimMargin() + _infoSyncPeerState + """
              |
              | Found:
              |""".trimMargin() + _existingSyncPeerState)
        }
        val _columnsOutboxItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOutboxItems.put("outboxId", TableInfo.Column("outboxId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxItems.put("recordId", TableInfo.Column("recordId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxItems.put("targetPeerNodeId", TableInfo.Column("targetPeerNodeId", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxItems.put("purposeCode", TableInfo.Column("purposeCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxItems.put("stateCode", TableInfo.Column("stateCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxItems.put("priorityRank", TableInfo.Column("priorityRank", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxItems.put("createdAtEpochMillis",
            TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxItems.put("nextAttemptAtEpochMillis",
            TableInfo.Column("nextAttemptAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxItems.put("lastAttemptAtEpochMillis",
            TableInfo.Column("lastAttemptAtEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxItems.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxItems.put("expiresAtEpochMillis",
            TableInfo.Column("expiresAtEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxItems.put("lastFailureCode", TableInfo.Column("lastFailureCode", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutboxItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysOutboxItems.add(TableInfo.ForeignKey("mesh_envelopes", "NO ACTION",
            "NO ACTION", listOf("recordId"), listOf("recordId")))
        val _indicesOutboxItems: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesOutboxItems.add(TableInfo.Index("index_outbox_items_recordId", false,
            listOf("recordId"), listOf("ASC")))
        _indicesOutboxItems.add(TableInfo.Index(
            "index_outbox_items_stateCode_nextAttemptAtEpochMillis_priorityRank", false, listOf("stateCode",
            "nextAttemptAtEpochMillis", "priorityRank"), listOf("ASC", "ASC", "ASC")))
        _indicesOutboxItems.add(TableInfo.Index("index_outbox_items_targetPeerNodeId_stateCode",
            false, listOf("targetPeerNodeId", "stateCode"), listOf("ASC", "ASC")))
        _indicesOutboxItems.add(TableInfo.Index("index_outbox_items_expiresAtEpochMillis", false,
            listOf("expiresAtEpochMillis"), listOf("ASC")))
        val _infoOutboxItems: TableInfo = TableInfo("outbox_items", _columnsOutboxItems,
            _foreignKeysOutboxItems, _indicesOutboxItems)
        val _existingOutboxItems: TableInfo = read(connection, "outbox_items")
        if (!_infoOutboxItems.equals(_existingOutboxItems)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |outbox_items(com.alvora.c2r.data.local.OutboxItemEntity).
              | Expected:
              |""".trimMargin() + _infoOutboxItems + """
              |
              | Found:
              |""".trimMargin() + _existingOutboxItems)
        }
        val _columnsTopologyEdges: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTopologyEdges.put("fromNodeId", TableInfo.Column("fromNodeId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTopologyEdges.put("toNodeId", TableInfo.Column("toNodeId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTopologyEdges.put("transportCode", TableInfo.Column("transportCode", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTopologyEdges.put("evidenceScopeCode", TableInfo.Column("evidenceScopeCode", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTopologyEdges.put("confidencePermille", TableInfo.Column("confidencePermille",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTopologyEdges.put("firstObservedAtEpochMillis",
            TableInfo.Column("firstObservedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTopologyEdges.put("lastObservedAtEpochMillis",
            TableInfo.Column("lastObservedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTopologyEdges.put("expiresAtEpochMillis",
            TableInfo.Column("expiresAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTopologyEdges.put("lastSignalDbm", TableInfo.Column("lastSignalDbm", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTopologyEdges: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTopologyEdges: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTopologyEdges.add(TableInfo.Index("index_topology_edges_toNodeId", false,
            listOf("toNodeId"), listOf("ASC")))
        _indicesTopologyEdges.add(TableInfo.Index("index_topology_edges_expiresAtEpochMillis", false,
            listOf("expiresAtEpochMillis"), listOf("ASC")))
        _indicesTopologyEdges.add(TableInfo.Index(
            "index_topology_edges_lastObservedAtEpochMillis", false,
            listOf("lastObservedAtEpochMillis"), listOf("ASC")))
        val _infoTopologyEdges: TableInfo = TableInfo("topology_edges", _columnsTopologyEdges,
            _foreignKeysTopologyEdges, _indicesTopologyEdges)
        val _existingTopologyEdges: TableInfo = read(connection, "topology_edges")
        if (!_infoTopologyEdges.equals(_existingTopologyEdges)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |topology_edges(com.alvora.c2r.data.local.TopologyEdgeEntity).
              | Expected:
              |""".trimMargin() + _infoTopologyEdges + """
              |
              | Found:
              |""".trimMargin() + _existingTopologyEdges)
        }
        val _columnsRouteCandidates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRouteCandidates.put("routeId", TableInfo.Column("routeId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteCandidates.put("destinationNodeId", TableInfo.Column("destinationNodeId",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteCandidates.put("nextHopNodeId", TableInfo.Column("nextHopNodeId", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteCandidates.put("hopCount", TableInfo.Column("hopCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteCandidates.put("confidencePermille", TableInfo.Column("confidencePermille",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteCandidates.put("sourceCode", TableInfo.Column("sourceCode", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteCandidates.put("selected", TableInfo.Column("selected", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteCandidates.put("lastVerifiedAtEpochMillis",
            TableInfo.Column("lastVerifiedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteCandidates.put("expiresAtEpochMillis",
            TableInfo.Column("expiresAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRouteCandidates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRouteCandidates: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRouteCandidates.add(TableInfo.Index(
            "index_route_candidates_destinationNodeId_selected_confidencePermille", false,
            listOf("destinationNodeId", "selected", "confidencePermille"), listOf("ASC", "ASC", "ASC")))
        _indicesRouteCandidates.add(TableInfo.Index("index_route_candidates_nextHopNodeId", false,
            listOf("nextHopNodeId"), listOf("ASC")))
        _indicesRouteCandidates.add(TableInfo.Index("index_route_candidates_expiresAtEpochMillis",
            false, listOf("expiresAtEpochMillis"), listOf("ASC")))
        val _infoRouteCandidates: TableInfo = TableInfo("route_candidates", _columnsRouteCandidates,
            _foreignKeysRouteCandidates, _indicesRouteCandidates)
        val _existingRouteCandidates: TableInfo = read(connection, "route_candidates")
        if (!_infoRouteCandidates.equals(_existingRouteCandidates)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |route_candidates(com.alvora.c2r.data.local.RouteCandidateEntity).
              | Expected:
              |""".trimMargin() + _infoRouteCandidates + """
              |
              | Found:
              |""".trimMargin() + _existingRouteCandidates)
        }
        val _columnsGatewayState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGatewayState.put("gatewayNodeId", TableInfo.Column("gatewayNodeId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGatewayState.put("capable", TableInfo.Column("capable", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGatewayState.put("active", TableInfo.Column("active", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGatewayState.put("validatedNetworkObservedAtEpochMillis",
            TableInfo.Column("validatedNetworkObservedAtEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGatewayState.put("authenticatedSessionObservedAtEpochMillis",
            TableInfo.Column("authenticatedSessionObservedAtEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGatewayState.put("leaseEvidenceHash", TableInfo.Column("leaseEvidenceHash", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGatewayState.put("leaseExpiresAtEpochMillis",
            TableInfo.Column("leaseExpiresAtEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGatewayState.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGatewayState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGatewayState: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesGatewayState.add(TableInfo.Index(
            "index_gateway_state_active_leaseExpiresAtEpochMillis", false, listOf("active",
            "leaseExpiresAtEpochMillis"), listOf("ASC", "ASC")))
        val _infoGatewayState: TableInfo = TableInfo("gateway_state", _columnsGatewayState,
            _foreignKeysGatewayState, _indicesGatewayState)
        val _existingGatewayState: TableInfo = read(connection, "gateway_state")
        if (!_infoGatewayState.equals(_existingGatewayState)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |gateway_state(com.alvora.c2r.data.local.GatewayStateEntity).
              | Expected:
              |""".trimMargin() + _infoGatewayState + """
              |
              | Found:
              |""".trimMargin() + _existingGatewayState)
        }
        val _columnsMissionRevisions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMissionRevisions.put("missionId", TableInfo.Column("missionId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMissionRevisions.put("revision", TableInfo.Column("revision", "INTEGER", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMissionRevisions.put("assignmentId", TableInfo.Column("assignmentId", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMissionRevisions.put("targetNodeId", TableInfo.Column("targetNodeId", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMissionRevisions.put("revisionHash", TableInfo.Column("revisionHash", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMissionRevisions.put("previousRevisionHash",
            TableInfo.Column("previousRevisionHash", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMissionRevisions.put("issuedByNodeId", TableInfo.Column("issuedByNodeId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMissionRevisions.put("issuedAtEpochMillis",
            TableInfo.Column("issuedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMissionRevisions.put("expiresAtEpochMillis",
            TableInfo.Column("expiresAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMissionRevisions.put("sealedCommandPayload",
            TableInfo.Column("sealedCommandPayload", "BLOB", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMissionRevisions.put("commandSignature", TableInfo.Column("commandSignature", "BLOB",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMissionRevisions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMissionRevisions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMissionRevisions.add(TableInfo.Index("index_mission_revisions_assignmentId", false,
            listOf("assignmentId"), listOf("ASC")))
        _indicesMissionRevisions.add(TableInfo.Index("index_mission_revisions_targetNodeId", false,
            listOf("targetNodeId"), listOf("ASC")))
        _indicesMissionRevisions.add(TableInfo.Index("index_mission_revisions_expiresAtEpochMillis",
            false, listOf("expiresAtEpochMillis"), listOf("ASC")))
        _indicesMissionRevisions.add(TableInfo.Index("index_mission_revisions_revisionHash", false,
            listOf("revisionHash"), listOf("ASC")))
        val _infoMissionRevisions: TableInfo = TableInfo("mission_revisions",
            _columnsMissionRevisions, _foreignKeysMissionRevisions, _indicesMissionRevisions)
        val _existingMissionRevisions: TableInfo = read(connection, "mission_revisions")
        if (!_infoMissionRevisions.equals(_existingMissionRevisions)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |mission_revisions(com.alvora.c2r.data.local.MissionRevisionEntity).
              | Expected:
              |""".trimMargin() + _infoMissionRevisions + """
              |
              | Found:
              |""".trimMargin() + _existingMissionRevisions)
        }
        val _columnsNotificationOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsNotificationOutbox.put("notificationId", TableInfo.Column("notificationId", "TEXT",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotificationOutbox.put("recordId", TableInfo.Column("recordId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotificationOutbox.put("categoryCode", TableInfo.Column("categoryCode", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotificationOutbox.put("coalesceKey", TableInfo.Column("coalesceKey", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotificationOutbox.put("stateCode", TableInfo.Column("stateCode", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotificationOutbox.put("createdAtEpochMillis",
            TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNotificationOutbox.put("nextAttemptAtEpochMillis",
            TableInfo.Column("nextAttemptAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNotificationOutbox.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotificationOutbox.put("lastFailureCode",
            TableInfo.Column("lastFailureCode", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNotificationOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysNotificationOutbox.add(TableInfo.ForeignKey("mesh_envelopes", "NO ACTION",
            "NO ACTION", listOf("recordId"), listOf("recordId")))
        val _indicesNotificationOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesNotificationOutbox.add(TableInfo.Index(
            "index_notification_outbox_stateCode_nextAttemptAtEpochMillis", false, listOf("stateCode",
            "nextAttemptAtEpochMillis"), listOf("ASC", "ASC")))
        _indicesNotificationOutbox.add(TableInfo.Index("index_notification_outbox_coalesceKey",
            false, listOf("coalesceKey"), listOf("ASC")))
        _indicesNotificationOutbox.add(TableInfo.Index("index_notification_outbox_recordId", false,
            listOf("recordId"), listOf("ASC")))
        val _infoNotificationOutbox: TableInfo = TableInfo("notification_outbox",
            _columnsNotificationOutbox, _foreignKeysNotificationOutbox, _indicesNotificationOutbox)
        val _existingNotificationOutbox: TableInfo = read(connection, "notification_outbox")
        if (!_infoNotificationOutbox.equals(_existingNotificationOutbox)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |notification_outbox(com.alvora.c2r.data.local.NotificationOutboxEntity).
              | Expected:
              |""".trimMargin() + _infoNotificationOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingNotificationOutbox)
        }
        val _columnsNotificationHandledIds: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsNotificationHandledIds.put("handledId", TableInfo.Column("handledId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotificationHandledIds.put("recordId", TableInfo.Column("recordId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotificationHandledIds.put("handledAtEpochMillis",
            TableInfo.Column("handledAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNotificationHandledIds.put("expiresAtEpochMillis",
            TableInfo.Column("expiresAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNotificationHandledIds: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNotificationHandledIds: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesNotificationHandledIds.add(TableInfo.Index(
            "index_notification_handled_ids_handledAtEpochMillis", false, listOf("handledAtEpochMillis"),
            listOf("ASC")))
        _indicesNotificationHandledIds.add(TableInfo.Index(
            "index_notification_handled_ids_expiresAtEpochMillis", false, listOf("expiresAtEpochMillis"),
            listOf("ASC")))
        _indicesNotificationHandledIds.add(TableInfo.Index("index_notification_handled_ids_recordId",
            false, listOf("recordId"), listOf("ASC")))
        val _infoNotificationHandledIds: TableInfo = TableInfo("notification_handled_ids",
            _columnsNotificationHandledIds, _foreignKeysNotificationHandledIds,
            _indicesNotificationHandledIds)
        val _existingNotificationHandledIds: TableInfo = read(connection,
            "notification_handled_ids")
        if (!_infoNotificationHandledIds.equals(_existingNotificationHandledIds)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |notification_handled_ids(com.alvora.c2r.data.local.NotificationHandledIdEntity).
              | Expected:
              |""".trimMargin() + _infoNotificationHandledIds + """
              |
              | Found:
              |""".trimMargin() + _existingNotificationHandledIds)
        }
        val _columnsQuarantinedRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsQuarantinedRecords.put("quarantineId", TableInfo.Column("quarantineId", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuarantinedRecords.put("recordId", TableInfo.Column("recordId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuarantinedRecords.put("acceptedHash", TableInfo.Column("acceptedHash", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuarantinedRecords.put("observedHash", TableInfo.Column("observedHash", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuarantinedRecords.put("reasonCode", TableInfo.Column("reasonCode", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuarantinedRecords.put("sourceNodeId", TableInfo.Column("sourceNodeId", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuarantinedRecords.put("observedAtEpochMillis",
            TableInfo.Column("observedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuarantinedRecords.put("metadataCanonical", TableInfo.Column("metadataCanonical",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysQuarantinedRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQuarantinedRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesQuarantinedRecords.add(TableInfo.Index(
            "index_quarantined_records_recordId_observedAtEpochMillis", false,
            listOf("recordId", "observedAtEpochMillis"), listOf("ASC", "ASC")))
        _indicesQuarantinedRecords.add(TableInfo.Index("index_quarantined_records_observedHash", false,
            listOf("observedHash"), listOf("ASC")))
        _indicesQuarantinedRecords.add(TableInfo.Index(
            "index_quarantined_records_observedAtEpochMillis", false, listOf("observedAtEpochMillis"),
            listOf("ASC")))
        val _infoQuarantinedRecords: TableInfo = TableInfo("quarantined_records",
            _columnsQuarantinedRecords, _foreignKeysQuarantinedRecords, _indicesQuarantinedRecords)
        val _existingQuarantinedRecords: TableInfo = read(connection, "quarantined_records")
        if (!_infoQuarantinedRecords.equals(_existingQuarantinedRecords)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |quarantined_records(com.alvora.c2r.data.local.QuarantinedRecordEntity).
              | Expected:
              |""".trimMargin() + _infoQuarantinedRecords + """
              |
              | Found:
              |""".trimMargin() + _existingQuarantinedRecords)
        }
        val _columnsOperationalRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOperationalRecords.put("recordId", TableInfo.Column("recordId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalRecords.put("contentHash", TableInfo.Column("contentHash", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalRecords.put("originNodeId", TableInfo.Column("originNodeId", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalRecords.put("finalDestinationCode",
            TableInfo.Column("finalDestinationCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalRecords.put("finalDestinationNodeId",
            TableInfo.Column("finalDestinationNodeId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalRecords.put("recordTypeCode", TableInfo.Column("recordTypeCode", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalRecords.put("canonicalPayload", TableInfo.Column("canonicalPayload",
            "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalRecords.put("createdAtEpochMillis",
            TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalRecords.put("expiresAtEpochMillis",
            TableInfo.Column("expiresAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalRecords.put("maxHops", TableInfo.Column("maxHops", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalRecords.put("originSequence", TableInfo.Column("originSequence", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOperationalRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOperationalRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesOperationalRecords.add(TableInfo.Index("index_operational_records_contentHash", false,
            listOf("contentHash"), listOf("ASC")))
        _indicesOperationalRecords.add(TableInfo.Index(
            "index_operational_records_originNodeId_originSequence", false, listOf("originNodeId",
            "originSequence"), listOf("ASC", "ASC")))
        _indicesOperationalRecords.add(TableInfo.Index("index_operational_records_expiresAtEpochMillis",
            false, listOf("expiresAtEpochMillis"), listOf("ASC")))
        val _infoOperationalRecords: TableInfo = TableInfo("operational_records",
            _columnsOperationalRecords, _foreignKeysOperationalRecords, _indicesOperationalRecords)
        val _existingOperationalRecords: TableInfo = read(connection, "operational_records")
        if (!_infoOperationalRecords.equals(_existingOperationalRecords)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |operational_records(com.alvora.c2r.data.local.OperationalRecordEntity).
              | Expected:
              |""".trimMargin() + _infoOperationalRecords + """
              |
              | Found:
              |""".trimMargin() + _existingOperationalRecords)
        }
        val _columnsDeliveryFacts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDeliveryFacts.put("receiptId", TableInfo.Column("receiptId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryFacts.put("factTypeCode", TableInfo.Column("factTypeCode", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryFacts.put("recordId", TableInfo.Column("recordId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryFacts.put("contentHash", TableInfo.Column("contentHash", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryFacts.put("issuerNodeId", TableInfo.Column("issuerNodeId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryFacts.put("intendedRecipientCode",
            TableInfo.Column("intendedRecipientCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryFacts.put("intendedRecipientNodeId",
            TableInfo.Column("intendedRecipientNodeId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryFacts.put("missionId", TableInfo.Column("missionId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryFacts.put("missionRevision", TableInfo.Column("missionRevision", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeliveryFacts.put("committedAtEpochMillis",
            TableInfo.Column("committedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDeliveryFacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysDeliveryFacts.add(TableInfo.ForeignKey("operational_records", "NO ACTION",
            "NO ACTION", listOf("recordId"), listOf("recordId")))
        val _indicesDeliveryFacts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDeliveryFacts.add(TableInfo.Index(
            "index_delivery_facts_recordId_committedAtEpochMillis", false, listOf("recordId",
            "committedAtEpochMillis"), listOf("ASC", "ASC")))
        _indicesDeliveryFacts.add(TableInfo.Index(
            "index_delivery_facts_factTypeCode_committedAtEpochMillis", false,
            listOf("factTypeCode", "committedAtEpochMillis"), listOf("ASC", "ASC")))
        _indicesDeliveryFacts.add(TableInfo.Index("index_delivery_facts_contentHash", false,
            listOf("contentHash"), listOf("ASC")))
        val _infoDeliveryFacts: TableInfo = TableInfo("delivery_facts", _columnsDeliveryFacts,
            _foreignKeysDeliveryFacts, _indicesDeliveryFacts)
        val _existingDeliveryFacts: TableInfo = read(connection, "delivery_facts")
        if (!_infoDeliveryFacts.equals(_existingDeliveryFacts)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |delivery_facts(com.alvora.c2r.data.local.DeliveryFactEntity).
              | Expected:
              |""".trimMargin() + _infoDeliveryFacts + """
              |
              | Found:
              |""".trimMargin() + _existingDeliveryFacts)
        }
        val _columnsOutboundWork: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOutboundWork.put("workId", TableInfo.Column("workId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboundWork.put("subjectTypeCode", TableInfo.Column("subjectTypeCode", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboundWork.put("subjectId", TableInfo.Column("subjectId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboundWork.put("expectedAcknowledgementReceiptId",
            TableInfo.Column("expectedAcknowledgementReceiptId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboundWork.put("nextHopCode", TableInfo.Column("nextHopCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboundWork.put("nextHopNodeId", TableInfo.Column("nextHopNodeId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboundWork.put("finalDestinationCode",
            TableInfo.Column("finalDestinationCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboundWork.put("finalDestinationNodeId",
            TableInfo.Column("finalDestinationNodeId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboundWork.put("messageLayerCode", TableInfo.Column("messageLayerCode", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboundWork.put("urgency", TableInfo.Column("urgency", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboundWork.put("routeRevision", TableInfo.Column("routeRevision", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboundWork.put("hopCount", TableInfo.Column("hopCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboundWork.put("firstQueuedAtEpochMillis",
            TableInfo.Column("firstQueuedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboundWork.put("nextEligibleAtEpochMillis",
            TableInfo.Column("nextEligibleAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboundWork.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboundWork.put("lastAttemptAtEpochMillis",
            TableInfo.Column("lastAttemptAtEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboundWork.put("expiresAtEpochMillis",
            TableInfo.Column("expiresAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboundWork.put("stateCode", TableInfo.Column("stateCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboundWork.put("lastFailureCode", TableInfo.Column("lastFailureCode", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboundWork.put("acknowledgedReceiptId",
            TableInfo.Column("acknowledgedReceiptId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboundWork.put("acknowledgedAtEpochMillis",
            TableInfo.Column("acknowledgedAtEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutboundWork: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutboundWork: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesOutboundWork.add(TableInfo.Index("index_outbound_work_subjectTypeCode_subjectId",
            false, listOf("subjectTypeCode", "subjectId"), listOf("ASC", "ASC")))
        _indicesOutboundWork.add(TableInfo.Index(
            "index_outbound_work_stateCode_nextEligibleAtEpochMillis_messageLayerCode_urgency", false,
            listOf("stateCode", "nextEligibleAtEpochMillis", "messageLayerCode", "urgency"),
            listOf("ASC", "ASC", "ASC", "ASC")))
        _indicesOutboundWork.add(TableInfo.Index("index_outbound_work_nextHopCode_nextHopNodeId_stateCode",
            false, listOf("nextHopCode", "nextHopNodeId", "stateCode"), listOf("ASC", "ASC", "ASC")))
        _indicesOutboundWork.add(TableInfo.Index("index_outbound_work_expiresAtEpochMillis", false,
            listOf("expiresAtEpochMillis"), listOf("ASC")))
        _indicesOutboundWork.add(TableInfo.Index(
            "index_outbound_work_expectedAcknowledgementReceiptId", false,
            listOf("expectedAcknowledgementReceiptId"), listOf("ASC")))
        val _infoOutboundWork: TableInfo = TableInfo("outbound_work", _columnsOutboundWork,
            _foreignKeysOutboundWork, _indicesOutboundWork)
        val _existingOutboundWork: TableInfo = read(connection, "outbound_work")
        if (!_infoOutboundWork.equals(_existingOutboundWork)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |outbound_work(com.alvora.c2r.data.local.OutboundWorkEntity).
              | Expected:
              |""".trimMargin() + _infoOutboundWork + """
              |
              | Found:
              |""".trimMargin() + _existingOutboundWork)
        }
        val _columnsMissionRevisionState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMissionRevisionState.put("missionId", TableInfo.Column("missionId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMissionRevisionState.put("revision", TableInfo.Column("revision", "INTEGER", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMissionRevisionState.put("assignmentRecordId",
            TableInfo.Column("assignmentRecordId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMissionRevisionState.put("helpNodeId", TableInfo.Column("helpNodeId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMissionRevisionState.put("rescueNodeId", TableInfo.Column("rescueNodeId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMissionRevisionState.put("lastKnownHelpLatitude",
            TableInfo.Column("lastKnownHelpLatitude", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMissionRevisionState.put("lastKnownHelpLongitude",
            TableInfo.Column("lastKnownHelpLongitude", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMissionRevisionState.put("lastKnownHelpAccuracyMeters",
            TableInfo.Column("lastKnownHelpAccuracyMeters", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMissionRevisionState.put("lastKnownHelpObservedAtEpochMillis",
            TableInfo.Column("lastKnownHelpObservedAtEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMissionRevisionState.put("lifecycleStatusCode",
            TableInfo.Column("lifecycleStatusCode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMissionRevisionState.put("terminal", TableInfo.Column("terminal", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMissionRevisionState.put("isCurrent", TableInfo.Column("isCurrent", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMissionRevisionState.put("updatedAtEpochMillis",
            TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMissionRevisionState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysMissionRevisionState.add(TableInfo.ForeignKey("operational_records", "NO ACTION",
            "NO ACTION", listOf("assignmentRecordId"), listOf("recordId")))
        val _indicesMissionRevisionState: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMissionRevisionState.add(TableInfo.Index(
            "index_mission_revision_state_assignmentRecordId", false, listOf("assignmentRecordId"),
            listOf("ASC")))
        _indicesMissionRevisionState.add(TableInfo.Index("index_mission_revision_state_helpNodeId",
            false, listOf("helpNodeId"), listOf("ASC")))
        _indicesMissionRevisionState.add(TableInfo.Index("index_mission_revision_state_rescueNodeId",
            false, listOf("rescueNodeId"), listOf("ASC")))
        _indicesMissionRevisionState.add(TableInfo.Index(
            "index_mission_revision_state_missionId_isCurrent", false, listOf("missionId", "isCurrent"),
            listOf("ASC", "ASC")))
        _indicesMissionRevisionState.add(TableInfo.Index(
            "index_mission_revision_state_updatedAtEpochMillis", false, listOf("updatedAtEpochMillis"),
            listOf("ASC")))
        val _infoMissionRevisionState: TableInfo = TableInfo("mission_revision_state",
            _columnsMissionRevisionState, _foreignKeysMissionRevisionState,
            _indicesMissionRevisionState)
        val _existingMissionRevisionState: TableInfo = read(connection, "mission_revision_state")
        if (!_infoMissionRevisionState.equals(_existingMissionRevisionState)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |mission_revision_state(com.alvora.c2r.data.local.MissionRevisionStateEntity).
              | Expected:
              |""".trimMargin() + _infoMissionRevisionState + """
              |
              | Found:
              |""".trimMargin() + _existingMissionRevisionState)
        }
        val _columnsOperationalMigrationState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOperationalMigrationState.put("singletonId", TableInfo.Column("singletonId",
            "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalMigrationState.put("sourceSchemaVersion",
            TableInfo.Column("sourceSchemaVersion", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalMigrationState.put("destinationSchemaVersion",
            TableInfo.Column("destinationSchemaVersion", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalMigrationState.put("startedAtEpochMillis",
            TableInfo.Column("startedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalMigrationState.put("sourceRecordCount",
            TableInfo.Column("sourceRecordCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalMigrationState.put("sourceDeliveryFactCount",
            TableInfo.Column("sourceDeliveryFactCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalMigrationState.put("sourceOutboundWorkCount",
            TableInfo.Column("sourceOutboundWorkCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalMigrationState.put("sourceMissionRevisionCount",
            TableInfo.Column("sourceMissionRevisionCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalMigrationState.put("sourceAggregateHash",
            TableInfo.Column("sourceAggregateHash", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalMigrationState.put("importedRecordCount",
            TableInfo.Column("importedRecordCount", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalMigrationState.put("importedDeliveryFactCount",
            TableInfo.Column("importedDeliveryFactCount", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalMigrationState.put("importedOutboundWorkCount",
            TableInfo.Column("importedOutboundWorkCount", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalMigrationState.put("importedMissionRevisionCount",
            TableInfo.Column("importedMissionRevisionCount", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalMigrationState.put("importedAggregateHash",
            TableInfo.Column("importedAggregateHash", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOperationalMigrationState.put("completedAtEpochMillis",
            TableInfo.Column("completedAtEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOperationalMigrationState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOperationalMigrationState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOperationalMigrationState: TableInfo = TableInfo("operational_migration_state",
            _columnsOperationalMigrationState, _foreignKeysOperationalMigrationState,
            _indicesOperationalMigrationState)
        val _existingOperationalMigrationState: TableInfo = read(connection,
            "operational_migration_state")
        if (!_infoOperationalMigrationState.equals(_existingOperationalMigrationState)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |operational_migration_state(com.alvora.c2r.data.local.OperationalMigrationStateEntity).
              | Expected:
              |""".trimMargin() + _infoOperationalMigrationState + """
              |
              | Found:
              |""".trimMargin() + _existingOperationalMigrationState)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "local_identity_metadata",
        "nodes", "public_profiles", "peer_observations", "link_observations", "mesh_envelopes",
        "message_projection", "resource_projection", "sos_projection", "delivery_evidence_ids",
        "custody_events", "receipt_events", "sync_cursors", "sync_peer_state", "outbox_items",
        "topology_edges", "route_candidates", "gateway_state", "mission_revisions",
        "notification_outbox", "notification_handled_ids", "quarantined_records",
        "operational_records", "delivery_facts", "outbound_work", "mission_revision_state",
        "operational_migration_state")
  }

  public override fun clearAllTables() {
    super.performClear(true, "local_identity_metadata", "nodes", "public_profiles",
        "peer_observations", "link_observations", "mesh_envelopes", "message_projection",
        "resource_projection", "sos_projection", "delivery_evidence_ids", "custody_events",
        "receipt_events", "sync_cursors", "sync_peer_state", "outbox_items", "topology_edges",
        "route_candidates", "gateway_state", "mission_revisions", "notification_outbox",
        "notification_handled_ids", "quarantined_records", "delivery_facts", "operational_records",
        "outbound_work", "mission_revision_state", "operational_migration_state")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(IdentityDao::class, IdentityDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(NodeDao::class, NodeDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ObservationDao::class, ObservationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MeshRecordDao::class, MeshRecordDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProjectionDao::class, ProjectionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DeliveryEvidenceDao::class,
        DeliveryEvidenceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SyncStateDao::class, SyncStateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OutboxDao::class, OutboxDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TopologyDao::class, TopologyDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GatewayMissionDao::class, GatewayMissionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(NotificationDao::class, NotificationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(QuarantineDao::class, QuarantineDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OperationalRetentionDao::class,
        OperationalRetentionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OperationalRecordV1Dao::class,
        OperationalRecordV1Dao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DeliveryFactV1Dao::class, DeliveryFactV1Dao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OutboundWorkV1Dao::class, OutboundWorkV1Dao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MissionRevisionV1Dao::class,
        MissionRevisionV1Dao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OperationalMigrationStateDao::class,
        OperationalMigrationStateDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun identityDao(): IdentityDao = _identityDao.value

  public override fun nodeDao(): NodeDao = _nodeDao.value

  public override fun observationDao(): ObservationDao = _observationDao.value

  public override fun meshRecordDao(): MeshRecordDao = _meshRecordDao.value

  public override fun projectionDao(): ProjectionDao = _projectionDao.value

  public override fun deliveryEvidenceDao(): DeliveryEvidenceDao = _deliveryEvidenceDao.value

  public override fun syncStateDao(): SyncStateDao = _syncStateDao.value

  public override fun outboxDao(): OutboxDao = _outboxDao.value

  public override fun topologyDao(): TopologyDao = _topologyDao.value

  public override fun gatewayMissionDao(): GatewayMissionDao = _gatewayMissionDao.value

  public override fun notificationDao(): NotificationDao = _notificationDao.value

  public override fun quarantineDao(): QuarantineDao = _quarantineDao.value

  public override fun retentionDao(): OperationalRetentionDao = _operationalRetentionDao.value

  public override fun operationalRecordV1Dao(): OperationalRecordV1Dao =
      _operationalRecordV1Dao.value

  public override fun deliveryFactV1Dao(): DeliveryFactV1Dao = _deliveryFactV1Dao.value

  public override fun outboundWorkV1Dao(): OutboundWorkV1Dao = _outboundWorkV1Dao.value

  public override fun missionRevisionV1Dao(): MissionRevisionV1Dao = _missionRevisionV1Dao.value

  public override fun operationalMigrationStateDao(): OperationalMigrationStateDao =
      _operationalMigrationStateDao.value
}
