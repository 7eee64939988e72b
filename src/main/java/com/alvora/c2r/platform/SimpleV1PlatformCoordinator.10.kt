package com.alvora.c2r.platform

import com.alvora.c2r.core.model.Clock
import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.DeliveryFactType
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.GeoFix
import com.alvora.c2r.core.model.MissionId
import com.alvora.c2r.core.model.MissionLifecycleStatus
import com.alvora.c2r.core.model.MissionRevision
import com.alvora.c2r.core.model.MissionRevisionRef
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.OutboundSubject
import com.alvora.c2r.core.model.OutboundWork
import com.alvora.c2r.core.model.SimpleV1Record
import com.alvora.c2r.core.authority.InboundFactCommitResult
import com.alvora.c2r.core.authority.LocalFactCreateRequest
import com.alvora.c2r.core.authority.LocalFactCreateResult
import com.alvora.c2r.core.authority.ReceiverFactCommitRequest
import com.alvora.c2r.core.authority.SimpleV1OperationalAuthority
import com.alvora.c2r.runtime.simplev1.SimpleV1Acknowledgements
import com.alvora.c2r.runtime.simplev1.SimpleV1DataFrame
import com.alvora.c2r.runtime.simplev1.SimpleV1DataSubject
import com.alvora.c2r.runtime.simplev1.SimpleV1DeliveryFact
import com.alvora.c2r.runtime.simplev1.SimpleV1Record as SimpleV1WireRecord
import com.alvora.c2r.runtime.simplev1.fromDomain
import java.nio.charset.StandardCharsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class SimpleV1PlatformCoordinator(
  private val authority: SimpleV1OperationalAuthority,
  private val localNodeId: NodeId,
  private val clock: Clock,
  private val routeResolver: SimpleV1RouteResolver,
  private val presencePulseObserver: SimpleV1PresencePulseObserver,
) {
  /**
   * Commits a received delivery fact and, unless this node is its recipient, queues relay work in
   * the same commit; a replay still yields an acknowledgement.
   */
  private suspend fun commitInboundFact(data: SimpleV1DataFrame, fact: DeliveryFact): SimpleV1InboundCommit {
      // Facts addressed to this node are committed without relay work.
      val workRequest =
        if ((fact.intendedRecipient as? OperationalEndpoint.Node)?.nodeId == localNodeId) {
          null
        } else {
          val returnLayer = fact.intendedRecipient.returnLayer()
          val sender = NodeId(data.senderNodeId)
          // With no resolved route, the fact goes straight to its intended recipient on the
          // recipient's return layer and keeps the incoming route revision.
          val route = routeResolver.resolve(fact.intendedRecipient, sender, returnLayer)
            ?: SimpleV1RouteDecision(
              fact.intendedRecipient,
              returnLayer,
              data.transfer.routeRevision,
            )
          val nextHopNodeId = (route.nextHop as? OperationalEndpoint.Node)?.nodeId
          // Reject rather than hand the fact straight back to the node it came from, which would
          // bounce it between two nodes.
          if (nextHopNodeId != null && nextHopNodeId == sender) {
            return SimpleV1InboundCommit.Rejected("fact route would immediately loop to previous hop")
          }
          // The parent record's expiry caps the relay work, so a fact whose record is not stored
          // here is rejected, not forwarded.
          val parent = authority.record(fact.recordId)
            ?: return SimpleV1InboundCommit.Rejected("fact parent record is missing")
          fact.newFactWork(
            route,
            clock.now(),
            parent.expiresAt,
            data.transfer.hopCount + 1,
          )
        }

      val request = ReceiverFactCommitRequest(fact, localNodeId, NodeId(data.senderNodeId), workRequest)
      return when (val result = authority.commitInboundFact(request)) {
        is InboundFactCommitResult.Committed ->
          SimpleV1InboundCommit.FactCommitted(
            result.storedFact,
            SimpleV1Acknowledgements.forCommittedDeliveryFact(data),
            result.wasReplay,
          )
        is InboundFactCommitResult.Rejected ->
          SimpleV1InboundCommit.Rejected(result.reason.name)
      }
    }

  private suspend fun createEndToEndDestinationFact(
    record: SimpleV1Record,
    previousHopNodeId: NodeId,
    missionRevision: MissionRevisionRef?,
  ): LocalFactCreateResult? {
    val semanticEndpoint = record.semanticReturnEndpoint()
    // If the semantic return endpoint is the node the record came from, no destination fact is
    // created and null is returned.
    if ((semanticEndpoint as? OperationalEndpoint.Node)?.nodeId == previousHopNodeId) {
      return null
    }
    val destinationFact = DeliveryFact.create(
      type = DeliveryFactType.DESTINATION_STORED,
      recordId = record.recordId,
      recordHash = record.contentHash,
      actor = localNodeId,
      intendedRecipient = semanticEndpoint,
      missionRevision = missionRevision,
      now = clock.now(),
    )
    // The first hop always goes back to the previous hop, with route revision 0, on the layer of
    // the semantic endpoint.
    val firstHopRoute = SimpleV1RouteDecision(
      nextHop = OperationalEndpoint.Node(previousHopNodeId),
      selectedLayer = semanticEndpoint.returnLayer(),
      routeRevision = 0,
    )
    return authority.createLocalFact(
      LocalFactCreateRequest(
        fact = destinationFact,
        localNodeId = localNodeId,
        initialFactWork = destinationFact.newFactWork(
          firstHopRoute,
          clock.now(),
          record.expiresAt,
        ),
      ),
    )
  }

  /**
   * Returns null when the referenced record or fact is no longer stored.
   */
  private suspend fun loadWireSubject(work: OutboundWork): SimpleV1DataSubject? =
    when (val subject = work.subject) {
      is OutboundSubject.Record -> authority.record(subject.recordId)?.let(SimpleV1WireRecord.Companion::fromDomain)
      is OutboundSubject.Fact -> authority.deliveryFact(subject.receiptId)?.let(SimpleV1DeliveryFact.Companion::fromDomain)
    }

  private fun toMissionRevision(record: SimpleV1Record): MissionRevision? {
    val envelope = PrototypeRescueMissionParser.parseEnvelope(
      recordId = record.recordId,
      payload = String(record.canonicalPayload.copyBytes(), StandardCharsets.UTF_8),
      changedBy = localNodeId,
      timestampEpochMillis = clock.now(),
      assignedByCoordinator = true,
    ) ?: return null
    // The status is always ASSIGNED, and changedAt comes from the envelope's issue time, not the
    // local clock.
    return MissionRevision(
      missionId = MissionId(envelope.missionId),
      revision = envelope.revision,
      recordId = record.recordId,
      victimNodeId = NodeId(envelope.victimNodeId),
      assignedRescuerNodeId = NodeId(envelope.assignedRescuerNodeId),
      targetLocation = GeoFix(
        latitude = envelope.targetLatitude,
        longitude = envelope.targetLongitude,
        accuracyMeters = envelope.targetAccuracyMeters,
        observedAt = EpochMillis(envelope.targetFixAtEpochMillis),
      ),
      status = MissionLifecycleStatus.ASSIGNED,
      changedAt = EpochMillis(envelope.issuedAtEpochMillis),
    )
  }

  private fun missionRevisionRefFromPayload(record: SimpleV1Record): MissionRevisionRef? =
    runCatching {
      val json = Json { ignoreUnknownKeys = true }
      val obj = json.parseToJsonElement(String(record.canonicalPayload.copyBytes(), StandardCharsets.UTF_8)).jsonObject
      val id = obj["mission_id"]?.jsonPrimitive?.contentOrNull
      val rev = obj["revision"]?.jsonPrimitive?.intOrNull
      // Both mission_id and an integer revision are required; if either is missing, no reference
      // is returned.
      if (id != null && rev != null) {
        MissionRevisionRef(MissionId(id), rev)
      } else {
        null
      }
    }.getOrNull()
}
