/*
 * Turns the per-kind visitor into a single-callback one: each visit or visit2 overload shown here
 * passes its argument, upcast to Step, to the abstract visitStep and returns that result
 * unchanged. A subclass can therefore implement only visitStep to treat all these step kinds
 * alike. Where one kind needs its own handling, the subclass overrides that overload and the rest
 * keep falling back. No overload here walks into children or operands, so any traversal is up to
 * visitStep.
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
import com.zalviren.tir.matchers.Step;

/**
 * A visitor that handles every kind of step through {@link #visitStep}.
 */
public abstract class StepVisitor< TRet > implements TirVisitor< TRet > {
    /**
     * Fallback invoked by every visit method of this class.
     * @param step the visited step.
     * @return the result of visiting {@code step}.
     */
    protected abstract TRet visitStep( Step step );

    /**
     * The five array steps all land in visitStep; a subclass that must tell them apart has to test
     * the runtime type there or override the specific overload.
     */
    @Override
    public TRet visit( final ArrayConstructor step ) {
        return visitStep( step );
    }

    @Override
    public TRet visit( final ArrayLength step ) {
        return visitStep( step );
    }

    @Override
    public TRet visit( final ArrayLiteral step ) {
        return visitStep( step );
    }

    @Override
    public TRet visit( final ArrayLoad step ) {
        return visitStep( step );
    }

    @Override
    public TRet visit( final ArrayStore step ) {
        return visitStep( step );
    }

    /**
     * Most assertion kinds arrive through visit2 rather than visit, so a subclass must override
     * visit2 with the same parameter type to change how that assertion is handled.
     */
    @Override
    public TRet visit2( final AssertArrayEquals assertArrayEqualsTerm ) {
        return visitStep( assertArrayEqualsTerm );
    }

    @Override
    public TRet visit2( final AssertEquals assertEqualsTerm ) {
        return visitStep( assertEqualsTerm );
    }

    /**
     * AssertThrows, and AssertDoesNotThrow below, go through visit unlike the neighbouring
     * assertions, so overriding them uses that name.
     */
    @Override
    public TRet visit( final AssertThrows step ) {
        return visitStep( step );
    }

    @Override
    public TRet visit2( final AssertInstanceOf assertInstanceOfExpr ) {
        return visitStep( assertInstanceOfExpr );
    }

    @Override
    public TRet visit2( final AssertInvoke assertInvokeExpr ) {
        return visitStep( assertInvokeExpr );
    }

    @Override
    public TRet visit2( final AssertSame assertSameTerm ) {
        return visitStep( assertSameTerm );
    }

    @Override
    public TRet visit( final AssertDoesNotThrow assertDoesNotThrowTerm ) {
        return visitStep( assertDoesNotThrowTerm );
    }

    /**
     * The cast is passed whole; the operand being cast is not visited separately.
     */
    @Override
    public TRet visit( final CastExpr castExpression ) {
        return visitStep( castExpression );
    }

    @Override
    public TRet visit( final FieldGet fieldGet ) {
        return visitStep( fieldGet );
    }

    @Override
    public TRet visit( final FieldPut fieldPut ) {
        return visitStep( fieldPut );
    }

    /**
     * Dependency-injection steps get no special treatment here; visitStep receives the same object
     * that was visited.
     */
    @Override
    public TRet visit( final InjectDependencyExpr expression ) {
        return visitStep( expression );
    }

    @Override
    public TRet visit( final ImmediateExpr expression ) {
        return visitStep( expression );
    }

    @Override
    public TRet visit( final ConstructorExpr expression ) {
        return visitStep( expression );
    }

    /**
     * InstanceMethodExpr is the only expression kind here reached through visit2; StaticMethodExpr
     * and ConstructorExpr use visit.
     */
    @Override
    public TRet visit2( final InstanceMethodExpr expression ) {
        return visitStep( expression );
    }

    @Override
    public TRet visit( final StaticMethodExpr expression ) {
        return visitStep( expression );
    }

    /**
     * The mock-related overloads share the one fallback, from here through the spy, verify and
     * mock-construction ones further down. A visitStep that must treat mocking differently has to
     * check the type itself.
     */
    @Override
    public TRet visit( final MockStaticStatement mockStaticStatement ) {
        return visitStep( mockStaticStatement );
    }

    @Override
    public TRet visit( final MockInstanceStatement mockInstanceExpr ) {
        return visitStep( mockInstanceExpr );
    }

    @Override
    public TRet visit( final MockInstanceMethodStatement mockInstanceMethodExpr ) {
        return visitStep( mockInstanceMethodExpr );
    }

    @Override
    public TRet visit( final MockStaticMethodStatement mockStaticMethodExpr ) {
        return visitStep( mockStaticMethodExpr );
    }

    /**
     * Reflective construction, field access and mock terms fall back too, each passing its
     * argument unchanged.
     */
    @Override
    public TRet visit( final ReflectiveConstructorTerm reflectiveConstructorTerm ) {
        return visitStep( reflectiveConstructorTerm );
    }

    @Override
    public TRet visit( final ReflectiveFieldGetTerm reflectiveFieldGetTerm ) {
        return visitStep( reflectiveFieldGetTerm );
    }

    @Override
    public TRet visit( final ReflectiveFieldPutTerm reflectiveFieldPutTerm ) {
        return visitStep( reflectiveFieldPutTerm );
    }

    @Override
    public TRet visit( final ReflectiveMockTerm reflectiveMockTerm ) {
        return visitStep( reflectiveMockTerm );
    }

    @Override
    public TRet visit( final ThisExpr thisExpression ) {
        return visitStep( thisExpression );
    }

    @Override
    public TRet visit( final SpyInstanceStatement spyInstanceStmt ) {
        return visitStep( spyInstanceStmt );
    }

    @Override
    public TRet visit( final StaticFieldGet staticFieldGet ) {
        return visitStep( staticFieldGet );
    }

    @Override
    public TRet visit( final StaticFieldPut staticFieldPut ) {
        return visitStep( staticFieldPut );
    }

    /**
     * VerifyMockStatement is reached through visit2, unlike the other mock statements.
     */
    @Override
    public TRet visit2( final VerifyMockStatement verifyCall ) {
        return visitStep( verifyCall );
    }

    @Override
    public TRet visit(MockConstructionStatement mockConstruct) {
        return visitStep( mockConstruct );
    }

    @Override
    public TRet visit( final MethodReference methodReference ) {
        return visitStep( methodReference );
    }

    /**
     * Lambda arguments reach visitStep like any other step; whether they may appear at a given
     * position is not checked here.
     */
    @Override
    public TRet visit( final ArgumentExpr argument ) {
        return visitStep( argument );
    }

    /**
     * Only the lambda itself is passed on; its parameters and body steps are not visited by this
     * fallback, so a visitor that needs them must descend from visitStep or override this
     * overload.
     */
    @Override
    public TRet visit( final LambdaExpr lambdaExpr ) {
        return visitStep( lambdaExpr );
    }
}
