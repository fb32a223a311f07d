package com.fenreren.soar.engine.debug;

import com.fenreren.soar.engine.AbstractEngine;
import com.fenreren.soar.engine.Lifecycle;
import com.fenreren.soar.image.sink.ImageSink;

/**
 * The debug section of the image, a child of the engine when debugging information is on. Its
 * records refer to the types' records and to the methods' code, so it is written in update, once
 * the layout has placed the types (stop).
 */
public class DebugInfo implements Lifecycle {

	public final AbstractEngine engine;

	/** Where the debug writer puts the section, made in update. */
	public ImageSink sink;

	public DebugInfo(AbstractEngine engine) {
		this.engine = engine;
	}

	@Override
	public void stop() {
	}

	@Override
	public void reset() {
	}

	@Override
	public void update() {
		// The sink writes through the engine's emitter and layout in the platform's byte order.
		sink = new ImageSink(engine.emitter, engine.layoutBuilder, engine.context.platform.bigEndian);
		// A new writer on each update, so each update writes the section again.
		new ImageWriter(engine.context, this).write();
	}
}
