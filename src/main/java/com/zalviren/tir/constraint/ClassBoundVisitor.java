/*
 * Finds one concrete class term to stand for a type term. A class term maps to itself, and a
 * wildcard is resolved through its bounds. Variables, raw terms and arrays give empty, and so does
 * any bound that resolves to one of them.
 */
package com.zalviren.tir.constraint;

import com.zalviren.tir.typeterm.ArrayTypeTerm;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.RawTypeTerm;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.typeterm.TypeVariableTerm;
import com.zalviren.tir.typeterm.WildcardTypeTerm;

import java.util.Optional;

public final class ClassBoundVisitor implements TypeTerm.TypeTermVisitor<Optional<ClassTypeTerm>> {
  @Override
  public Optional<ClassTypeTerm> visitWildcardTypeTerm(WildcardTypeTerm ty) {
    // A lower bound wins over upper bounds, so `? super X` resolves to whatever X resolves to.
    if (ty.getLowerBound().isPresent()) {
      return ty.getLowerBound().get().accept(this);
    }
    switch (ty.getUpperBounds().size()) {
      case 0:
        // An unbounded wildcard is treated as Object.
        return Optional.of(new ClassTypeTerm(Object.class));
      case 1:
        return ty.getUpperBounds().get(0).accept(this);
      // Two or more upper bounds name no single class, so the result is empty.
      default:
        return Optional.empty();
    }
  }

  @Override
  public Optional<ClassTypeTerm> visitVariableTypeTerm(TypeVariableTerm ty) {
    return Optional.empty();
  }

  @Override
  public Optional<ClassTypeTerm> visitRawTypeTerm(RawTypeTerm ty) {
    return Optional.empty();
  }

  @Override
  public Optional<ClassTypeTerm> visitClassTypeTerm(ClassTypeTerm ty) {
    return Optional.of(ty);
  }

  @Override
  public Optional<ClassTypeTerm> visitArrayTypeTerm(ArrayTypeTerm arrayTypeTerm) {
    return Optional.empty();
  }
}
