package com.zalviren.tir;

import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.sandbox.hash.Fingerprints;
import com.zalviren.tir.expr.ArgumentExpr;
import com.zalviren.tir.expr.ExprKind;
import com.zalviren.tir.expr.InjectDependencyExpr;
import com.zalviren.tir.expr.LambdaExpr;
import com.zalviren.tir.assertion.AssertDoesNotThrow;
import com.zalviren.tir.matchers.Invocation;
import com.zalviren.tir.matchers.Nested;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.resolve.TypeResolver2;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import com.zalviren.tir.utils.StepTransformer;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Main data structure representing a test case. Consists of the declarations, the step-list,
 * the act steps and a record of relevant meta-information.
 */
public class Tir implements FieldContainer {

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // section fields
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    /** Declarations section. */
    private final TirTestClass declarations;

    /** Prepare step-list. */
    private final StepBlock stepList;

    /** Act steps. */
    private List<Invocation> actSteps;

    /**
     * The method under test represented as an {@link ResolvedExecutable}. It is updated together with
     * {@link #actSteps} by {@link #setActStep}.
     */
    private ResolvedExecutable actMethod;

    /** Meta section. */
    private MetaInfo meta;

    /**
     * Computed once at construction from the step count and the act signature. Later changes
     * through setActStep or the step block do not update it.
     */
    private final int fingerprint;

    @Deprecated
    public Tir( final TypeResolver2 logger ) {
        declarations = new TirTestClass();
        stepList = new StepBlock();
        actSteps = null;
        actMethod = null;
        // This runs while actMethod is still null, so the fingerprint is taken with a null act
        // signature and zero steps.
        fingerprint = computeFingerprint();
        meta = MetaInfo.create( logger );
    }

    public Tir( final TirTestClass declarations,
                final List< Step > steps,
                final List< Invocation > actSteps,
                final ResolvedExecutable act,
                final MetaInfo meta ) {
        // These checks run only when assertions are enabled. validate repeats the structural ones
        // as exceptions.
        assert actSteps != null : "Act sections must not be null";
        assert !actSteps.isEmpty()
               :
               "There must at least one act step. Non-deterministic act steps may have been removed.";
        assert actSteps.stream().noneMatch( Objects::isNull ) : "No act steps should be null";
        // Each act step must be one of the steps, so that getActIndex can find its position by
        // indexOf.
        assert steps.containsAll( actSteps ) : "Act steps must be contained in the steps";
        assert meta != null : "Meta info must not be null";

        this.declarations = declarations;
        this.stepList = new StepBlock( Objects.requireNonNull( steps, "steps" ) );
        this.actSteps = actSteps;
        this.actMethod = act;
        this.meta = meta;
        this.fingerprint = computeFingerprint();
    }

    /**
     * Only the number of steps and the act signature feed in, so two tests with the same act
     * method and step count get the same fingerprint.
     */
    private int computeFingerprint() {
        final int numberSteps = stepList.size2();
        final String actSignature = Optional.ofNullable( actMethod )
                                        .map( ResolvedExecutable::toInvocation )
                                        .map( com.zalviren.tir.types.ResolvedExecutable::getSignature )
                                        .orElse( null );
        return Fingerprints.compute( actSignature, 10, 5, numberSteps, false );
    }

    /** Returns the meta info. */
    public final MetaInfo getMeta() { return meta; }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    // section getters and setters
    // ////////////////////////////////////////////////////////////////////////////////////////////////////

    /** Returns the prepare step-list. */
    public final StepBlock getStepList() { return stepList; }

    /** Resets the act step to {@code actStep}. */
    public final void setActStep( final Invocation actStep ) {
        assert actStep != null : "Act step must not be null";
        assert stepList.getChildren().contains( actStep ) : "Act step must be contained in the steps";
        // This replaces any earlier act steps with exactly one, which is what getSingleActStep
        // relies on.
        this.actSteps = Collections.singletonList( actStep );
        this.actMethod = actStep.getExecutable();
    }

    /** Returns an exactly one act step. */
    public final Invocation getSingleActStep() {
        assert actSteps.size() == 1 : "Exactly one act section expected";
        return actSteps.get( 0 );
    }

    /** Returns the first step from the list of steps that are act method calls. */
    public final Invocation getFirstActStep() {
        assert !actSteps.isEmpty() : "At least one act section expected";
        return actSteps.get( 0 );
    }

    /**
     * Returns the list of steps corresponding to the act method(s).
     */
    public final List< Invocation > getActSteps() { return actSteps; }

    /** Returns the last act step. */
    public final Invocation getLastActStep() {
        assert !actSteps.isEmpty() : "Non-empty act section expected";
        return actSteps.get( actSteps.size() - 1 );
    }

    /** Returns the index in prepare steps corresponding to the last act step. */
    public final int getActIndex() {
        assert !actSteps.isEmpty() : "Non empty act sections expected";
        // indexOf uses equals, so if an equal step appears earlier, that earlier position is
        // returned. It returns -1 when the step is missing.
        return stepList.getChildren().indexOf( getLastActStep() );
    }

