package com.zalviren.tir;

import com.zalviren.cover.message.BaseMessage;
import com.zalviren.tir.quality.QualityResult;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * A test case composed of a TIR and a related quality rating.
 */

public final class TestCase {
    /**
    * Container for the test's TIR.
    */
    public final Tir tir;

    /**
    * A quality Rating assigned to a test case.
    */
    public final QualityResult qualityRating;

    /**
     * The quality rating may be null. It is kept for display only and plays no part in equals or
     * hashCode.
     */
    public TestCase( final Tir tir, @Nullable final QualityResult qualityRating ) {
        this.tir = tir;
        this.qualityRating = qualityRating;
    }

    /**
     * Only the wrapped Tir's metadata changes. The TestCase itself keeps the same tir reference.
     */
    public final void setIncompleteness( final Optional<BaseMessage> message ) {
        tir.setIncompleteness( message );
    }

    public final Tir getTir() { return tir; }

    @Override
    public final String toString() {
        return "TestCase{" + "tir=" + tir + ", qualityRating=" + qualityRating + '}';
    }

    /**
     * Hashing uses only tir, matching equals, so two cases with the same Tir but different ratings
     * are equal.
     */
    @Override
    public final int hashCode() {
        return Objects.hash( tir );
    }

    @Override
    public final boolean equals( final Object obj ) {
        if( this == obj ) { return true; }
        if( obj == null ) { return false; }
        // An exact class check is used, though TestCase is final, so this gives the same result as
        // an instanceof test.
        if( getClass() != obj.getClass() ) { return false; }
        final var other = ( TestCase ) obj;
        return tir.equals( other.tir );
    }
}
