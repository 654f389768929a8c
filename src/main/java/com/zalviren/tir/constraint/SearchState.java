/*
 * Models one node in a search over constraint reductions: a substitution paired with a collection
 * of constraints. Each node is tagged with an id taken from a counter that every state derived
 * from the same root shares.
 */
package com.zalviren.tir.constraint;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import com.zalviren.tir.typeterm.TypeSubstitution;

final class SearchState {

  private final TypeSubstitution substitution;

  private final Collection<Constraint> nodes;

  private final long id;

  private final AtomicLong idCounter;

  static final Comparator<SearchState> ORDER_BY_ID = Comparator.comparingLong(state -> state.id);

  SearchState(final List<Constraint> nodes) {
    this(new TypeSubstitution(), nodes, new AtomicLong(0L));
  }

  private SearchState(final TypeSubstitution substitution, final Collection<Constraint> nodes, final AtomicLong idCounter) {
    this.substitution = substitution;
    this.nodes = nodes;
    // Child states reuse the root's counter, so ids are unique and grow in creation order within
    // one search. ORDER_BY_ID depends on this.
    this.id = idCounter.getAndIncrement();
    this.idCounter = idCounter;
  }

  final Function<List<Constraint>, SearchState> extendWith(
      final ReductionAlgorithm reduction, final Constraint node) {
    // The child is built only when the caller supplies the constraint list, which goes to
    // replaceWith together with the chosen node.
    return nodes ->
        new SearchState(
            reduction.getSubstitution(), reduction.replaceWith(node, nodes), this.idCounter);
  }

  final ReductionAlgorithm toProblem() {
    return new ReductionAlgorithm(this.substitution, this.nodes);
  }
}
