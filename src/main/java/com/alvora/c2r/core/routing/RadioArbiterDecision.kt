/*
 * Outcome of one arbiter step: idle, an operational session selection, or a field-test quantum.
 */
package com.alvora.c2r.core.routing

sealed interface RadioArbiterDecision {
    /**
     * Every variant carries this state, so callers can read it without matching on the variant.
     */
    val state: LocalRadioArbiterState

    data class Idle(override val state: LocalRadioArbiterState) : RadioArbiterDecision

    data class Operational(
        val selection: OperationalSessionSelection,
        override val state: LocalRadioArbiterState,
    ) : RadioArbiterDecision

    data class FieldTest(
        val quantum: FieldTestQuantumState,
        override val state: LocalRadioArbiterState,
    ) : RadioArbiterDecision
}
