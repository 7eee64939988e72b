/*
 * Converts protocol frames to and from single text lines of printable ASCII ending in LF, with
 * fields separated by '|'. Every frame starts with the same ten session fields and then adds
 * fields for its family: OPEN, DATA, ACK or CLOSE. Binary bodies travel as lowercase hex, and OPEN
 * manifests as nested ';' and ',' lists. readFrame collects bytes up to LF and hands them to
 * decodeLine. decodeLine splits the line, checks the field count, builds the frame, then
 * re-encodes it and rejects the line unless the result matches exactly, so only one spelling of
 * each frame is accepted.
 */
package com.alvora.c2r.runtime.simplev1

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets

/** Strict canonical codec for the V1 LF-terminated wire. */
object SimpleV1WireCodec {
    private const val absent = "-"
    /**
     * Field counts include the ten shared fields: OPEN adds 12 to reach 22, DATA adds 9 to reach
     * 19, ACK adds 8 to reach 18, and CLOSE adds 2 to reach 12.
     */
    private const val OPEN_FIELD_COUNT: Int = 22
    private const val DATA_FIELD_COUNT: Int = 19
    private const val ACK_FIELD_COUNT: Int = 18
    private const val CLOSE_FIELD_COUNT: Int = 12
    private const val COMMON_FIELD_COUNT: Int = 10

    /** Encodes one bounded frame as a single printable-ASCII line followed by LF. */
    fun encode(frame: SimpleV1Frame): String {
        val line = when (frame) {
            is SimpleV1OpenFrame -> encodeOpen(frame)
            is SimpleV1DataFrame -> encodeData(frame)
            is SimpleV1AckFrame -> encodeAck(frame)
            is SimpleV1CloseFrame -> encodeClose(frame)
        }
        // The ASCII check runs first, so that line.length is exactly the byte count in the size
        // check below; the +1 there counts the LF.
        require(line.all { it.isWireAscii() }) {
            "Simple V1 frame contains non-ASCII or control characters"
        }
        require(line.length + 1 <= maximumFrameBytes(frame.family)) {
            "${frame.family} frame exceeds its byte limit"
        }
        return "$line\n"
    }

    /** Decodes one complete unwrapped LF-terminated line without the terminator. */
    fun decodeLine(line: String): SimpleV1Frame {
        // Only the data-frame limit can be applied before the family is known, so it runs here to
        // bound the cost of splitting. The family's own limit follows once the second field has
        // been read.
        require(line.none { it == '\r' || it == '\n' }) {
            "Simple V1 decoder accepts exactly one unterminated line"
        }
        require(line.length + 1 <= SimpleV1ProtocolLimits.MAX_DATA_FRAME_BYTES) {
            "Simple V1 frame exceeds the absolute byte limit"
        }
        require(line.all { it.isWireAscii() }) {
            "Simple V1 frame contains non-ASCII or control characters"
        }
        // With limit 3, a line such as "|OPEN|rest" splits into "", "OPEN" and the remainder. The
        // leading field must be empty, so the line must begin with '|'.
        val versionAndRest = line.split('|', limit = 3)
        require(versionAndRest.size == 3 && versionAndRest[0] == "") {
            "unsupported Simple V1 frame version"
        }
        val family = versionAndRest[1].toEnum<SimpleV1FrameFamily>("frame family")
        require(line.length + 1 <= maximumFrameBytes(family)) {
            "$family frame exceeds its byte limit"
        }
        // Empty fields are kept by split, so the list length matches the encoder's field count
        // exactly, and each family decoder checks that count.
        val decoded = line.split('|')
        val frame = when (family) {
            SimpleV1FrameFamily.OPEN -> decodeOpen(decoded)
            SimpleV1FrameFamily.DATA -> decodeData(decoded)
            SimpleV1FrameFamily.ACK -> decodeAck(decoded)
            SimpleV1FrameFamily.CLOSE -> decodeClose(decoded)
        }
        // Every other way of writing the same frame is rejected here. For example, a manifest
        // listed out of canonicalKey order decodes fine but re-encodes sorted, so the text
        // differs. A frame that encode itself refuses also fails at this point.
        require(encode(frame).dropLast(1) == line) {
            "Simple V1 frame is not canonically encoded"
        }
        return frame
    }

