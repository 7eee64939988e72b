/*
 * Converts Records, DeliveryFacts and FieldProbes into deterministic US-ASCII byte forms and
 * parses those bytes back into objects. Encoders validate their inputs and join the fields with
 * '|'. Records and probes end their header with '|' and append the raw payload, and the header
 * carries the payload length. Delivery facts are entirely printable text with no trailing
 * separator. Each typed decoder checks the size limit, splits the fields, checks the version tag,
 * rebuilds the object, and then requires the ID to match the expected one and the object's
 * canonicalBytes() to equal the input exactly.
 */
package com.alvora.c2r.runtime.simplev1

object SimpleV1CanonicalSubjects {
    /**
     * Version tags are always the first field, and each decoder rejects any tag other than its
     * own.
     */
    private const val RECORD_VERSION = "C2RS1R"
    private const val DELIVERY_FACT_VERSION = "C2RS1F"
    private const val FIELD_PROBE_VERSION = "C2RS1P"
    /**
     * Stands in for a null optional value, and the decoders turn this token back into null.
     */
    private const val ABSENT = "-"

    /**
     * Passes every record field to encodeRecordFields, so encoding a record and encoding loose
     * fields produce the same bytes.
     */
    fun encodeRecord(record: SimpleV1Record): ByteArray = encodeRecordFields(
        recordId = record.recordId,
        originNodeId = record.originNodeId,
        finalDestination = record.finalDestination,
        recordType = record.recordType,
        canonicalPayload = record.canonicalPayload,
        createdAtEpochMillis = record.createdAtEpochMillis,
        expiresAtEpochMillis = record.expiresAtEpochMillis,
        maxHops = record.maxHops,
        originSequence = record.originSequence
    )

    fun encodeRecordFields(
        recordId: String,
        originNodeId: String,
        finalDestination: SimpleV1OperationalEndpoint,
        recordType: String,
        canonicalPayload: SimpleV1Bytes,
        createdAtEpochMillis: Long,
        expiresAtEpochMillis: Long,
        maxHops: Int,
        originSequence: Long?
    ): ByteArray {
        SimpleV1Validation.requireId(recordId, "record ID")
        SimpleV1Validation.requireNodeId(originNodeId, "record origin node ID")
        SimpleV1Validation.requireType(recordType, "record type")
        // On decode, the determinism check re-encodes through these same rules, so a body that
        // breaks any of them is also rejected there.
        require(createdAtEpochMillis > 0) {
            "record creation time must be positive"
        }
        require(expiresAtEpochMillis > createdAtEpochMillis) {
            "record expiry must be after creation"
        }
        require(maxHops in 1..SimpleV1ProtocolLimits.MAX_HOPS) {
            "record max hops is invalid"
        }
        // Null is allowed and is written as ABSENT. Zero and negative values are refused.
        require(originSequence == null || originSequence > 0) {
            "record origin sequence must be positive"
        }
        // This early check on the payload alone runs before the header is built, and the check
        // after the header covers the header and payload together.
        require(canonicalPayload.size <= SimpleV1ProtocolLimits.MAX_DATA_BODY_BYTES) {
            "record payload is too large"
        }
        // Example header: "C2RS1R|r1|n1|<dest>|t|1000|2000|3|-|5|" followed by 5 payload bytes.
        // The postfix '|' ends the tenth field, so the payload itself may contain '|' or any other
        // byte.
        val header = listOf(
            RECORD_VERSION,
            recordId,
            originNodeId,
            finalDestination.canonicalValue,
            recordType,
            createdAtEpochMillis.toString(),
            expiresAtEpochMillis.toString(),
            maxHops.toString(),
            originSequence?.toString() ?: ABSENT,
            canonicalPayload.size.toString()
        ).joinToString("|", postfix = "|").toByteArray(Charsets.US_ASCII)
        require(
            header.size + canonicalPayload.size <=
                SimpleV1ProtocolLimits.MAX_DATA_BODY_BYTES
        ) {
            "record canonical body is too large"
        }
        // ByteArray plus allocates a new array that holds the header followed by the payload.
        return header + canonicalPayload.copyBytes()
    }

