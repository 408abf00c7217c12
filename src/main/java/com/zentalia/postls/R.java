package com.zentalia.postls;

public final class R {
    private R() {}
}