    /**
     * Reads one bounded V1 frame up to its LF terminator. CR and any other
     * control or non-ASCII byte is rejected.
     */
    @Throws(IOException::class)
    fun readFrame(input: InputStream): SimpleV1Frame {
        // Each accepted byte is checked to be in 0x20..0x7E before it is stored, so the US_ASCII
        // conversion below maps bytes to chars one for one.
        val output = ByteArrayOutputStream(512)
        // If the buffer reaches the data-frame limit before an LF arrives, the loop exits and
        // throws. A line of at most limit minus 1 bytes plus its LF is accepted, which matches the
        // +1 check in decodeLine. Bytes after the LF are left unread in the stream.
        while (output.size() < SimpleV1ProtocolLimits.MAX_DATA_FRAME_BYTES) {
            val value = input.read()
            // A return value of -1 means end of stream, so an unterminated final line is an error,
            // not a frame.
            require(value >= 0) { "Simple V1 frame ended before LF" }
            if (value == 0x0A) {
                return decodeLine(output.toByteArray().toString(StandardCharsets.US_ASCII))
            }
            require(value != 0x0D) { "Simple V1 frame contains CR" }
            require(value in 0x20..0x7E) { "Simple V1 frame contains non-ASCII or control bytes" }
            output.write(value)
        }
        throw IllegalArgumentException("Simple V1 frame exceeds the absolute byte limit")
    }

    /** Encoded ASCII bytes including the terminal LF. */
    fun encodedSizeBytes(frame: SimpleV1Frame): Int = encode(frame).toByteArray(StandardCharsets.US_ASCII).size

    /**
     * The manifest counts are written before the manifests, so the decoder can check the number of
     * entries it splits out.
     */
    private fun encodeOpen(frame: SimpleV1OpenFrame): String = (commonFields(frame) + listOf(
        frame.requesterRole.name,
        frame.targetRole.name,
        frame.limits.maxDataItems.toString(),
        frame.limits.maxDataBytes.toString(),
        frame.limits.maxSessionMillis.toString(),
        frame.limits.maxControlFrameBytes.toString(),
        frame.limits.maxDataBodyBytes.toString(),
        frame.limits.ackDeadlineMillis.toString(),
        frame.offered.size.toString(),
        frame.offered.encodeManifest(),
        frame.accepted.size.toString(),
        frame.accepted.encodeManifest()
    )).joinToString("|")

    private fun decodeOpen(fields: List<String>): SimpleV1OpenFrame {
        require(fields.size == OPEN_FIELD_COUNT) { "OPEN has an unexpected field count" }
        val common = decodeCommon(fields, SimpleV1FrameFamily.OPEN)
        // The counts at 18 and 20 are parsed first because decodeManifest needs them to validate
        // the manifest strings at 19 and 21.
        val offeredCount = fields[18].toCanonicalInt("OPEN offered count")
        val acceptedCount = fields[20].toCanonicalInt("OPEN accepted count")
        return SimpleV1OpenFrame(
            session = common.session,
            senderNodeId = common.senderNodeId,
            actualPeerNodeId = common.actualPeerNodeId,
            requesterRole = fields[10].toEnum("requester role"),
            targetRole = fields[11].toEnum("target role"),
            limits = SimpleV1WireLimits(
                maxDataItems = fields[12].toCanonicalInt("OPEN DATA item limit"),
                maxDataBytes = fields[13].toCanonicalInt("OPEN DATA byte limit"),
                maxSessionMillis = fields[14].toCanonicalLong("OPEN session limit"),
                maxControlFrameBytes = fields[15].toCanonicalInt("OPEN control limit"),
                maxDataBodyBytes = fields[16].toCanonicalInt("OPEN DATA body limit"),
                ackDeadlineMillis = fields[17].toCanonicalLong("OPEN ACK deadline")
            ),
            offered = fields[19].decodeManifest(offeredCount, "offered"),
            accepted = fields[21].decodeManifest(acceptedCount, "accepted")
        )
    }

    /**
     * The subject body is written as the lowercase hex of its canonical bytes, so 3 bytes become 6
     * characters.
     */
    private fun encodeData(frame: SimpleV1DataFrame): String = (commonFields(frame) + listOf(
        frame.transfer.workId,
        frame.transfer.transferId,
        frame.transfer.layer.name,
        frame.transfer.routeRevision.toString(),
        frame.transfer.hopCount.toString(),
        frame.subject.subjectType.name,
        frame.subject.subjectId,
        frame.subject.subjectHash,
        frame.subject.canonicalBytes().toLowerHex()
    )).joinToString("|")

