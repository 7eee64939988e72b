/*
 * Derives node ids and fingerprints from X.509-encoded public keys and verifies SHA256withECDSA
 * signatures against them. Origin and issuer keys both go through the same byte-level helpers.
 * Node ids hash the key bytes with a domain tag and Base32-encode the digest. Membership checks
 * and verification first require decodeCanonicalP256 to accept the exact bytes as a P-256 key.
 * Every method is stateless, and each call gets fresh JCA KeyFactory, MessageDigest or Signature
 * instances.
 */
package com.alvora.c2r.core.protocol

import com.alvora.c2r.core.model.ContentHash
import com.alvora.c2r.core.model.IssuerPublicKey
import com.alvora.c2r.core.model.IssuerSignature
import com.alvora.c2r.core.model.NodeId
import com.alvora.c2r.core.model.OriginPublicKey
import com.alvora.c2r.core.model.OriginSignature
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.X509EncodedKeySpec

/**
 * Pure-JVM derivation and ECDSA verification for canonical P-256 X.509 public keys.
 */
object NodeIdentityV1 {

    private const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
    private const val KEY_ALGORITHM = "EC"
    private const val HASH_ALGORITHM = "SHA-256"
    /**
     * Hashed before the key bytes so that a node id comes from a digest different from the plain
     * fingerprint of the same key.
     */
    private const val NODE_ID_DOMAIN = "AlvoRa-C2R/NodeIdentity/v1"
    private const val NODE_PREFIX = "N1-"
    private const val BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    /**
     * A SHA-256 digest is 256 bits, which gives 52 Base32 characters, so a node id is the prefix
     * plus 52 characters. Neither overload checks that the key is canonical P-256; the BelongsTo
     * checks add that.
     */
    fun nodeId(publicKey: OriginPublicKey): NodeId =
        NodeId(NODE_PREFIX + encodeBase32(nodeIdentityDigest(publicKey.copyBytes())))

    fun nodeId(publicKey: IssuerPublicKey): NodeId =
        NodeId(NODE_PREFIX + encodeBase32(nodeIdentityDigest(publicKey.copyBytes())))

    /**
     * Hashes the raw key bytes with no domain tag and renders them as 64 lowercase hex characters.
     */
    fun fingerprint(publicKey: OriginPublicKey): ContentHash =
        ContentHash(digest(publicKey.copyBytes()).toLowerHex())

    fun isCanonicalP256(publicKey: OriginPublicKey): Boolean = decodeCanonicalP256(publicKey.copyBytes()) != null

    internal fun originPublicKeyBelongsTo(nodeId: NodeId, publicKey: OriginPublicKey): Boolean =
        isCanonicalP256(publicKey) && nodeId(publicKey) == nodeId

    /**
     * Same check as the origin variant, but it calls decodeCanonicalP256 directly because
     * isCanonicalP256 accepts only origin keys.
     */
    internal fun evidencePublicKeyBelongsTo(nodeId: NodeId, publicKey: IssuerPublicKey): Boolean =
        decodeCanonicalP256(publicKey.copyBytes()) != null && nodeId(publicKey) == nodeId

    internal fun verify(
        publicKey: OriginPublicKey,
        signedBytes: ByteArray,
        signature: OriginSignature,
    ): Boolean = verifyBytes(publicKey.copyBytes(), signedBytes, signature.copyBytes())

    internal fun verify(
        publicKey: IssuerPublicKey,
        signedBytes: ByteArray,
        signature: IssuerSignature,
    ): Boolean = verifyBytes(publicKey.copyBytes(), signedBytes, signature.copyBytes())

    private fun verifyBytes(
        encodedPublicKey: ByteArray,
        signedBytes: ByteArray,
        signatureBytes: ByteArray,
    ): Boolean =
        runCatching {
            // runCatching takes an inline lambda, so this return makes verifyBytes itself return
            // false. Any exception from the provider, such as a malformed signature encoding, also
            // ends in false through getOrDefault.
            val key = decodeCanonicalP256(encodedPublicKey) ?: return false
            val signature = Signature.getInstance(SIGNATURE_ALGORITHM)
            signature.initVerify(key)
            signature.update(signedBytes)
            signature.verify(signatureBytes)
        }.getOrDefault(false)

