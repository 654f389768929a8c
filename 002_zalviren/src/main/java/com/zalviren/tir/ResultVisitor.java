/*
 * Collapses the TirVisitor interface into one hook: each visit method here, whether an overloaded
 * visit or a named visitXxx method, forwards its node unchanged to the abstract visitNode and
 * returns its result. A subclass that needs uniform handling implements visitNode alone. A
 * subclass that needs special handling for one node type overrides that type's method, except for
 * the two final ones, which always reach visitNode. The class keeps no state and does not descend
 * into child nodes itself.
 */
package com.zalviren.tir;

import com.zalviren.tir.expr.ConstantExpression;
import com.zalviren.tir.expr.CastExpression;
import com.zalviren.tir.expr.ConstructorExpression;
import com.zalviren.tir.expr.InstanceMethodExpression;
import com.zalviren.tir.expr.StaticMethodExpression;
import com.zalviren.tir.expr.ThisExpression;
import com.zalviren.tir.a.array.ArrayNew;
import com.zalviren.tir.a.array.ArrayLength;
import com.zalviren.tir.a.array.ArrayLiteral;
import com.zalviren.tir.a.array.ArrayLoad;
import com.zalviren.tir.a.array.ArrayStore;
import com.zalviren.tir.a.assertion.AssertArrayEquals;
import com.zalviren.tir.a.assertion.AssertEquals;
import com.zalviren.tir.a.assertion.AssertThrows;
import com.zalviren.tir.a.assertion.AssertInstanceOf;
import com.zalviren.tir.a.assertion.AssertInvoke;
import com.zalviren.tir.a.assertion.AssertSame;
import com.zalviren.tir.field.InstanceFieldGet;
import com.zalviren.tir.field.InstanceFieldPut;
import com.zalviren.tir.field.StaticFieldGet;
import com.zalviren.tir.field.StaticFieldPut;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.mockstmt.MockClassStmt;
import com.zalviren.tir.mockstmt.PowerMockIgnoreStmt;
import com.zalviren.tir.mockstmt.MockInstanceStmt;
import com.zalviren.tir.mockstmt.MockInstanceMethodStmt;
import com.zalviren.tir.mockstmt.MockStaticMethodStmt;
import com.zalviren.tir.mockstmt.SpyInstanceStmt;
import com.zalviren.tir.reflectstmt.ReflectiveConstructorStmt;
import com.zalviren.tir.reflectstmt.ReflectiveFieldGetStmt;
import com.zalviren.tir.reflectstmt.ReflectiveFieldPutStmt;
import com.zalviren.tir.reflectstmt.ReflectiveMockStmt;

/**
 * Visitor that hands every node type to the single {@link #visitNode} method.
 */
public abstract class ResultVisitor<TRet> implements TirVisitor<TRet> {

    /**
     * Receives every node passed to the methods below; whichever visit method was called returns
     * this result unchanged, so the TRet a caller sees is exactly what this returns.
     */
    protected abstract TRet visitNode(Expression node);

    /**
     * Array, assertion, cast, field, constant, constructor and method-call nodes are overloads of
     * one name, chosen by the argument's compile-time type; each passes the node straight on.
     */
    @Override
    public TRet visit(ArrayNew arrayNew) {
        return visitNode(arrayNew);
    }

    @Override
    public TRet visit(ArrayLength arrayLength) {
        return visitNode(arrayLength);
    }

    @Override
    public TRet visit(ArrayLiteral arrayLiteral) {
        return visitNode(arrayLiteral);
    }

    @Override
    public TRet visit(ArrayLoad arrayLoad) {
        return visitNode(arrayLoad);
    }

    @Override
    public TRet visit(ArrayStore arrayStore) {
        return visitNode(arrayStore);
    }

    @Override
    public TRet visit(AssertArrayEquals assertArrayEquals) {
        return visitNode(assertArrayEquals);
    }

    @Override
    public TRet visit(AssertEquals assertEquals) {
        return visitNode(assertEquals);
    }

    @Override
    public TRet visit(AssertThrows assertThrows) {
        return visitNode(assertThrows);
    }

