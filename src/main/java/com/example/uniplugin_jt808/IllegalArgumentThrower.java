/*
 * Throws IllegalArgumentException whatever the argument; ResourceCloser calls it for unsupported
 * types.
 */
package com.example.uniplugin_jt808;

public final class IllegalArgumentThrower {

    public static void fail(Object o) {
        throw new IllegalArgumentException();
    }

    private IllegalArgumentThrower() {}
}