    private fun decodeCanonicalP256(encoded: ByteArray): ECPublicKey? =
        runCatching {
            val factory = KeyFactory.getInstance(KEY_ALGORITHM)
            val key = factory.generatePublic(X509EncodedKeySpec(encoded)) as? ECPublicKey ?: return null
            // Re-encoding must reproduce the input byte for byte. Accepted keys therefore have a
            // single encoding, and their node ids, hashed over those bytes, are unambiguous.
            if (!key.encoded.contentEquals(encoded)) return null
            if (!P256.matches(key)) return null
            key
        }.getOrNull()

    private fun digest(bytes: ByteArray): ByteArray = MessageDigest.getInstance(HASH_ALGORITHM).digest(bytes)

    private fun nodeIdentityDigest(bytes: ByteArray): ByteArray =
        MessageDigest.getInstance(HASH_ALGORITHM).run {
            update(NODE_ID_DOMAIN.toByteArray(StandardCharsets.UTF_8))
            // A single zero byte separates the domain tag from the key bytes.
            update(0)
            digest(bytes)
        }

    /**
     * RFC 4648 encoding without '=' padding.
     */
    private fun encodeBase32(bytes: ByteArray): String {
        if (bytes.isEmpty()) return ""
        val output = StringBuilder((bytes.size * Byte.SIZE_BITS + 4) / 5)
        var buffer = 0
        var bitsInBuffer = 0
        for (byte in bytes) {
            // After each inner loop fewer than 5 bits stay pending, so at most 12 bits are pending
            // here. Bits shifted out of the Int were already emitted.
            buffer = (buffer shl Byte.SIZE_BITS) or (byte.toInt() and 0xff)
            bitsInBuffer += Byte.SIZE_BITS
            while (bitsInBuffer >= 5) {
                // Takes the oldest 5 pending bits, most significant first.
                val index = (buffer ushr (bitsInBuffer - 5)) and 0x1f
                output.append(BASE32_ALPHABET[index])
                bitsInBuffer -= 5
            }
        }
        if (bitsInBuffer > 0) {
            // Pads leftover bits with zeros on the right. For example, a single leftover bit is
            // shifted left by 4 to fill a 5-bit index.
            val index = (buffer shl (5 - bitsInBuffer)) and 0x1f
            output.append(BASE32_ALPHABET[index])
        }
        return output.toString()
    }

    private const val HEX = "0123456789abcdef"

    private fun ByteArray.toLowerHex(): String {
        val builder = StringBuilder(size * 2)
        for (byte in this) {
            val value = byte.toInt() and 0xff
            builder.append(HEX[value ushr 4])
            builder.append(HEX[value and 0x0f])
        }
        return builder.toString()
    }

    private object P256 {
        private val fieldPrime = hex("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF")
        private val curveA = hex("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC")
        private val curveB = hex("5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B")
        private val generatorX = hex("6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296")
        private val generatorY = hex("4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5")
        private val order = hex("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551")
        private const val COFACTOR = 1
        private val TWO = BigInteger.valueOf(2)
        private val THREE = BigInteger.valueOf(3)

        /**
         * Compares every domain parameter of the key with the fixed P-256 values, then checks the
         * public point itself. Any null or mismatch yields false.
         */
        fun matches(publicKey: ECPublicKey): Boolean {
            val params = publicKey.params ?: return false
            val field = params.curve.field as? ECFieldFp ?: return false
            if (field.p != fieldPrime) return false
            if (params.curve.a != curveA || params.curve.b != curveB) return false
            if (params.generator.affineX != generatorX || params.generator.affineY != generatorY) return false
            if (params.order != order || params.cofactor != COFACTOR) return false
            val point = publicKey.w
            val x = point.affineX ?: return false
            val y = point.affineY ?: return false
            // Both coordinates must lie in 0 until p before the curve equation is evaluated.
            if (x.signum() < 0 || x >= fieldPrime || y.signum() < 0 || y >= fieldPrime) return false
            // Point must satisfy y^2 = x^3 + a*x + b (mod p).
            val left = y.modPow(TWO, fieldPrime)
            // curveA times x stays unreduced until the final mod, which brings the sum into 0
            // until p for comparison with left.
            val right = x.modPow(THREE, fieldPrime)
                .add(curveA.multiply(x))
                .add(curveB)
                .mod(fieldPrime)
            return left == right
        }

        private fun hex(value: String): BigInteger = BigInteger(value, 16)
    }
}
