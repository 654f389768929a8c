/*
 * Builds ResolvedType values from an ASM generic signature walk and passes each finished type to a
 * consumer. Base types are emitted at once. A class type collects a name and type arguments until
 * visitEnd, and each inner-class segment first turns what was collected into the outer type. Type
 * arguments and array components are read by child builders. Their consumers add a bounded type to
 * this builder's list, or wrap the result as an array. Type variables produce no type.
 */
package com.zalviren.tir.type.signature;

import com.zalviren.cover.logging.LogUtils;
import com.zalviren.tir.resolve.ResolvedType;
import com.zalviren.tir.resolve.bind.TypeFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.signature.SignatureVisitor;
import org.slf4j.Logger;

public class SignatureBuilder extends SignatureVisitor {
  private static final Logger log = LogUtils.getLogger(SignatureBuilder.class);
  private TypeFactory factory;
  private Consumer<ResolvedType> consumer;
  /**
   * Holds the arguments of the current class segment only. It is cleared when an inner-class
   * segment starts.
   */
  private List<ResolvedType> typeArguments;
  private String className;
  /**
   * Stays null for a top-level class. Once set, buildCurrentType looks up the nested class
   * instead.
   */
  private ResolvedType outerType;

  public SignatureBuilder(TypeFactory factory, Consumer<ResolvedType> consumer) {
    super(Opcodes.ASM5);
    this.factory = factory;
    this.consumer = consumer;
    this.typeArguments = new ArrayList<>();
  }

  @Override
  public void visitBaseType(char baseType) {
    // Baseclasses are unambiguously resolved.
    String name;
    switch (baseType) {
      case 'V':
        name = void.class.getName();
        break;
      case 'Z':
        name = boolean.class.getName();
        break;
      case 'C':
        name = char.class.getName();
        break;
      case 'B':
        name = byte.class.getName();
        break;
      case 'S':
        name = short.class.getName();
        break;
      case 'I':
        name = int.class.getName();
        break;
      case 'F':
        name = float.class.getName();
        break;
      case 'J':
        name = long.class.getName();
        break;
      case 'D':
        name = double.class.getName();
        break;
      default:
        throw new RuntimeException("Invalid signature: `" + baseType + "'");
    }
    // A null argument list makes parameterizedType return classType(name), so 'I' yields the raw
    // int class.
    consumer.accept(factory.parameterizedType(name, null));
  }

  @Override
  public void visitClassType(String name) {
    className = name;
  }

  @Override
  public void visitTypeArgument() {
    // An unbounded wildcard '*' is recorded as Object with an upper bound.
    typeArguments.add(factory.objectWildcard());
  }

  @Override
  public void visitTypeVariable(String name) {
    // Type variables in signatures are not supported and are ignored.
  }

  @Override
  public SignatureVisitor visitTypeArgument(char variance) {
    // The child builder reads one argument; its consumer adds the bound, e.g. "? super String"
    // becomes String with LowerBound.
    return new SignatureBuilder(factory,
      (type) ->
        typeArguments.add(
          TypeFactory.withVariance(
            toVariance(variance),
            type)));
  }

  @Override
  public void visitInnerClassType(String name) {
    // For Outer<String>.Inner the outer type is built from Outer with [String] before the list is
    // cleared and the name becomes Inner.
    outerType = buildCurrentType();
    className = name;
    typeArguments.clear();
  }

  @Override
  public void visitEnd() {
    if (className != null) {
      final ResolvedType type = buildCurrentType();
      consumer.accept(type);
    }
  }

  @Override
  public SignatureVisitor visitArrayType() {
    return new SignatureBuilder(factory, (type) ->
      consumer.accept(TypeFactory.arrayOf(type)));
  }

  private ResolvedType buildCurrentType() {
    if (outerType == null) {
      return factory.parameterizedType(className, typeArguments);
    } else {
      // Construct the binary name of the inner class and populate the inner type.
      final String canonicalName = outerType.getInternalName() + '$' + className;
      return factory.nestedType(canonicalName, outerType, typeArguments);
    }
  }

  /**
   * Convert from visitor notation to variant.
   */
  static ResolvedType.BoundKind toVariance(char variance) {
    // ASM uses '+' for extends, '-' for super and '=' for an exact argument. Any other character
    // throws.
    switch (variance) {
      case SignatureVisitor.EXTENDS:
        return ResolvedType.BoundKind.UpperBound;
      case SignatureVisitor.SUPER:
        return ResolvedType.BoundKind.LowerBound;
      case SignatureVisitor.INSTANCEOF:
        return ResolvedType.BoundKind.None;
      default:
        throw new IllegalArgumentException();
    }
  }
}