    /**
     * The content hash comes from the caller and is attached as given, without being computed from
     * these bytes.
     */
    fun decodeRecord(
        canonical: ByteArray,
        expectedRecordId: String,
        expectedContentHash: String
    ): SimpleV1Record {
        require(canonical.size <= SimpleV1ProtocolLimits.MAX_DATA_BODY_BYTES) {
            "record canonical body is too large"
        }
        val (fields, payload) =
            decodeLengthPrefixedRecord(canonical)
        require(fields[0] == RECORD_VERSION) {
            "unsupported canonical Record"
        }
        // The payload is everything after the tenth '|', so this check rejects a body with bytes
        // added or removed after the header.
        require(fields[9].toCanonicalInt("record payload length") == payload.size) {
            "record payload length mismatch"
        }
        val record = SimpleV1Record(
            recordId = fields[1],
            contentHash = expectedContentHash,
            originNodeId = fields[2],
            finalDestination = SimpleV1OperationalEndpoint
                .fromCanonicalValue(fields[3]),
            recordType = fields[4],
            canonicalPayload = SimpleV1Bytes.copyOf(payload),
            createdAtEpochMillis = fields[5].toCanonicalLong(
                "record creation time"
            ),
            expiresAtEpochMillis = fields[6].toCanonicalLong(
                "record expiry time"
            ),
            maxHops = fields[7].toCanonicalInt("record max hops"),
            originSequence = fields[8].takeUnless { it == ABSENT }
                ?.toCanonicalLong("record origin sequence")
        )
        // The ID must match the one the caller expects, not just be well formed.
        require(record.recordId == expectedRecordId) {
            "DATA Record ID does not match canonical Record"
        }
        // Re-encoding must reproduce the input byte for byte, so any alternate spelling of a field
        // fails here even when it parsed.
        require(record.canonicalBytes().contentEquals(canonical)) {
            "Record canonical bytes are not deterministic"
        }
        return record
    }

    fun encodeDeliveryFact(fact: SimpleV1DeliveryFact): ByteArray =
        encodeDeliveryFactFields(
            SimpleV1DeliveryFactFields(
                receiptId = fact.receiptId,
                factType = fact.factType,
                recordId = fact.recordId,
                recordContentHash = fact.recordContentHash,
                issuerNodeId = fact.issuerNodeId,
                intendedRecipient = fact.intendedRecipient,
                missionId = fact.missionId,
                missionRevision = fact.missionRevision,
                committedAtEpochMillis = fact.committedAtEpochMillis
            )
        )

    /**
     * Fields are not validated here and have no length prefix. A '|' inside any field adds extra
     * fields, and decodeAsciiFields then rejects the body on field count.
     */
    fun encodeDeliveryFactFields(
        fields: SimpleV1DeliveryFactFields
    ): ByteArray =
        listOf(
            DELIVERY_FACT_VERSION,
            fields.receiptId,
            fields.factType.name,
            fields.recordId,
            fields.recordContentHash,
            fields.issuerNodeId,
            fields.intendedRecipient.canonicalValue,
            fields.missionId ?: ABSENT,
            fields.missionRevision?.toString() ?: ABSENT,
            fields.committedAtEpochMillis.toString()
        ).joinToString("|").toByteArray(Charsets.US_ASCII)

    fun decodeDeliveryFact(
        canonical: ByteArray,
        expectedReceiptId: String,
        expectedFactHash: String
    ): SimpleV1DeliveryFact {
        require(
            canonical.size <= SimpleV1ProtocolLimits.MAX_DATA_BODY_BYTES
        ) {
            "delivery fact canonical body is too large"
        }
        // The count is exactly ten, and the separators are the nine '|' characters between fields.
        val fields = decodeAsciiFields(
            canonical,
            10,
            "canonical DeliveryFact"
        )
        require(fields[0] == DELIVERY_FACT_VERSION) {
            "unsupported canonical DeliveryFact"
        }
        // Optional mission fields become null when they hold ABSENT. A mission revision, when
        // present, must be a canonical integer.
        val fact = SimpleV1DeliveryFact(
            receiptId = fields[1],
            factHash = expectedFactHash,
            factType = fields[2].toEnum("delivery fact type"),
            recordId = fields[3],
            recordContentHash = fields[4],
            issuerNodeId = fields[5],
            intendedRecipient = SimpleV1OperationalEndpoint
                .fromCanonicalValue(fields[6]),
            missionId = fields[7].takeUnless { it == ABSENT },
            missionRevision = fields[8].takeUnless { it == ABSENT }
                ?.toCanonicalLong("mission revision"),
            committedAtEpochMillis = fields[9].toCanonicalLong(
                "delivery fact commit time"
            )
        )
        require(fact.receiptId == expectedReceiptId) {
            "DATA DeliveryFact ID does not match canonical DeliveryFact"
        }
        // Catches values that parse but would be written differently, such as an endpoint whose
        // canonical value differs from the text it was parsed from.
        require(fact.canonicalBytes().contentEquals(canonical)) {
            "DeliveryFact canonical bytes are not deterministic"
        }
        return fact
    }

