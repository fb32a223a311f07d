package com.fenreren.soar.classfile;

import com.fenreren.soar.error.NumericError;

/**
 * Base visitor in which every visit method throws NumericError number 0, so a subclass must
 * override each visit method its traversal can reach. An unhandled node kind fails at once instead
 * of being skipped quietly.
 */
public class NodeVisitor {
    
    /**
     * Visit a {@link SourceTypeDecl}.
     * @param SourceTypeDecl the node to visit.
     */
    public void visitSourceType(final SourceTypeDecl SourceTypeDecl) {
      // Reached when a subclass does not override this method. SourceTypeDecl.accept dispatches
      // here.
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit a {@link MethodInfo}.
     * @param member the node to visit.
     */
    public void visitMethodInfo(final MethodInfo member) {
      // Throws unless overridden, so visiting a MethodInfo needs an override.
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit a {@link FieldInfo}.
     * @param field the node to visit.
     */
    public void visitFieldInfo(final FieldInfo field) {
      // Throws unless overridden, so visiting a FieldInfo needs an override.
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit a {@link NamedSymbol}.
     * @param param the node to visit.
     */
    public void visitNamedSymbol(final NamedSymbol param) {
      // Throws unless overridden, so visiting a named symbol needs an override.
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Attribute}.
     * @param attr the node to visit.
     */
    public void visitAttribute(final Attribute attr) {
      // Throws unless overridden, so visiting an attribute needs an override.
      throw new NumericError().withNumber(0);
    }
    
    
    /**
     * Visit a {@link ClassType}.
     * @param type the node to visit.
     */
    public void visitClassType(final ClassType type) {
    	// Throws unless overridden, so visiting a class type needs an override.
    	throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit a {@link TypeNode}.
     * @param node the node to visit.
     */
    public void visitTypeNode(final Attribute node) {
      // Throws unless overridden, so visiting a type node needs an override.
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind1(final Instruction insn) {
      // The numbered instruction visitors all share this default, and each one must be overridden
      // separately for the kinds a subclass handles. Overriding one kind does not cover the
      // others.
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind2(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind3(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind4(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind5(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind6(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind7(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind8(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind9(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind10(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind11(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind12(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind13(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind14(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind15(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind16(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind17(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind18(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind19(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind20(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind21(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind22(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind23(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind24(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind25(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind26(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind27(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }
    
    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitKind28(final Instruction insn) {
      throw new NumericError().withNumber(0);
    }

    /**
     * Visit an {@link ArrayClassInfo}.
     * @param array the node to visit.
     */
    public void visitArrayClass(final ArrayClassInfo array) {
      throw new NumericError().withNumber(0);
    }

    /**
     * Visit an {@link Instruction}.
     * @param insn the instruction to visit
     */
    public void visitGoto(final Instruction insn) {
      // goto instructions also throw by default, the same as the numbered kinds.
      throw new NumericError().withNumber(0);
    }
}
