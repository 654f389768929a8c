package com.zalviren.tir.matchers;

import com.zalviren.tir.TirException;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Base class of all steps.
 */
public abstract class Step implements Matcher {

  /**
   * Identifier of a step.
   */
  public final static class StepId {

    /**
     * Shared by every step, so ids come out in creation order across all steps, starting at 0.
     */
    private static int counter = 0;
    private static char prefix = '#';

    /**
     * Post-increment hands out the current value: the first call returns 0, the next 1.
     */
    public static StepId nextId() {
      return new StepId(counter++);
    }

    private int value;

    private StepId(int value) {
      this.value = value;
    }

    public final int getValue() {
      return value;
    }

    /**
     * Changes this id in place. `equals` and `hashCode` follow `value`, so an id used as a hash
     * key must be re-inserted after copying.
     */
    public final void copyFrom(StepId other) {
      value = other.value;
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;
      StepId stepId = (StepId) o;
      return value == stepId.value;
    }

    @Override
    public final int hashCode() {
      return value;
    }

    @Override
    public final String toString() {
      // A step with value 12 prints as "#12".
      return prefix + Integer.toString(value);
    }
  }

  //
  // Variables.
  //

  /**
   * Type of this step.
   */
  protected TypeTerm info;

  /**
   * The expression kind.
   */
  private final ExprKind kind;

  /**
   * Identifier of this step; `addCause` copies another step's identifier into it.
   */
  private final StepId id;

  private boolean forced;
  private boolean exceptional;
  private boolean returned;

  protected Step(ExprKind kind, TypeTerm info) {
    // Wildcards are erased before storing, so equality, hashing and ordering all see the erased
    // type.
    this.info = TypeUtils2.eraseWildcards(info);
    this.kind = kind;
    this.id = StepId.nextId();
  }

  /*
   *  Getters
   */
  public final TypeTerm getType() {
    return info;
  }

  /**
   * The kind of this term.
   *
   * @return A kind of this term.
   */
  public final ExprKind getKind() {
    return kind;
  }

  /**
   * Lists all operands of this step.
   *
   * @return Operand steps.
   */
  public abstract List<Step> children();

  /**
   * Marks this step as forced, exceptional and returned.
   *
   * @return Self.
   */
  public Step markAll() {
    return markForced().markExceptional().markReturned();
  }

  /**
   * Marks this step as forced.
   *
   * @return Self.
   */
  public Step markForced() {
    forced = true;
    return this;
  }

  /**
   * Marks this step as exceptional.
   *
   * @return Self.
   */
  public Step markExceptional() {
    exceptional = true;
    return this;
  }

  /**
   * Marks this step as returned.
   *
   * @return Self.
   */
  public Step markReturned() {
    returned = true;
    return this;
  }

  /**
   * Sets the "forced" state.
   * 
   * @param flag Forced or not, which is a boolean value.
   */
  public final void setForced(boolean flag) {
    forced = flag;
  }

  /**
   * Sets the "exceptional" state.
   * 
   * @param flag Exceptional or not, which is a boolean value.
   */
  public final void setExceptional(boolean flag) {
    exceptional = flag;
  }

  /**
   * Sets the "returned" state.
   * 
   * @param flag Returned or not, which is a boolean value.
   */
  public final void setReturned(boolean flag) {
    returned = flag;
  }


  public final boolean isForced() {
    return forced;
  }

  public final boolean isExceptional() {
    return exceptional;
  }

  public final boolean isReturned() {
    return returned;
  }

  public void validate() {
    // Rejects null operands and names the step's id in the message.
    if (children().stream().anyMatch(Objects::isNull)) {
      throw new TirException("Operand step must not be null in " + this.describe());
    }
  }

  /**
   * Searches and collects all `Step`s that can be discovered by traversing
   * `Step#children()` operands of this one recursively.
   *
   * @return The set of the reachable steps.
   */
  public Set<Step> reachableSteps() {
    // Insertion order keeps this step first, then others in discovery order. Set membership stops
    // shared operands and cycles from being walked twice. Membership uses `equals`, which is
    // identity unless a subclass overrides it, as `MethodStep` does.
    Set<Step> stepSet = new LinkedHashSet<>();
    Deque<Step> stack = new ArrayDeque<>();
    stack.push(this);
    stepSet.add(this);

    while (!stack.isEmpty()) {
      // Depth-first: the most recently found operand is expanded next.
      for (Step nextStep : stack.pop().children()) {
        if (!stepSet.contains(nextStep)) {
          stepSet.add(nextStep);
          // `ArrayDeque` rejects null, so a null operand fails here with NullPointerException.
          stack.push(nextStep);
        }
      }
    }
    return stepSet;
  }

