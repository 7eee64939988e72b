package com.alvora.c2r.platform.simplev1

private data class ParsedPerItemResult(
    val accepted: Set<String>,
    val rejected: List<SimpleV1MailboxRejection>,
) {
    /**
     * Rejections match on id and reason only, and their order must match too.
     */
    fun sameDispositionAs(other: ParsedPerItemResult): Boolean =
        accepted == other.accepted &&
            rejected.map { it.id to it.reason } == other.rejected.map { it.id to it.reason }
}
