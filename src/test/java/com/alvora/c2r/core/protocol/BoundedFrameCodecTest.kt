/*
 * Tests a frame codec that writes a four-byte big-endian length before each payload and caps
 * payloads at 8 bytes. It covers encoding, decodeSingle for exactly one frame, and a stream
 * decoder that is fed arbitrary chunks and then told the input has ended. Every failure is thrown
 * as FrameProtocolException carrying a FrameError, and the error helper unwraps that code so each
 * case compares one enum value.
 */
package com.alvora.c2r.core.protocol

import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.Test

class BoundedFrameCodecTest {
    private val codec = BoundedFrameCodec(maximumFrameBytes = 8)

    /**
     * Requires the block to throw FrameProtocolException and returns only its FrameError.
     */
    private fun error(block: () -> Unit): FrameError = assertFailsWith<FrameProtocolException> { block() }.error

    @Test
    fun framesSurviveAnyChunkingOfTheStream() {
        val payloads = listOf(byteArrayOf(1, 2, 3), ByteArray(8) { it.toByte() }, byteArrayOf(9))
        val stream = payloads.map(codec::encode).reduce(ByteArray::plus)
        // The 3-byte payload encodes as 0,0,0,3 and then its bytes, 7 bytes in all; the whole
        // stream is 7 + 12 + 5 = 24 bytes.
        assertContentEquals(byteArrayOf(0, 0, 0, 3, 1, 2, 3), stream.copyOf(7))
        // Every chunk size from 1 byte up to the whole stream is tried, so headers and payloads
        // are split at every offset. Each size gets a fresh decoder so state cannot carry over
        // between runs.
        for (chunkSize in 1..stream.size) {
            val decoder = codec.newDecoder()
            val frames = stream.toList().chunked(chunkSize).flatMap { decoder.feed(it.toByteArray()) }
            // finish must not throw here, which shows no partial frame is left after the last one.
            decoder.finish()
            assertEquals(payloads.map { it.toList() }, frames.map { it.toList() }, "chunk size $chunkSize")
        }
    }

    @Test
    fun singleFramesAreDecodedExactlyOrRefused() {
        assertContentEquals(byteArrayOf(7), codec.decodeSingle(codec.encode(byteArrayOf(7))))
        assertEquals(FrameError.EMPTY_PAYLOAD, error { codec.encode(ByteArray(0)) })
        assertEquals(FrameError.OVERSIZED, error { codec.encode(ByteArray(9)) })
        assertEquals(FrameError.TRUNCATED, error { codec.decodeSingle(byteArrayOf(0, 0, 0)) })
        assertEquals(FrameError.TRUNCATED, error { codec.decodeSingle(byteArrayOf(0, 0, 0, 2, 1)) })
        // One payload byte and then a stray 2: decodeSingle needs the input to be exactly one
        // frame.
        assertEquals(FrameError.TRAILING_BYTES, error { codec.decodeSingle(byteArrayOf(0, 0, 0, 1, 1, 2)) })
        assertEquals(FrameError.EMPTY_PAYLOAD, error { codec.decodeSingle(byteArrayOf(0, 0, 0, 0)) })
        // FF FF FF FF is 4294967295 bytes, not -1.
        assertEquals(FrameError.OVERSIZED, error { codec.decodeSingle(byteArrayOf(-1, -1, -1, -1, 1)) })
        // Construction refuses a cap of 0 and any cap above ABSOLUTE_MAX_FRAME_BYTES.
        assertFailsWith<IllegalArgumentException> { BoundedFrameCodec(0) }
        assertFailsWith<IllegalArgumentException> { BoundedFrameCodec(BoundedFrameCodec.ABSOLUTE_MAX_FRAME_BYTES + 1) }
    }

    @Test
    fun streamDecoderFailsClosed() {
        val decoder = codec.newDecoder()
        // A declared length of 9 is over the cap of 8, so decoding fails at the header before any
        // payload arrives.
        assertEquals(FrameError.OVERSIZED, error { decoder.feed(byteArrayOf(0, 0, 0, 9)) })
        // Once failed, the decoder stays failed: a valid frame and finish both get DECODER_FAILED.
        assertEquals(FrameError.DECODER_FAILED, error { decoder.feed(codec.encode(byteArrayOf(1))) })
        assertEquals(FrameError.DECODER_FAILED, error { decoder.finish() })
        assertEquals(FrameError.EMPTY_PAYLOAD, error { codec.newDecoder().feed(byteArrayOf(0, 0, 0, 0)) })
        // A partial header, a header with no payload and a header with a short payload each feed
        // without error and yield no frames. Only finish reports them as TRUNCATED.
        for (partial in listOf(byteArrayOf(0, 0), byteArrayOf(0, 0, 0, 2), byteArrayOf(0, 0, 0, 2, 1))) {
            val cut = codec.newDecoder()
            assertEquals(emptyList(), cut.feed(partial))
            assertEquals(FrameError.TRUNCATED, error { cut.finish() })
        }
    }
}