    /**
     * Takes the expected receipt ID from the bytes themselves and uses the SHA-256 hex of the
     * whole body as the fact hash, so the ID comparison only confirms the parse. The fields are
     * split twice, once here and once inside the three-argument overload.
     */
    fun decodeDeliveryFact(canonical: ByteArray): SimpleV1DeliveryFact {
        val fields = decodeAsciiFields(
            canonical,
            10,
            "canonical DeliveryFact"
        )
        return decodeDeliveryFact(
            canonical = canonical,
            expectedReceiptId = fields[1],
            expectedFactHash = SimpleV1Hash.sha256Hex(canonical)
        )
    }
    fun encodeFieldProbe(probe: SimpleV1FieldProbe): ByteArray =
        encodeFieldProbeFields(
            SimpleV1FieldProbeFields(
                probeId = probe.probeId,
                testSessionId = probe.testSessionId,
                sequence = probe.sequence,
                modePathToken = probe.modePathToken,
                originNodeId = probe.originNodeId,
                targetNodeId = probe.targetNodeId,
                payload = probe.payload,
                payloadHash = probe.payloadHash
            )
        )

    fun encodeFieldProbeFields(fields: SimpleV1FieldProbeFields): ByteArray {
        SimpleV1Validation.requireHash(fields.probeId, "field probe ID")
        SimpleV1Validation.requireId(fields.testSessionId, "field test session ID", 8)
        // Probe sequence numbers are limited to 1 through 100, inclusive.
        require(fields.sequence in 1..100) {
            "field probe sequence must be in 1..100"
        }
        SimpleV1Validation.requireType(fields.modePathToken, "field probe mode/path")
        SimpleV1Validation.requireNodeId(fields.originNodeId, "field probe origin node ID")
        SimpleV1Validation.requireNodeId(fields.targetNodeId, "field probe target node ID")
        // A probe addressed to its own origin node is refused.
        require(fields.originNodeId != fields.targetNodeId) {
            "field probe origin and target node IDs must differ"
        }
        require(fields.payload.size <= SimpleV1ProtocolLimits.MAX_FIELD_PROBE_PAYLOAD_BYTES) {
            "field probe payload is too large"
        }
        SimpleV1Validation.requireHash(fields.payloadHash, "field probe payload hash")
        // The hash is recomputed over the payload bytes, so a hash field that is well formed but
        // wrong is refused.
        require(
            SimpleV1Hash.sha256Hex(fields.payload.copyBytes()) ==
                fields.payloadHash
        ) {
            "field probe payload hash does not match payload bytes"
        }
        // Nine fields, each ending with '|', followed by the raw payload.
        val header = listOf(
            FIELD_PROBE_VERSION,
            fields.probeId,
            fields.testSessionId,
            fields.sequence.toString(),
            fields.modePathToken,
            fields.originNodeId,
            fields.targetNodeId,
            fields.payloadHash,
            fields.payload.size.toString()
        ).joinToString("|", postfix = "|").toByteArray(Charsets.US_ASCII)
        require(
            header.size + fields.payload.size <=
                SimpleV1ProtocolLimits.MAX_DATA_BODY_BYTES
        ) {
            "field probe canonical body is too large"
        }
        return header + fields.payload.copyBytes()
    }

    /**
     * The probe hash comes from the caller, and the payload hash is read from the header, not
     * computed here.
     */
    fun decodeFieldProbe(
        canonical: ByteArray,
        expectedProbeId: String,
        expectedProbeHash: String
    ): SimpleV1FieldProbe {
        require(canonical.size <= SimpleV1ProtocolLimits.MAX_DATA_BODY_BYTES) {
            "field probe canonical body is too large"
        }
        val (fields, payload) = decodeLengthPrefixedFieldProbe(canonical)
        require(fields[0] == FIELD_PROBE_VERSION) {
            "unsupported canonical FieldProbe"
        }
        // Compares the declared length with the bytes found after the ninth '|'.
        require(
            fields[8].toCanonicalInt("field probe payload length") ==
                payload.size
        ) {
            "field probe payload length mismatch"
        }
        val probe = SimpleV1FieldProbe(
            probeId = fields[1],
            probeHash = expectedProbeHash,
            testSessionId = fields[2],
            sequence = fields[3].toCanonicalInt("field probe sequence"),
            modePathToken = fields[4],
            originNodeId = fields[5],
            targetNodeId = fields[6],
            payload = SimpleV1Bytes.copyOf(payload),
            payloadHash = fields[7]
        )
        require(probe.probeId == expectedProbeId) {
            "DATA FieldProbe ID does not match canonical FieldProbe"
        }
        require(probe.canonicalBytes().contentEquals(canonical)) {
            "FieldProbe canonical bytes are not deterministic"
        }
        return probe
    }