    private fun decodeData(fields: List<String>): SimpleV1DataFrame {
        require(fields.size == DATA_FIELD_COUNT) { "DATA has an unexpected field count" }
        val common = decodeCommon(fields, SimpleV1FrameFamily.DATA)
        // The subject ID and hash are checked before the body is decoded, and are then passed to
        // the subject decoder as the values it is expected to match.
        val subjectType = fields[15].toEnum<SimpleV1SubjectType>("DATA subject type")
        val subjectId = fields[16]
        val subjectHash = fields[17]
        SimpleV1Validation.requireId(subjectId, "DATA subject ID")
        SimpleV1Validation.requireHash(subjectHash, "DATA subject hash")
        // The body is capped at MAX_DATA_BODY_BYTES of decoded bytes, which means twice that many
        // hex characters.
        val canonicalBytes = fields[18].lowerHexToBytes(SimpleV1ProtocolLimits.MAX_DATA_BODY_BYTES, "DATA canonical body")
        val subject = when (subjectType) {
            SimpleV1SubjectType.RECORD -> SimpleV1CanonicalSubjects.decodeRecord(
                canonicalBytes,
                expectedRecordId = subjectId,
                expectedContentHash = subjectHash
            )
            SimpleV1SubjectType.DELIVERY_FACT -> {
                val fact = SimpleV1CanonicalSubjects.decodeDeliveryFact(
                    canonicalBytes,
                    expectedReceiptId = subjectId,
                    expectedFactHash = subjectHash
                )
                // Only the DeliveryFact branch also checks here that the SHA-256 of the exact wire
                // bytes equals the subject hash field.
                require(SimpleV1Hash.sha256Hex(canonicalBytes) == subjectHash) {
                    "DATA DeliveryFact hash does not match canonical wire bytes"
                }
                fact
            }
            SimpleV1SubjectType.FIELD_PROBE -> SimpleV1CanonicalSubjects.decodeFieldProbe(
                canonicalBytes,
                expectedProbeId = subjectId,
                expectedProbeHash = subjectHash
            )
        }
        return SimpleV1DataFrame(
            session = common.session,
            senderNodeId = common.senderNodeId,
            actualPeerNodeId = common.actualPeerNodeId,
            transfer = SimpleV1TransferMetadata(
                workId = fields[10],
                transferId = fields[11],
                layer = fields[12].toEnum("DATA message layer"),
                routeRevision = fields[13].toCanonicalLong("DATA route revision"),
                hopCount = fields[14].toCanonicalInt("DATA hop count")
            ),
            subject = subject
        )
    }

    private fun encodeAck(frame: SimpleV1AckFrame): String {
        // The commit subtype selects both the kind name written on the wire and the bytes sent.
        // decodeAck reverses this mapping through AckCommitKind.
        val (commitKind, canonicalCommit) = when (val commit = frame.commit) {
            is SimpleV1RecordCommit -> AckCommitKind.RECORD_FACT to commit.committedFact.canonicalBytes()
            is SimpleV1DeliveryFactCommit -> AckCommitKind.FACT_CONFIRMATION to commit.confirmation.canonicalBytes()
            is SimpleV1FieldProbeCommit -> AckCommitKind.FIELD_PROBE_COMMITTED to commit.proof.canonicalBytes()
        }
        return (commonFields(frame) + listOf(
            frame.correlation.workId,
            frame.correlation.transferId,
            frame.correlation.subjectType.name,
            frame.correlation.subjectId,
            frame.correlation.subjectHash,
            frame.correlation.layer.name,
            commitKind.name,
            canonicalCommit.toLowerHex()
        )).joinToString("|")
    }

