/*
 * Sends commands to MeshForegroundService as explicit intents, one action string per command, with
 * arguments carried in extras under the keys declared here. Each public method builds a fresh
 * Intent addressed by class, so only that service receives it, and hands it to the platform. None
 * of them waits for or returns a result, so outcomes must be observed elsewhere. Only start uses
 * startForegroundService; every other method uses startService. Whatever reads these intents has
 * to use the same key and the same extra type that are written here.
 */
package com.alvora.c2r.platform

import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Each action names one command; the string travels inside the intent, so the reading side must
 * compare against exactly this value.
 */
internal const val MESH_SERVICE_ACTION_START = "com.alvora.c2r.action.START_MESH"

internal const val MESH_SERVICE_ACTION_STOP = "com.alvora.c2r.action.STOP_MESH"

internal const val MESH_SERVICE_ACTION_SEND_MESSAGE =
    "com.alvora.c2r.action.SEND_MESSAGE"

internal const val MESH_SERVICE_ACTION_SEND_SERVER_MESSAGE =
    "com.alvora.c2r.action.SEND_SERVER_MESSAGE"

internal const val MESH_SERVICE_ACTION_SEND_SOS =
    "com.alvora.c2r.action.SEND_SOS"

internal const val MESH_SERVICE_ACTION_SEND_RESOURCE =
    "com.alvora.c2r.action.SEND_RESOURCE"

internal const val MESH_SERVICE_ACTION_FIELD_TEST_CHECKPOINT =
    "com.alvora.c2r.action.FIELD_TEST_CHECKPOINT"

internal const val MESH_SERVICE_ACTION_SET_FIELD_TEST_MODE =
    "com.alvora.c2r.action.SET_FIELD_TEST_MODE"

internal const val MESH_SERVICE_ACTION_START_FIELD_TEST =
    "com.alvora.c2r.action.START_FIELD_TEST"

internal const val MESH_SERVICE_ACTION_STOP_FIELD_TEST =
    "com.alvora.c2r.action.STOP_FIELD_TEST"

internal const val MESH_SERVICE_ACTION_PREPARE_GATEWAY_BATCH =
    "com.alvora.c2r.action.PREPARE_GATEWAY_BATCH"

internal const val MESH_SERVICE_ACTION_UPLOAD_FIELD_TEST_DATA =
    "com.alvora.c2r.action.UPLOAD_FIELD_TEST_DATA"

internal const val MESH_SERVICE_ACTION_CLEAR_FIELD_TEST_DATA =
    "com.alvora.c2r.action.CLEAR_FIELD_TEST_DATA"

internal const val MESH_SERVICE_ACTION_MARK_THREAD_READ =
    "com.alvora.c2r.action.MARK_THREAD_READ"

internal const val MESH_SERVICE_ACTION_REFRESH_PEERS =
    "com.alvora.c2r.action.REFRESH_PEERS"

internal const val MESH_SERVICE_ACTION_UPDATE_RESCUE_MISSION =
    "com.alvora.c2r.action.UPDATE_RESCUE_MISSION"

internal const val MESH_SERVICE_ACTION_UPDATE_NODE_METADATA =
    "com.alvora.c2r.action.UPDATE_NODE_METADATA"

/**
 * MESSAGE carries the text for several actions, including the checkpoint summary, and
 * TARGET_PEER_NODE_ID is shared by message sends, field test start and mark-read.
 */
internal const val MESH_SERVICE_EXTRA_MESSAGE =
    "com.alvora.c2r.extra.MESSAGE"

internal const val MESH_SERVICE_EXTRA_TARGET_PEER_NODE_ID =
    "com.alvora.c2r.extra.TARGET_PEER_NODE_ID"

internal const val MESH_SERVICE_EXTRA_MISSION_STATUS =
    "com.alvora.c2r.extra.MISSION_STATUS"

internal const val MESH_SERVICE_EXTRA_FIELD_TEST_PATH =
    "com.alvora.c2r.extra.FIELD_TEST_PATH"

internal const val MESH_SERVICE_EXTRA_FIELD_TEST_ENABLED =
    "com.alvora.c2r.extra.FIELD_TEST_ENABLED"

/**
 * From here on the extra keys are public rather than internal, so code outside this module can
 * read the metadata fields by these names.
 */
const val MESH_SERVICE_EXTRA_DISPLAY_NAME =
    "com.alvora.c2r.extra.DISPLAY_NAME"

const val MESH_SERVICE_EXTRA_ROLE_CODE =
    "com.alvora.c2r.extra.ROLE_CODE"

const val MESH_SERVICE_EXTRA_GRADIENT =
    "com.alvora.c2r.extra.GRADIENT"

