package com.zalviren.tir;

import com.zalviren.cover.message.BaseMessage;
import com.zalviren.fuzztest.shared.proxy.mockito.MockMethodInvocations;
import com.zalviren.tir.resolve.TypeResolver2;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Meta section of the test model. Information includes DI steps, as well as other
 * associated bookkeeping info.
 */
public final class MetaInfo {
    /**
     * A fresh MetaInfo starts with a single EmptyAttributeValue placeholder, which Tir reads as no
     * DI framework in use.
     */
    public static MetaInfo create( final TypeResolver2 typeResolver ) {
        return new Builder( typeResolver ).build();
    }

    /**
     * Dependency injection entries of the test.
     */
    private final List< AttributeValue > steps;

    /**
     * Message describing what caused the test to be incomplete, if applicable.
     */
    private Optional< BaseMessage > incompleteness;

    /** True if the test is partial. */
    private final boolean partial;

    /** An optional bean name. */
    @Nullable private final String beanName;

    /** True if the act is explicit. */
    private final boolean explicitAct;

    @Deprecated private final TypeResolver2 typeResolver;

    private final MockMethodInvocations mockInvocations;

    /**
     * Initialise a MetaInfo from the values of {@code builder}.
     */
    private MetaInfo( final Builder builder ) {
        this.typeResolver = builder.typeResolver;
        // The list is stored as given, not copied, so it is shared with the builder; a MetaInfo
        // derived by update gets its own copy.
        this.steps = builder.steps;
        this.incompleteness = builder.incompleteness;
        this.mockInvocations = builder.mockInvocations;
        this.partial = builder.partial;
        this.beanName = builder.beanName;
        this.explicitAct = builder.explicitAct;
    }

    public final List< AttributeValue > getSteps() { return steps; }

    public final Optional< BaseMessage > getIncompleteness() { return incompleteness; }

    public final boolean isPartial() { return partial; }

    public final Optional< String > getBeanName() { return Optional.ofNullable( beanName ); }

    public final boolean isExplicitAct() { return explicitAct; }

    @Deprecated
    public final TypeResolver2 getLogger() { return typeResolver; }

    public final MockMethodInvocations getMockInvocations() { return mockInvocations; }

    /**
     * Copy-on-write update: this instance stays unchanged, and the result holds the changes the
     * consumer made.
     */
    public final MetaInfo update( final Consumer< Builder > update ) {
        final Builder builder = new Builder( this );
        update.accept( builder );
        return builder.build();
    }

    public static final class Builder {

        @Deprecated private TypeResolver2 typeResolver;

        private List< AttributeValue > steps = new LinkedList<>();

        /**
         * Message describing what caused the test to be incomplete, if applicable.
         */
        private Optional< BaseMessage > incompleteness = Optional.empty();

        /** True if the test is partial. */
        private boolean partial = false;

        /** An optional bean name. */
        @Nullable private String beanName;

        /** True if the act is explicit. */
        private boolean explicitAct = false;

        private MockMethodInvocations mockInvocations;

        private Builder( final TypeResolver2 typeResolver ) {
            this.typeResolver = typeResolver;
            this.steps.add( new EmptyAttributeValue() );
        }

        private Builder( final MetaInfo copyFrom ) {
            this.typeResolver = copyFrom.typeResolver;
            this.steps = new LinkedList<>( copyFrom.steps );
            this.incompleteness = copyFrom.incompleteness;
            this.mockInvocations = copyFrom.mockInvocations;
            this.partial = copyFrom.partial;
            this.beanName = copyFrom.beanName;
            this.explicitAct = copyFrom.explicitAct;
        }

        public final MetaInfo build() { return new MetaInfo( this ); }

        /**
         * Passing an empty list has the same effect on Tir validation as the placeholder.
         */
        public final Builder setSteps( final List< AttributeValue > steps ) {
            this.steps = steps;
            return this;
        }

        public final Builder setIncompleteness( final Optional< BaseMessage > incompleteness ) {
            this.incompleteness = incompleteness;
            return this;
        }

        public final Builder setBeanName( @Nullable final String beanName ) {
            this.beanName = beanName;
            return this;
        }

        public final Builder setExplicitAct( final boolean explicitAct ) {
            this.explicitAct = explicitAct;
            return this;
        }

        public final Builder setPartial( final boolean partial ) {
            this.partial = partial;
            return this;
        }

        public final Builder setMockInvocations( final MockMethodInvocations mockInvocations ) {
            this.mockInvocations = mockInvocations;
            return this;
        }

    }
}
