/*
 * Turns an ASM type signature into a JavaType and hands it to the consumer given at construction.
 * ASM drives the callbacks. A class type is built from its name, then its type arguments, then any
 * inner class segments, and is emitted on visitEnd. Primitive types are emitted at once. Each type
 * argument and array component is parsed by a child builder whose consumer wraps the child's
 * result and passes it back to this builder's state or consumer.
 */
package com.zalviren.tir.visit;

import com.zalviren.cover.logging.Loggers;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.signature.SignatureVisitor;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.JavaType.BoundKind;
import com.zalviren.tir.resolve.TypeResolver2;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Builds a JavaType graph from a type signature. It uses ASM to parse the type signatures.
 */
public class SignatureTypeBuilder extends SignatureVisitor {

  private static final Logger logger = Loggers.getLogger(SignatureTypeBuilder.class);

  private TypeResolver2 resolver;
  private String typeName;
  private Consumer<JavaType> consumer;
  /**
   * Arguments of the class segment being parsed. Child builders append to it in signature order,
   * and it is cleared when an inner class segment starts.
   */
  private List<JavaType> typeArguments;
  /**
   * Non-null only after an inner class segment, which makes currentType resolve a nested class
   * name.
   */
  private JavaType outerType;

  public SignatureTypeBuilder(final TypeResolver2 typeResolver, final Consumer<JavaType> consumer) {
    super(Opcodes.ASM9);
    resolver = typeResolver;
    this.consumer = consumer;
    typeArguments = new ArrayList<>();
  }

  @Override
  public void visitBaseType(final char type) {
    final String primitiveType;
    switch (type) {
      case 'V':
        primitiveType = "void";
        break;
      case 'Z':
        primitiveType = "boolean";
        break;
      case 'C':
        primitiveType = "char";
        break;
      case 'B':
        primitiveType = "byte";
        break;
      case 'S':
        primitiveType = "short";
        break;
      case 'I':
        primitiveType = "int";
        break;
      case 'F':
        primitiveType = "float";
        break;
      case 'J':
        primitiveType = "long";
        break;
      case 'D':
        primitiveType = "double";
        break;
      default:
        throw new RuntimeException("Invalid signature: `" + type + "'");
    }
    // With null type arguments, resolveGeneric falls back to resolveClass, so the primitive name
    // is loaded as a raw class.
    consumer.accept(resolver.resolveGeneric(primitiveType, null));
  }

  @Override
  public void visitClassType(final String className) {
    this.typeName = className;
  }

  @Override
  public void visitTypeArgument() {
    // An unbounded wildcard is recorded as an upper bound of Object.
    typeArguments.add(
        JavaType.withBound(
            BoundKind.UpperBound, JavaType.of(resolver.loadClass("java.lang.Object"))));
  }

  @Override
  public void visitTypeVariable(String name) {
    // Type variables in signatures are not supported and are skipped.
  }

  @Override
  public SignatureVisitor visitTypeArgument(final char wildcard) {
    // The child's visitEnd fires this callback, which applies the bound chosen by the wildcard
    // character.
    return new SignatureTypeBuilder(
        resolver,
        (jType) -> {
          final BoundKind boundKind;
          switch (wildcard) {
            case '=':
              boundKind = BoundKind.None;
              break;
            case '+':
              boundKind = BoundKind.UpperBound;
              break;
            case '-':
              boundKind = BoundKind.LowerBound;
              break;
            default:
              throw new IllegalArgumentException();
          }
          typeArguments.add(resolver.withBound(boundKind, jType));
        });
  }

  @Override
  public void visitInnerClassType(String name) {
    // The outer type is resolved before the clear. resolveGeneric copies the arguments into a new
    // array, so clearing the list does not affect it.
    outerType = currentType();
    typeName = name;
    typeArguments.clear();
  }

  @Override
  public void visitEnd() {
    // Nothing is emitted if no class type was visited.
    if (typeName != null) {
      consumer.accept(currentType());
    }
  }

  @Override
  public SignatureVisitor visitArrayType() {
    // Each array dimension gets its own child builder, so the component type is wrapped once per
    // dimension.
    return new SignatureTypeBuilder(resolver, (jType) -> consumer.accept(resolver.arrayOf(jType)));
  }

  private JavaType currentType() {
    if (outerType == null) {
      return resolver.resolveGeneric(typeName, typeArguments);
    } else {
      String innerName = outerType.getInternalName() + "$" + this.typeName;
      return resolver.resolveGeneric(innerName, outerType, typeArguments);
    }
  }
}
