/*
 * Frames byte payloads by prefixing a 4-byte big-endian length, and unframes them either from one
 * complete array or incrementally from a chunked stream. encode and decodeSingle share
 * validateLength, and the nested Decoder repeats the same zero and limit checks on each header it
 * assembles. Decoder keeps the partial header, the current payload buffer and counters across feed
 * calls, so chunks must arrive in stream order and finish must be called at end of stream. After
 * any protocol error the decoder stays failed and every later call throws DECODER_FAILED.
 */
package com.alvora.c2r.core.protocol

/**
 * Length-prefixed frame codec with a bounded maximum frame size.
 *
 * A 4-byte unsigned big-endian length precedes every payload. Empty frames are
 * rejected as invalid protocol messages.
 */
public class BoundedFrameCodec(
    public val maximumFrameBytes: Int = DEFAULT_MAX_FRAME_BYTES
) {
    init {
        // A limit of 0 or above 16 MiB throws IllegalArgumentException at construction, so every
        // instance has a positive limit that fits an Int allocation.
        require(maximumFrameBytes in 1..ABSOLUTE_MAX_FRAME_BYTES) {
            "maximum frame size must be in 1..$ABSOLUTE_MAX_FRAME_BYTES"
        }
    }

    /** Encodes one complete frame. */
    public fun encode(payload: ByteArray): ByteArray {
        validateLength(payload.size.toLong())
        val frame = ByteArray(HEADER_BYTES + payload.size)
        // Writes indices 0..3 only; a 300-byte payload gets the header 00 00 01 2C.
        frame.writeLength(payload.size)
        payload.copyInto(frame, HEADER_BYTES)
        return frame
    }

    /** Decodes a byte array that must contain exactly one complete frame. */
    public fun decodeSingle(frame: ByteArray): ByteArray {
        if (frame.size < HEADER_BYTES) {
            throw FrameProtocolException(FrameError.TRUNCATED, "frame header is truncated")
        }
        // The length is read as a Long, so a header of FF FF FF FF becomes 4294967295 rather than
        // a negative Int and is rejected as OVERSIZED.
        val declaredLength = frame.readLength(offset = 0)
        validateLength(declaredLength)
        // Example: header 00 00 00 05 requires an array of exactly 9 bytes; 8 is TRUNCATED and 10
        // is TRAILING_BYTES.
        val expectedSize = HEADER_BYTES + declaredLength
        if (frame.size < expectedSize) {
            throw FrameProtocolException(FrameError.TRUNCATED, "frame payload is truncated")
        }
        if (frame.size > expectedSize) {
            throw FrameProtocolException(FrameError.TRAILING_BYTES, "single frame contains trailing bytes")
        }
        // The size now equals expectedSize, so this copies exactly the declared payload.
        return frame.copyOfRange(HEADER_BYTES, frame.size)
    }

    /** Creates an incremental decoder for one byte stream. */
    public fun newDecoder(): Decoder = Decoder(maximumFrameBytes)

    /**
     * Rejects zero and over-limit lengths; the Long parameter lets decoded 32-bit unsigned lengths
     * be checked without overflow.
     */
    private fun validateLength(payloadLength: Long) {
        if (payloadLength == 0L) {
            throw FrameProtocolException(FrameError.EMPTY_PAYLOAD, "empty frames are forbidden")
        }
        if (payloadLength > maximumFrameBytes) {
            throw FrameProtocolException(
                FrameError.OVERSIZED,
                "frame length $payloadLength exceeds limit $maximumFrameBytes"
            )
        }
    }

    /**
     * Stateful decoder for a chunked byte stream. It retains only one
     * in-progress frame, so malformed peers cannot force unbounded growth.
     */
    public class Decoder(private val maximumFrameBytes: Int) {
        /**
         * Reused for every frame; headerBytesRead says how much of it is filled.
         */
        private val header = ByteArray(HEADER_BYTES)
        private var headerBytesRead = 0
        /**
         * Null while the header is incomplete; set once the header is validated and kept across
         * feed calls until the payload fills.
         */
        private var payload: ByteArray? = null
        private var payloadBytesRead = 0
        /**
         * Set on any protocol error; it is never cleared.
         */
        private var failed = false

        /** Feeds bytes and returns every frame completed by this chunk. */
        public fun feed(bytes: ByteArray): List<ByteArray> {
            if (failed) {
                throw FrameProtocolException(FrameError.DECODER_FAILED, "decoder cannot be reused after a protocol error")
            }
            val completed = mutableListOf<ByteArray>()
            var inputOffset = 0
            try {
                while (inputOffset < bytes.size) {
                    if (headerBytesRead < HEADER_BYTES) {
                        val copied = minOf(HEADER_BYTES - headerBytesRead, bytes.size - inputOffset)
                        bytes.copyInto(header, headerBytesRead, inputOffset, inputOffset + copied)
                        headerBytesRead += copied
                        inputOffset += copied
                        // The chunk ran out mid-header; the loop ends and the next feed resumes
                        // filling the header.
                        if (headerBytesRead < HEADER_BYTES) continue

                        val declaredLength = header.readLength(offset = 0)
                        if (declaredLength == 0L) {
                            throw FrameProtocolException(FrameError.EMPTY_PAYLOAD, "empty frames are forbidden")
                        }
                        if (declaredLength > maximumFrameBytes) {
                            throw FrameProtocolException(
                                FrameError.OVERSIZED,
                                "frame length $declaredLength exceeds limit $maximumFrameBytes"
                            )
                        }
                        // The allocation is bounded by the validated limit, so a peer cannot
                        // request more than maximumFrameBytes per frame.
                        payload = ByteArray(declaredLength.toInt())
                    }

                    // Reached either just after a header completes or on a later chunk continuing
                    // the same frame, so payload is set here.
                    val current = payload ?: error("Required value was null.")
                    // Example: 10-byte payload, 4 already read, 3-byte chunk remaining copies 3
                    // and leaves the frame open.
                    val copied = minOf(current.size - payloadBytesRead, bytes.size - inputOffset)
                    bytes.copyInto(current, payloadBytesRead, inputOffset, inputOffset + copied)
                    payloadBytesRead += copied
                    inputOffset += copied
                    if (payloadBytesRead == current.size) {
                        // The buffer is handed out directly; resetFrame drops the decoder's
                        // reference before the next header is read.
                        completed += current
                        resetFrame()
                    }
                }
                return completed
            } catch (exception: FrameProtocolException) {
                // Frames already completed earlier in this chunk are lost along with the
                // exception.
                failed = true
                throw exception
            }
        }

        /** Confirms that the stream ended on a frame boundary. */
        public fun finish() {
            if (failed) {
                throw FrameProtocolException(FrameError.DECODER_FAILED, "decoder cannot be reused after a protocol error")
            }
            // A partial header or an allocated but unfilled payload means the stream stopped
            // inside a frame.
            if (headerBytesRead != 0 || payload != null) {
                failed = true
                throw FrameProtocolException(FrameError.TRUNCATED, "stream ended in the middle of a frame")
            }
        }

        private fun resetFrame() {
            headerBytesRead = 0
            payload = null
            payloadBytesRead = 0
        }
    }

    public companion object {
        /** Default maximum payload size of a frame. */
        public const val DEFAULT_MAX_FRAME_BYTES: Int = 256 * 1024

        /** Upper bound for a configured maximum payload size. */
        public const val ABSOLUTE_MAX_FRAME_BYTES: Int = 16 * 1024 * 1024

        /** Size of the big-endian length prefix. */
        public const val HEADER_BYTES: Int = 4

        /**
         * Masking with 0xFF keeps sign extension of negative bytes from corrupting the higher
         * bits.
         */
        private fun ByteArray.readLength(offset: Int): Long {
            return (
                (this[offset].toLong() and 0xFF) shl 24
                ) or (
                (this[offset + 1].toLong() and 0xFF) shl 16
                ) or (
                (this[offset + 2].toLong() and 0xFF) shl 8
                ) or (
                this[offset + 3].toLong() and 0xFF
                )
        }

        /**
         * Writes only the first four bytes of the receiver, using the low 8 bits of each shifted
         * value.
         */
        private fun ByteArray.writeLength(value: Int) {
            this[0] = (value ushr 24).toByte()
            this[1] = (value ushr 16).toByte()
            this[2] = (value ushr 8).toByte()
            this[3] = value.toByte()
        }
    }
}
