/*
 * Indexes a TIR document once, at construction: for every step, the steps that list it among their
 * children, and for every declared field name, the steps that reach that name through a `this`
 * receiver. Nothing updates the maps afterwards, so both getters treat a step or field name
 * missing from them as a sign that the document changed, and throw IllegalStateException.
 */
package com.zalviren.tir;

import com.zalviren.tir.expr.ThisExpr;
import com.zalviren.tir.matchers.Addressable;
import com.zalviren.tir.matchers.Receiving;
import com.zalviren.tir.matchers.Step;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Index of the dependents of each step and of the accesses to each field of a TIR document. */
public class DependencyGraph {

  private final Map<Step, Set<Step>> dependentsByStep;
  private final Map<String, Set<Step>> fieldAccessesByName;
  private final Tir document;

  public DependencyGraph(Tir document) {
    this.document = document;
    this.dependentsByStep = new LinkedHashMap<>();
    this.fieldAccessesByName = new LinkedHashMap<>();

    for (Step step : document.getStepList().getAllDescendants()) {
      // Registering each step first gives steps that nobody depends on an empty set, so
      // getDependents returns it instead of throwing; if B has children [A], A maps to {B} and B
      // maps to {}.
      dependentsByStep.computeIfAbsent(step, _step -> new LinkedHashSet<>());
      for (Step dependency : step.children()) {
        dependentsByStep
            .computeIfAbsent(dependency, _step -> new LinkedHashSet<>())
            .add(step);
      }
    }

    // Pre-seeding each declared name makes fields without accesses map to an empty set; fields are
    // keyed by name, so equal names share one set.
    for (FieldDeclaration field : document.getFields()) {
      fieldAccessesByName.computeIfAbsent(field.getName(), _name -> new LinkedHashSet<>());
    }
    for (Step step : document.getStepList().getAllDescendants()) {
      // A field access is a step addressing a name on a `this` receiver
      String fieldName = (step instanceof Receiving
                          && step instanceof Addressable
                          && ((Receiving) step).getTarget() != null
                          && ((Receiving) step).getTarget() instanceof ThisExpr)
          ? ((Addressable) step).getFieldName()
          : null;
      if (fieldName != null) {
        Set<Step> fieldAccesses = fieldAccessesByName.get(fieldName);
        assert fieldAccesses != null : "Every field access must already have a field declaration: " + fieldName;
        fieldAccesses.add(step);
      }
    }
  }

  /**
   * Returns the stored set itself, so changes made to it alter the index.
   */
  public final Set<Step> getDependents(Step step) {
    Set<Step> dependents = dependentsByStep.get(step);
    if (dependents == null) {
      throw new IllegalStateException(
          "The TIR document has been modified, discard this object!");
    }
    return dependents;
  }

  public final Set<Step> getFieldAccesses(FieldDeclaration field) {
    Set<Step> fieldAccesses = fieldAccessesByName.get(field.getName());
    if (fieldAccesses == null) {
      throw new IllegalStateException(
          "The TIR document has been modified, discard this object!");
    }
    return fieldAccesses;
  }
}
