package ist.image.io;

import com.fenreren.soar.analysis.Platform;

import ist.image.model.Image;
import ist.image.model.Unit;

/**
 * Encodes an image in the platform's byte order: the table count, the units (kind, name, data,
 * relocations), then the symbols (name, unit, offset).
 */
public class ImageEncoder {

	private final Platform platform;

	public ImageEncoder(Platform platform) {
		this.platform = platform;
	}

	public void encode(Image image, ByteOutput out) {
		// Set before any word is written, so every int of the image follows the platform's order.
		out.bigEndian = platform.bigEndian;
		out.writeInt(image.tableCount);
		out.writeInt(image.units.length);
		for (int i = 0; i < image.units.length; i++) {
			Unit unit = image.units[i];
			// One kind byte per unit: 1 for code, 0 otherwise.
			out.write(unit.isCode() ? 1 : 0);
			out.writeUTF(unit.name);
			out.writeInt(unit.data.length);
			out.write(unit.data);
			// relocations and targets are parallel, so targets needs at least as many entries.
			out.writeInt(unit.relocations.length);
			for (int r = 0; r < unit.relocations.length; r++) {
				out.writeInt(unit.relocations[r]);
				out.writeInt(unit.targets[r]);
			}
		}
		out.writeInt(image.symbols.length);
		for (int i = 0; i < image.symbols.length; i++) {
			// symbolUnits and symbolOffsets share the symbol's index. An undefined symbol writes
			// unit -1.
			out.writeUTF(image.symbols[i]);
			out.writeInt(image.symbolUnits[i]);
			out.writeInt(image.symbolOffsets[i]);
		}
	}
}
