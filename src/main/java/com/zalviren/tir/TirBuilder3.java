/*
 * Builds a LambdaExpr whose parameters are ArgumentExpr nodes and whose body is a StepBlock of the
 * children gathered by BaseBuilder. The parameter nodes come from one of two places: the parameter
 * types of a ResolvedExecutable, one node per type in order, or a list the caller supplies. build
 * marks the result as built, then wraps the children, the parameter nodes and the source
 * executable into a new lambda.
 */
package com.zalviren.tir;

import com.zalviren.tir.expr.ArgumentExpr;
import com.zalviren.tir.expr.LambdaExpr;
import com.zalviren.tir.resolve.TypeResolver2;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.ArrayList;
import java.util.List;

public final class TirBuilder3 extends BaseBuilder {
    private final List<ArgumentExpr> nodes = new ArrayList<>();
    private final ResolvedExecutable source;

    private TirBuilder3(TypeResolver2 typeResolver, ResolvedExecutable source) {
        // The nodes are computed in a static helper because the call to this(...) must be the
        // first statement in a constructor.
        this(toNodes(source), typeResolver, source);
    }

    private static List<ArgumentExpr> toNodes(ResolvedExecutable source) {
        List<ArgumentExpr> nodes = new ArrayList<>();
        for (TypeTerm argType : source.getParameterTypes()) {
            nodes.add(new ArgumentExpr(argType));
        }
        return nodes;
    }

    private TirBuilder3(List<ArgumentExpr> nodes, TypeResolver2 typeResolver, ResolvedExecutable source) {
        super(MetaInfo.create(typeResolver), new TirTestClass(), new StepBlock());
        this.source = source;
        // Copies the given elements into this builder's own list, so later changes to the caller's
        // list do not alter the lambda's parameters.
        this.nodes.addAll(nodes);
    }

    public static TirBuilder3 create(TypeResolver2 typeResolver, ResolvedExecutable source) {
        return new TirBuilder3(typeResolver, source);
    }

    /**
     * The raw list is added as is; its elements are assumed to be ArgumentExpr without any
     * check.
     */
    public static TirBuilder3 createFromNodes(List nodes, TypeResolver2 typeResolver,
            ResolvedExecutable source) {
        return new TirBuilder3(nodes, typeResolver, source);
    }

    public final LambdaExpr build() {
        markResultBuilt();
        // A fresh StepBlock is made from getChildren on each call, and the same parameter list
        // instance is handed to the lambda.
        return new LambdaExpr(new StepBlock(this.getChildren()), nodes, source);
    }
}
