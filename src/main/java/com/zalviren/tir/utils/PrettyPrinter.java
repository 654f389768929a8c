/*
 * Renders a TIR step tree as readable, Java-like text. The static visit entry point hands the step
 * to one shared instance, whose per-node visit methods build each string by recursing into child
 * steps through accept and concatenating the pieces. Most operands recurse through accept, while
 * mock targets, spy targets and reflective field values go through the static visit, so a null
 * operand there prints as "null".
 */
package com.zalviren.tir.utils;

import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.expr.ArgumentExpr;
import com.zalviren.tir.expr.CastExpr;
import com.zalviren.tir.expr.ConstructorExpr;
import com.zalviren.tir.expr.ImmediateExpr;
import com.zalviren.tir.expr.InjectDependencyExpr;
import com.zalviren.tir.expr.InstanceMethodExpr;
import com.zalviren.tir.expr.LambdaExpr;
import com.zalviren.tir.expr.MethodReference;
import com.zalviren.tir.expr.StaticMethodExpr;
import com.zalviren.tir.expr.ThisExpr;
import com.zalviren.tir.expr.array.ArrayConstructor;
import com.zalviren.tir.expr.array.ArrayLength;
import com.zalviren.tir.expr.array.ArrayLiteral;
import com.zalviren.tir.expr.array.ArrayLoad;
import com.zalviren.tir.expr.array.ArrayStore;
import com.zalviren.tir.assertion.AssertArrayEquals;
import com.zalviren.tir.assertion.AssertDoesNotThrow;
import com.zalviren.tir.assertion.AssertEquals;
import com.zalviren.tir.assertion.AssertInstanceOf;
import com.zalviren.tir.assertion.AssertInvoke;
import com.zalviren.tir.assertion.AssertSame;
import com.zalviren.tir.assertion.AssertThrows;
import com.zalviren.tir.field.FieldGet;
import com.zalviren.tir.field.FieldPut;
import com.zalviren.tir.field.StaticFieldGet;
import com.zalviren.tir.field.StaticFieldPut;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.mock.MockConstructionStatement;
import com.zalviren.tir.mock.MockInstanceMethodStatement;
import com.zalviren.tir.mock.MockInstanceStatement;
import com.zalviren.tir.mock.MockStaticMethodStatement;
import com.zalviren.tir.mock.MockStaticStatement;
import com.zalviren.tir.mock.SpyInstanceStatement;
import com.zalviren.tir.mock.VerifyMockStatement;
import com.zalviren.tir.f.reflect.ReflectiveConstructorTerm;
import com.zalviren.tir.f.reflect.ReflectiveFieldGetTerm;
import com.zalviren.tir.f.reflect.ReflectiveFieldPutTerm;
import com.zalviren.tir.f.reflect.ReflectiveMockTerm;

import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Prints TIR trees in a human-readable way.
 *
 * Method references print as "target::method" and lambdas as "(params) -> expr".
 */
public final class PrettyPrinter implements TirVisitor<String> {
  /**
   * Every static visit call uses this instance; the visitor has no instance fields, so one
   * instance serves all trees.
   */
  private static PrettyPrinter instance = new PrettyPrinter();

  public static String visit(@Nullable Step step) {
    // A null step yields null rather than text; inside this class, string concatenation then shows
    // it as "null".
    if (step == null) {
      return null;
    }

    return step.accept(instance);
  }

  @Override
  public final String visit(ImmediateExpr e) {
    return e.valueLiteral();
  }


  /**
   * Arguments are named by their described value, so a value of 0 prints as param0; lambda
   * parameters use the same naming.
   */
  public final String paramName(ArgumentExpr argument) {
    return "param" + argument.describe().getValue();
  }

  @Override
  public final String visit(ConstructorExpr e) {
    // The constructor's name is followed by each argument rendered recursively, joined with ", "
    // inside parentheses, so zero arguments give "()".
    return e.getExecutable().getName() +
        e.getArguments().stream()
            .map(step -> step.accept(this))
            .collect(Collectors.joining(", ", "(", ")"));
  }

