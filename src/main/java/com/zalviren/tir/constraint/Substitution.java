/*
 * Holds fixed bindings from type variables to Java types, built from a list of pairs, and resolves
 * each variable by looking it up. A variable with no binding resolves to `JavaType.OBJECT`.
 * `toString` renders the bindings as `name <= type`, joined by commas.
 */
package com.zalviren.tir.constraint;

import com.zalviren.cover.commons.adt.MappingTable;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.resolve.TypeResolver;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class Substitution extends TypeResolver {
    private final MappingTable<TypeVariable<?>, JavaType> bindings = new MappingTable<>();

    public Substitution(List<Pair<TypeVariable<?>, JavaType>> mappings) {
        for (Pair<TypeVariable<?>, JavaType> pair : mappings) {
            bindings.put(pair.first, pair.second);
        }
    }

    @Override
    public final JavaType resolveVariable(TypeVariable<?> variable, Set<Type> stack) {
        // The resolution stack parameter is not consulted. The result comes from the table alone,
        // so repeated calls for one variable give the same answer.
        JavaType type = bindings.find(variable).orElse(null);
        return (type == null) ? JavaType.OBJECT : type;
    }

    @Override
    public final String toString() {
        return bindings.asMap().entrySet().stream()
                .map(entry -> entry.getKey().getName() + " <= " + entry.getValue().toString())
                .collect(Collectors.joining(", "));
    }
}
