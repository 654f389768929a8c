/*
 * Declares one callback per node kind of the tree, each returning the visitor's result type TRet.
 * The node kinds are array operations, assertions, casts, field access, constructor and method
 * calls, mock and spy statements, reflective terms, this, method references, arguments and
 * lambdas. Concrete visitors implement every callback; StackedVisitor fixes the lambda case and
 * leaves the rest to its subclasses.
 */
package com.zalviren.tir;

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

/**
 * Every method takes exactly one node, so a node's own dispatch picks the overload by its static
 * type.
 */
public interface TirVisitor<TRet> {
    TRet visit(ArrayConstructor node);

    TRet visit(ArrayLength node);

    TRet visit(ArrayLiteral node);

    TRet visit(ArrayLoad node);

    TRet visit(ArrayStore node);

    /**
     * AssertArrayEquals, AssertEquals, AssertInstanceOf, AssertInvoke, AssertSame,
     * InstanceMethodExpr and VerifyMockStatement use the method name visit2 rather than visit. An
     * implementation must override visit2 for these types; a visit overload taking one of them
     * would not satisfy this interface.
     */
    TRet visit2(AssertArrayEquals node);

    TRet visit2(AssertEquals node);

    TRet visit(AssertThrows node);

    TRet visit2(AssertInstanceOf node);

    TRet visit2(AssertInvoke node);

    TRet visit2(AssertSame node);

    TRet visit(AssertDoesNotThrow node);

    TRet visit(CastExpr node);

    TRet visit(FieldGet node);

    TRet visit(FieldPut node);

    TRet visit(InjectDependencyExpr node);

    TRet visit(ImmediateExpr node);

    TRet visit(ConstructorExpr node);

    TRet visit2(InstanceMethodExpr node);

    TRet visit(StaticMethodExpr node);

    TRet visit(MockStaticStatement node);

    TRet visit(MockInstanceStatement node);

    TRet visit(MockInstanceMethodStatement node);

    TRet visit(MockStaticMethodStatement node);

    TRet visit(ReflectiveConstructorTerm node);

    TRet visit(ReflectiveFieldGetTerm node);

    TRet visit(ReflectiveFieldPutTerm node);

    TRet visit(ReflectiveMockTerm node);

    TRet visit(ThisExpr node);

    TRet visit(SpyInstanceStatement node);

    TRet visit(StaticFieldGet node);

    TRet visit(StaticFieldPut node);

    TRet visit2(VerifyMockStatement node);

    TRet visit(MockConstructionStatement node);

    TRet visit(MethodReference node);

    TRet visit(ArgumentExpr node);

    /**
     * StackedVisitor implements this callback as final, so its subclasses handle lambdas only
     * through its enter, merge and finish hooks.
     */
    TRet visit(LambdaExpr node);
}
