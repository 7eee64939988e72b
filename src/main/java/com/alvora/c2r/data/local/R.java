package com.alvora.c2r.data.local;

public final class R {
    private R() {
    }
}
