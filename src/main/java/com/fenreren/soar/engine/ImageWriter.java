package com.fenreren.soar.engine;

import com.base.io.FileOutput;
import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.error.ClassFormatErrors;

import ist.image.io.ByteOutput;
import ist.image.io.ImageEncoder;
import ist.image.model.CodeUnit;
import ist.image.model.Image;
import ist.image.model.Unit;
import ist.image.model.UnitContainer;

/**
 * Image writer to write the binary image.
 */
public class ImageWriter {

	/**
	 * Static and never read.
	 */
	public static boolean verbose;
	
	/**
	 * Starting time, set on first request.
	 */
	public long startTime;

	/**
	 * Reference on current compiler
	 */
	public AnalysisContext compiler;
	
	/**
	 * Engine holding reachability data.
	 */
	public AbstractEngine engine;

	public ResourceHandle writer;

	/**
	 * If some data are written then true else false
	 */
	public boolean written;
	
	/**
	 * Create an ImageWriter
	 * @param compiler context of the generation
	 */
	public ImageWriter(AnalysisContext compiler) {
		this.compiler = compiler;
		// The engine is created once per writer and reused by generate and the report.
		this.engine = compiler.factory.createEngine();
	}

    /**
     * Return the time when the generation begins.
     */
    public long getStartTime() {
    	// Lazily set on first call; 0 is the unset marker, so later calls keep the first time.
    	if (startTime==0L)
    		startTime = System.currentTimeMillis();
        return startTime;
    }


	/**
	 * Entry point for binary file generation based on {@link CodeGenerator}.
	 * Visits according to reachability informations, only reachable method
	 * are written. 
	 * 
	 */
	public void generate() {
		CodeGenerator generator = compiler.factory.createCodeGenerator(engine, false);
		generator.generate();

		// In check-only mode the engine is neither stopped nor written, and written stays false.
		if(this.compiler.platform.isCheckOnly()){
			return;
		}

		engine.stop();
		// Marked written once generation passes the check, even when noImage skips the image
		// output.
		this.written = true;
		if (!this.compiler.options.noImage) {
			// Reset, limit check and update must run in this order before statistics and report.
			engine.reset();
			engine.checkLimits();
			engine.update();
			engine.mainUnit.print();
			printReport();
		}
	}


	/**
	 * Write the images and print the generation report to the output stream.
	 */
	public void printReport() {
		if(!this.engine.emitter.isValid()){
			// An invalid image builder stops the report before any file is written.
			throw new ClassFormatErrors().create();
		}
		
		Image internImage = this.engine.emitter.getImage();
		writeFile(internImage, compiler.options.getImagePath());
		
		Image teaBoostImage = this.compiler.teaBoost.getImage();
		if(teaBoostImage != null) {
			writeFile(teaBoostImage, compiler.options.getTeaBoostImagePath());
		}
		// Sizes are truncated to kilobytes: 2047 bytes report as 1Kb.
		int internImageSize = binaryCodeSize(internImage) / 1024;
		int teaBoostImageSize = (teaBoostImage !=null ? binaryCodeSize(teaBoostImage)/1024 : 0);
		
		final StringBuffer buffer = new StringBuffer();
		appendTypeCount(buffer);
		
		int classFileBytes = 0;
		//Sum up the size of the loaded class files.
		for (int i=compiler.classCount; --i>=0;) {
			// The sum can overflow int for class files totalling more than about 2 GB.
			if (compiler.classes[i].classFile != null) {
				classFileBytes += compiler.classes[i].classFile.code.length;
			}
		} 
		
		buffer.append("Loaded ").append(classFileBytes/1024).append("Kb of classfiles").append(" => ").append("generated ").append(internImageSize+teaBoostImageSize).append("Kb of image binary code");
		if(teaBoostImage != null) {
			buffer.append(" (").append(internImageSize).append("Kb of intern binary code + ").append(teaBoostImageSize).append("Kb of TeaBoost binary code)");
		}
		buffer.append(".\n");
		AnalysisContext.logger.log(2, buffer.toString());
	}

	/**
	 * Write the file.
	 * @param image the Image to write in a file
	 * @param imageName the file name
	 */
	public void writeFile(Image image, String imageName) {
		
		// Buffer starts at the image size and grows by 20000-byte steps as needed.
		ByteOutput dos = new ByteOutput(image.size, 20000);
		
		//Encode it
		ImageEncoder encoder = new ImageEncoder(this.compiler.platform);
		
		//Write it
		encoder.encode(image, dos);
		// A write failure is logged when log level 2 is enabled, then thrown as a write error.
		boolean success = FileOutput.write(dos.bytes, 0, dos.size(), imageName);
		
		//Print success?
		if (AnalysisContext.logger.isEnabled(2)) {
			StringBuffer buffer = new StringBuffer();
			if(success) {
				buffer.append("Writes ").append(imageName).append("\n");
			} else {
				buffer.append("Fail to write ").append(imageName).append("\n");
			}
			AnalysisContext.logger.log(2, buffer.toString());
		}
		if (!success) {
			throw new ClassFormatErrors().writeError(imageName);
		}
		
	}

	/**
	 * Compute the global binary size, in bytes
	 * @param image to check
	 */
	private int binaryCodeSize(UnitContainer image) {
		int bCode = 0;
		Unit[] tus = image.units;
		for (int i = tus.length; --i >= 0;) {
			Unit tu = tus[i];
			if (tu.isCode()) {
				// Only code units are counted; data units are left out of the size.
				bCode += ((CodeUnit) tu).getCodeSize();
			}
		}
		return bCode;
	}

	/**
	 * Append the type count into the print buffer.
	 * @param buffer to store the print
	 */
	public void appendTypeCount(StringBuffer buffer) {
		// keyCount plus one gives the reported number of types.
		int nbTypes = this.engine.layoutBuilder.keyCount+1;
		buffer.append("--> ").append(nbTypes).append(" types generated ").append('\n');
	}

	/**
	 * Does nothing.
	 */
	public void finish() {
	}
}
