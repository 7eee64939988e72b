/*
 * Converts direct-message frames to and from a single pipe-separated text line, applying the same
 * checks in both directions. encode runs validate before it builds the line. decode splits the
 * line into eight fields, rebuilds the frame and runs validate again. Free-text fields travel as
 * lowercase UTF-8 hex, and identifiers must already be restricted tokens. Every failure is an
 * IllegalArgumentException, raised either by require or by valueOf, toInt or toLong.
 */
package com.alvora.c2r.runtime

object PrototypeDirectMessageCodec {
    const val VERSION = "C2RMSG1"
    const val MAX_BODY_BYTES = 2048
    const val MAX_LABEL_BYTES = 64
    const val MAX_RELAY_HOPS = 4
    /**
     * This caps the raw line before it is split. A maximum body needs 4,096 hex characters and a
     * maximum label needs 128, so the limit leaves room for the remaining fields.
     */
    const val MAX_FRAME_CHARS = 5_000

    private const val FIELD_COUNT = 8

    // One line: version|type|sender|hex(label)|sentAt|messageId|hops|hex(body)
    fun encode(frame: PrototypeDirectMessageFrame): String {
        validate(frame)
        // The output ends with a newline, but decode rejects any newline, so callers must strip
        // the terminator before decoding.
        return listOf(
            VERSION,
            frame.type.name,
            frame.senderNodeId,
            frame.senderLabel.toHexUtf8(),
            frame.sentAtEpochMillis.toString(),
            frame.messageId,
            frame.hopCount.toString(),
            frame.body.toHexUtf8()
        ).joinToString(separator = "|", postfix = "\n")
    }

    fun decode(line: String): PrototypeDirectMessageFrame {
        require(line.length <= MAX_FRAME_CHARS) { "frame is too large" }
        require(line.none { it == '\n' || it == '\r' }) { "frame must be one line" }
        // Hex fields and wire tokens cannot contain '|', so a well-formed line splits into exactly
        // eight parts. Empty parts, such as an empty label, are kept.
        val fields = line.split("|")
        require(fields.size == FIELD_COUNT) { "unexpected field count" }
        require(fields[0] == VERSION) { "unsupported frame version" }
        val frame =
            PrototypeDirectMessageFrame(
                type = PrototypeDirectMessageFrameType.valueOf(fields[1]),
                senderNodeId = fields[2],
                senderLabel = fields[3].hexToUtf8(MAX_LABEL_BYTES),
                sentAtEpochMillis = fields[4].toLong(),
                messageId = fields[5],
                hopCount = fields[6].toInt(),
                body = fields[7].hexToUtf8(MAX_BODY_BYTES)
            )
        // The frame is validated again because hex bytes that are not valid UTF-8 decode to
        // replacement characters, which can change the byte length. The type-specific rules are
        // also only checked in validate.
        validate(frame)
        return frame
    }

    private fun validate(frame: PrototypeDirectMessageFrame) {
        require(frame.senderNodeId.length in 2..64) { "sender node id length is invalid" }
        require(frame.senderNodeId.isWireToken()) { "sender node id is not wire-safe" }
        require(frame.messageId.length in 4..80) { "message id length is invalid" }
        require(frame.messageId.isWireToken()) { "message id is not wire-safe" }
        require(frame.sentAtEpochMillis > 0L) { "sent time must be positive" }
        require(frame.hopCount in 0..MAX_RELAY_HOPS) { "hop count is invalid" }
        require(frame.senderLabel.toByteArray(Charsets.UTF_8).size <= MAX_LABEL_BYTES) {
            "sender label is too large"
        }
        require(frame.body.toByteArray(Charsets.UTF_8).size <= MAX_BODY_BYTES) {
            "message body is too large"
        }
        // Every frame type has a branch. Receipt bodies must be a message-id token, and most
        // non-chat kinds require hop count 0, while SERVER_RECEIPT may carry hops.
        when (frame.type) {
            PrototypeDirectMessageFrameType.RECEIPT ->
                {
                    require(frame.body.isWireToken()) { "receipt body must be the received message id" }
                    require(frame.hopCount == 0) { "receipt frames must not be relayed" }
                }
            PrototypeDirectMessageFrameType.READ_RECEIPT ->
                {
                    require(frame.body.isWireToken()) { "read receipt body must be the read message id" }
                    require(frame.hopCount == 0) { "read receipt frames must not be relayed" }
                }
            PrototypeDirectMessageFrameType.SERVER_RECEIPT ->
                {
                    require(frame.body.isWireToken()) { "server receipt body must be the accepted message id" }
                }
            PrototypeDirectMessageFrameType.HELLO -> {
                require(frame.hopCount == 0) { "hello frames must not be relayed" }
            }
            PrototypeDirectMessageFrameType.FIELD_PROBE,
            PrototypeDirectMessageFrameType.FIELD_PROBE_ACK,
            PrototypeDirectMessageFrameType.FIELD_SERVER_ACK ->
                {
                    require(frame.body.isNotBlank()) { "field-test frame body is required" }
                    require(frame.hopCount == 0) { "prototype field-test frames must not be relayed as chat" }
                }
            PrototypeDirectMessageFrameType.MISSION_STATUS -> {
                require(frame.body.isNotBlank()) { "mission status body is required" }
                require(frame.hopCount == 0) { "mission status frames must not be relayed" }
            }
            PrototypeDirectMessageFrameType.TEXT,
            PrototypeDirectMessageFrameType.SERVER_TEXT,
            PrototypeDirectMessageFrameType.MISSION_ASSIGNMENT,
            PrototypeDirectMessageFrameType.SOS,
            PrototypeDirectMessageFrameType.RESOURCE -> Unit
        }
        // isISOControl also rejects tab, carriage return and newline in the decoded text.
        require(!frame.body.hasControlCharacters()) { "message body contains control characters" }
        require(!frame.senderLabel.hasControlCharacters()) { "sender label contains control characters" }
    }

    /**
     * Accepts only ASCII letters, digits, '-', '_' and '.', so these values never need escaping on
     * the wire.
     */
    private fun String.isWireToken(): Boolean =
        isNotBlank() &&
            all {
                it in 'A'..'Z' ||
                    it in 'a'..'z' ||
                    it in '0'..'9' ||
                    it == '-' ||
                    it == '_' ||
                    it == '.'
            }

    private fun String.hasControlCharacters(): Boolean = any { char -> char.isISOControl() }

    /**
     * Masking with 0xFF maps signed bytes to 0..255. For example, "é" becomes the bytes 0xC3 0xA9
     * and encodes as "c3a9".
     */
    private fun String.toHexUtf8(): String =
        toByteArray(Charsets.UTF_8).joinToString(separator = "") { byte ->
            "%02x".format(byte.toInt() and 0xFF)
        }

    /**
     * Parity and the byte cap are checked before allocating. For example, "4869" with maxBytes 64
     * yields "Hi", while a 130-character label field is rejected.
     */
    private fun String.hexToUtf8(maxBytes: Int): String {
        require(length % 2 == 0) { "hex field has odd length" }
        val byteCount = length / 2
        require(byteCount <= maxBytes) { "hex field is too large" }
        val bytes = ByteArray(byteCount) { index ->
            substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
        return String(bytes, Charsets.UTF_8)
    }
}