    private fun decodeAck(fields: List<String>): SimpleV1AckFrame {
        require(fields.size == ACK_FIELD_COUNT) { "ACK has an unexpected field count" }
        val common = decodeCommon(fields, SimpleV1FrameFamily.ACK)
        val correlation = SimpleV1AckCorrelation(
            workId = fields[10],
            transferId = fields[11],
            subjectType = fields[12].toEnum("ACK subject type"),
            subjectId = fields[13],
            subjectHash = fields[14],
            layer = fields[15].toEnum("ACK message layer")
        )
        // The commit body is limited to 16384 decoded bytes, which is 32768 hex characters.
        val commitBytes = fields[17].lowerHexToBytes(16384, "ACK commit body")
        // The kind field at index 16 picks which decoder reads the bytes at index 17. An unknown
        // name fails in toEnum.
        val commit = when (fields[16].toEnum<AckCommitKind>("ACK commit kind")) {
            AckCommitKind.RECORD_FACT -> SimpleV1RecordCommit(
                SimpleV1CanonicalSubjects.decodeDeliveryFact(commitBytes)
            )
            AckCommitKind.FACT_CONFIRMATION -> SimpleV1DeliveryFactCommit(
                SimpleV1FactCommitConfirmation.decode(commitBytes)
            )
            AckCommitKind.FIELD_PROBE_COMMITTED -> SimpleV1FieldProbeCommit(
                SimpleV1FieldProbeCommitProof.decode(commitBytes)
            )
        }
        return SimpleV1AckFrame(
            session = common.session,
            senderNodeId = common.senderNodeId,
            actualPeerNodeId = common.actualPeerNodeId,
            correlation = correlation,
            commit = commit
        )
    }

    /**
     * A null reasonCode is written as the absent marker, and decodeClose turns that marker back
     * into null.
     */
    private fun encodeClose(frame: SimpleV1CloseFrame): String = (commonFields(frame) + listOf(
        frame.status.name,
        frame.reasonCode ?: absent
    )).joinToString("|")

    private fun decodeClose(fields: List<String>): SimpleV1CloseFrame {
        require(fields.size == CLOSE_FIELD_COUNT) { "CLOSE has an unexpected field count" }
        val common = decodeCommon(fields, SimpleV1FrameFamily.CLOSE)
        return SimpleV1CloseFrame(
            session = common.session,
            senderNodeId = common.senderNodeId,
            actualPeerNodeId = common.actualPeerNodeId,
            status = fields[10].toEnum("CLOSE status"),
            reasonCode = fields[11].takeIf { it != absent }
        )
    }

    /**
     * The first entry is empty, so every encoded line begins with '|'. Indices 2 to 7 carry the
     * session binding, and 8 and 9 carry the sender and actual peer.
     */
    private fun commonFields(frame: SimpleV1Frame): List<String> = listOf(
        "",
        frame.family.name,
        frame.session.requesterNodeId,
        frame.session.targetNodeId,
        frame.session.requesterBootId,
        frame.session.targetBootId,
        frame.session.ticket,
        frame.session.routeRevision.toString(),
        frame.senderNodeId,
        frame.actualPeerNodeId
    )

    private fun decodeCommon(
        fields: List<String>,
        expectedFamily: SimpleV1FrameFamily
    ): DecodedCommon {
        // The family decoders have already checked exact counts. This check and the two below
        // still apply because this method reads fields[0] to fields[9] directly.
        require(fields.size >= COMMON_FIELD_COUNT) {
            "$expectedFamily is missing its session binding"
        }
        require(fields[0] == "") { "unsupported Simple V1 frame version" }
        // This repeats the family check from decodeLine because each decoder is handed only the
        // split list and must not read a frame of another family.
        require(fields[1] == expectedFamily.name) { "Simple V1 frame family mismatch" }
        return DecodedCommon(
            session = SimpleV1SessionIdentity(
                requesterNodeId = fields[2],
                targetNodeId = fields[3],
                requesterBootId = fields[4],
                targetBootId = fields[5],
                ticket = fields[6],
                routeRevision = fields[7].toCanonicalLong("session route revision")
            ),
            senderNodeId = fields[8],
            actualPeerNodeId = fields[9]
        )
    }

    private fun List<SimpleV1ManifestEntry>.encodeManifest(): String {
        // Entries are sorted by canonicalKey, so the same set of entries always gives the same
        // text. The canonical check in decodeLine relies on this.
        val encoded = sortedBy { it.canonicalKey }.joinToString(";") { entry ->
            listOf(
                entry.workId,
                entry.subjectType.name,
                entry.subjectId,
                entry.subjectHash,
                entry.layer.name
            ).joinToString(",")
        }
        // An empty manifest would otherwise be an empty field, so it is written as the absent
        // marker. decodeManifest requires that marker exactly when the count is 0.
        return encoded.ifEmpty { absent }
    }

