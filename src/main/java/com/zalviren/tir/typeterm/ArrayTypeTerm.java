package com.zalviren.tir.typeterm;

import com.zalviren.cover.commons.reflect.ReflectionLookup;
import com.zalviren.tir.types.JavaType;

import java.util.Objects;
import java.util.function.UnaryOperator;

/**
 * The TypeTerm for array types
 *
 * <p>The only extension used is the {@code component} to identify the type of array component
 * used for accessing a position.
 */
public class ArrayTypeTerm extends ClassBackedTypeTerm {

  private final TypeTerm component;

  public ArrayTypeTerm(TypeTerm component) {
    assert component != RawTypeTerm.INSTANCE : "Array types should not reference naked RawTypeTerm";
    this.component = component;
  }

  public final TypeTerm getComponent() {
    return component;
  }

  /**
   * Follows nested array components down to the first non-array one, so for int[][][] this returns
   * the term for int.
   */
  public final TypeTerm getBaseComponent() {
    ArrayTypeTerm t = this;
    while (t.component instanceof ArrayTypeTerm) {
      t = (ArrayTypeTerm) t.component;
    }
    return t.component;
  }

  @Override
  public TypeTerm[] arguments() {
    return new TypeTerm[] {component};
  }

  @Override
  public boolean hasWildcard() {
    return true;
  }

  @Override
  public final Class<?> getRawClass() {
    // The raw class is the array of the component's class; a component with no class
    // representation falls back to Object, giving Object[].
    return ReflectionLookup.arrayClassOf(component.asClass().orElse(Object.class));
  }

  @Override
  public JavaType toSpec() {
    return JavaType.copyOf(component.toSpec());
  }

  @Override
  public final boolean isRawTerm() {
    return true;
  }

  @Override
  public final TypeTerm mapTerms(UnaryOperator<TypeTerm> map) {
    // Builds through the constructor, so its assertion that the component is not the bare
    // RawTypeTerm also applies to the mapped result.
    return new ArrayTypeTerm(map.apply(component));
  }

  @Override
  public String toString() {
    return component + "[]";
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ArrayTypeTerm)) {
      return false;
    }
    ArrayTypeTerm that = (ArrayTypeTerm) o;
    // Only the component decides equality, which keeps equals consistent with hashCode below.
    return that.component.equals(this.component);
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.component);
  }

  @Override
  public final <T> T accept(TypeTermVisitor<T> visitor) {
    return visitor.visitArrayTypeTerm(this);
  }
}