  public boolean isCacheable() {
    return true;
  }

  public boolean isDeterministic() {
    return true;
  }

  public boolean isImmediate() {
    return false;
  }

  public boolean isPure() {
    return true;
  }

  public boolean hasSideEffects() {
    return true;
  }

  public boolean isStateful() {
    return true;
  }

  public boolean isSimple() {
    return true;
  }

  public boolean isConstant() {
    return true;
  }

  public boolean isCollectable() {
    return true;
  }

  public boolean isMock() {
    return false;
  }

  public boolean isLeaf() {
    return false;
  }

  /**
   * Accepts a visitor.
   *
   * @param visitor Visitor to accept.
   * @param <T> Result type of the visitor.
   * @return The visitor's result.
   */
  public abstract <T> T accept(TirVisitor<T> visitor);

  /**
   * Copies the identifier of the given step into the identifier of this step.
   *
   * @param step Step whose identifier is copied.
   * @return Self.
   */
  public final Step addCause(Step step) {
    // Overwrites this step's id in place. Afterwards both steps print and compare the same id.
    this.id.copyFrom(step.describe());
    return this;
  }

  /*
   * EQUALITY COMPARISON.
   */

  @Override
  public boolean equalsWith(Object o, EqualityChecker checker) {
    if (this == o) {
      return true;
    }
    if (o == null) {
      return false;
    }
    if (getClass() != o.getClass()) {
      return false;
    }
    Step step = (Step) o;
    // Only the class and the type count at this level. The flags and the id never affect equality.
    return Objects.equals(info, step.info);
  }


  /*
   * HASH CODE CALCULATION.
   */

  @Override
  public int hashDepth(int i) {
    // Ignores the depth and hashes only the type, matching what `equalsWith` compares here.
    return Objects.hash(info);
  }

  /*
   * PRETTIFIED PRINTING.
   */

  protected final StringBuilder appendTo(StringBuilder builder) {
    // Example: step 3, forced and returned, prints "#3LFR: ". A step with no flags prints "#3: ".
    builder.append(describe());

    // Flags: L if any flag is set, then F(orced), X (exceptional), R(eturned),
    // separated from the rest by ": ".
    if (forced || exceptional) {
      builder.append("L");
    } else if (returned) {
      builder.append("L");
    }

    if (forced)
      builder.append("F");

    if (exceptional)
      builder.append("X");

    if (returned)
      builder.append("R");

    builder.append(": ");
    return builder;
  }

  /**
   * Total order used to sort steps. Each stage is consulted only when all earlier stages tie.
   * `compareSameKind` runs before types and operands, and `compareDetails` runs last.
   */
  public final int compareWith(Step otherStep) {
    // Compare the expression kinds first.
    int k = kind.compareForAssertionOrder(otherStep.kind);
    if (k != 0)
      return k;
    // Then compare the fully-qualified class names.
    int c = getClass().getName().compareTo(otherStep.getClass().getName());
    if (c != 0)
      return c;
    // Then compare step-specific things.
    int o = compareSameKind(otherStep);
    if (o != 0)
      return o;
    // Then compare types.
    Optional<Class<?>> ifaceClass = info.asClass();
    // A type with no class form compares as "". It therefore sorts before every named class and
    // ties with other such types.
    String thisTName = ifaceClass.map(Class::getName).orElse("");
    Optional<Class<?>> otherIfaceClass = otherStep.info.asClass();
    String otherTName = otherIfaceClass.map(Class::getName).orElse("");
    int t = thisTName.compareTo(otherTName);
    if (t != 0)
      return t;
    // Then compare operands.
    int operandCompare = MatcherOrdering.compareMatcherLists(children(), otherStep.children());
    if (operandCompare != 0)
      return operandCompare;
    // Finally compare subclass details.
    return compareDetails(otherStep);
  }

  /**
   * Compares two steps by kind, class, step-specific properties, type and operands.
   *
   * @param first First step.
   * @param second Second step.
   * @return <0, =0 or >0 when first is less, equal or greater than second.
   */
  public static int compare(Step first, Step second) {
    return first.compareWith(second);
  }

  /**
   * Compares step-specific properties, before types and operands are compared.
   *
   * @param otherStep TIR step to compare to.
   * @return <0, =0 or >0 when this is less, equal or greater than second.
   */
  protected int compareSameKind(Step otherStep) {
    return 0;
  }

  /**
   * Compares step-specific properties, after types and operands are compared.
   *
   * @param otherStep TIR step to compare to.
   * @return <0, =0 or >0 when this is less, equal or greater than second.
   */
  protected int compareDetails(Step otherStep) {
    return 0;
  }

  public StepId describe() {
    return id;
  }
}