  @Override
  public final String visit2(InstanceMethodExpr e) {
    // The receiver is rendered first, so chained calls read left to right, e.g. a.b().c(x).
    return e.getTarget().accept(this)
        + "."
        + e.getExecutable().getName()
        + e.getArguments().stream()
            .map(step -> step.accept(this))
            .collect(Collectors.joining(", ", "(", ")"));
  }

  @Override
  public final String visit(StaticMethodExpr e) {
    // Only the method name is printed, not its owning type.
    return e.getExecutable().getName() +
        e.getArguments().stream()
            .map(step -> step.accept(this))
            .collect(Collectors.joining(", ", "(", ")"));
  }

  @Override
  public final String visit(MockInstanceStatement e) {
    return "mock(" + e.getType() + ")";
  }

  @Override
  public final String visit(MockStaticStatement e) {
    return "mockClass(" + e.getType() + ")";
  }

  @Override
  public final String visit(MockStaticMethodStatement e) {
    // The target goes through the null-tolerant static visit, and only the mocked method's name is
    // shown, always with empty parentheses.
    return "when(" + visit(e.getTarget()) + ")." + e.getMockExpression().getName() + "()";
  }

  @Override
  public final String visit(MockInstanceMethodStatement e) {
    return "when(" + visit(e.getTarget()) + ")." + e.getMockExpression().getName() + "()";
  }

  @Override
  public final String visit(ReflectiveConstructorTerm e) {
    // The class name comes from the defining type's raw class, and the arguments are rendered as
    // in an ordinary constructor call.
    return e.getExecutable().getDefiningType().getRawClass().getName()
        + ".newInstance"
        + e.getArguments().stream()
            .map(step -> step.accept(this))
            .collect(Collectors.joining(", ", "(", ")"));
  }

  @Override
  public final String visit(ReflectiveFieldGetTerm e) {
    return e.getClassType() + ".getDeclaredField(\"" + e.getFieldName() + "\").get(" + e.getTarget().accept(this) + ")";
  }

  @Override
  public final String visit(ReflectiveFieldPutTerm e) {
    // The target uses accept and so must be non-null, while the value goes through the static
    // visit and may be null, printing as "null".
    return e.getClassType()
        + ".getDeclaredField(\""
        + e.getFieldName()
        + "\").set("
        + e.getTarget().accept(this)
        + ", "
        + visit(e.getValue())
        + ")";
  }

  @Override
  public final String visit(ReflectiveMockTerm e) {
    return "WhiteBox.newInstance(" + e.getType() + ".class)";
  }

  @Override
  public final String visit(ThisExpr e) {
    return "this";
  }

  @Override
  public final String visit(SpyInstanceStatement e) {
    return "Mockito.spy(" + visit(e.getTarget()) + ")";
  }

  @Override
  public final String visit(FieldGet e) {
    return e.getTarget().accept(this) + "." + e.getFieldName();
  }

  @Override
  public final String visit(FieldPut e) {
    return e.getTarget().accept(this) + "." + e.getFieldName() + " = " + e.getValue().accept(this);
  }

  @Override
  public final String visit(StaticFieldGet e) {
    // A static field has no target step, so the owner's class name takes its place.
    return e.getOwner().getRawClass().getName() + "." + e.getFieldName();
  }

  @Override
  public final String visit(StaticFieldPut e) {
    return e.getOwner().getRawClass().getName() + "." + e.getFieldName() + " = " + e.getValue().accept(this);
  }

  @Override
  public final String visit(MockConstructionStatement s) {
    return "mockConstruction(" + s.getType() + ".class)";
  }

  @Override
  public final String visit(CastExpr e) {
    // The value is not parenthesized, so casting a.b to T prints as (T)a.b.
    return "(" + e.getType() + ")" + e.getValue().accept(this);
  }