    /** Returns whether any step, at any depth, is a {@link Nested} step. */
    public final boolean hasMockedStep() {
        return stepList.getAllDescendants().stream().anyMatch( Nested.class::isInstance );
    }

    /** Returns the list of arrange, act, and assert steps. */
    public final ArrangeActAssertSections getSteps() {
        return ArrangeActAssertSections.splitIntoSections( stepList, actSteps );
    }

    /** Returns the declaration section of the test. */
    public final TirTestClass getDeclarations() { return declarations; }

    @Override
    public final SortedSet< FieldDeclaration > getFields() { return declarations.getFields(); }

    public final List< Annotation2 > getClassAnnotations() { return declarations.getAnnotations(); }

    /** Returns the dependency graph of the test. */
    public final DependencyGraph getDependencyGraph() { return new DependencyGraph( this ); }

    public final ResolvedExecutable getActMethod() { return actMethod; }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    // section operations
    // ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns a copy of this test with the given steps; the explicit-act flag of the copy is cleared.
     */
    public final Tir withSteps( final List< Step > steps ) {
        // The copy keeps the current act steps, so the new step list must still contain them or
        // the constructor assertion fails.
        return new Tir( declarations,
                        steps,
                        actSteps,
                        actMethod,
                        meta.update( builder -> builder.setExplicitAct( false ) ) );
    }

    public final Tir withActSteps( final List< Invocation > actSteps ) {
        return new Tir( declarations,
                        stepList.getChildren(),
                        actSteps,
                        actSteps.get( 0 ).getExecutable(),
                        meta.update( builder -> builder.setExplicitAct( false ) ) );
    }

    /**
     * Validates the consistency of the test case.
     * Throws a TirException if the model is found to be inconsistent
     */
    public void validate() {
        if( stepList.getChildren() == null ) {
            throw new TirException( this, "'steps' section may not be null." );
        }
        if( actSteps == null || actSteps.isEmpty() ) {
            throw new TirException( this, "Act section may not be null or empty." );
        }

        if( !stepList.getChildren().containsAll( actSteps ) ) {
            throw new TirException( this, "An act step is not present in the 'steps' section." );
        }

        if( stepList.getChildren().stream().anyMatch( ArgumentExpr.class::isInstance ) ) {
            throw new TirException( this, "Main TIR body may not directly contain lambda arguments." );

        }

        // Steps after the last act step are checked for mocking kinds. With the act at index 3 in
        // 6 steps, indexes 4 and 5 are checked.
        validateSteps( stepList.getChildren(), getActIndex(), this, Collections.emptySet() );

        for( final Step step : stepList ) {
            if( ( step instanceof AssertDoesNotThrow )
                && !actSteps.contains( ( (AssertDoesNotThrow) step ).getOperand() ) ) {
                throw new TirException( this,
                                        "The Act step is not the executable in AssertDoesNotThrowStmt step." );
            }
        }

        // GetBean steps are only checked when no dependency injection besides the placeholder is set
        if( !meta.getSteps().isEmpty()
            && ( ( meta.getSteps().size() != 1 )
                 || !( meta.getSteps().get( 0 ) instanceof EmptyAttributeValue ) ) ) {
            // Skip validation
            return;
        }

        if( stepList.stream().anyMatch( InjectDependencyExpr.class::isInstance ) ) {
            throw new IllegalArgumentException( "Cannot get bean when no DI framework is in use" );
        }
    }

