/*
 * Tests that AndroidNodeIdentityStore creates a node identity once, keeps it in storage across new
 * store instances, and takes its source from ANDROID_ID when the device has one, falling back to a
 * per-install identity when it does not. Each step builds a fresh store object, so equal results
 * show that the value comes from storage and not from one instance.
 */
package com.alvora.c2r.platform

import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidNodeIdentityStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Clears the store's shared-preferences file so the next getOrCreate has to derive an identity
     * again; commit writes synchronously, so the very next call sees the empty file.
     */
    private fun forgetIdentity() {
        context.getSharedPreferences("alvora_c2r_node_identity_v1", Context.MODE_PRIVATE).edit().clear().commit()
    }

    @Test
    fun identityIsCreatedOnceAndKept() {
        assertNull(AndroidNodeIdentityStore(context).load())
        val created = AndroidNodeIdentityStore(context).getOrCreate()
        // An id is "N-" followed by 24 lowercase hex digits; the id itself is the failure message.
        assertTrue(created.nodeId.value, created.nodeId.value.matches(Regex("N-[0-9a-f]{24}")))
        assertEquals(created, AndroidNodeIdentityStore(context).getOrCreate())
        assertEquals(created, AndroidNodeIdentityStore(context).load())
        // The default label is "C2R-" plus the id's last six characters.
        assertEquals("C2R-${created.nodeId.value.takeLast(6)}", created.defaultLabel())
    }

    @Test
    fun androidIdScopeIsStableButInstallsWithoutOneDiffer() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        val scoped = AndroidNodeIdentityStore(context).getOrCreate()
        forgetIdentity()
        assertEquals(NodeIdSource.ANDROID_ID_APP_SIGNING_SCOPE, scoped.source)
        // With ANDROID_ID set, wiping the stored identity and deriving again gives an equal
        // identity.
        assertEquals(scoped, AndroidNodeIdentityStore(context).getOrCreate())

        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, null)
        forgetIdentity()
        val firstInstall = AndroidNodeIdentityStore(context).getOrCreate()
        forgetIdentity()
        val secondInstall = AndroidNodeIdentityStore(context).getOrCreate()
        assertEquals(NodeIdSource.INSTALL_SCOPED_FALLBACK, firstInstall.source)
        // Without ANDROID_ID, two wipes in a row give two different ids.
        assertNotEquals(firstInstall.nodeId, secondInstall.nodeId)
    }
}
