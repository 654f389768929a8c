/*
 * findDefault takes binary names: List maps to ArrayList and Map$Entry to AbstractMap$SimpleEntry.
 * The dotted form Map.Entry and a concrete class such as ArrayList both give empty.
 */
package com.zalviren.tir.resolve;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;
import org.junit.jupiter.api.Test;

class DefaultImplementationsTest {
    @Test
    void interfacesMapToTheirDefaultAndOtherNamesToNothing() {
        assertEquals(Optional.of("java.util.ArrayList"), DefaultImplementations.findDefault("java.util.List"));
        assertEquals(Optional.of("java.util.AbstractMap$SimpleEntry"),
                DefaultImplementations.findDefault("java.util.Map$Entry"));
        assertEquals(Optional.empty(), DefaultImplementations.findDefault("java.util.Map.Entry"));
        assertEquals(Optional.empty(), DefaultImplementations.findDefault("java.util.ArrayList"));
    }
}
