package com.alvora.c2r.platform

/**
 * MeshPermissionPolicy.validateRequest's answer: a plan is valid, or invalid with the reason.
 */
public sealed interface PermissionPlanValidation {
    public data object Valid : PermissionPlanValidation

    public data class Invalid(val reason: String) : PermissionPlanValidation
}