const val MESH_SERVICE_EXTRA_ROUTE_TO_GATEWAY =
    "com.alvora.c2r.extra.ROUTE_TO_GATEWAY"

const val MESH_SERVICE_EXTRA_SERVER_HELLO_OK =
    "com.alvora.c2r.extra.SERVER_HELLO_OK"

const val MESH_SERVICE_EXTRA_RESCUE_CODE_ACCEPTED =
    "com.alvora.c2r.extra.RESCUE_CODE_ACCEPTED"

const val MESH_SERVICE_EXTRA_LATITUDE =
    "com.alvora.c2r.extra.LATITUDE"

const val MESH_SERVICE_EXTRA_LONGITUDE =
    "com.alvora.c2r.extra.LONGITUDE"

const val MESH_SERVICE_EXTRA_HEADING_DEGREES =
    "com.alvora.c2r.extra.HEADING_DEGREES"

object MeshServiceController {
    fun start(context: Context) {
        val intent = Intent(context, MeshForegroundService::class.java)
            .setAction(MESH_SERVICE_ACTION_START)

        // On Android O and later a service started this way must call startForeground promptly or
        // the system stops it; older versions only offer startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    /**
     * Stop goes out as an ordinary start request carrying the STOP action, so the service handles
     * its own shutdown instead of being ended with stopService.
     */
    fun stop(context: Context) {
        context.startService(
            Intent(context, MeshForegroundService::class.java)
                .setAction(MESH_SERVICE_ACTION_STOP)
        )
    }

    /**
     * targetPeerNodeId may be null; putExtra still stores the key with a null value, so
     * getStringExtra yields null, the same as when the key is missing.
     */
    fun sendPrototypeMessage(
        context: Context,
        message: String,
        targetPeerNodeId: String?,
    ) {
        context.startService(
            Intent(context, MeshForegroundService::class.java)
                .setAction(MESH_SERVICE_ACTION_SEND_MESSAGE)
                .putExtra(MESH_SERVICE_EXTRA_MESSAGE, message)
                .putExtra(MESH_SERVICE_EXTRA_TARGET_PEER_NODE_ID, targetPeerNodeId)
        )
    }

    fun sendPrototypeServerMessage(
        context: Context,
        message: String,
    ) {
        context.startService(
            Intent(context, MeshForegroundService::class.java)
                .setAction(MESH_SERVICE_ACTION_SEND_SERVER_MESSAGE)
                .putExtra(MESH_SERVICE_EXTRA_MESSAGE, message)
        )
    }

    fun sendPrototypeSos(
        context: Context,
        message: String,
    ) {
        context.startService(
            Intent(context, MeshForegroundService::class.java)
                .setAction(MESH_SERVICE_ACTION_SEND_SOS)
                .putExtra(MESH_SERVICE_EXTRA_MESSAGE, message)
        )
    }

    fun sendPrototypeResource(
        context: Context,
        message: String,
    ) {
        context.startService(
            Intent(context, MeshForegroundService::class.java)
                .setAction(MESH_SERVICE_ACTION_SEND_RESOURCE)
                .putExtra(MESH_SERVICE_EXTRA_MESSAGE, message)
        )
    }

    /**
     * The summary travels under the MESSAGE key, not a key of its own.
     */
    fun recordFieldTestCheckpoint(
        context: Context,
        summary: String,
    ) {
        context.startService(
            Intent(context, MeshForegroundService::class.java)
                .setAction(MESH_SERVICE_ACTION_FIELD_TEST_CHECKPOINT)
                .putExtra(MESH_SERVICE_EXTRA_MESSAGE, summary)
        )
    }

    /**
     * Written as a boolean extra, so a reader has to supply its own default for when the key is
     * absent.
     */
    fun setFieldTestMode(
        context: Context,
        enabled: Boolean,
    ) {
        context.startService(
            Intent(context, MeshForegroundService::class.java)
                .setAction(MESH_SERVICE_ACTION_SET_FIELD_TEST_MODE)
                .putExtra(MESH_SERVICE_EXTRA_FIELD_TEST_ENABLED, enabled)
        )
    }

    /**
     * Both arguments are non-null here, unlike the optional target in sendPrototypeMessage.
     */
    fun startFieldTest(
        context: Context,
        path: String,
        targetPeerNodeId: String,
    ) {
        context.startService(
            Intent(context, MeshForegroundService::class.java)
                .setAction(MESH_SERVICE_ACTION_START_FIELD_TEST)
                .putExtra(MESH_SERVICE_EXTRA_FIELD_TEST_PATH, path)
                .putExtra(MESH_SERVICE_EXTRA_TARGET_PEER_NODE_ID, targetPeerNodeId)
        )
    }

    /**
     * This method and the three after it carry no extras, so the action alone names the operation.
     */
    fun stopFieldTest(context: Context) {
        context.startService(
            Intent(context, MeshForegroundService::class.java)
                .setAction(MESH_SERVICE_ACTION_STOP_FIELD_TEST)
        )
    }

    fun prepareGatewayBatch(context: Context) {
        context.startService(
            Intent(context, MeshForegroundService::class.java)
                .setAction(MESH_SERVICE_ACTION_PREPARE_GATEWAY_BATCH)
        )
    }

    fun uploadFieldTestData(context: Context) {
        context.startService(
            Intent(context, MeshForegroundService::class.java)
                .setAction(MESH_SERVICE_ACTION_UPLOAD_FIELD_TEST_DATA)
        )
    }

    fun clearFieldTestData(context: Context) {
        context.startService(
            Intent(context, MeshForegroundService::class.java)
                .setAction(MESH_SERVICE_ACTION_CLEAR_FIELD_TEST_DATA)
        )
    }

    /**
     * Reuses the TARGET_PEER_NODE_ID key to name the peer whose thread is marked read.
     */
    fun markPrototypeThreadRead(
        context: Context,
        peerNodeId: String,
    ) {
        context.startService(
            Intent(context, MeshForegroundService::class.java)
                .setAction(MESH_SERVICE_ACTION_MARK_THREAD_READ)
                .putExtra(MESH_SERVICE_EXTRA_TARGET_PEER_NODE_ID, peerNodeId)
        )
    }

    fun refreshPrototypePeers(context: Context) {
        context.startService(
            Intent(context, MeshForegroundService::class.java)
                .setAction(MESH_SERVICE_ACTION_REFRESH_PEERS)
        )
    }

    fun cancelRescueMission(context: Context) {
        updateRescueMissionLifecycle(context, PrototypeMissionLifecycleStatus.CANCELLED)
    }

    fun completeRescueMission(context: Context) {
        updateRescueMissionLifecycle(context, PrototypeMissionLifecycleStatus.COMPLETED)
    }

    /**
     * Shared by cancel and complete; it sends the status's persistedCode rather than the enum, so
     * the reader has to map that code back to a PrototypeMissionLifecycleStatus.
     */
    private fun updateRescueMissionLifecycle(
        context: Context,
        status: PrototypeMissionLifecycleStatus,
    ) {
        context.startService(
            Intent(context, MeshForegroundService::class.java)
                .setAction(MESH_SERVICE_ACTION_UPDATE_RESCUE_MISSION)
                .putExtra(MESH_SERVICE_EXTRA_MISSION_STATUS, status.persistedCode)
        )
    }

    fun updatePrototypeNodeMetadata(
        context: Context,
        displayName: String,
        roleCode: String,
        gradient: Int?,
        routeToGateway: List<String>,
        serverHelloOk: Boolean,
        rescueCodeAccepted: Boolean,
        latitude: Double?,
        longitude: Double?,
        headingDegrees: Float?,
    ) {
        // Route hops are flattened into one comma-joined string, so [a, b, c] becomes a,b,c and
        // the reader has to split on commas to rebuild the list.
        val intent = Intent(context, MeshForegroundService::class.java)
            .setAction(MESH_SERVICE_ACTION_UPDATE_NODE_METADATA)
            .putExtra(MESH_SERVICE_EXTRA_DISPLAY_NAME, displayName)
            .putExtra(MESH_SERVICE_EXTRA_ROLE_CODE, roleCode)
            .putExtra(
                MESH_SERVICE_EXTRA_ROUTE_TO_GATEWAY,
                routeToGateway.joinToString(separator = ","),
            )
            .putExtra(MESH_SERVICE_EXTRA_SERVER_HELLO_OK, serverHelloOk)
            .putExtra(MESH_SERVICE_EXTRA_RESCUE_CODE_ACCEPTED, rescueCodeAccepted)

        // Nullable values are added only when present; since the typed getters need a default, a
        // reader can tell null apart only with hasExtra.
        if (gradient != null) {
            intent.putExtra(MESH_SERVICE_EXTRA_GRADIENT, gradient)
        }
        if (latitude != null) {
            intent.putExtra(MESH_SERVICE_EXTRA_LATITUDE, latitude)
        }
        if (longitude != null) {
            intent.putExtra(MESH_SERVICE_EXTRA_LONGITUDE, longitude)
        }
        if (headingDegrees != null) {
            intent.putExtra(MESH_SERVICE_EXTRA_HEADING_DEGREES, headingDegrees)
        }
        context.startService(intent)
    }
}
