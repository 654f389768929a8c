/*
 * Maps the names of JDK collection interfaces and abstract collection classes to a concrete class
 * that can stand in for each of them. The static initializer fills the table once, and findDefault
 * reads it. Keys and values are Class.getName() strings, so a lookup must use binary names. An
 * unknown name yields an empty Optional.
 */
package com.zalviren.tir.resolve;

import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.AbstractQueue;
import java.util.AbstractSequentialList;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TransferQueue;

public final class DefaultImplementations {
    /**
     * Keyed by the abstract type's name, valued by the implementation's name. It is written only
     * by registerDefault, which is called only from the static block, so the table is complete
     * once the class is initialized. LinkedHashMap keeps registration order.
     */
    private static Map<String, String> interfaceToImplementation = new LinkedHashMap<>();

    static {
        registerDefault(Iterable.class, ArrayList.class);
        registerDefault(Collection.class, ArrayList.class);
        registerDefault(AbstractCollection.class, ArrayList.class);
        registerDefault(List.class, ArrayList.class);
        registerDefault(AbstractList.class, ArrayList.class);
        registerDefault(Set.class, HashSet.class);
        registerDefault(AbstractSet.class, HashSet.class);
        registerDefault(Map.class, HashMap.class);
        registerDefault(AbstractMap.class, HashMap.class);
        // getName() gives "java.util.Map$Entry" for this key, so a caller passing the canonical
        // "java.util.Map.Entry" finds nothing.
        registerDefault(Map.Entry.class, AbstractMap.SimpleEntry.class);
        registerDefault(Dictionary.class, Hashtable.class);
        registerDefault(Queue.class, LinkedList.class);
        registerDefault(Deque.class, LinkedList.class);
        registerDefault(AbstractSequentialList.class, LinkedList.class);
        // LinkedList extends AbstractSequentialList rather than AbstractQueue, so the bound in
        // registerDefault would reject it here; ArrayBlockingQueue is a subclass of AbstractQueue.
        registerDefault(AbstractQueue.class, ArrayBlockingQueue.class);
        registerDefault(NavigableSet.class, TreeSet.class);
        registerDefault(SortedSet.class, TreeSet.class);
        registerDefault(NavigableMap.class, TreeMap.class);
        registerDefault(SortedMap.class, TreeMap.class);


        registerDefault(BlockingDeque.class, LinkedBlockingDeque.class);
        registerDefault(BlockingQueue.class, ArrayBlockingQueue.class);
        registerDefault(ConcurrentMap.class, ConcurrentHashMap.class);
        registerDefault(ConcurrentNavigableMap.class, ConcurrentSkipListMap.class);
        registerDefault(TransferQueue.class, LinkedTransferQueue.class);
    }

    /**
     * The bound Class<? extends T> makes the compiler reject any pair whose implementation is not
     * a subtype. A repeated key would replace the earlier entry.
     */
    private static <T> void registerDefault(Class<T> clazz, Class<? extends T> impl) {
        interfaceToImplementation.put(clazz.getName(), impl.getName());
    }

    /**
     * This is an exact name match only, with no walk over supertypes. A concrete class such as
     * java.util.ArrayList, which is not a key, returns empty.
     */
    public static Optional<String> findDefault(String qualifiedName) {
        final String ret = interfaceToImplementation.get(qualifiedName);
        if (ret == null) {
            return Optional.empty();
        }
        return Optional.of(ret);
    }
}
