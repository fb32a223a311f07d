/*
 * Emits a C header with one #define and one extern line for each given native method. The
 * constructor opens the file, and writeDefinitions fills it and closes it, so the calls must come
 * in that order and writeDefinitions can run only once per instance.
 */
package com.fenreren.soar.output;

import com.fenreren.soar.classfile.MethodInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes the content of the header file sni_intern.h used for code generation.
 * It contains macros used to unpack the parameters of stubs methods.
 */
public class HeaderWriter {

	public static String HEADER_FILE_NAME = "sni_intern.h";

	public FileWriter writer;

	/** Creates sni_intern.h in the directory. */
	public HeaderWriter(String generatedSourcesDir) throws IOException {
		String fileName = generatedSourcesDir + File.separator + HEADER_FILE_NAME;
		writer = new FileWriter(fileName);
	}

	public void writeDefinitions(MethodInfo[] natives) throws IOException {
		String eol = System.getProperty("line.separator");

		// Walks the array from last to first, so the definitions appear in reverse array order.
		for (int n = natives.length; --n >= 0;) {
			MethodInfo m = natives[n];
			String stubName = m.getJniStubName();
			String jniName = m.getKey();
			int slotCount = m.argSlotCount;
			long argKinds = encodeSignature(m.argKinds);
			writer.write("#define " + stubName + " " + jniName + "," + slotCount + "," + argKinds + "ll");
			writer.write(eol);
			writer.write("extern JavaMethodRef " + jniName + " ;");
			writer.write(eol);
		}
		writer.close();
	}

	/**
	 * Packs each nonzero kind into 3 bits, lowest bits first, and skips zeros. For kinds {3, 0,
	 * 11}, 3 maps to slot 0 at offset 0 and 11 maps to slot 2 at offset 1, which gives 2 << 3 =
	 * 16.
	 */
	protected long encodeSignature(byte kinds[]) {
		long result = 0;
		int offset = 0;
		for (int k = 0; k < kinds.length; k++) {
			byte kind = kinds[k];
			if (kind != 0) {
				int slot;
				switch (kind) {
				case 3:
					slot = 0;
					break;
				case 6:
					slot = 4;
					break;
				case 7:
					slot = 3;
					break;
				case 11:
					slot = 2;
					break;
				default:
					slot = 1;
					break;
				}
				// 3 bits per encoded kind
				result = result | (((long)slot) << (3 * offset));
				offset++;
			}
		}
		return result;
	}

}
