package com.alvora.c2r.core.protocol;

public final class R {
    private R() {
    }
}