  @Override
  public final String visit(MethodReference e) {
    // Without a target, the call info's string form is used as the left side; otherwise the
    // target's own toString is used, not a recursive render.
    if (e.getTarget() == null) {
      return e.getCallInfo().toString() + "::" + e.getMethod();
    }

    return e.getTarget() + "::" + e.getMethod();
  }

  @Override
  public final String visit(ArgumentExpr e) {
    return paramName(e);
  }

  @Override
  public final String visit(AssertThrows e) {
    return "assertThrows(" + e.getType() + ")";
  }

  @Override
  public final String visit(AssertDoesNotThrow e) {
    return "assertDoesNotThrow(" + e.getOperand().accept(this) + ", " + e.getType() + ")";
  }

  @Override
  public final String visit2(AssertInvoke e) {
    // Arguments are joined with ", " directly after the name, with no surrounding parentheses.
    return e.getExecutable().getName()
        + e.getArguments().stream()
            .map(step -> step.accept(this))
            .collect(Collectors.joining(", "));
  }

  @Override
  public final String visit2(AssertInstanceOf e) {
    return "assertInstanceOf(" + e.getInstance().accept(this) + ", " + e.getType() + ")";
  }

  @Override
  public final String visit(ArrayLoad e) {
    return e.getArray().accept(this) + "[" + e.getIndex().accept(this) + "]";
  }

  @Override
  public final String visit(ArrayStore e) {
    return e.getArray().accept(this) + "[" + e.getIndex().accept(this) + "] = " + e.getValue().accept(this);
  }

  @Override
  public final String visit(LambdaExpr e) {
    StringBuilder retval = new StringBuilder();

    retval.append("(");
    // Each parameter is cast to ArgumentExpr, so any other parameter kind throws
    // ClassCastException.
    retval.append(
        e.getParameters().stream()
            .map(p -> paramName((ArgumentExpr)p))
            .collect(Collectors.joining(", ")));
    retval.append(") -> ");

    // The body is printed as one expression only when every child of the lambda is reachable from
    // its last step; with children [a, b] where b reaches a, b's rendering follows the arrow,
    // otherwise placeholder text is appended.
    if (e.getLastStep().reachableSteps().containsAll(e.getChildren())) {
      retval.append(e.getLastStep().accept(this));
    } else {
      retval.append("pretty printer unimplemented");
    }

    return retval.toString();
  }

  @Override
  public final String visit2(VerifyMockStatement e) {
    // The verified call's arguments are not rendered; "(...)" always takes their place.
    return "verify(" + e.getTarget().accept(this) + "." + e.getMockExpression().getName() +"(...))";
  }

  @Override
  public final String visit2(AssertSame e) {
    return "assertSame(" + e.getLeft().accept(this) + ", " + e.getRight().accept(this) + ")";
  }

  @Override
  public final String visit2(AssertEquals e) {
    return "assertEquals(" + e.getLeft().accept(this) + ", " + e.getRight().accept(this) + ")";
  }

  @Override
  public final String visit2(AssertArrayEquals e) {
    return "assertArrayEquals(" + e.getLeft().accept(this) + ", " + e.getRight().accept(this) + ")";
  }

  @Override
  public final String visit(ArrayLiteral e) {
    // Elements are rendered recursively inside braces after the type, so two elements give new
    // T{x, y}.
    return "new " + e.getType() + e.getElements().stream().map(el -> el.accept(this)).collect(Collectors.joining(", ", "{", "}"));
  }

  @Override
  public final String visit(ArrayLength e) {
    return e.getArray().accept(this) + ".length";
  }

  @Override
  public final String visit(ArrayConstructor e) {
    // Only one bracket pair is printed, holding the value of getDimension.
    return "new " + e.getType() + "[" + e.getDimension() + "]";
  }

  @Override
  public final String visit(InjectDependencyExpr e) {
    if (e.getBeanName() == null) {
      // With no bean name, the type's simple class name is lower-cased in full, so MyService
      // becomes myservice; a type that does not resolve to a class prints "?".
      return e.getType().asClass().map(c -> c.getSimpleName().toLowerCase()).orElse("?");
    }

    return e.getBeanName();
  }

}
