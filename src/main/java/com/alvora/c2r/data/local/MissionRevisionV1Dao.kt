/*
 * Room DAO over mission_revision_states that inserts revision states, updates their location and
 * lifecycle projection, moves the isCurrent flag and reads current states. It also pages through
 * states joined with mission_revisions for a migration check and deletes terminal states by
 * assignment record. Switching the current revision takes two calls, clearOtherCurrent and
 * markCurrent. No transaction is declared here, so the caller decides whether the pair is atomic.
 */
package com.alvora.c2r.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MissionRevisionV1Dao {
    /**
     * ABORT makes a second insert for the same missionId and revision fail with a constraint error
     * instead of overwriting the existing state.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(revision: MissionRevisionStateEntity): Long

    @Query(
        """
        UPDATE mission_revision_states
        SET
            lastKnownHelpLatitude = :latitude,
            lastKnownHelpLongitude = :longitude,
            lastKnownHelpAccuracyMeters = :accuracyMeters,
            lastKnownHelpObservedAtEpochMillis = :locationObservedAtEpochMillis,
            lifecycleStatusCode = :lifecycleStatusCode,
            terminal = :terminal,
            updatedAtEpochMillis = :updatedAtEpochMillis
        WHERE missionId = :missionId AND revision = :revision
        """,
    )
    /**
     * Overwrites every projection column of one revision row, so null coordinates replace stored
     * ones instead of keeping them. It returns the changed row count, which is 0 when that
     * revision does not exist.
     */
    suspend fun advanceProjection(
        missionId: String,
        revision: Int,
        latitude: Double?,
        longitude: Double?,
        accuracyMeters: Double?,
        locationObservedAtEpochMillis: Long?,
        lifecycleStatusCode: String,
        terminal: Boolean,
        updatedAtEpochMillis: Long,
    ): Int

    @Query(
        """
        UPDATE mission_revision_states
        SET isCurrent = 0
        WHERE missionId = :missionId AND revision != :currentRevision AND isCurrent = 1
        """,
    )
    /**
     * Skips currentRevision itself, so it can run before or after markCurrent without undoing it.
     */
    suspend fun clearOtherCurrent(
        missionId: String,
        currentRevision: Int,
    ): Int

    @Query(
        """
        UPDATE mission_revision_states
        SET isCurrent = 1
        WHERE missionId = :missionId AND revision = :revision
        """,
    )
    /**
     * Returns 0 when the revision row is absent.
     */
    suspend fun markCurrent(
        missionId: String,
        revision: Int,
    ): Int

    @Query(
        """
        SELECT * FROM mission_revision_states
        WHERE missionId = :missionId AND revision = :revision
        """,
    )
    suspend fun get(
        missionId: String,
        revision: Int,
    ): MissionRevisionStateEntity?

    @Query(
        """
        SELECT * FROM mission_revision_states
        WHERE missionId = :missionId AND isCurrent = 1
        """,
    )
    suspend fun current(missionId: String): MissionRevisionStateEntity?

    @Query(
        """
        SELECT * FROM mission_revision_states
        WHERE rescueNodeId = :rescueNodeId AND isCurrent = 1 AND terminal = 0
        ORDER BY updatedAtEpochMillis DESC
        LIMIT 1
        """,
    )
    /**
     * Among current, non-terminal states of the rescue node, the one updated most recently wins;
     * null when there is none.
     */
    suspend fun currentForRescue(rescueNodeId: String): MissionRevisionStateEntity?

    @Query("SELECT COUNT(*) FROM mission_revision_states")
    suspend fun count(): Long

    /**
     * Keyset paging returns rows strictly after the pair (afterMissionId, afterRevision), so
     * passing the last row's pair fetches the next page. For example, after ("m1", 3) it yields m1
     * revision 4 onward, then m2. The inner join drops states that have no matching
     * mission_revisions row.
     */
    @Query(
        """
        SELECT revision_states.missionId,
            revision_states.revision,
            revision_states.updatedAtEpochMillis,
            revision_states.assignmentRecordId,
            revision_states.lifecycleStatusCode,
            revision_states.isCurrent AS stateIsCurrent,
            revision_states.terminal AS stateIsTerminal,
            revisions.assignmentId AS revisionAssignmentId,
            revisions.revisionHash AS revisionHash,
            revisions.previousRevisionHash AS previousRevisionHash,
            revisions.issuedAtEpochMillis AS issuedAtEpochMillis,
            revisions.expiresAtEpochMillis AS expiresAtEpochMillis,
            revisions.commandSignature AS commandSignature
        FROM mission_revision_states AS revision_states
        JOIN mission_revisions AS revisions
            ON revisions.missionId = revision_states.missionId
            AND revisions.revision = revision_states.revision
        WHERE (revision_states.missionId > :afterMissionId
            OR (revision_states.missionId = :afterMissionId
                AND revision_states.revision > :afterRevision))
        ORDER BY revision_states.missionId ASC, revision_states.revision ASC
        LIMIT :limit
        """,
    )
    suspend fun migrationCheckPage(
        afterMissionId: String,
        afterRevision: Int,
        limit: Int,
    ): List<MigrationMissionCheckRow>

    /**
     * Only terminal states whose assignmentRecordId is listed are removed; non-terminal ones
     * survive.
     */
    @Query(
        """
        DELETE FROM mission_revision_states
        WHERE terminal = 1 AND assignmentRecordId IN (:recordIds)
        """,
    )
    suspend fun deleteTerminalForRecords(recordIds: List<String>): Int
}
