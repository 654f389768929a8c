// Replacement for outside code: the host's code index, a small working index of the classes it is
// given. It reads their class files through the given class loader with ASM, follows their
// superclasses and interfaces (through the same loader) and answers scope, subtype and candidate
// questions from that. Class names are binary names; a package filter of null or "" takes every
// package, else the package and its subpackages.
package com.zalviren.analysis;

import com.zalviren.cover.commons.reflect.TypeVariableLookup;
import com.zalviren.tir.resolve.BinaryName;
import com.zalviren.util.CommonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

public final class CodeInformation {
    private final ClassLoader classLoader;
    /** The indexed classes by binary name, in the order given. */
    private final Map<String, ClassEntry> entries = new LinkedHashMap<>();
    /** All proper supertypes (binary names) of each indexed class. */
    private final Map<String, Set<String>> supertypes = new HashMap<>();
    /** Direct supertypes of each class read so far, indexed or not. */
    private final Map<String, Set<String>> directSupertypes = new HashMap<>();

    /** Indexes the named classes; a name whose class file the loader does not find is left out. */
    public CodeInformation(final ClassLoader classLoader, final Collection<String> classNames) {
        this.classLoader = classLoader;
        for (String className : classNames) {
            final ClassReader reader = read(className);
            if (reader != null) {
                final ClassNode node = new ClassNode();
                reader.accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                entries.put(className, new ClassEntry(className, node));
                directSupertypes.put(className, supertypeNames(reader));
            }
        }
        for (String className : entries.keySet()) {
            supertypes.put(className, allSupertypes(className));
        }
    }

    /** Whether the class is one of the indexed classes and in the filtered packages. */
    public boolean isInScope(final Class<?> type, final String packageFilter) {
        return entries.containsKey(type.getName()) && inPackage(type.getName(), packageFilter);
    }

    /** The indexed proper subtypes of the class in the filtered packages. */
    public Set<ClassEntry> getSubtypes(final String className, final String packageFilter) {
        return subtypesOf(className)
                .filter(entry -> inPackage(entry.className, packageFilter))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * The names of the indexed proper subtypes of the type, the candidates to stand for it. The
     * index holds no more about the type being instantiated (qualifiedType) than that.
     */
    public Set<String> findCandidates(final String javaParserType, final String qualifiedType) {
        return subtypeNames(javaParserType);
    }

    /** The indexed proper subtypes of the class in the base package and its subpackages. */
    public Set<BinaryName> findCandidatesInPackage(final String className, final String basePackage) {
        return subtypesOf(className)
                .filter(entry -> inPackage(entry.className, basePackage))
                .map(entry -> new BinaryName(entry.className))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * The names of the indexed proper subtypes of the class. The lookup key adds nothing here: the
     * index is small enough to be searched whole.
     */
    public Collection<String> findRelatedClassNames(final String className, final String key) {
        return subtypeNames(className);
    }

    private Set<String> subtypeNames(final String className) {
        return subtypesOf(className)
                .map(entry -> entry.className)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private Stream<ClassEntry> subtypesOf(final String className) {
        return entries.values().stream()
                .filter(entry -> supertypes.get(entry.className).contains(className));
    }

    private static boolean inPackage(final String className, @Nullable final String packageFilter) {
        if (packageFilter == null || packageFilter.isEmpty()) {
            return true;
        }
        final String packageName = CommonUtil.getParentName(className);
        return packageName.equals(packageFilter) || packageName.startsWith(packageFilter + ".");
    }

    /** The superclasses and interfaces reachable from the class, as far as their class files are found. */
    private Set<String> allSupertypes(final String className) {
        final Set<String> result = new LinkedHashSet<>();
        final Deque<String> pending = new ArrayDeque<>(directSupertypesOf(className));
        while (!pending.isEmpty()) {
            final String next = pending.pop();
            if (result.add(next)) {
                pending.addAll(directSupertypesOf(next));
            }
        }
        return result;
    }

    private Set<String> directSupertypesOf(final String className) {
        return directSupertypes.computeIfAbsent(className, name -> {
            final ClassReader reader = read(name);
            return reader == null ? new LinkedHashSet<>() : supertypeNames(reader);
        });
    }

    /** The binary names of the superclass and the interfaces the class file names. */
    private static Set<String> supertypeNames(final ClassReader reader) {
        final Set<String> direct = new LinkedHashSet<>();
        if (reader.getSuperName() != null) {
            direct.add(CommonUtil.toDottedName(reader.getSuperName()));
        }
        for (String anInterface : reader.getInterfaces()) {
            direct.add(CommonUtil.toDottedName(anInterface));
        }
        return direct;
    }

    @Nullable
    private ClassReader read(final String className) {
        try (InputStream in = classLoader.getResourceAsStream(TypeVariableLookup.resourceName(className))) {
            return in == null ? null : new ClassReader(in);
        } catch (IOException e) {
            return null;
        }
    }
}
