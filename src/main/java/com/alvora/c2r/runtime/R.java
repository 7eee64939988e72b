package com.alvora.c2r.runtime;

public final class R {
    private R() {
    }
}
