package com.synotor.sdk.handler.runable;

/**
 * A piece of work handed to Run.
 */
public interface Action {
    void call();
}
