package com.alvora.c2r.core.routing;

public final class R {
    private R() {
    }
}