    @Override
    public TRet visit(AssertInstanceOf assertInstanceOf) {
        return visitNode(assertInstanceOf);
    }

    @Override
    public TRet visit(AssertInvoke assertInvoke) {
        return visitNode(assertInvoke);
    }

    @Override
    public TRet visit(AssertSame assertSame) {
        return visitNode(assertSame);
    }

    @Override
    public TRet visit(CastExpression castExpression) {
        return visitNode(castExpression);
    }

    @Override
    public TRet visit(InstanceFieldGet instanceFieldGet) {
        return visitNode(instanceFieldGet);
    }

    @Override
    public TRet visit(InstanceFieldPut instanceFieldPut) {
        return visitNode(instanceFieldPut);
    }

    @Override
    public TRet visit(ConstantExpression constantExpression) {
        return visitNode(constantExpression);
    }

    @Override
    public TRet visit(ConstructorExpression constructorExpression) {
        return visitNode(constructorExpression);
    }

    @Override
    public TRet visit(InstanceMethodExpression instanceMethodExpression) {
        return visitNode(instanceMethodExpression);
    }

    @Override
    public TRet visit(StaticMethodExpression staticMethodExpression) {
        return visitNode(staticMethodExpression);
    }

    /**
     * Declared final, like the PowerMockIgnoreStmt method below, so no subclass can give
     * mock-class statements separate handling; they always reach visitNode.
     */
    @Override
    public final TRet visitMockClassStmt(MockClassStmt mockClassStmt) {
        return visitNode(mockClassStmt);
    }

    @Override
    public final TRet visitPowerMockIgnoreStmt(PowerMockIgnoreStmt powerMockIgnoreStmt) {
        return visitNode(powerMockIgnoreStmt);
    }

    /**
     * Unlike the two final methods above, the remaining methods may be overridden to handle one
     * node type apart while all other types still fall through to visitNode.
     */
    @Override
    public TRet visitMockInstanceStmt(MockInstanceStmt mockInstanceStmt) {
        return visitNode(mockInstanceStmt);
    }

    @Override
    public TRet visitMockInstanceMethodStmt(MockInstanceMethodStmt mockInstanceMethodStmt) {
        return visitNode(mockInstanceMethodStmt);
    }

    @Override
    public TRet visitMockStaticMethodStmt(MockStaticMethodStmt mockStaticMethodStmt) {
        return visitNode(mockStaticMethodStmt);
    }

    @Override
    public TRet visitReflectiveConstructorStmt(ReflectiveConstructorStmt reflectiveConstructorStmt) {
        return visitNode(reflectiveConstructorStmt);
    }

    @Override
    public TRet visitReflectiveFieldGetStmt(ReflectiveFieldGetStmt reflectiveFieldGetStmt) {
        return visitNode(reflectiveFieldGetStmt);
    }

    @Override
    public TRet visitReflectiveFieldPutStmt(ReflectiveFieldPutStmt reflectiveFieldPutStmt) {
        return visitNode(reflectiveFieldPutStmt);
    }

    @Override
    public TRet visitReflectiveMockStmt(ReflectiveMockStmt reflectiveMockStmt) {
        return visitNode(reflectiveMockStmt);
    }

    @Override
    public TRet visit(ThisExpression thisExpression) {
        return visitNode(thisExpression);
    }

    /**
     * Spy statements go through the overloaded visit name while the other mock statements use
     * named methods, so an override for spies must use the visit(SpyInstanceStmt) signature.
     */
    @Override
    public TRet visit(SpyInstanceStmt spyInstanceStmt) {
        return visitNode(spyInstanceStmt);
    }

    /**
     * Static field reads and writes use named methods rather than visit overloads, so an override
     * must match the visitStaticFieldGet or visitStaticFieldPut name.
     */
    @Override
    public TRet visitStaticFieldGet(StaticFieldGet staticFieldGet) {
        return visitNode(staticFieldGet);
    }

    @Override
    public TRet visitStaticFieldPut(StaticFieldPut staticFieldPut) {
        return visitNode(staticFieldPut);
    }
}
