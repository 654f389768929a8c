package com.zalviren.tir.constraint;

import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.typeterm.TypeTermException;
import com.zalviren.tir.typeterm.TypeVariableTerm;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/** Represents a constraint on the types of terms. */
public final class TypeConstraint {
  public final TypeTerm lhs;
  public final TypeTerm rhs;
  /** whether this is an equality or subtyping constraint. */
  public final boolean isEquality;

  public TypeConstraint(TypeTerm lhs, TypeTerm rhs, boolean isEquality) {
    this.lhs = lhs;
    this.rhs = rhs;
    this.isEquality = isEquality;
  }

  /** A helper class to build a constraint. */
  public static final class ConstraintBuilder {
    private final TypeTerm lhs;

    public ConstraintBuilder(TypeTerm lhs) {
      this.lhs = lhs;
    }

    public final TypeConstraint equalTo(TypeTerm rhs) {
      return new TypeConstraint(lhs, rhs, true);
    }

    public final TypeConstraint subtypeOf(TypeTerm rhs) {
      return new TypeConstraint(lhs, rhs, false);
    }

    /**
     * Sides are swapped so that "lhs is a supertype of rhs" is stored as rhs <= lhs; there is no
     * separate supertype form.
     */
    public final TypeConstraint supertypeOf(TypeTerm rhs) {
      return new TypeConstraint(rhs, lhs, false);
    }

    public final TypeConstraint subtypeOfVariable(TypeVariable var) {
      return subtypeOf(new TypeVariableTerm(var));
    }

    public final TypeConstraint subtypeOfType(Type type) throws TypeTermException {
      return subtypeOf(TypeTerm.fromType(type));
    }
  }

  /** Create a new constraint builder with the given left hand side. */
  public static ConstraintBuilder builderFor(TypeTerm lhs) {
    return new ConstraintBuilder(lhs);
  }

  /** Create a constraint builder for the given type variable. */
  public static ConstraintBuilder builderForVariable(TypeVariable var) {
    return new ConstraintBuilder(new TypeVariableTerm(var));
  }

  /** Returns a string representation of this constraint. */
  @Override
  public final String toString() {
    // Subtyping is shown as "<=", so String <= Object reads as a subtype relation.
    return String.format("%s %s %s", lhs, isEquality ? "=" : "<=", rhs);
  }
}
