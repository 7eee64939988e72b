/*
 * Models three insert results, each exposing a fact; a Conflict exposes the fact it carries as
 * existing.
 */
package com.alvora.c2r.data.local

import com.alvora.c2r.core.model.DeliveryFact

sealed interface FactInsertOutcome {
    val fact: DeliveryFact

    data class Inserted(override val fact: DeliveryFact) : FactInsertOutcome
    data class Replay(override val fact: DeliveryFact) : FactInsertOutcome
    /**
     * fact is fixed to existing, so code that reads fact alone never has to branch on the case.
     */
    data class Conflict(val existing: DeliveryFact) : FactInsertOutcome {
        override val fact: DeliveryFact = existing
    }
}
