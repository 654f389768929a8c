/*
 * Assembles a Tir from the declarations, step block and MetaInfo held by BaseBuilder. The
 * factories either start empty from a given MetaInfo or reuse an existing Tir's meta, declarations
 * and step block, then apply one builder operation: pushScope, recordStep, discardStep or
 * popScope. build marks the result as built, checks each act step against the recorded steps,
 * creates the Tir and runs its validate before returning it.
 */
package com.zalviren.tir;

import com.zalviren.cover.logging.Loggers;
import com.zalviren.methodutil.SymbolUtils;
import com.zalviren.tir.matchers.Invocation;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.typeterm.ResolvedExecutable;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;

public final class TirBuilder extends BaseBuilder {

    private static final Logger logger = Loggers.getLogger( TirBuilder.class );

    public static TirBuilder create( final MetaInfo meta ) { return new TirBuilder( meta ); }

    public static TirBuilder fromTir( final Tir tir ) {
        final TirBuilder builder = new TirBuilder( tir );
        builder.pushScope();
        return builder;
    }

    public static TirBuilder fromTirWithStep( final Tir tir, final Invocation step ) {
        final TirBuilder builder = new TirBuilder( tir );
        builder.recordStep( step );
        return builder;
    }

    public static TirBuilder fromTirDiscarding( final Tir tir, final Step step ) {
        final TirBuilder builder = new TirBuilder( tir );
        builder.discardStep( step );
        return builder;
    }

    public static TirBuilder fromTirAfterPop( final Tir tir ) {
        final TirBuilder builder = new TirBuilder( tir );
        builder.popScope();
        return builder;
    }

    private TirBuilder( final MetaInfo meta ) {
        this( meta, new TirTestClass(), new StepBlock() );
    }

    private TirBuilder( final Tir testCase ) {
        this( testCase.getMeta(), testCase.getDeclarations(), testCase.getStepList() );
    }

    private TirBuilder( final MetaInfo meta,
                        final TirTestClass declarations,
                        final StepBlock stepBlock ) {
        super( meta, declarations, stepBlock );
    }

    /**
     * The act method is taken from the first act step; with an empty list and assertions disabled,
     * get(0) throws IndexOutOfBoundsException instead.
     */
    public final Tir buildFromActSteps( final List< Invocation > actSteps ) {
        assert !actSteps.isEmpty() : "non-empty act steps expected";
        return build( actSteps.get( 0 ).getExecutable(), actSteps );
    }

    public final Tir build( final ResolvedExecutable method, final List< Invocation > actSteps ) {
        // Called before any check, so the builder is marked even when the act-step check or
        // validation below fails.
        markResultBuilt();

        assert actSteps.stream()
            .allMatch( Objects::nonNull ) : String.format( "Expected no nulls in %s", actSteps );

        // Matching is by describe(), not by identity: an act step whose StepId equals that of a
        // recorded step passes, and a miss throws an IllegalStateException without a message.
        for( final Invocation actStep : actSteps ) {
            // every act step must already have been recorded
            stepRecorder.stream().filter( s -> s.describe().equals( actStep.describe() ) ).findFirst().orElseThrow( IllegalStateException::new );
        }

        // The Tir constructor only asserts that the act steps are contained in the steps; validate
        // below repeats that check with containsAll even when assertions are off.
        final Tir self = new Tir( testClassInfo, stepRecorder.getChildren(), actSteps, method, testContext );

        try {
            self.validate();
        }
        catch( final TirException ex ) {
            final String errorInfo = "Unable to construct TIR. Steps: "
                                     + SymbolUtils.formatList( self.getStepList().getChildren() );
            // A TirException from validation is turned into an IllegalStateException that keeps it
            // as the cause.
            throw new IllegalStateException( "Internal error constructing test code; please contact support",
                                             ex );
        }

        return self;
    }
}
