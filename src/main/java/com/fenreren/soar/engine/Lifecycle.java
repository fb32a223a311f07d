/*
 * Three hooks that an engine forwards to each of its child components.
 */
package com.fenreren.soar.engine;

public interface Lifecycle {
    void stop();

    void reset();

    void update();
}
