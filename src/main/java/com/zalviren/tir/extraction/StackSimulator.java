/*
 * Replays one method's bytecode on a simulated operand stack, turning each supported instruction
 * into builder calls: constants, locals, array access, field access and invocations become steps,
 * and value-returning instructions record the returned step. Parameters are seeded as placeholder
 * values in the constructor and stored as locals, with slot 0 reserved for the receiver of
 * instance methods. A flag set by NEW links it to the DUP and constructor call that follow. Any
 * instruction or visit it does not handle throws ExtractionException, which ends the extraction of
 * that method.
 */
package com.zalviren.tir.extraction;

import static org.objectweb.asm.Opcodes.*;

import com.zalviren.util.CommonUtil;
import com.zalviren.util.MethodSignature;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ConstantDynamic;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.TypePath;
import com.zalviren.tir.TirBuilder2;
import com.zalviren.tir.expr.ThisExpr;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/** Reconstructs the steps of a method from its bytecode, ie: op-codes. */
public final class StackSimulator extends MethodVisitor {
  /**
   * Operand stack whose top is the head of the deque, since push and pop both work there.
   */
  private final Deque<Step> stack;
  /**
   * Locals indexed by bytecode slot, minus one when there is a receiver; null marks an empty slot,
   * such as the upper half of a long or double.
   */
  private final List<Step> locals;
  private final List<Step> steps;
  private final TirBuilder2 factory;
  /**
   * True for instance methods, where bytecode slot 0 holds this and every other slot index is
   * shifted down by one in locals.
   */
  private final boolean hasThis;

  /**
   * Set by the last value-returning instruction visited; stays null when only RETURN is seen.
   */
  @Nullable private Step returnValue;
  /**
   * Set by NEW and cleared by the next DUP, which is then skipped.
   */
  private boolean afterNew;

  public StackSimulator(TirBuilder2 builder, MethodSignature ref, boolean hasThis) {
    // No delegate visitor is passed, so every super.visitX call below forwards to nothing and has
    // no effect.
    super(ASM9);
    stack = new ArrayDeque<>();
    locals = new ArrayList<>();
    steps = new ArrayList<>();
    factory = builder;
    this.hasThis = hasThis;
    // Seed factory with a placeholder value for each parameter
    final Type type = Type.getMethodType(ref.descriptor);
    // A placeholder step is created for each parameter so later loads have a step to push;
    // primitives get a zero or false value and object references a null of Object.
    for (final Type parameter : type.getArgumentTypes()) {
      switch (parameter.getSort()) {
        case Type.BOOLEAN:
          factory.createBoolean(false);
          break;
        case Type.CHAR:
          factory.createChar('\0');
          break;
        case Type.BYTE:
          factory.createByte((byte) 0);
          break;
        case Type.SHORT:
          factory.createShort((short) 0);
          break;
        case Type.INT:
          factory.createInt(0);
          break;
        case Type.FLOAT:
          factory.createFloat(0);
          break;
        case Type.LONG:
          factory.createLong(0L);
          break;
        case Type.DOUBLE:
          factory.createDouble(0d);
          break;
        case Type.ARRAY:
        case Type.METHOD:
          throw new ExtractionException("TODO: Not yet implemented");
        case Type.OBJECT:
          factory.nullOf(Object.class);
          break;
        default:
          break;
      }
    }
    // Every step already in the builder becomes both a local and a step. With a fresh builder,
    // these are the parameter placeholders in declaration order. A long or double takes two slots,
    // the second of which stays empty.
    final var placeholders = this.factory.getChildren().iterator();
    // Example: static m(long a, int b) gives locals [a, null, b], so ILOAD 2 finds b.
    for (final Type parameter : type.getArgumentTypes()) {
      locals.add(placeholders.next());
      if (parameter.getSize() == 2) locals.add(null);
    }
    // This is the only place the step list is filled; later instructions go through the builder.
    steps.addAll(this.factory.getChildren());
  }

  public final List<Step> getSteps() {
    return steps;
  }

  public final Optional<Step> getReturnValue() {
    return Optional.ofNullable(returnValue);
  }

