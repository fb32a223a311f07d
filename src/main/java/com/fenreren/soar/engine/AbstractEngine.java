/*
 * Builds every component of an engine from the context's factory and keeps them in an ordered
 * child array. It forwards reset, stop and update to these children, last-added first. Every
 * component is created before initChildren runs. The output writer is made only when output is
 * enabled, is kept outside the children, and is shut by close. checkLimits checks parameter and
 * local counts against platform limits. The public emit overloads take a non-zero index from the
 * subclass's allocate and pass it to the abstract emit methods.
 */
package com.fenreren.soar.engine;

import com.fenreren.soar.analysis.AnalysisContext;
import com.fenreren.soar.classfile.LoadedClass;
import com.fenreren.soar.engine.debug.DebugInfo;
import com.fenreren.soar.engine.frame.Frame;
import com.fenreren.soar.engine.layout.ClassLayoutBuilder;
import com.fenreren.soar.engine.layout.FieldNameSource;
import com.fenreren.soar.engine.lines.LineTable;
import com.fenreren.soar.engine.resource.ResourceType;
import com.fenreren.soar.linker.rodata.AbstractRodataWriter;
import com.fenreren.soar.linker.rodata.RodataSource;
import com.fenreren.soar.linker.rodata.refs.Reference;
import com.fenreren.soar.engine.nativeinterface.StackGroupHandler;
import com.fenreren.soar.engine.tables.ConstantPool;
import com.fenreren.soar.engine.tables.ExceptionTable;
import com.fenreren.soar.engine.tables.MainUnit;
import com.fenreren.soar.error.ClassFormatErrors;
import com.fenreren.soar.extension.EngineExtension;
import com.fenreren.soar.linker.emit.ClassEmitter;
import com.fenreren.soar.output.OutputWriter;
import ist.microjvm.PlatformLimits;

import java.io.IOException;

public abstract class AbstractEngine implements Lifecycle {
    /**
     * Components in the order initChildren added them; the lifecycle calls walk this array from
     * the end.
     */
    public Lifecycle[] children;
    public MainUnit mainUnit;
    public Frame frame;
    public ClassLayoutBuilder layoutBuilder;
    public FieldNameSource fieldNames;
    public ConstantPool constantPool;
    public RodataSource labelTable;
    /**
     * Null when output is disabled, which close checks for.
     */
    public OutputWriter writer;
    public AnalysisContext context;
    /**
     * Null unless the factory reports an exception table.
     */
    public ExceptionTable exceptionTable;
    public StackGroupHandler stackGroups;
    public AbstractRodataWriter rodata;
    public LineTable lineTable;
    /**
     * Always created, but only driven as a child when debug output is enabled.
     */
    public DebugInfo debugInfo;
    public ResourceType resourceType;
    public PlatformLimits limits;
    /**
     * May be null, and is added as a child only when present.
     */
    public EngineExtension extra;
    /** Builds the sections of the image; made first, as the tables keep it. */
    public ClassEmitter emitter = new ClassEmitter();

    public AbstractEngine(AnalysisContext context) {
        this.context = context;
        this.limits = context.factory.createLimits();
        this.resourceType = context.factory.createResourceType();
        // Gives resourceType the same parameter-word limit that checkLimits enforces.
        this.resourceType.setLimit(this.limits.getMaxParamWords());
        this.mainUnit = context.factory.createMainUnit(this);
        this.frame = context.factory.createFrame(this);
        this.layoutBuilder = context.factory.createLayoutBuilder(this);
        this.fieldNames = context.factory.createLocals(this);
        this.constantPool = context.factory.createConstantPool(this);
        this.labelTable = context.factory.createLabelTable(this);
        if (context.factory.hasExceptionTable()) {
            exceptionTable = context.factory.createExceptionTable(this);
        }
        this.stackGroups = context.factory.createStackGroups(this);
        this.rodata = context.factory.createRodata(this, this.layoutBuilder);
        this.lineTable = context.factory.createLineTable(this);
        this.debugInfo = context.factory.createDebugInfo(this);
        this.extra = context.factory.createExtension(this);

        // Must run after every component above is assigned, because initChildren reads these
        // fields and would otherwise add nulls.
        initChildren();

        if (context.options.outputEnabled) {
            final String fileName = context.options.getOutputFileName();
            this.writer = context.factory.createWriter(this, fileName);
        }
    }

