/*
 * Holds an ordered list of expression nodes plus the root whose value the chain produces, and
 * composes such chains. flatMap feeds the root to a function that yields a further chain, then
 * joins both node lists and takes the new chain's root. The single-node factories build a chain
 * whose list and root are the same node, and map is flatMap through that factory.
 */
package com.zalviren.tir;

import com.zalviren.tir.expr.ConstantExpression;
import com.zalviren.tir.expression.Expression;
import com.zalviren.util.TirUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * A list of nodes together with the root node that holds the chain's result.
 * Mapping operations return new chains.
 */
public final class NodeChain {
    private List<Expression> nodes;
    private Expression root;

    public NodeChain(List<Expression> nodes, Expression root) {
        this.nodes = nodes;
        this.root = root;
    }

    public static NodeChain of(ConstantExpression constant) {
        return new NodeChain(Collections.singletonList(constant), constant);
    }

    public static NodeChain of(Expression node) {
        return new NodeChain(Collections.singletonList(node), node);
    }

    public final Expression getRoot() {
        return root;
    }

    public final List<Expression> getNodes() {
        return nodes;
    }

    public final boolean sameNodes(Object obj) {
        final NodeChain other = (NodeChain) obj;
        return TirUtil.equalLists(nodes, other.nodes);
    }

    public final int nodesHashCode() {
        return TirUtil.hashList(nodes);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(root.getIdentity());
        sb.append(": ");
        sb.append("{");

        final String series = TirUtil.joinExpressions(nodes);
        sb.append(series);

        sb.append("}");

        return sb.toString();
    }

    public final NodeChain flatMap(Function<Expression, NodeChain> mapper) {
        // Copying first leaves this chain unchanged and avoids adding to the unmodifiable
        // singleton list the factories store. For example, nodes [a, b] with root b and a mapper
        // returning [c] with root c give [a, b, c] with root c.
        final List<Expression> mappedNodes = new ArrayList<>(nodes);
        final NodeChain mapping = mapper.apply(root);
        mappedNodes.addAll(mapping.nodes);
        return new NodeChain(mappedNodes, mapping.root);
    }

    public final NodeChain map(Function<Expression, Expression> mapper) {
        return this.flatMap(expression -> NodeChain.of(mapper.apply(expression)));
    }
}
