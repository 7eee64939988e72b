/*
 * Checks the Simple V1 canonical subject encodings (records, delivery facts, field probes, commit
 * confirmations and probe proofs) and their mapping to the core domain model. Each encoder yields
 * ASCII bytes with a type prefix. Each decoder takes an expected ID and hash where given and
 * refuses any other ID, hash or byte layout, so only the exact canonical form decodes. Creation
 * and copy both re-derive IDs and hashes, so a copy that changes a bound field fails at once.
 * Mapping tests go from wire to core and back, and require the core content hash and the wire hash
 * to agree.
 */
package com.alvora.c2r.runtime.simplev1

import com.alvora.c2r.core.model.DeliveryFact
import com.alvora.c2r.core.model.DeliveryFactType
import com.alvora.c2r.core.model.EpochMillis
import com.alvora.c2r.core.model.MissionId
import com.alvora.c2r.core.model.MissionRevisionRef
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OperationalEndpoint
import com.alvora.c2r.core.model.RecordType
import com.alvora.c2r.core.model.SimpleV1RecordCanonicalV1
import com.alvora.c2r.runtime.simplev1.SimpleV1Fixtures.A
import com.alvora.c2r.runtime.simplev1.SimpleV1Fixtures.B
import com.alvora.c2r.runtime.simplev1.SimpleV1Fixtures.fact
import com.alvora.c2r.runtime.simplev1.SimpleV1Fixtures.probe
import com.alvora.c2r.runtime.simplev1.SimpleV1Fixtures.record
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SimpleV1SubjectsTest {
    private val record = record()
    private val fact = fact(record)

    private fun fails(block: () -> Unit) {
        assertThrows(IllegalArgumentException::class.java) { block() }
    }

    /**
     * The canonical subject bytes are checked as US-ASCII text.
     */
    private fun ByteArray.ascii() = String(this, Charsets.US_ASCII)

    @Test
    fun canonicalSubjectsDecodeBackUnderTheirDeclaredIdAndHash() {
        val recordBytes = SimpleV1CanonicalSubjects.encodeRecord(record)
        // The 5 before the payload matches the five bytes of "hello". The destination takes the
        // form NODE:<id>.
        assertEquals("C2RS1R|rec-0001|node-a|NODE:node-b|direct_message|1000|90000|4|7|5|hello", recordBytes.ascii())
        assertEquals(record, SimpleV1CanonicalSubjects.decodeRecord(recordBytes, "rec-0001", record.contentHash))

        val factBytes = SimpleV1CanonicalSubjects.encodeDeliveryFact(fact)
        // A fact's hash is the SHA-256 hex of its canonical bytes.
        assertEquals(SimpleV1Hash.sha256Hex(factBytes), fact.factHash)
        assertEquals(fact, SimpleV1CanonicalSubjects.decodeDeliveryFact(factBytes, fact.receiptId, fact.factHash))
        // Delivery facts also decode without an expected ID and hash.
        assertEquals(fact, SimpleV1CanonicalSubjects.decodeDeliveryFact(factBytes))

        val probe = probe(sequence = 100)
        val probeBytes = SimpleV1CanonicalSubjects.encodeFieldProbe(probe)
        assertEquals(probe, SimpleV1CanonicalSubjects.decodeFieldProbe(probeBytes, probe.probeId, probe.probeHash))
    }

    @Test
    fun canonicalSubjectsRefuseOtherIdsAndNonCanonicalBytes() {
        val recordBytes = SimpleV1CanonicalSubjects.encodeRecord(record)
        fails { SimpleV1CanonicalSubjects.decodeRecord(recordBytes, "rec-0002", record.contentHash) }
        // One trailing byte is enough for the bytes to stop being canonical.
        fails { SimpleV1CanonicalSubjects.decodeRecord(recordBytes + 'x'.code.toByte(), "rec-0001", record.contentHash) }
        // A zero-padded number is refused, even though it has the same numeric value.
        fails { SimpleV1CanonicalSubjects.decodeRecord(recordBytes.ascii().replace("|7|", "|07|").toByteArray(), "rec-0001", record.contentHash) }
        // The expected hash is checked against the decoded content, and a hash from another
        // subject fails.
        fails { SimpleV1CanonicalSubjects.decodeRecord(recordBytes, "rec-0001", fact.factHash) }

        val factText = SimpleV1CanonicalSubjects.encodeDeliveryFact(fact).ascii()
        fails { SimpleV1CanonicalSubjects.decodeDeliveryFact(factText.toByteArray(), "0".repeat(64), fact.factHash) }
        // Changing the commit time changes the content, so it no longer hashes to the expected
        // fact hash.
        fails { SimpleV1CanonicalSubjects.decodeDeliveryFact(factText.replace("|5000", "|5001").toByteArray(), fact.receiptId, fact.factHash) }
        // Refused even with no expected ID or hash, so decoding checks the fact's own fields as
        // well.
        fails { SimpleV1CanonicalSubjects.decodeDeliveryFact(factText.replace("DESTINATION_STORED", "RELAY_STORED").toByteArray()) }

        val probe = probe()
        val probeText = SimpleV1CanonicalSubjects.encodeFieldProbe(probe).ascii()
        fails { SimpleV1CanonicalSubjects.decodeFieldProbe(probeText.replace("probe-1", "probe-2").toByteArray(), probe.probeId, probe.probeHash) }
        fails { SimpleV1CanonicalSubjects.decodeFieldProbe(probeText.toByteArray(), probe.probeId, record.contentHash) }
        fails { probe(sequence = 101) }
        // A probe from A to A is refused: source and target must differ.
        fails { probe(to = A) }
    }

    @Test
    fun factCommitConfirmationsAndFieldProbeProofsDecodeOnlyInCanonicalForm() {
        val confirmation = SimpleV1FactCommitConfirmation.create(fact.receiptId, fact.factHash, A)
        val confirmationBytes = confirmation.canonicalBytes()
        assertEquals(confirmation, SimpleV1FactCommitConfirmation.decode(confirmationBytes))
        // The confirmation ID is the SHA-256 hex of "FACT_COMMITTED|receiptId|factHash|receiver".
        assertEquals(
            SimpleV1Hash.sha256Hex("FACT_COMMITTED|${fact.receiptId}|${fact.factHash}|$A".toByteArray()),
            confirmation.confirmationId,
        )
        // Copying with another receiver fails, because the stored ID no longer matches the one
        // derived from the fields.
        fails { confirmation.copy(receiverNodeId = B) } // the ID binds the receiver
        // The canonical bytes carry NON_FORWARDED, and any other value there is refused.
        fails { SimpleV1FactCommitConfirmation.decode(confirmationBytes.ascii().replace("NON_FORWARDED", "FORWARDED").toByteArray()) }
        fails { SimpleV1FactCommitConfirmation.decode(confirmationBytes.ascii().replace("C2RS1C", "C2RS1X").toByteArray()) }

        val proof = SimpleV1FieldProbeCommitProof.create(probe().probeHash, B, "evidence-1")
        assertEquals(proof, SimpleV1FieldProbeCommitProof.decode(proof.canonicalBytes()))
        // The proof binds its evidence ID as well, so changing that alone fails.
        fails { proof.copy(durableEvidenceId = "evidence-2") }
        fails { SimpleV1FieldProbeCommitProof.decode(proof.canonicalBytes().ascii().replace("NON_FORWARDED", "FORWARDED").toByteArray()) }
        // Each family has its own prefix, and a proof's bytes under the confirmation prefix are
        // refused.
        fails { SimpleV1FieldProbeCommitProof.decode(proof.canonicalBytes().ascii().replace("C2RS1PC", "C2RS1C").toByteArray()) }
    }

    @Test
    fun recordsMapToTheCoreRecordAndBack() {
        val domain = record.toDomain()
        assertEquals(RecordType.DIRECT_MESSAGE, domain.recordType)
        assertEquals(OperationalEndpoint.Node(NodeId(B)), domain.finalDestination)
        // The wire content hash equals the one the core derives from the mapped record, so both
        // layers agree on identity.
        assertEquals(SimpleV1RecordCanonicalV1.contentHash(domain).value, record.contentHash)
        assertEquals(record, SimpleV1Record.fromDomain(domain))
        // Legacy type names map to the core type; the wire record then carries its wire value.
        val chat = SimpleV1Record.create("rec-0001", A, "SERVER", "CHAT", SimpleV1Bytes.utf8("hello"), 1_000L, 90_000L, 4, 7L)
        assertEquals("direct_message", chat.recordType)
        assertEquals(SimpleV1OperationalEndpoint.Server, chat.finalDestination)
        assertEquals(OperationalEndpoint.Server, chat.toDomain().finalDestination)
        fails { record.copy(recordType = "telegram") }
        fails { record.copy(contentHash = fact.factHash) } // a hash the core does not derive
        // Wire IDs are checked against their own token rules, apart from any core validation.
        fails { record.copy(originNodeId = "node:a") } // core-valid but not a wire token
    }

    @Test
    fun deliveryFactsMapToTheCoreFactAndBack() {
        val domain = fact.toDomain()
        assertEquals(DeliveryFactType.DESTINATION_STORED, domain.factType)
        assertEquals(fact.receiptId, domain.receiptId.value)
        assertEquals(fact, SimpleV1DeliveryFact.fromDomain(domain))

        val core = DeliveryFact.create(
            factType = DeliveryFactType.MISSION_EVENT,
            recordId = domain.recordId,
            contentHash = domain.contentHash,
            issuerNodeId = NodeId(B),
            intendedRecipient = OperationalEndpoint.Server,
            missionRevision = MissionRevisionRef(MissionId("mission-1"), 3),
            committedAt = EpochMillis(6_000L),
        )
        val wire = SimpleV1DeliveryFact.fromDomain(core)
        // The mission reference is split into separate missionId and missionRevision fields on the
        // wire.
        assertEquals("mission-1" to 3L, wire.missionId to wire.missionRevision)
        assertEquals(SimpleV1OperationalEndpoint.Server, wire.intendedRecipient)
        assertEquals(core, wire.toDomain())
        // One past Int.MAX_VALUE is refused because the core revision cannot hold it.
        fails { wire.copy(missionRevision = Int.MAX_VALUE + 1L) }
        // A MISSION_EVENT fact without mission fields is refused.
        fails { wire.copy(missionId = null, missionRevision = null) } // a mission event names its mission
        // A fact given a hash taken from another commit time is refused.
        fails { SimpleV1DeliveryFact.fromDomain(core.copy(committedAt = EpochMillis(7_000L))) .copy(factHash = wire.factHash) }
    }
}
