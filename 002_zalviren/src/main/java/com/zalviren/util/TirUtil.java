package com.zalviren.util;

import com.zalviren.cover.common.stream.StreamUtil;
import com.zalviren.cover.common.tuple.Pair;
import com.zalviren.cover.common.tuple.Triple;
import com.zalviren.tir.FieldDeclaration;
import com.zalviren.tir.TirProgram;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.expression.Invocation;
import com.zalviren.tir.expression.Structural;
import com.zalviren.tir.a.array.ArrayLiteral;
import com.zalviren.tir.resolve.ResolvedType;
import com.zalviren.tir.utils.GraphReachability;

import java.util.List;
import java.util.Optional;
import java.util.SortedSet;
import java.util.stream.Collectors;

public final class TirUtil {
  /**
   * Given an expression, if it is (directly or indirectly) passed as a parameter to another method,
   * find the method and the parameter, and return both. Unfortunately the parameter name may not be
   * available depending on compiler flags and Java version.
   */
  public static Triple<MethodSignature, String, ResolvedType> findCallSite(
      final Expression expression, final TirProgram tir) {
    MethodSignature user = null;
    String argument = null;
    ResolvedType widening = null;
    // try to find `expression` in another invocation
    for (final Expression other : GraphReachability.filterNodes(expression, tir)) {
      if (other instanceof Invocation) {
        final Invocation invocation = (Invocation) other;
        user = MethodSignature.fromExecutable(invocation.getMethod().getExecutable());
        List<String> names = invocation.getMethod().getParameterNames();
        // sometimes, the parameters might not have names
        if (names != null && names.size() < invocation.getArguments().size()) {
          names = null;
        }
        for (int ix = 0; ix < invocation.getArguments().size(); ++ix) {
          // Matching is by reference, so only this exact expression node counts, not an equal
          // copy.
          if (invocation.getArguments().get(ix) == expression) {
            if (names != null) {
              argument = names.get(ix);
            }
            widening = invocation.getMethod().getParameterTypes()[ix];
            break;
          }
        }
      } else if (other instanceof ArrayLiteral) {
        // For an array literal the target type is its component type, while the call site is
        // looked up from the array itself.
        widening = other.getType().getComponentType2();
        final Triple<MethodSignature, String, ResolvedType> nested = findCallSite(other, tir);
        if (nested.first != null) {
          user = nested.first;
        }
        if (nested.second != null) {
          argument = nested.second;
        }
      }
    }
    return Triple.of(user, argument, widening);
  }

  public static Optional<Pair<Expression, Integer>> findIndexOf(
      TirProgram program, Expression.Identity chunkId) {
    int index = 0;
    for (Expression step : program.getSteps()) {
      if (step.getIdentity().equals(chunkId)) {
        return Optional.of(new Pair<>(step, index));
      }
      index += 1;
    }
    return Optional.empty();
  }

  public static int hashList(List<? extends Structural> list) {
    int result = 1;
    for (Structural e : list) {
      // Same scheme as List.hashCode, using content hashes so that it agrees with equalLists. Null
      // elements hash to 0.
      result = 31 * result + (e == null ? 0 : e.contentHash());
    }
    return result;
  }

  public static boolean equalLists(
      List<? extends Structural> leftList, List<? extends Structural> rightList) {
    // Lists of different length are never equal, since zip stops at the shorter one.
    if (leftList.size() != rightList.size()) {
      return false;
    }
    return StreamUtil.zip(leftList.stream(), rightList.stream()).allMatch(pair -> {
      if (pair.first == pair.second || (pair.first != null && pair.first.sameAs(pair.second))) {
        return true;
      }
      return false;
    });
  }

  public static String joinExpressions(final List<Expression> expressions) {
    final String prefix;
    final String spacer;
    // Fewer than five expressions fit on one line, for example "a; b; c". Five or more start on a
    // new line.
    if (expressions.size() < 5) {
      // Separate the expressions on a single line with a semicolon.
      prefix = "";
      spacer = "; ";
    } else {
      // Print each expression on a separate line, indented by 2 spaces.
      prefix = System.lineSeparator() + "  ";
      spacer = prefix;
    }
    return expressions.stream().map(Object::toString).collect(Collectors.joining(spacer, prefix, ""));
  }

  public static String joinSortedItems(SortedSet<FieldDeclaration> fields) {
    final String nl = System.lineSeparator();
    final String prefix = nl + "  ";
    // Every field, including the first, starts on its own line indented by two spaces. An empty
    // set gives "".
    return fields.stream().map(Object::toString).collect(Collectors.joining(prefix, prefix, ""));
  }
}
