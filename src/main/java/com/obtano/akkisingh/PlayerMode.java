/*
 * Has a single constant, STREAM, so no other mode can be chosen.
 */
package com.obtano.akkisingh;

/**
 * How podcast tracks are played: streamed from the network.
 */
public enum PlayerMode {
    STREAM
}
