/*
 * Reads the single type argument of a signature of the form LWrapper<...>; and stores it as a
 * bounded JavaType, which getResult returns after the walk. An unbounded wildcard becomes Object
 * with an upper bound. Any other argument is parsed by a SignatureTypeBuilder, whose callback
 * stores it with its variance. Assertions, active only with -ea, check the class name and that a
 * result was set.
 */
package com.zalviren.tir.type.signature;

import com.zalviren.tir.resolve.TypeResolver2;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.visit.SignatureTypeBuilder;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.signature.SignatureVisitor;

/**
 * Reads the single type argument of a signature for the 'Wrapper' class.
 */
public class WrapperSignatureReader extends SignatureVisitor {
  private TypeResolver2 factory;
  private JavaType result;

  public WrapperSignatureReader(TypeResolver2 factory) {
    super(Opcodes.ASM5);
    this.factory = factory;
  }

  public final JavaType getResult() {
    return result;
  }

  @Override
  public void visitClassType(String name) {
    assert name.equals("Wrapper");
  }

  @Override
  public void visitTypeArgument() {
    assert result == null;
    result = TypeResolver2.withBound(
        JavaType.BoundKind.UpperBound, JavaType.of(factory.loadClass("java.lang.Object")));
  }

  @Override
  public SignatureVisitor visitTypeArgument(final char variance) {
    final JavaType.BoundKind bk = toVariance(variance);
    // The variance is computed first so the callback captures it, e.g. "-Ljava/lang/String;"
    // yields String with LowerBound.
    return new SignatureTypeBuilder(factory, t -> result = TypeResolver2.withBound(bk, t));
  }

  private static JavaType.BoundKind toVariance(char variance) {
    switch (variance) {
      case SignatureVisitor.EXTENDS:
        return JavaType.BoundKind.UpperBound;
      case SignatureVisitor.SUPER:
        return JavaType.BoundKind.LowerBound;
      case SignatureVisitor.INSTANCEOF:
        return JavaType.BoundKind.None;
      default:
        throw new IllegalArgumentException();
    }
  }

  @Override
  public void visitEnd() {
    assert result != null;
  }
}
