/*
 * Gives this device a lasting mesh node id. On first use the store derives one from the package
 * name, a digest of the signing certificate, and either ANDROID_ID or a random UUID. It then saves
 * the id and its source in private SharedPreferences, and later calls load that pair, so the id no
 * longer depends on those inputs. AndroidNodeIdentity adds labels built from the id's last six
 * characters.
 */
package com.alvora.c2r.platform

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import com.alvora.c2r.core.model.NodeId
import java.util.UUID

/** This device's node identity: the derived node id and the short label peers see. */
internal data class AndroidNodeIdentity(
    val nodeId: NodeId,
    val source: NodeIdSource,
) {
    /**
     * Example: an id ending in a1b2c3 gives a1b2c3; an id shorter than six characters is used
     * whole.
     */
    val shortLabel: String get() = nodeId.value.takeLast(SHORT_LABEL_LENGTH)

    fun defaultLabel(): String = "C2R-$shortLabel"

    private companion object {
        const val SHORT_LABEL_LENGTH = 6
    }
}

/**
 * Derives the node identity once and keeps it, so the node id survives restarts of the app.
 */
internal class AndroidNodeIdentityStore(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun load(): AndroidNodeIdentity? {
        val nodeId = preferences.getString(KEY_NODE_ID, null) ?: return null
        val source = preferences.getString(KEY_SOURCE, null)
            ?.let { name -> NodeIdSource.entries.firstOrNull { it.name == name } } ?: return null
        return AndroidNodeIdentity(NodeId(nodeId), source)
    }

    /**
     * Synchronized on this instance, so two first calls on it cannot both create different ids.
     * load returns null for a missing id or an unknown source name, which also makes a new one.
     */
    @Synchronized
    fun getOrCreate(): AndroidNodeIdentity = load() ?: create().also { identity ->
        preferences.edit()
            .putString(KEY_NODE_ID, identity.nodeId.value)
            .putString(KEY_SOURCE, identity.source.name)
            .commit()
    }

    @SuppressLint("HardwareIds")
    private fun create(): AndroidNodeIdentity {
        val androidId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        // With a blank or missing ANDROID_ID, a random UUID is used instead, so the id is tied to
        // this install and lasts only because it is saved.
        val source = if (androidId.isNullOrBlank()) NodeIdSource.INSTALL_SCOPED_FALLBACK else NodeIdSource.ANDROID_ID_APP_SIGNING_SCOPE
        val nodeId = PrototypeNodeIdDerivation.derive(
            packageName = appContext.packageName,
            signingDigest = signingDigest(),
            androidId = if (source == NodeIdSource.ANDROID_ID_APP_SIGNING_SCOPE) androidId else UUID.randomUUID().toString(),
            source = source,
        )
        return AndroidNodeIdentity(nodeId, source)
    }

    private fun signingDigest(): String {
        val signers = runCatching {
            appContext.packageManager
                .getPackageInfo(appContext.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners
        }.getOrNull()
        // With no readable signer the digest is the fixed UNSIGNED value; otherwise sha256Hex is
        // applied to the first signer certificate written as lowercase hex.
        val certificate = signers?.firstOrNull()?.toByteArray() ?: return UNSIGNED
        return PrototypeGatewayPayloadBuilder.sha256Hex(certificate.joinToString("") { "%02x".format(it) })
    }

    private companion object {
        const val PREFERENCES_NAME = "alvora_c2r_node_identity_v1"
        const val KEY_NODE_ID = "node_id"
        const val KEY_SOURCE = "node_id_source"
        const val UNSIGNED = "unsigned"
    }
}
