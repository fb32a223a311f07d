package com.fenreren.soar.extension;

import com.fenreren.soar.engine.Lifecycle;

/**
 * A table that an extension of the engine adds to the image.
 */
public interface EngineExtension extends Lifecycle {
}
