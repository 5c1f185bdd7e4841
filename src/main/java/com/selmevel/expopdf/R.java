package com.selmevel.expopdf;

public final class R {
    private R() {}
}
