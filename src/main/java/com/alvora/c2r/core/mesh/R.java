package com.alvora.c2r.core.mesh;

public final class R {
    private R() {
    }
}