    private fun String.decodeManifest(
        declaredCount: Int,
        label: String
    ): List<SimpleV1ManifestEntry> {
        // The count is range-checked before anything is split, so negative or oversized counts are
        // rejected up front.
        require(declaredCount in 0..SimpleV1ProtocolLimits.MAX_MANIFEST_ITEMS) { "OPEN $label manifest count is out of bounds" }
        if (declaredCount == 0) {
            require(this == absent) { "empty OPEN $label manifest must use the canonical sentinel" }
            return emptyList()
        }
        require(this != absent) { "OPEN $label manifest is missing" }
        val encodedEntries = split(';')
        // For example, a count of 2 with "a,...;b,..." passes, while a count of 2 with a single
        // entry fails. Each entry must then have exactly five comma-separated fields.
        require(encodedEntries.size == declaredCount) { "OPEN $label manifest count mismatch" }
        return encodedEntries.map { encoded ->
            val fields = encoded.split(',')
            require(fields.size == 5) {
                "OPEN $label manifest entry has an unexpected field count"
            }
            SimpleV1ManifestEntry(
                workId = fields[0],
                subjectType = fields[1].toEnum("manifest subject type"),
                subjectId = fields[2],
                subjectHash = fields[3],
                layer = fields[4].toEnum("manifest message layer")
            )
        }
    }

    /**
     * OPEN, ACK and CLOSE share the control-frame limit, and only DATA uses the data-frame limit.
     * Both limits include the LF.
     */
    private fun maximumFrameBytes(family: SimpleV1FrameFamily): Int = when (family) {
        SimpleV1FrameFamily.OPEN,
        SimpleV1FrameFamily.ACK,
        SimpleV1FrameFamily.CLOSE -> SimpleV1ProtocolLimits.MAX_CONTROL_FRAME_BYTES
        SimpleV1FrameFamily.DATA -> SimpleV1ProtocolLimits.MAX_DATA_FRAME_BYTES
    }

    private fun String.toCanonicalLong(label: String): Long {
        val value = requireNotNull(toLongOrNull()) { "$label is not an integer" }
        // Parsing followed by printing rejects other spellings of the same number. For example,
        // "007" parses to 7 but prints as "7", and "-0" prints as "0", so both are refused.
        require(value.toString() == this) { "$label is not canonically encoded" }
        return value
    }

    private fun String.toCanonicalInt(label: String): Int {
        val value = requireNotNull(toIntOrNull()) { "$label is not an integer" }
        require(value.toString() == this) { "$label is not canonically encoded" }
        return value
    }

    /**
     * The match is by exact, case-sensitive enum name, so "open" does not match OPEN.
     */
    private inline fun <reified T : Enum<T>> String.toEnum(label: String): T =
        enumValues<T>().firstOrNull { it.name == this }
            ?: throw IllegalArgumentException("$label is invalid")

    /**
     * With %02x, a Java Byte formats as unsigned, so -1 becomes "ff" and 10 becomes "0a".
     */
    private fun ByteArray.toLowerHex(): String = joinToString("") { "%02x".format(it) }

    /**
     * The checks run in order: even length first, then the decoded size (length / 2) against
     * maxBytes before any allocation, then lowercase only. For example, "0aff" gives the bytes
     * 0x0a and 0xff, while "0AFF" is rejected.
     */
    private fun String.lowerHexToBytes(maxBytes: Int, label: String): ByteArray {
        require(length % 2 == 0) { "$label hex has odd length" }
        require(length / 2 <= maxBytes) { "$label is too large" }
        require(all { it in '0'..'9' || it in 'a'..'f' }) { "$label is not lowercase hex" }
        return ByteArray(length / 2) { index ->
            substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }

    /**
     * This covers space through tilde, which excludes CR, LF, tab, other control characters and
     * everything above 0x7E.
     */
    private fun Char.isWireAscii(): Boolean = this in '\u0020'..'\u007E'

    /**
     * Holds the shared session fields parsed by decodeCommon until each family decoder copies them
     * into its own frame.
     */
    private data class DecodedCommon(
        val session: SimpleV1SessionIdentity,
        val senderNodeId: String,
        val actualPeerNodeId: String
    )

    /**
     * Only the names of these constants are written to the ACK commit kind field, so renaming one
     * changes the wire format.
     */
    private enum class AckCommitKind {
        RECORD_FACT,
        FACT_CONFIRMATION,
        FIELD_PROBE_COMMITTED
    }
}