  @Override
  public final void visitParameter(String name, int access) {
    throw new ExtractionException("TODO: Not yet implemented");
  }

  @Override
  public final AnnotationVisitor visitAnnotationDefault() {
    throw new ExtractionException("TODO: Not yet implemented");
  }

  @Override
  public final AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    throw new ExtractionException("TODO: Not yet implemented");
  }

  @Override
  public final AnnotationVisitor visitTypeAnnotation(
      int typeRef, TypePath typePath, String desc, boolean visible) {
    throw new ExtractionException("TODO: Not yet implemented");
  }

  @Override
  public final void visitAnnotableParameterCount(int parameterCount, boolean visible) {
    throw new ExtractionException("TODO: Not yet implemented");
  }

  @Override
  public final AnnotationVisitor visitParameterAnnotation(int parameter, String desc, boolean visible) {
    throw new ExtractionException("TODO: Not yet implemented");
  }

  @Override
  public final void visitAttribute(Attribute attribute) {
    throw new ExtractionException("TODO: Not yet implemented");
  }

  @Override
  public final void visitCode() {
    // Instruction nodes never trigger this visit, so the extractor's loop over method.instructions
    // does not reach it; the same holds for visitMaxs, visitEnd, visitLocalVariable and
    // visitTryCatchBlock.
    throw new ExtractionException("TODO: Not yet implemented");
  }

  @Override
  public final void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
    // The class is read with EXPAND_FRAMES and frame nodes sit in the instruction list, so a
    // method whose code carries a stack map frame stops here.
    throw new ExtractionException("TODO: Not yet implemented");
  }

  @Override
  public final void visitInsn(int opcode) {
    switch (opcode) {
      case ACONST_NULL:
        // ACONST_NULL carries no static type in bytecode, so the null is typed as Object.
        stack.push(factory.nullOfType(TypeUtils2.objectType));
        super.visitInsn(opcode);
        break;
      case ICONST_M1:
        stack.push(factory.createInt(-1));
        super.visitInsn(opcode);
        break;
      case ICONST_0:
        stack.push(factory.createInt(0));
        super.visitInsn(opcode);
        break;
      case ICONST_1:
        stack.push(factory.createInt(1));
        super.visitInsn(opcode);
        break;
      case ICONST_2:
        stack.push(factory.createInt(2));
        super.visitInsn(opcode);
        break;
      case ICONST_3:
        stack.push(factory.createInt(3));
        super.visitInsn(opcode);
        break;
      case ICONST_4:
        stack.push(factory.createInt(4));
        super.visitInsn(opcode);
        break;
      case ICONST_5:
        stack.push(factory.createInt(5));
        super.visitInsn(opcode);
        break;
      case LCONST_0:
        stack.push(factory.createLong(0));
        super.visitInsn(opcode);
        break;
      case LCONST_1:
        stack.push(factory.createLong(1));
        super.visitInsn(opcode);
        break;
      case FCONST_0:
        stack.push(factory.createFloat(0));
        super.visitInsn(opcode);
        break;
      case FCONST_1:
        stack.push(factory.createFloat(1));
        super.visitInsn(opcode);
        break;
      case FCONST_2:
        stack.push(factory.createFloat(2));
        super.visitInsn(opcode);
        break;
      case DCONST_0:
        stack.push(factory.createDouble(0));
        super.visitInsn(opcode);
        break;
      case DCONST_1:
        stack.push(factory.createDouble(1));
        super.visitInsn(opcode);
        break;
      case IALOAD:
      case LALOAD:
      case FALOAD:
      case DALOAD:
      case AALOAD:
      case BALOAD:
      case CALOAD:
      case SALOAD:
        // The index is above the array reference, so it is popped first: for a[i] the stack is [a,
        // i] from bottom to top.
        final var indexValue = stack.pop();
        final var refValue = stack.pop();
        stack.push(factory.arrayLoad(refValue, indexValue));
        super.visitInsn(opcode);
        break;
      case IASTORE:
      case LASTORE:
      case FASTORE:
      case DASTORE:
      case AASTORE:
      case BASTORE:
      case CASTORE:
      case SASTORE:
        // Stores pop in reverse push order: a[i] = v yields value, then index, then array. Nothing
        // is pushed since an array store produces no value.
        final var value = stack.pop();
        final var index = stack.pop();
        final var ref = stack.pop();
        factory.arrayStore(ref, index, value);
        super.visitInsn(opcode);
        break;
      case POP:
        stack.pop();
        super.visitInsn(opcode);
        break;
      case DUP:
        // The new instruction is followed by a dup operation, we need to skip it
        if (!afterNew) {
          // DUP pushes the same step again, so both stack entries refer to one step.
          stack.push(stack.peek());
          super.visitInsn(opcode);
        }
        // NEW pushes nothing and the constructor call pushes the new object, so skipping this DUP
        // leaves the single reference a real NEW, DUP, INVOKESPECIAL sequence would leave; the
        // flag is cleared so later DUPs copy normally.
        afterNew = false;
        break;
      case IRETURN:
      case LRETURN:
      case FRETURN:
      case DRETURN:
      case ARETURN:
        // The last value-returning instruction visited wins.
        returnValue = stack.pop();
        super.visitInsn(opcode);
        break;
      case RETURN:
        // A void return records nothing, leaving the result empty.
        super.visitInsn(opcode);
        break;
      case ARRAYLENGTH:
        final var array = stack.pop();
        stack.push(factory.arrayLength(array));
        super.visitInsn(opcode);
        break;
      default:
        throw new ExtractionException("TODO: Not yet implemented");
    }
  }

  @Override
  public final void visitIntInsn(int opcode, int operand) {
    switch (opcode) {
      // BIPUSH operands lie in -128..127 and SIPUSH operands in -32768..32767, so the narrowing
      // casts keep the value; for example BIPUSH 100 yields a byte step of 100.
      case BIPUSH:
        stack.push(factory.createByte((byte) operand));
        super.visitIntInsn(opcode, operand);
        break;
      case SIPUSH:
        stack.push(factory.createShort((short) operand));
        super.visitIntInsn(opcode, operand);
        break;
      case NEWARRAY:
        throw new ExtractionException("TODO: Not yet implemented");
      default:
        throw new ExtractionException("TODO: Not yet implemented");
    }
  }

  @Override
  public final void visitVarInsn(int opcode, int var) {
    switch (opcode) {
      case ILOAD:
      case LLOAD:
      case FLOAD:
      case DLOAD:
      case ALOAD:
        // Example for an instance method m(int x): slot 0 is this, and ILOAD 1 becomes idx 0,
        // which is x.
        int idx = var;
        if (hasThis) {
          if (idx == 0) {
            stack.push(factory.thisExpr());
            super.visitVarInsn(opcode, var);
            break;
          }
          // -- There is no local variable with index 0
          idx--;
        }
        // Loading a slot beyond every parameter and earlier store throws.
        if (idx < locals.size()) {
          final var value = locals.get(idx);
          stack.push(value);
        } else {
          throw new ExtractionException("No such variable #" + idx);
        }
        super.visitVarInsn(opcode, var);
        break;
      case ISTORE:
      case LSTORE:
      case FSTORE:
      case DSTORE:
      case ASTORE:
        // Checked so an empty stack gives a named extraction failure instead of the exception
        // ArrayDeque.pop throws.
        if (stack.isEmpty()) throw new ExtractionException("Empty stack!");
        final var value = stack.pop();
        idx = var;
        if (hasThis) {
          // -- There is no local variable with index 0
          idx--;
        }
        // Grows locals with empty slots up to the target index; for example ISTORE 3 in an
        // instance method with no parameters gives idx 2 and locals [null, null, value].
        while (locals.size() <= idx) {
          locals.add(null);
        }
        locals.set(idx, value);
        super.visitVarInsn(opcode, var);
        break;
      default:
        throw new ExtractionException("TODO: Not yet implemented");
    }
  }

  @Override
  public final void visitTypeInsn(int opcode, String type) {
    switch (opcode) {
      case NEW:
        // The object is pushed by the following constructor call
        afterNew = true;
        super.visitTypeInsn(opcode, type);
        break;
      case ANEWARRAY:
        // ANEWARRAY pops the element count and resolves the element type from the instruction's
        // type operand; the pushed step is a new array of that element type.
        final var size = stack.pop();
        final var resolved = factory.getResolver().resolveClass(type);
        stack.push(factory.newArray(TypeTerm.fromSpec(resolved), size));
        super.visitTypeInsn(opcode, type);
        break;
      default:
        throw new ExtractionException("TODO: Not yet implemented");
    }
  }

  @Override
  public final void visitFieldInsn(int opcode, String owner, String name, String desc) {
    switch (opcode) {
      case GETSTATIC:
        {
          // The owner's class types the static access; the field descriptor is passed on to super
          // but not used to build the step.
          final JavaType type = factory.getResolver().resolveClass(owner);
          stack.push(factory.staticFieldGet(TypeTerm.fromSpec(type), name, false));
          super.visitFieldInsn(opcode, owner, name, desc);
          break;
        }
      case PUTSTATIC:
        {
          // PUTSTATIC pops only the value, since a static field has no receiver.
          final var value = stack.pop();
          factory.staticFieldPut(
              TypeTerm.fromSpec(factory.getResolver().resolveClass(owner)),
              name,
              value);
          super.visitFieldInsn(opcode, owner, name, desc);
          break;
        }
      case GETFIELD:
        {
          // GETFIELD replaces the object reference on top of the stack with the field read.
          final var ref = stack.pop();
          final JavaType type = factory.getResolver().resolveClass(owner);
          stack.push(factory.fieldGet(TypeTerm.fromSpec(type), ref, name));
          super.visitFieldInsn(opcode, owner, name, desc);
          break;
        }
      case PUTFIELD:
        // The value sits above the object reference, so for o.f = v the pops give v, then o.
        final var value = stack.pop();
        final var target = stack.pop();
        // Is this a write to a field of the current object, aka: this?
        if (target instanceof ThisExpr) {
          // TODO: Implement setting the field of the current object
          throw new ExtractionException("TODO: Not yet implemented");
        } else {
          factory.fieldPutByName(
              TypeTerm.fromSpec(factory.getResolver().resolveClass(owner)),
              name,
              target,
              value
          );
          super.visitFieldInsn(opcode, owner, name, desc);
        }
        break;
      default:
        throw new ExtractionException("TODO: Not yet implemented");
    }
  }

  @Override
  public final void visitMethodInsn(
      int opcode, String owner, String name, String desc, boolean itf) {
    // The signature's class name and descriptor drive the resolver lookups below.
    final var ref = new MethodSignature(CommonUtil.toDottedName(owner), name, desc);
    // Arguments sit above the receiver, so they are popped first. The receiver pop below runs only
    // after this list is built. For f(a, b) the pops give [b, a], reversed back to [a, b].
    final List<Step> arguments =
        Stream.of(Type.getArgumentTypes(desc))
            .map(t -> stack.pop())
            .collect(Collectors.toCollection(ArrayList::new));
    Collections.reverse(arguments);
    final var resolver = factory.getResolver();
    final var ownerClass = resolver.resolveClass(ref.className);
    // Constructor calls pop no receiver, since NEW pushed none; static calls have no receiver
    // either; any other call pops the receiver after the arguments, matching its place below them.
    final var invocation =
        ref.isConstructor()
            ? factory.construct(
                ResolvedExecutable.fromInvocation(
                    resolver.resolveConstructor(ownerClass, ref.descriptor, Collections.emptyList())),
                arguments)
            : opcode == INVOKESTATIC
                ? factory.invokeStatic(
                    ResolvedExecutable.fromInvocation(
                        resolver.resolveMethod(ownerClass, ref.methodName, ref.descriptor, Collections.emptyList())),
                    arguments)
                : factory.invokeInstance(
                        ResolvedExecutable.fromInvocation(
                            resolver.resolveMethod(ownerClass, ref.methodName, ref.descriptor, Collections.emptyList())),
                        stack.pop(),
                        arguments);
    // The invocation step is pushed in every case, including constructors, whose step stands for
    // the object NEW created.
    stack.push(invocation);
    super.visitMethodInsn(opcode, owner, name, desc, itf);
  }

  @Override
  public final void visitInvokeDynamicInsn(
      String name, String desc, Handle bsm, Object... bsmArgs) {
    throw new ExtractionException("TODO: Not yet implemented");
  }

  @Override
  public final void visitJumpInsn(int opcode, Label label) {
    // Any jump ends extraction, so only straight-line methods yield steps.
    throw new ExtractionException("Cannot extract branching methods");
  }

  @Override
  public final void visitLdcInsn(Object value) {
      // Only String, Integer, Float, Long and Double constants become literal steps; class,
      // method-type, handle and dynamic constants throw.
      if (value instanceof String) {
      stack.push(factory.stringLiteral((String) value));
        super.visitLdcInsn(value);
      } else if (value instanceof Integer) {
      stack.push(factory.createInt((Integer) value));
        super.visitLdcInsn(value);
      } else if (value instanceof Float) {
      stack.push(factory.createFloat((Float) value));
        super.visitLdcInsn(value);
      } else if (value instanceof Long) {
      stack.push(factory.createLong((Long) value));
        super.visitLdcInsn(value);
      } else if (value instanceof Double) {
      stack.push(factory.createDouble((Double) value));
        super.visitLdcInsn(value);
    } else if (value instanceof Type) {
        final int sort = ((Type) value).getSort();
        if (sort == Type.OBJECT) {
            throw new ExtractionException("TODO: Not yet implemented");
        } else if (sort == Type.ARRAY) {
            throw new ExtractionException("TODO: Not yet implemented");
        } else if (sort == Type.METHOD) {
            throw new ExtractionException("TODO: Not yet implemented");
        } else {
            throw new ExtractionException("TODO: Not yet implemented");
        }
      } else if (value instanceof Handle) {
        throw new ExtractionException("TODO: Not yet implemented");
      } else if (value instanceof ConstantDynamic) {
        throw new ExtractionException("TODO: Not yet implemented");
      } else {
      throw new ExtractionException("TODO: Not yet implemented");
      }
  }

  @Override
  public final void visitIincInsn(int var, int increment) {
    throw new ExtractionException("TODO: Not yet implemented");
  }

  @Override
  public final void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    throw new ExtractionException("TODO: Not yet implemented");
  }

  @Override
  public final void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    throw new ExtractionException("TODO: Not yet implemented");
  }

  @Override
  public final void visitMultiANewArrayInsn(String desc, int dims) {
    throw new ExtractionException("TODO: Not yet implemented");
  }

  @Override
  public final AnnotationVisitor visitInsnAnnotation(
      int typeRef, TypePath typePath, String desc, boolean visible) {
    throw new ExtractionException("TODO: Not yet implemented");
  }

  @Override
  public final void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    throw new ExtractionException("TODO: Not yet implemented");
  }

  @Override
  public final AnnotationVisitor visitTryCatchAnnotation(
      int typeRef, TypePath typePath, String desc, boolean visible) {
    throw new ExtractionException("TODO: Not yet implemented");
  }

  @Override
  public final void visitLocalVariable(
      String name, String desc, String signature, Label start, Label end, int index) {
    throw new ExtractionException("TODO: Not yet implemented");
  }

  @Override
  public final AnnotationVisitor visitLocalVariableAnnotation(
      int typeRef,
      TypePath typePath,
      Label[] start,
      Label[] end,
      int[] index,
      String desc,
      boolean visible) {
    throw new ExtractionException("TODO: Not yet implemented");
  }

  @Override
  public final void visitMaxs(int maxStack, int maxLocals) {
    throw new ExtractionException("TODO: Not yet implemented");
  }

  @Override
  public final void visitEnd() {
    throw new ExtractionException("TODO: Not yet implemented");
  }
}