    /**
     * Validate structural constraints of TIR. If any references are found to be invalid, a
     * {@link TirException} is thrown.
     *
     * @param steps Test instruction prepare section
     * @param actIndex Index of the last operation that should be considered part of the main test(s)
     * @param tir the containing TIR for reporting purposes
     * @param resultReferences Steps already visible to {@code steps}. This is passed down recursively
     *     for nested steps inside lambdas.
     */
    @VisibleForTesting
    private static void validateSteps( final List< Step > steps,
                                       final int actIndex,
                                       final Tir tir,
                                       final Set< Step > resultReferences ) {
        // These kinds set up mocks, so they can only take effect before the act call.
        final Set< ExprKind > forbiddenKinds =
            new LinkedHashSet<>( Arrays.asList( ExprKind.mockClass,
                                                ExprKind.mockInstance,
                                                ExprKind.spyInstance,
                                                ExprKind.mockInstanceMethod,
                                                ExprKind.mockStaticMethod ) );

        // With actIndex -1, as used for lambda bodies, every step from index 0 on is checked.
        for( int i = actIndex + 1; i < steps.size(); ++i ) {
            final Step step = steps.get( i );
            if( forbiddenKinds.contains( step.getKind() ) ) {
                throw new TirException( tir, "Step '" + step.getKind() + "' may not appear after 'act' step." );
            }
        }

        final Set< Step > visibleResults = new LinkedHashSet<>( resultReferences );
        final Set< Step.StepId > usedReferences =
            visibleResults.stream().map( Step::describe ).collect( Collectors.toCollection( LinkedHashSet::new ) );

        for( final Step step : steps ) {

            if( step instanceof LambdaExpr ) {
                final LambdaExpr lambda = (LambdaExpr) step;
                if( lambda.getChildren().stream()
                        .anyMatch( InjectDependencyExpr.class::isInstance ) ) {
                    throw new TirException( tir, "Lambdas may not contain GetBean steps." );
                }
                // Nested lambda steps can see the outer steps seen so far plus the lambda's
                // parameters, but never steps that come later.
                final LinkedHashSet< Step > nestedResults = new LinkedHashSet<>( visibleResults );
                nestedResults.addAll( lambda.getParameters() );
                // No act step inside a lambda, so every nested step is checked against the forbidden kinds
                validateSteps( lambda.getChildren(), -1, tir, nestedResults );
            }

            // Parameters may repeat a reference already in use. Any other step whose reference is
            // already seen fails.
            final boolean duplicate = !usedReferences.add( step.describe() );
            final boolean isParameter = step instanceof ArgumentExpr;

            if( duplicate && !isParameter ) {
                throw new TirException( tir, "Duplicate step reference " + step.describe() );
            }
            visibleResults.add( step );

            // The step's own message is kept, but the exception is rethrown tied to this Tir for
            // reporting.
            try {
                step.validate();
            }
            catch( TirException ex ) {
                throw new TirException( tir, ex.getMessage() );
            }

            for( final Step operand : step.children() ) {
                if( operand != null ) {
                    // Operands are checked twice: first that the reference has been seen, then
                    // that the exact step object is visible. The second check catches a different
                    // step that reuses the same reference.
                    if( !usedReferences.contains( operand.describe() ) ) {
                        // Reference does not exist among the visible steps
                        throw new TirException( tir,
                                                "Unknown operand step " + operand.describe() + " in " + step.describe() );
                    }
                    if( !visibleResults.contains( operand ) ) {
                        // Reference exists, but not in a step that has already occurred
                        throw new TirException( tir,
                                                "Unknown operand step with reference " + operand.describe()
                                                + " in step with reference " + step.describe() );
                    }
                }
            }

        }

    }

    /**
     * Deep copy of a test model.
     *
     * @return Deep copy of a test model.
     */
    public Tir copy() {
        return StepTransformer.transformPlan( this, new StepTransformer.StepCopier() );
    }

    /** Fingerprint of the Tir. */
    public final int getFingerprint() { return fingerprint; }

    @Override
    public String toString() {

        final String nl = System.lineSeparator();
        final String indent = "  ";

        final StringBuilder sb = new StringBuilder();
        sb.append( "== begin tir ==" ).append( nl );

        if( getIncompletenessReason().isPresent() ) {
            final BaseMessage baseMessage = getIncompletenessReason().get();
            sb.append( "Incompleteness reason: " ).append( baseMessage ).append( nl );
        }

        declarations.appendDetails( sb, indent, nl );

        // The DI line is printed only when no entry is the placeholder, so a list that mixes the
        // placeholder with real entries is left out.
        if( ( meta.getSteps() != null )
            && !meta.getSteps().stream().anyMatch( n -> n instanceof EmptyAttributeValue ) ) {
            sb.append( "Dependency Injection:" ).append( meta.getSteps() ).append( nl );
        }

        if( actSteps != null ) {
            sb.append( "Act:" ).append( nl );
            sb.append( indent )
                .append( actSteps.stream().map( Step::describe ).collect( Collectors.toList() ).toString() )
                .append( nl );
        }

        sb.append( "Steps:" ).append( nl );
        sb.append( stepList.stream()
                       .map( Object::toString )
                       .collect( Collectors.joining( nl + indent, indent, nl ) ) );
        sb.append( "== end tir ==" );
        return sb.toString();
    }

    public final void updateMeta( final Consumer< MetaInfo.Builder > metaUpdate ) {
        meta = meta.update( metaUpdate );
    }

    public final List< AttributeValue > getDependencyInjections() { return meta.getSteps(); }

    public final void setDependencyInjections( final List< AttributeValue > steps ) {
        meta = meta.update( builder -> builder.setSteps( steps ) );
    }

    public Optional< BaseMessage > getIncompletenessReason() { return meta.getIncompleteness(); }

    public void setIncompleteness( final BaseMessage message ) {
        setIncompleteness( Optional.of( message ) );
    }

    public final void setIncompleteness( final Optional< BaseMessage > message ) {
        meta = meta.update( builder -> builder.setIncompleteness( message ) );
    }

    /**
     * This returns the explicit-act flag, not whether an incompleteness reason is set.
     */
    public final boolean isIncomplete() { return meta.isExplicitAct(); }

    public final void setExplicitAct( final boolean isExplicitAct ) {
        // The flag is set to the given value.
        meta = meta.update( builder -> builder.setExplicitAct( isExplicitAct ) );
    }

    public final boolean isPartial() { return meta.isPartial(); }

    public final void setPartial( final boolean partial ) {
        // The partial flag is set to the given value.
        meta = meta.update( builder -> builder.setPartial( partial ) );
    }

    @Deprecated
    public final TypeResolver2 getLogger() { return meta.getLogger(); }
}
