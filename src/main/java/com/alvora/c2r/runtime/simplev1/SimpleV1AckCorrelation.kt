/*
 * Names the exact DATA transfer and subject that an ACK answers. The companion copies these fields
 * out of a DATA frame. Because this is a data class, an ACK's correlation can be compared for
 * equality with one rebuilt from the DATA it claims to answer.
 */
package com.alvora.c2r.runtime.simplev1

data class SimpleV1AckCorrelation(
    val workId: String,
    val transferId: String,
    val subjectType: SimpleV1SubjectType,
    val subjectId: String,
    val subjectHash: String,
    val layer: SimpleV1MessageLayer,
) {
    /**
     * Checks run at construction, so an invalid ID or hash makes the constructor throw.
     */
    init {
        SimpleV1Validation.requireId(workId, "ACK work ID")
        SimpleV1Validation.requireId(transferId, "ACK transfer ID")
        SimpleV1Validation.requireId(subjectId, "ACK subject ID")
        SimpleV1Validation.requireHash(subjectHash, "ACK subject hash")
    }

    companion object {
        fun from(data: SimpleV1DataFrame): SimpleV1AckCorrelation = SimpleV1AckCorrelation(
            workId = data.transfer.workId,
            transferId = data.transfer.transferId,
            subjectType = data.subject.subjectType,
            subjectId = data.subject.subjectId,
            subjectHash = data.subject.subjectHash,
            layer = data.transfer.layer,
        )
    }
}
