/*
 * Keeps a fixed, copied list of manifest entries and checks at construction that it holds no more
 * records and DATA bytes than the session caps allow and that no work id repeats. Lookups by work
 * id then go through one map.
 */
package com.alvora.c2r.core.routing

import java.util.Collections

/** Immutable canonical manifest. */
class OpenManifest(entries: Collection<OpenManifestEntry>) {
    val entries: List<OpenManifestEntry> = Collections.unmodifiableList(entries.toList())
    val recordCount: Int = this.entries.size
    val canonicalDataBytes: Int = this.entries.sumOf { it.canonicalDataBytes }
    /**
     * associateBy keeps only the last entry for a key, so a repeated work id leaves this map
     * smaller than recordCount, which the uniqueness check below relies on.
     */
    private val entryById = this.entries.associateBy { it.workId }

    init {
        require(recordCount <= PairSessionCaps.MAX_DATA_RECORDS) {
            "OPEN manifest exceeds 24 records"
        }
        require(canonicalDataBytes <= PairSessionCaps.MAX_DATA_BYTES) {
            "OPEN manifest exceeds 262144 DATA bytes"
        }
        require(entryById.size == recordCount) {
            "OPEN manifest work ids must be unique"
        }
    }

    operator fun get(workId: ManifestWorkId): OpenManifestEntry? = entryById[workId]

    /** Whether the manifest holds exactly this entry under its work id. */
    fun containsExact(entry: OpenManifestEntry): Boolean = entryById[entry.workId] == entry

    /**
     * Equality compares entries in order, so the same entries listed in a different order give
     * unequal manifests.
     */
    override fun equals(other: Any?): Boolean = other is OpenManifest && entries == other.entries

    override fun hashCode(): Int = entries.hashCode()

    override fun toString(): String = "OpenManifest(records=$recordCount, bytes=$canonicalDataBytes)"

    companion object {
        fun empty(): OpenManifest = OpenManifest(emptyList())
    }
}
