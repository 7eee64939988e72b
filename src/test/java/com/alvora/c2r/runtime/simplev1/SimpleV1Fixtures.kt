/*
 * Builds the shared Simple V1 objects for the session-guard, subject and wire-codec tests, all in
 * the one session between node-a and node-b. record, fact and probe build the subjects, and data
 * wraps any subject in a DATA frame under the session's route revision, with each default
 * overridable. open builds an OPEN frame with fixed roles. Tests compare frames for equality, so
 * two calls with the same arguments are expected to build equal values.
 */
package com.alvora.c2r.runtime.simplev1

/** Shared Simple V1 test subjects: one session between node-a (requester) and node-b. */
internal object SimpleV1Fixtures {
    const val A = "node-a"
    const val B = "node-b"
    /**
     * The last argument, 3, is the route revision that data() copies into each transfer.
     */
    val session = SimpleV1SessionIdentity(A, B, "boot-aaaa1", "boot-bbbb1", "ticket-0001", 3L)

    /**
     * Defaults give a record from A to B that lives from 1,000 to 90,000 ms, with 4 hops and
     * origin sequence 7. The payload is copied, so a caller's array is not shared.
     */
    fun record(id: String = "rec-0001", payload: ByteArray = "hello".toByteArray(), from: String = A, to: String = B) =
        SimpleV1Record.create(
            recordId = id,
            originNodeId = from,
            finalDestination = SimpleV1OperationalEndpoint.Node(to),
            recordType = "direct_message",
            canonicalPayload = SimpleV1Bytes.copyOf(payload),
            createdAtEpochMillis = 1_000L,
            expiresAtEpochMillis = 90_000L,
            maxHops = 4,
            originSequence = 7L,
        )

    /** The fact the receiver [issuer] commits for [record], addressed back to the sender [to]. */
    fun fact(record: SimpleV1Record, issuer: String = B, to: String = A) = SimpleV1DeliveryFact.create(
        factType = SimpleV1DeliveryFactType.DESTINATION_STORED,
        recordId = record.recordId,
        recordContentHash = record.contentHash,
        issuerNodeId = issuer,
        intendedRecipient = SimpleV1OperationalEndpoint.Node(to),
        committedAtEpochMillis = 5_000L,
    )

    /**
     * The payload depends on the sequence, so probes with different sequences have different
     * hashes.
     */
    fun probe(sequence: Int = 1, from: String = A, to: String = B) =
        SimpleV1FieldProbe.create("session-0001", sequence, "DIRECT", from, to, SimpleV1Bytes.utf8("probe-$sequence"))

    /**
     * transferId is derived from workId, so overriding workId alone also gives a new transfer ID.
     */
    fun data(
        subject: SimpleV1DataSubject,
        workId: String = "work-1",
        transferId: String = "xfer-$workId",
        layer: SimpleV1MessageLayer = SimpleV1MessageLayer.N,
        from: String = A,
        to: String = B,
        hopCount: Int = 0,
    ) = SimpleV1DataFrame(
        session, from, to,
        SimpleV1TransferMetadata(workId, transferId, layer, session.routeRevision, hopCount),
        subject,
    )

    /**
     * The role pair is fixed at NORMAL then GATEWAY, and callers choose only direction and the
     * offered and accepted manifest entries.
     */
    fun open(from: String, to: String, offered: List<SimpleV1ManifestEntry>, accepted: List<SimpleV1ManifestEntry>) =
        SimpleV1OpenFrame(session, from, to, SimpleV1PeerRole.NORMAL, SimpleV1PeerRole.GATEWAY, offered = offered, accepted = accepted)
}
