/*
 * Declares a visit method for each of the 31 node classes imported here, each taking the concrete
 * node and returning a value of the implementer's chosen type TRet. An operation over TIR nodes
 * can then live in one implementing class instead of as a method on every node class. Adding a
 * node kind means adding a method here, which every concrete implementation must then supply.
 */
package com.zalviren.tir;

import com.zalviren.tir.a.array.ArrayLength;
import com.zalviren.tir.a.array.ArrayLiteral;
import com.zalviren.tir.a.array.ArrayLoad;
import com.zalviren.tir.a.array.ArrayNew;
import com.zalviren.tir.a.array.ArrayStore;
import com.zalviren.tir.a.assertion.AssertArrayEquals;
import com.zalviren.tir.a.assertion.AssertEquals;
import com.zalviren.tir.a.assertion.AssertInstanceOf;
import com.zalviren.tir.a.assertion.AssertInvoke;
import com.zalviren.tir.a.assertion.AssertSame;
import com.zalviren.tir.a.assertion.AssertThrows;
import com.zalviren.tir.expr.CastExpression;
import com.zalviren.tir.expr.ConstantExpression;
import com.zalviren.tir.expr.ConstructorExpression;
import com.zalviren.tir.expr.InstanceMethodExpression;
import com.zalviren.tir.expr.StaticMethodExpression;
import com.zalviren.tir.expr.ThisExpression;
import com.zalviren.tir.mockstmt.SpyInstanceStmt;
import com.zalviren.tir.field.InstanceFieldGet;
import com.zalviren.tir.field.InstanceFieldPut;
import com.zalviren.tir.field.StaticFieldGet;
import com.zalviren.tir.field.StaticFieldPut;
import com.zalviren.tir.mockstmt.MockClassStmt;
import com.zalviren.tir.mockstmt.MockInstanceMethodStmt;
import com.zalviren.tir.mockstmt.MockInstanceStmt;
import com.zalviren.tir.mockstmt.MockStaticMethodStmt;
import com.zalviren.tir.mockstmt.PowerMockIgnoreStmt;
import com.zalviren.tir.reflectstmt.ReflectiveConstructorStmt;
import com.zalviren.tir.reflectstmt.ReflectiveFieldGetStmt;
import com.zalviren.tir.reflectstmt.ReflectiveFieldPutStmt;
import com.zalviren.tir.reflectstmt.ReflectiveMockStmt;

/**
 * Provides the contract to the visitor pattern, which allows you to
 * implement operations on tir objects without the need to modify
 * the existing AST for every operation.
 *
 * @param <TRet> the type of the return value for the visit methods.
 */
public interface TirVisitor<TRet> {
    /**
     * The array node kinds take the first five methods, and each receives its own concrete class,
     * so no cast is needed inside the implementation.
     */
    TRet visitArrayNew(ArrayNew obj);

    TRet visitArrayLength(ArrayLength obj);

    TRet visitArrayLiteral(ArrayLiteral obj);

    TRet visitArrayLoad(ArrayLoad obj);

    TRet visitArrayStore(ArrayStore obj);

    /**
     * Assertion node kinds come next; their order here has no effect, since each call is bound by
     * method name and parameter type.
     */
    TRet visitAssertArrayEquals(AssertArrayEquals obj);

    TRet visitAssertEquals(AssertEquals obj);

    TRet visitAssertThrows(AssertThrows obj);

    TRet visitAssertInstanceOf(AssertInstanceOf obj);

    TRet visitAssertInvoke(AssertInvoke obj);

    TRet visitAssertSame(AssertSame obj);

    /**
     * Casts, field access, constants, constructor calls and method calls make up the core
     * expression kinds.
     */
    TRet visitCast(CastExpression obj);

    TRet visitInstanceFieldGet(InstanceFieldGet obj);

    TRet visitInstanceFieldPut(InstanceFieldPut obj);

    TRet visitConstant(ConstantExpression obj);

    TRet visitConstructor(ConstructorExpression obj);

    TRet visitInstanceMethod(InstanceMethodExpression obj);

    TRet visitStaticMethod(StaticMethodExpression obj);

    TRet visitMockClass(MockClassStmt obj);

    TRet visitPowerMockIgnore(PowerMockIgnoreStmt obj);

    TRet visitMockInstance(MockInstanceStmt obj);

    TRet visitMockInstanceMethod(MockInstanceMethodStmt obj);

    TRet visitMockStaticMethod(MockStaticMethodStmt obj);

    /**
     * Reflective statements have their own methods, separate from the plain constructor and field
     * visitors, so an implementation can treat them differently.
     */
    TRet visitReflectiveConstructor(ReflectiveConstructorStmt obj);

    TRet visitReflectiveFieldGet(ReflectiveFieldGetStmt obj);

    TRet visitReflectiveFieldPut(ReflectiveFieldPutStmt obj);

    TRet visitReflectiveMock(ReflectiveMockStmt obj);

    TRet visitThis(ThisExpression obj);

    /**
     * visitSpyInstance sits apart from the other mock methods, but its position does not change
     * how calls reach it.
     */
    TRet visitSpyInstance(SpyInstanceStmt obj);

    TRet visitStaticFieldGet(StaticFieldGet obj);

    /**
     * Static field writes end the list; an implementation that has nothing to return can use Void
     * as TRet and return null.
     */
    TRet visitStaticFieldPut(StaticFieldPut obj);
}
