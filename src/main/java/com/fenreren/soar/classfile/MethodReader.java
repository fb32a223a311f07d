package com.fenreren.soar.classfile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.common.util.CharPool;
import com.fenreren.bytecode.segment.SegmentBuilder;
import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.error.ClassFormatErrors;
import com.fenreren.soar.error.ErrorPrinter;
import com.fenreren.soar.image.CodeContainer;
import com.fenreren.soar.image.CodeTarget;
import com.fenreren.soar.image.ImageRef;
import com.fenreren.soar.image.ref.AddressRef;
import com.fenreren.soar.reader.BytecodeReader;
import com.fenreren.soar.reader.ReaderException;
import com.fenreren.util.Assert;
import ist.classfile.model.BytecodeInstruction;
import ist.classfile.model.CodeAttribute;
import ist.classfile.model.CodeSegment;
import ist.classfile.model.JavaClass;

/**
 * Reads the bytecode of a class file into the code of the image: each branch operand becomes a
 * reference to the offset of its target from the start of the code (see codeOf).
 */
public class MethodReader extends BytecodeReader{

	/** The name of the Code attribute. */
	private static final char[] CODE = "Code".toCharArray();

	private ErrorPrinter log;
	private CodeSegment[] methods;
	private CodeAttribute codeAttribute;
	private boolean debugInfo;
	private int bytesRead;

	public MethodReader(boolean big_endian_ante, CharPool pool, ErrorPrinter log) {
		super(big_endian_ante, pool);
		this.log = log;
	}

	/**
	 * Parse a method's bytecode array
	 * @param className The name of the class being decoded
	 * @param cl the Java code
	 * @param cc the code container to be filled
	 * @throws ReaderException if the code cannot be read
	 */
	public void readMethod( final String className, final JavaClass cl,
			final CodeContainer cc) throws ReaderException {
		debugInfo = cl.hasDebugInfo;
		codeAttribute = findCodeAttribute(cl); 
		if (codeAttribute== null) {
			// report error
			log.report(new ClassFormatErrors().missingCode(className));
			return;
		} 
		methods = new SegmentBuilder().build(cl, codeAttribute);

		// The counter is reset before each method because readRef compares it with instruction
		// offsets in this code array.
		bytesRead = 0;
		read(cc,new ByteArrayInputStream(codeAttribute.code));
		// Segments are dropped afterwards, so read cannot be called again without readMethod.
		methods = null;
	}

	private CodeAttribute findCodeAttribute(final JavaClass cl) {
		return (CodeAttribute) cl.attribute(pool.intern(CODE, 0, CODE.length));
	}

	/**
	 * The content of the method's code unit in the image, or null for a method without code: its
	 * bytecode, in which each branch operand (2 bytes, 4 for goto_w, jsr_w and switches, in
	 * bytecode order) holds the offset of its target from the start of the code instead of the
	 * distance to it. Unless debugging information is written, a target that is a goto is
	 * replaced by where that goto leads.
	 */
	public static byte[] codeOf(AnalysisContext context, MethodInfo method) {
		if (method.codeBase == 0) {
			return null;
		}
		CharPool pool = context.getSymbolTable();
		byte[] bytes = new byte[method.codeLength];
		System.arraycopy(method.owner.classFile.code, method.codeBase, bytes, 0, bytes.length);
		JavaClass code = new JavaClass(method.name, context.options.debugEnabled);
		code.addAttribute(pool.intern(CODE, 0, CODE.length), new CodeAttribute(bytes, method.maxStack, method.maxLocals));
		CodeContainer container = new CodeContainer(true);
		try {
			new MethodReader(true, pool, context.reporter).readMethod(method.owner.toString(), code, container);
		} catch (ReaderException e) {
			throw new ClassFormatErrors().classFileReadError(method.owner.toString());
		}
		return container.toByteArray();
	}

	@Override
	public void read(CodeTarget cc,InputStream in) throws ReaderException {
		// The segments must be built and the counter reset before reading; readMethod does both.
		Assert.check(methods!=null && bytesRead ==0);
		super.read(cc,in);
	}

	@Override
	public ImageRef readRef() throws IOException {
		// bytesRead is the offset inside the code array, since readByte and readBytes count every
		// byte they consume.
		int offset = bytesRead;


		final BytecodeInstruction l = findInstructionAt(offset);
		// With no instruction at this offset, a raw address is read and -1 means no reference.
		if (l==null){

			final int branchAddress=readAddress();
			if (branchAddress==-1){
				return null;
			}
			return new AddressRef(branchAddress);
		} else {
			// The address must still be consumed to keep the offset in step, even though the
			// instruction supplies the target.
			readAddress();
          int branchAddress = l.resolve(codeAttribute, debugInfo);
          final ImageRef patch=new PatchRef(l.operand.index, branchAddress);
			return patch;
		}
	}

	/** Reads one byte and counts it.
	 * @return the byte read. */
	@Override
	public byte readByte() throws IOException {
		byte b = super.readByte();
		bytesRead++;
		return b;
	}

	/**
	 * Reads bytes and adds their number to the count of bytes read. */
	@Override
	public void readBytes(byte[] target, int offset,int length) throws IOException {
		super.readBytes(target,offset,length);
		bytesRead+=length;
	}

	public BytecodeInstruction findInstructionAt(final int offset){
		for(int i=methods.length;--i>=0;){
			final BytecodeInstruction[] instructions = methods[i].instructions;
			for(int j=instructions.length;--j>=0;){
				if (instructions[j].offset == offset){
					return instructions[j];
				}
			}
		}
		return null;
	}


}
