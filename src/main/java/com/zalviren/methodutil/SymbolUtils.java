package com.zalviren.methodutil;

import com.zalviren.cover.commons.adt.Triple;
import com.zalviren.util.MethodSignature;
import com.zalviren.tir.StepResultBlock;
import com.zalviren.tir.Tir;
import com.zalviren.tir.TirBuilder2;
import com.zalviren.tir.expr.ImmediateExpr;
import com.zalviren.tir.expr.InstanceMethodExpr;
import com.zalviren.tir.expr.array.ArrayLiteral;
import com.zalviren.tir.matchers.Invocation;
import com.zalviren.tir.matchers.Matcher;
import com.zalviren.tir.matchers.MethodStep;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.matchers.answers.AbstractAnswer;
import com.zalviren.tir.matchers.answers.ReturnAnswer;
import com.zalviren.tir.mock.MockInstanceMethodStatement;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.resolve.TypeResolver2;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.utils.ReferenceCollector;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public final class SymbolUtils {


  /**
   * Given an argument to an invocation step, resolve the executable, the parameter name and
   * the parameter type that it is passed to.
   *
   * <p>
   * Recurses on Array Literals, and also considers the return answers of mocked instance methods.
   * </p>
   *
   * @param source Source of the argument to this step
   * @param tir Tir
   * @return the executable reference, parameter name and parameter type, each possibly {@code null}
   */
  public static Triple<MethodSignature, String, TypeTerm> resolveSource(
      Step source, Tir tir
  ) {
    MethodSignature method = null;  // Recursed Method Reference (maybe) needed on ArrayLiterals
    String param = null;  // Recursed Parameter from the call (needed on ArrayLiterals)
    TypeTerm type = null;
    // Later collected nodes overwrite earlier results, so the last matching node decides each of
    // the three values.
    for (Step node : ReferenceCollector.collect(source, tir)) {
      if (node instanceof Invocation) {
        Invocation invocation = (Invocation) node;
        List<?> parameters = invocation.getExecutable().getParameterNames();
        // Parameter names are dropped when fewer names than arguments are known, so a name is
        // never read past the end of the list.
        if (parameters != null && parameters.size() < invocation.getArguments().size()) {
          parameters = null;
        }
        for (int i = 0; i < invocation.getArguments().size(); i++) {
          // Arguments are matched by reference identity, not equals, so an equal but distinct step
          // doesn't match.
          if (invocation.getArguments().get(i) == source) {
            // we found our desired (resolvable) index in the method's parameters
            method = invocation.getExecutable().getSignatureInfo();
            if (parameters != null) {
              param = (String) parameters.get(i);
            }
            type = invocation.getExecutable().getParameterTypes()[i];
            break;
          }
        }
      } else if (node instanceof ArrayLiteral) {
        TypeTerm[] elements = node.getType().arguments();
        // We reference the Element type of the Array
        type = elements[0];
        // Recursing on the literal finds the call it is passed to; only non-null results overwrite
        // method and param.
        Triple<MethodSignature, String, TypeTerm> recursedRef = resolveSource(node, tir);
        if (recursedRef.first != null) {
          method = recursedRef.first;
        }
        if (recursedRef.second != null) {
          param = recursedRef.second;
        }
      } else if (node instanceof MethodStep && node instanceof MockInstanceMethodStatement) {
        MethodStep mockStep = (MockInstanceMethodStatement) node;
        for (AbstractAnswer answer : mockStep.getAnswers()) {
          // A step returned by a mock answer resolves to the mocked method and its return type; no
          // parameter name applies.
          if (answer instanceof ReturnAnswer && ((ReturnAnswer) answer).value == source) {
            method = mockStep.getMockExpression().getSignatureInfo();
            type = mockStep.getMockExpression().getReturnType();
          }
        }
      }
    }
    return Triple.of(method, param, type);
  }


  public static boolean isDeclaredIn(Step source, Tir that) {
    return that.getStepList().stream().anyMatch(step -> {
      if (step instanceof InstanceMethodExpr) {
        InstanceMethodExpr ime = (InstanceMethodExpr) step;
        return ime.getTarget().describe().equals(source.describe());
      }
      return false;
    });
  }


  public static int computeHashCode(final List<? extends Matcher> list, final int recursionLevels) {
    // A recursion level of 0 stops descent and gives the fixed hash 1, which bounds the work on
    // cyclic matcher graphs.
    if (recursionLevels == 0) {
      return 1;
    }
    int hashCode = 1;
    for (final Matcher element : list) {
      // Same 31-based fold as List.hashCode; e.g. element hashes 2 and 3 give 31*(31*1+2)+3 =
      // 1026.
      hashCode = 31 * hashCode
          + (element == null ? 0 : element.hashDepth(recursionLevels));
    }
    return hashCode;
  }


  public static boolean elementsEqual(
      final List<? extends Matcher> left,
      final List<? extends Matcher> right,
      final Matcher.EqualityChecker equalityChecker
  ) {
    return left.size() == right.size()
        && com.zalviren.cover.commons.stream.StreamUtils.zip(left.stream(), right.stream()).allMatch(
        x -> (x.first == x.second)
            || (x.first != null && equalityChecker.check(x.first, x.second)));
  }


  public static boolean elementsEqual(
      final List<? extends Matcher> left,
      final List<? extends Matcher> right
  ) {
    return elementsEqual(left, right, new Matcher.EqualityChecker());
  }


  public static boolean nullSafeEquals(
      final @Nullable Step left,
      final @Nullable Step right,
      final Matcher.EqualityChecker equalityChecker
  ) {
    return (left == null && right == null)
        || ((left != null && right != null) && equalityChecker.check(left, right));
  }


  public static String formatList(List<Step> list) {
    final String prefix;
    final String delimiter;
    // Fewer than five steps print on one line; longer lists put each step on its own indented
    // line.
    if (list.size() < 5) {
      prefix = "";
      delimiter = "; ";
    } else {
      prefix = System.lineSeparator() + "  ";
      delimiter = System.lineSeparator() + "  ";
    }
    return list
        .stream()
        .map(Object::toString)
        .collect(Collectors.joining(delimiter, prefix, ""));
  }


  /**
   * Does the given step represent a string with a too-long constant?
   *
   * <p>
   * There's a cap on the length of strings that can be turned into a class constant (which is
   * the normal Java representation of a string): the constant pool entry representing the
   * string may hold at most 65535 bytes. A string whose encoding in the given charset is
   * longer than that is too big.
   * </p>
   */
  public static boolean exceedsMaxConstantLength(Step source, Charset charset) {
    if (!(source instanceof ImmediateExpr)) {
      return false;
    }
    ImmediateExpr stringExpr = (ImmediateExpr) source;
    if (!stringExpr.getType().equals(TypeUtils2.stringType)) {
      return false;
    }
    // if we don't have a string constant to look for then it doesn't have a too-long constant
    if (stringExpr.isNullValue()) {
      return false;
    }

    // The limit applies to the encoded byte count in the given charset, not the char count; e.g.
    // 40000 chars of a 2-byte-per-char encoding give 80000 bytes and exceed it.
    int numBytes = ((String) stringExpr.getValue()).getBytes(charset).length;
    return numBytes > 65535;
  }


  public static boolean containsEquivalent(List<Step> list, Step item) {
    // equivalence here is equality of the steps' TIR identity
    return list.stream().anyMatch(listItem -> listItem.describe().equals(item.describe()));
  }


  public static StepResultBlock buildSetFieldCall(
      TypeResolver2 resolver,
      Step target,
      String fieldName,
      Step fieldValue
  ) {
    TirBuilder2 builder = TirBuilder2.create(resolver);
    // Field setting goes through Spring's ReflectionTestUtils.setField(Object, String, Object), so
    // the generated code needs Spring's test utilities on its class path.
    ResolvedExecutable im = ResolvedExecutable.fromInvocation(resolver.resolveMethod(
        resolver.resolveGeneric("org.springframework.test.util.ReflectionTestUtils", Collections.emptyList()),
        "setField",
        Arrays.asList(JavaType.OBJECT, JavaType.STRING, JavaType.OBJECT), Collections.emptyList()));
    ImmediateExpr nameArg = builder.stringLiteral(fieldName);
    return builder.buildNode(builder.invokeStaticWith(im, target, nameArg, fieldValue));
  }
}