    public void checkLimits() {
        int maxParamWords = limits.getMaxParamWords();
        // A limit of zero or less turns this check off.
        if (maxParamWords > 0) {
            int count = resourceType.getCount();
            // A count equal to the limit passes: a limit of 8 allows 8 words but not 9.
            if (count > maxParamWords)
                throw new ClassFormatErrors().maxArguments(resourceType.method.toString());
        }
        int maxLocalsCount = limits.getMaxLocalsCount();
        if (maxLocalsCount > 0) {
            int count = frame.count;
            // Unlike the parameter check, this one is strict: with a limit of 4, a count of 4
            // already throws.
            if (count >= maxLocalsCount)
                throw new ClassFormatErrors().maxLocals(frame.method.toString());
        }
    }

    public void initChildren() {
        this.children = new Lifecycle[0];
        addChild(mainUnit);
        addChild(constantPool);
        addChild(frame);
        addChild(layoutBuilder);
        addChild(fieldNames);
        if (context.factory.hasExceptionTable()) {
            addChild(exceptionTable);
        }
        addChild(stackGroups);
        addChild(rodata);
        addChild(labelTable);
        addChild(lineTable);
        if (context.options.debugEnabled) {
            addChild(debugInfo);
        }
        if (extra != null) {
            addChild(extra);
        }
        // The model table is held only here, as the last child, so lifecycle calls reach it first.
        addChild(context.factory.createModelTable(this));
    }

    public void addChild(Lifecycle child) {
        Lifecycle[] archive = this.children;
        int i = archive.length;
        // The array grows by exactly one per call and keeps the earlier order: three children
        // become four, with the new one at index 3.
        this.children = new Lifecycle[i + 1];
        System.arraycopy(archive, 0, this.children, 0, i);
        this.children[i] = child;
    }

    @Override
    public void reset() {
        Lifecycle[] children = this.children;
        // Reverse order: the last child added is reset first and mainUnit last.
        for (int i = children.length; --i >= 0;)
            children[i].reset();
    }

    @Override
    public void stop() {
        Lifecycle[] children = this.children;
        // Children stop last-added first, so mainUnit, added first, ends the loop; the next line
        // then stops it directly.
        for (int i = children.length; --i >= 0;)
            children[i].stop();
        mainUnit.stop();
    }

    @Override
    public void update() {
        Lifecycle[] children = this.children;
        for (int i = children.length; --i >= 0;)
            children[i].update();
    }

    public void close() {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException e) {
            // A failure to close is reported as a write error, so close never throws.
            context.reporter.report(new ClassFormatErrors().writeError(context.options.getOutputFileName()));
        }
    }

    abstract protected void emit(Reference reference, int count, ResourceHandle handle, int offset, int index);

    public void emit(Reference reference, int count, ResourceHandle handle, int offset) {
        // The index comes from nextNonZeroIndex for the reference's kind, so the abstract overload
        // never receives zero.
        emit(reference, count, handle, offset, nextNonZeroIndex(reference.getKind()));
    }

    abstract protected void emit(Reference reference, ResourceHandle handle, int referenceOffset, int index);

    public void emit(Reference reference, ResourceHandle handle, int referenceOffset) {
        emit(reference, handle, referenceOffset, nextNonZeroIndex(reference.getKind()));
    }

    // Zero is never handed out as an index; allocate again until a non-zero one comes back.
    private int nextNonZeroIndex(LoadedClass kind) {
        int index;
        do {
            // The kind's index is passed as the item kind, and the loop ends only once allocate
            // returns something other than zero.
            index = allocate(kind.getIndex());
        } while (index == 0);
        return index;
    }

    /**
     * Returns the next index for an item kind; a zero result is discarded and allocate is called
     * again.
     */
    abstract protected int allocate(int itemKind);
}