    /**
     * Public helper for the all-text delivery fact format. Only bytes 0x20 through 0x7e pass, so
     * tabs, newlines and any byte above 0x7e are refused.
     */
    fun decodeAsciiFields(
        canonical: ByteArray,
        expectedFields: Int,
        label: String
    ): List<String> {
        require(canonical.size <= SimpleV1ProtocolLimits.MAX_DATA_BODY_BYTES) {
            "$label is too large"
        }
        require(canonical.all { it.toInt() in 0x20..0x7e }) {
            "$label contains non-ASCII or control bytes"
        }
        // split keeps empty strings, so "a||b" yields three fields and a trailing '|' yields an
        // empty last field, both of which count toward expectedFields.
        val fields = String(canonical, Charsets.US_ASCII).split('|')
        require(fields.size == expectedFields) {
            "$label has an unexpected field count"
        }
        return fields
    }

    // Reads the ten '|'-terminated header fields; everything after them is the raw payload.
    private fun decodeLengthPrefixedRecord(canonical: ByteArray):
        Pair<List<String>, ByteArray> {
        val fields = mutableListOf<String>()
        var fieldStart = 0
        // Scans byte by byte. Each '|' closes the current token, and tokens are checked for
        // printable ASCII only inside the header.
        for (index in canonical.indices) {
            if (canonical[index] != '|'.code.toByte()) continue
            val token = canonical.copyOfRange(fieldStart, index)
            require(token.all { it.toInt() in 0x20..0x7e }) {
                "Record canonical header contains non-ASCII or control bytes"
            }
            fields.add(String(token, Charsets.US_ASCII))
            fieldStart = index + 1
            // Returning at the tenth separator means any '|' bytes in the payload are never
            // treated as separators.
            if (fields.size == 10) {
                return fields to canonical.copyOfRange(fieldStart, canonical.size)
            }
        }
        // Reached when fewer than ten '|' bytes appear anywhere in the body, including when the
        // body is empty.
        throw IllegalArgumentException("Record canonical header is incomplete")
    }

    // Reads the nine '|'-terminated header fields; everything after them is the raw payload.
    private fun decodeLengthPrefixedFieldProbe(canonical: ByteArray):
        Pair<List<String>, ByteArray> {
        val fields = mutableListOf<String>()
        var fieldStart = 0
        // Same scan as the Record reader, but it stops after nine header fields.
        for (index in canonical.indices) {
            if (canonical[index] != '|'.code.toByte()) continue
            val token = canonical.copyOfRange(fieldStart, index)
            require(token.all { it.toInt() in 0x20..0x7e }) {
                "FieldProbe canonical header contains non-ASCII or control bytes"
            }
            fields.add(String(token, Charsets.US_ASCII))
            fieldStart = index + 1
            if (fields.size == 9) {
                return fields to canonical.copyOfRange(fieldStart, canonical.size)
            }
        }
        // Thrown when the body holds fewer than nine '|' bytes.
        throw IllegalArgumentException("FieldProbe canonical header is incomplete")
    }

    /**
     * The round trip rejects leading zeros, a plus sign and "-0". For example, "007" parses to 7,
     * but "7" differs from "007", so it fails.
     */
    private fun String.toCanonicalLong(label: String): Long {
        val value = toLongOrNull()
            ?: throw IllegalArgumentException("$label is not an integer")
        require(value.toString() == this) {
            "$label is not canonically encoded"
        }
        return value
    }

    /**
     * Same round-trip rule for Int. Text beyond the Int range fails toIntOrNull and is reported as
     * not an integer.
     */
    private fun String.toCanonicalInt(label: String): Int {
        val value = toIntOrNull()
            ?: throw IllegalArgumentException("$label is not an integer")
        require(value.toString() == this) {
            "$label is not canonically encoded"
        }
        return value
    }

    /**
     * Matches the enum constant's name exactly and case-sensitively, so "delivered" does not match
     * a constant named DELIVERED.
     */
    private inline fun <reified T : Enum<T>> String.toEnum(label: String): T =
        enumValues<T>().firstOrNull { it.name == this }
            ?: throw IllegalArgumentException("$label is invalid")
}
