package com.zalviren.tir.resolve;

import com.zalviren.cover.logging.Logs;
import com.zalviren.cover.util.tuple.Pair;
import com.zalviren.tir.resolve.bind.TypeBindings;
import com.zalviren.tir.resolve.bind.TypeResolver;
import com.zalviren.util.ReflectionUtil;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.reflect.TypeUtils;
import org.slf4j.Logger;

/**
 * Represents a resolved Java type: a plain or raw class, a parameterized type, an array, or a wildcard bound.
 */
public final class ResolvedType implements Cloneable {
	private static final Logger logger = Logs.getLogger(ResolvedType.class);

	/**
	 * Built during class initialisation before the static block that fills primitiveDescriptors,
	 * so getSignature must not run on a primitive type at this point or it would read a null map.
	 */
	public static final ResolvedType objectType = ResolvedType.forClass(Object.class);
	// We need this one super frequently, so save it up front
	public static final ResolvedType stringType = ResolvedType.forClass(String.class);

	// Builds the void type once during class initialisation; the result is not kept
	static {
		// The void type here is built with forClass, which has no special case for primitives; it
		// works because void has no type parameters and no enclosing class.
		ResolvedType.forClass(void.class);
	}

    public enum BoundKind {
        None,
        UpperBound,
        LowerBound
    }

    private final Class<?> rawType;
    private final TypeBindings bindings;
    private final ResolvedType componentType; // Arrays are special
    private final ResolvedType enclosingType; // Non-static inner classes of a parameterized type should know the scope they are in

    private BoundKind boundKind = BoundKind.None;
    public final BoundKind getBoundKind() { return this.boundKind; }

    private final ResolvedMember context; // For the case where we want to use e.g. a generic method's bindings, which are otherwise inaccessible
    // Built lazily, on first request
    private ResolvedType superclass;
    private ResolvedType[] interfaces;

    private ResolvedType(
        Class<?> rawType,
        TypeBindings bindings,
        ResolvedType componentType,
        ResolvedType enclosingType,
        ResolvedMember context,
        BoundKind boundKind
    ) {
        this.rawType = rawType;
        this.bindings = bindings;
        this.componentType = componentType;
        this.enclosingType = enclosingType;
        this.context = context;
        this.boundKind = boundKind;
    }

    // Builds an unparameterized type
    // - If enclosing is null, rawType must not be enclosed by any class, method or constructor
    // - If enclosing is not null, it must be the type of the class that directly encloses rawType
    private ResolvedType(Class<?> rawType, ResolvedType enclosingType) {
        assert (rawType != null);               // Can't make null types u_u
        assert(!rawType.isArray());             // Better make the array ResolvedType directly
        assert(rawType.getTypeParameters().length == 0);

        if (enclosingType == null) {
            assert(rawType.getEnclosingConstructor() == null && rawType.getEnclosingMethod() == null) : "Trying to handle local/anonymous class in executable scope with quasi-static scope constructor";
            assert(rawType.getEnclosingClass() == null) : "Missing enclosing class information (should have been provided by the factory)";
        } else {
            assert(rawType.getEnclosingClass() == enclosingType.rawType);
        }

        this.rawType = rawType;
        this.enclosingType = enclosingType;

        // Not needed for ordinary types, so leave null
        this.context = null;
        this.bindings = null;
        this.componentType = null;
        this.superclass = null;
        this.interfaces = null;
    }

    // Builds a parameterized type
    // - If args is null, then don't bother building a TypeBinding. This is more compact
    private ResolvedType(Class<?> rawType, ResolvedType enclosingType, ResolvedType[] args) {
        assert (rawType != null);               // Can't make null types u_u
        assert(!rawType.isArray());             // Better make the array ResolvedType directly
        assert(rawType.getTypeParameters().length > 0);

        assert( args == null || args.length > 0 );

        this.rawType = rawType;
        this.componentType = null; // I'm not an array :)
        this.enclosingType = enclosingType;
        this.context = null;

        if( args == null) {
            // Then we're a "bindingless" parameterized type, i.e. a raw type
            this.bindings = null;
        } else {
            // Just directly take the provided args
            TypeBindings enclosingBindings = ( enclosingType == null
                    ? null                      // Then we're either a static or we've hit the outermost scope
                    : enclosingType.bindings    // Bind together the arguments with what it came from
            );
            // Build up all our bindings
            this.bindings = TypeBindings.create(rawType, enclosingBindings, args);
        }

        this.superclass = null; // Resolve on demand
        this.interfaces = null; // Resolve on demand <3
    }

    // Builds a reference to an array type itself
    private ResolvedType(ResolvedType componentType) {
        // u_u IDK a better way than making an empty array
        this.rawType = Array.newInstance(componentType.rawType, 0).getClass();
        this.componentType = componentType;
        this.enclosingType = null; // Not needed

        // No type parameters for arrays. (n_n) We're already dealing with the component type :P
        this.context = null;
        this.bindings = null;
        this.superclass = null;
        this.interfaces = null; // Leave unresolved until needed :P
    }

    private static  ResolvedType getEnclosingTypeOf(Class<?> rawType) {
        ResolvedType enclosingType = null;
        // Only member classes that are static or declare no type parameters get an enclosing type
        // here. Local, anonymous and top-level classes get null, which the plain constructor's
        // assertions then require.
        if (rawType.isMemberClass() && (Modifier.isStatic(rawType.getModifiers()) || rawType.getTypeParameters().length == 0)) {
            // Then pre-establish that enclosingType must be handled in the constructor
            enclosingType = (
                (rawType.getEnclosingClass().getTypeParameters().length == 0)

                // We're as specific as we want if we've got no generics
                ? ResolvedType.forClass(rawType.getEnclosingClass())

                // If the enclosing class is generic, we don't care too much
                : ResolvedType.forRawClass(rawType.getEnclosingClass())
            );
        }
        return enclosingType;
    }

    // Builds an unparameterized reference to a non-generic class
    //   - Note: For instance inner classes, this builds the quasi-static java reference
    public static ResolvedType forClass( Class<?> rawType ) {
        return new ResolvedType(rawType, getEnclosingTypeOf(rawType));
    }

    // Builds a type from its class and type arguments, working out the enclosing type itself
    public static ResolvedType forClassWithArgs(Class<?> rawType, ResolvedType ... boundArgs) {

        // Both an empty varargs array and an explicit null mean no arguments and fall to the
        // unparameterized constructor, which asserts the class declares no type parameters.
        if(boundArgs == null || boundArgs.length == 0) {
            return new ResolvedType(rawType, getEnclosingTypeOf(rawType));
        } else {
            return new ResolvedType(rawType, getEnclosingTypeOf(rawType), boundArgs);
        }
    }

    // Builds a type from its class, an explicitly given enclosing type and type arguments
    // - If the rawType is generic, the enclosing args should already be bound
    public static ResolvedType forClassWithEnclosing(Class<?> rawType, ResolvedType enclosingType, ResolvedType ... boundArgs) {
        // The explicit enclosing type must be the direct enclosing class's type; the constructors
        // assert that its raw class equals rawType.getEnclosingClass().
        assert(enclosingType != null);
        if(boundArgs == null || boundArgs.length == 0) {
            return new ResolvedType(rawType, enclosingType);
        } else {
            return new ResolvedType(rawType, enclosingType, boundArgs);
        }
    }

    // Build up the ResolvedType that is an array containing the provided component type
    public static ResolvedType arrayOf(ResolvedType componentType) {
        return new ResolvedType(componentType);
    }

    // Builds the array type whose component is the given class, recursing for nested arrays.
    // A non-generic component becomes a plain type, a generic one a raw type.
    public static ResolvedType forType(Class<?> inputClass) {
        if (inputClass.isArray()) {
            return ResolvedType.arrayOf(forType(inputClass.getComponentType()));
        } else if (inputClass.getTypeParameters().length == 0) {
            return ResolvedType.arrayOf(ResolvedType.forClass( inputClass ));
        } else {
            // Let's just be raw! Our bindings will be null in this case!
            return ResolvedType.arrayOf(ResolvedType.forRawClass( inputClass ));
        }
    }

    // Stamp out a raw type. (We don't care what the class is, but also won't try to recover what might be the non-raw otherwise)
    // Top-level local and anonymous classes are not supported yet.
    public static ResolvedType forRawClass( Class<?> rawType ) {
        // Build up the enclosing type the quick nasty way, no need to have it parameterized
        ResolvedType enclosingType = null;
        // Recurses up the whole enclosing chain, making every level raw. A nested class whose
        // outermost class is local or anonymous ends in the assertion below.
        if( rawType.getEnclosingClass() != null ) {
            enclosingType = ResolvedType.forRawClass( rawType.getEnclosingClass() );
        } else if(rawType.isLocalClass() || rawType.isAnonymousClass()) {
            assert (false) : "Can't handle raw local classes yet";
        }

        // In the case that we need to make a null binder, just do it up, homie
        if( rawType.getTypeParameters().length == 0 ) {
            return new ResolvedType(rawType, enclosingType);
        } else {
            // Passing null args gives a parameterized class with no bindings, so isParameterized()
            // reports false for raw types.
            return new ResolvedType(rawType, enclosingType, null);
        }
    }

    public static ResolvedType withBoundKind(BoundKind boundKind, ResolvedType type) {
        // BoundKind.None returns the same instance rather than a copy; any other kind builds a new
        // instance that shares bindings, component and enclosing type.
        if (boundKind == BoundKind.None)
            return type;

        return new ResolvedType(type.rawType, type.bindings, type.componentType, type.enclosingType, type.context, boundKind);
    }

    public final boolean isParameterized() {
        return this.bindings != null;
    }

    public final boolean isBoolean() {
        return this.rawType.equals(boolean.class);
    }

    public final boolean isByte() {
        return this.rawType.equals(byte.class);
    }

    public final boolean isChar() {
        return this.rawType.equals(char.class);
    }

    public final boolean isShort() {
        return this.rawType.equals(short.class);
    }

    public final boolean isLong() {
        return this.rawType.equals(long.class);
    }

    public final boolean isFloat() {
        return this.rawType.equals(float.class);
    }

    public final boolean isDouble() {
        return this.rawType.equals(double.class);
    }

    public final boolean isString() {
        return this.rawType.equals(String.class);
    }

    public final boolean isObject() { return this.rawType.equals(Object.class); }

    public final boolean isPrimitive() {
        return this.rawType.isPrimitive();
    }

    public final boolean isBoxedPrimitive() {
        return (
                   this.rawType.equals(Boolean.class)
                   || this.rawType.equals(Character.class)
                   || this.rawType.equals(Byte.class)
                   || this.rawType.equals(Short.class)
                   || this.rawType.equals(Integer.class)
                   || this.rawType.equals(Long.class)
                   || this.rawType.equals(Float.class)
                   || this.rawType.equals(Double.class)
        );
    }

    public final boolean isValueType() {
        return (
            this.rawType.isEnum()
            || (this.rawType.isPrimitive() && !this.isVoid())
            || this.isString()
        );
    }

    public final boolean isEnum() {
        return this.rawType.isEnum();
    }

    final public boolean isArray() {
        return this.rawType.isArray();
    }

    public final boolean isAbstract() {
        return (
            this.rawType.isInterface()
            || java.lang.reflect.Modifier.isAbstract(this.rawType.getModifiers())
        );
    }

    public final boolean isVoid() {
        return this.rawType == void.class;
    }

    public final boolean isMemberClass() {
        return this.rawType.isMemberClass();
    }

    public final boolean isStaticMemberClass() {
        return (
            this.rawType.isMemberClass() &&
            java.lang.reflect.Modifier.isStatic(this.rawType.getModifiers())
        );
    }

    public final boolean isInnerClass() {
        return (
            this.rawType.isMemberClass() &&
            !java.lang.reflect.Modifier.isStatic(this.rawType.getModifiers())
        );
    }

    public final boolean isAssignableFrom(ResolvedType other) {
        // Arrays use Java's array rules only for the three supertypes every array has, plus an
        // exact class match. No covariance is applied, so Object[] is not treated as assignable
        // from String[].
        if (other.rawType.isArray()) {
            return this.rawType.equals(Object.class)
                    || this.rawType.equals(java.io.Serializable.class)
                    || this.rawType.equals(Cloneable.class)
                    || this.rawType.equals(other.rawType);
        } else {
            return this.rawType.isAssignableFrom(other.rawType);
        }
    }

    public final boolean isClassType() {
        return this.rawType.getName().equals("java.lang.Class");
    }

    public final Class<?> getRawClass() {
        return rawType;
    }

    public final String getInternalName() {
        return this.getRawClass().getName().replace(".", "/");
    }

    private void appendName(StringBuilder builder) {
        if (enclosingType == null) {
            // Only the outermost type uses the slash-separated internal name. Inner levels add "."
            // and the simple name, e.g. Lp/Outer<TA;>.Inner;
            builder.append(getInternalName());
        } else {
            enclosingType.appendName(builder);
            builder.append('.');
            builder.append(this.getRawClass().getSimpleName());
        }

        // getTypeArguments asserts bindings are non-null, so that check must come first. Each
        // argument's full signature is written with no separator, as in JVM generic signatures,
        // e.g. Ljava/util/Map<Ljava/lang/String;Ljava/lang/Integer;>;
        if (this.bindings != null && this.getTypeArguments() != null && this.getTypeArguments().length > 0) {
            builder.append('<');
            for(int i=0; i < this.getTypeArguments().length; i++) {
                builder.append(this.getTypeArguments()[i].getSignature());
            }
            builder.append('>');
        }
    }

    public final String getSignature() {
        if (this.rawType.isArray()) {
            StringBuilder builder = new StringBuilder("[");
            builder.append(this.componentType.getSignature());
            return builder.toString();

        } else if (this.rawType.isPrimitive()) {
            // Looks up the descriptor by primitive name; see the primitiveDescriptors map below.
            return primitiveDescriptors.get(this.getRawClass().getName());

        } else {
            StringBuilder builder = new StringBuilder();
            // The wildcard mark precedes the L, e.g. "+Ljava/lang/Number;" for ? extends Number.
            // Array and primitive signatures never carry it.
            if (this.boundKind == BoundKind.UpperBound)
                builder.append('+');
            else if (this.boundKind == BoundKind.LowerBound)
                builder.append('-');

            builder.append('L');
            this.appendName(builder);
            builder.append(';');

            return builder.toString();
        }
    }

    // Unwraps the component type; null unless we are an array
    public final ResolvedType getComponentType() {
        return this.componentType;
    }

    public final ResolvedType[] getTypeArguments() {
        assert( this.bindings != null );
        return bindings.getTypeArguments();
    }

    /**
     * Walks outward through enclosing types until one carries bindings. If none does, the
     * outermost type's member context supplies the resolver, and null is returned only when
     * neither exists.
     */
    public final TypeResolver getBindings() {
        ResolvedType context = this;
        while (context.bindings == null && context.enclosingType != null)
            context = context.enclosingType;
        if (context.bindings == null && context.context != null)
            return context.context.getResolver();
        return context.bindings;
    }

    public final ResolvedType getSuperclass() {
        // Cached after the first non-null result. Object and interfaces have no generic
        // superclass, so for them the field stays null and the reflection lookup repeats on every
        // call.
        if (this.superclass == null && !this.rawType.isPrimitive()) {
            java.lang.reflect.Type superclass = this.rawType.getGenericSuperclass();
            if (superclass != null) {
                // Raw and unparameterized types resolve against the default resolver, so type
                // variables in the superclass are not bound to arguments.
                this.superclass = (this.bindings == null ? TypeResolver.defaultResolver() : this.bindings).resolve(superclass);
            }
        }
        return this.superclass;
    }

    public final ResolvedType[] getInterfaces() {
        // Primitives keep a null array, so callers iterating the result must handle null for
        // primitive types.
        if (this.interfaces == null && !this.rawType.isPrimitive()) {
            TypeResolver scope = (this.bindings == null ? TypeResolver.defaultResolver() : this.bindings);
            java.lang.reflect.Type[] superinterfaces = this.rawType.getGenericInterfaces();
            this.interfaces = scope.resolveAll(superinterfaces, new HashSet<>());
        }
        return this.interfaces;
    }

    // Given an input class, try to find its unified ResolvedType inside this type's lineage
    public final ResolvedType getSupertype(Class<?> searchClass) {
        return findSupertype(this, searchClass);
    }

    private static void checkClassLoaders(Class<?> a, Class <?> b) {
        ClassLoader aLoader = a.getClassLoader();
        ClassLoader bLoader = b.getClassLoader();
        // Of these two classes expected to be the same, they should live in the same classLoader! D:
        if (a.getName().equals(b.getName()) && aLoader != bLoader) {
            // Same-named classes from different class loaders are different classes. Continuing
            // the search would compare them by identity and quietly fail, so it throws instead.
            throw new RuntimeException("Classes " + a + " and " + b + " match but have classloaders " + aLoader + " and " + bLoader);
        }
    }

    /**
     * Searches depth first: the superclass chain comes before interfaces at each level, and the
     * first match is returned. Nothing is memoised, so the cost grows with the size of the
     * hierarchy.
     */
    private static ResolvedType findSupertype(ResolvedType subject, Class<?> searchClass) {
        checkClassLoaders(subject.rawType, searchClass);

        if (subject.rawType.equals(searchClass))
            return subject;

        {
            // Scan the superclass
            ResolvedType superclass = subject.getSuperclass();
            if (superclass != null) {
                ResolvedType found = findSupertype(superclass, searchClass);
                if( found != null )
                    return found;
            }
        }

        // Scan our interfaces
        for( ResolvedType interfaceType : subject.getInterfaces() ) {
            ResolvedType found = findSupertype(interfaceType, searchClass);
            if( found != null )
                return found;
        }

        // Prolly couldn't find it
        return null;
    }

    public final ResolvedType getFieldType(String name) {
        try {
            java.lang.reflect.Field refl = ReflectionUtil.findDeclaredField(this.getRawClass(), name);
            return this.resolveFieldType(refl);

        } catch(java.lang.NoSuchFieldException ex) {
            logger.debug("Cannot access field '" + name + "' in class '" + this.getInternalName() + "'.");
            return null;
        }
    }

    public final ResolvedType resolveFieldType(java.lang.reflect.Field refl) {
        // Resolve using our type, handling generics and all that jazz
        Class<?> fieldClass = refl.getDeclaringClass();
        // Finding the declaring class in this type's hierarchy keeps any bound arguments, so a
        // field of type T declared in Box<T>, looked up on a subtype of Box<String>, resolves to
        // String.
        ResolvedType fieldContext = this.findSupertype(this, fieldClass);
        if (fieldContext == null)
            fieldContext = this.resolveAs( refl.getDeclaringClass() );
        java.lang.reflect.Type fieldType = refl.getGenericType();
        return (
            (fieldContext.bindings != null)
            ? fieldContext.bindings.resolve( fieldType )
            : TypeResolver.defaultResolver().resolve(fieldType)
        );
    }

    private void appendTypeArguments(StringBuilder sb, boolean pretty) {
        assert( this.bindings != null );
        ResolvedType[] args = this.bindings.getTypeArguments();

        sb.append('<');
        for (int i = 0; i < args.length; i++) {
            // The comma has no following space, e.g.
            // java.util.Map<java.lang.String,java.lang.Integer>.
            if( i != 0 )
                 sb.append(',');

            sb.append(pretty ? args[i].toSourceString() : args[i].toString());
        }

        sb.append('>');
    }

    @Override
    public final String toString() {
        if( rawType.isArray() ) {
            return componentType.toString() + "[]";
        }

        StringBuilder sb = new StringBuilder();

        if (boundKind == BoundKind.UpperBound) {
            sb.append("? extends ");
        } else if (boundKind == BoundKind.LowerBound) {
            sb.append("? super ");
        }

        sb.append(this.rawType.getName());

        if( this.bindings != null ) {
            appendTypeArguments(sb, false);
        }

        return sb.toString();
    }

    public final String toSourceString() {
        if( rawType.isArray() ) {
            // The array component is printed in source form as well.
            return componentType.toSourceString() + "[]";
        }

        String canonicalName = rawType.getCanonicalName();
        if (canonicalName == null) {
            // Local and anonymous classes have no canonical name, so they cannot be written as
            // source.
            throw new IllegalArgumentException("Class " + rawType.getName() + " does not have canonical name!");
        }
        if (bindings == null) {
            return canonicalName;
        }

        StringBuilder sb = new StringBuilder(canonicalName);
        appendTypeArguments(sb, true);
        return sb.toString();
    }

    public final String toSimpleString() {
        String simpleName = rawType.getSimpleName();
        if (bindings == null) {
            return simpleName;
        }

        StringBuilder sb = new StringBuilder(simpleName);
        appendTypeArguments(sb, true);
        return sb.toString();
    }

    public final String getSimpleName() {
        return this.rawType.getSimpleName();
    }

    public final String getCanonicalName() {
        if( this.rawType.isArray() ) {
            return componentType.getCanonicalName() + "[]";
        } else {
            return this.rawType.getCanonicalName();
        }
    }

    public final String getBinaryName() {
        if( this.rawType.isArray() ) {
            // Arrays use the JVM descriptor form, e.g. "[Ljava/lang/String;", while other types
            // use Class.getName().
            return "[" + this.componentType.getDescriptor();
        } else {
            return this.rawType.getName();
        }
    }

    private void appendBinaryName(StringBuilder builder) {
        builder.append(getBinaryName());

        if (this.bindings != null && this.bindings.getTypeArguments() != null && this.bindings.getTypeArguments().length != 0) {
            char prefix = '<';
            for (ResolvedType argument : this.bindings.getTypeArguments()) {
                builder.append(prefix);
                argument.appendBinaryName(builder);
                prefix = ',';
            }
            builder.append('>');
        }
    }

    public final String getBinaryNameWithArgs() {
        StringBuilder sb = new StringBuilder();
        appendBinaryName(sb);
        return sb.toString();
    }

    public final String getDescriptor() {
        if( this.rawType.isArray() ) {
            return "[" + this.componentType.getDescriptor();
        } else {
            return org.objectweb.asm.Type.getDescriptor(this.rawType);
        }
    }

    public final Pair<ResolvedType, Integer> getArrayBaseAndDepth() {
        ResolvedType context = this;
        int depth = 0;
        // Counts the nesting levels, e.g. int[][] gives (int, 2). A non-array gives (itself, 0).
        while (context.rawType.isArray()) {
            depth += 1;
            context = context.componentType;
        }
        return Pair.of(context, depth);
    }

    public final ResolvedType getArrayBase() {
        return getArrayBaseAndDepth().first;
    }

    public final Integer getArrayDepth() {
        return getArrayBaseAndDepth().second;
    }

    public final ResolvedType getElementType() {
        // componentType is non-null only for arrays, so this returns the component for arrays. For
        // a non-array, getArrayBase returns the type itself.
        return ( this.componentType == null
                 ? this.getArrayBase()
                 : this.componentType
               );
    }

    public final ResolvedType withoutBoundKind() {
        if (boundKind == BoundKind.None)
            return this;
        else
            return new ResolvedType(rawType, bindings, componentType, enclosingType, context, BoundKind.None);
    }

    @Override
    public final int hashCode() {
        // Hashes the same three fields that equals compares. enclosingType, context and boundKind
        // are left out, so "? extends X" and X are equal and share a hash.
        return Objects.hash(rawType, componentType, bindings);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof ResolvedType))
            return false;
        ResolvedType o = (ResolvedType) other;
        // boundKind is not compared, so an upper-bound wildcard type equals its unbounded form.
        // Code that keys maps by ResolvedType will merge the two.
        return (
            Objects.equals(this.rawType, o.rawType)
            && Objects.equals(this.componentType, o.componentType)
            && Objects.equals(this.bindings, o.bindings)
        );
    }

    private boolean matchesRaw(Class<?> nonGeneric) {
        if (this.rawType.isArray()) {
            if (nonGeneric.isArray() && this.componentType.matchesRaw(nonGeneric.getComponentType()))
                return true;
            else
                return false;
        } else {
            if (this.rawType == nonGeneric)
                return true;
            else
                return false;
        }
    }

    // Returns true if we could bind it, false if there was a bounds mismatch
    private static boolean bindVariable(TypeVariable<?> a, java.lang.reflect.Type b, Map<TypeVariable<?>, Type> bindings) {
        // The first binding for a variable wins. Any later binding must be equal to it, otherwise
        // unification fails.
        if (bindings.containsKey(a)) {
            return bindings.get(a).equals(b);
        } else {
            bindings.put(a, b);
            return true;
        }
    }

    private static boolean unifyTypes(Type rawType, Type subject, Map<TypeVariable<?>, Type> bindings) {
        while (true) {
            if (subject instanceof TypeVariable<?>) {
                // The subject's variable is tried before rawType's, so when both sides are
                // variables the subject variable is the one that gets bound.
                return bindVariable((TypeVariable<?>)subject, rawType, bindings);
            } else if (rawType instanceof TypeVariable<?>) {
                return bindVariable((TypeVariable<?>)rawType, subject, bindings);
            } else if (rawType instanceof WildcardType || subject instanceof WildcardType) {
                // Wildcards are accepted without further checks
                return true;
            } else if (rawType instanceof Class<?> && ((Class<?>)rawType).isArray()) {
                // Array classes are recast as GenericArrayType and unified again with a fresh
                // binding map, so variables bound so far do not carry into the array check.
                return canUnify( TypeUtils.genericArrayType(((Class<?>)rawType).getComponentType()), subject );
            } else if (subject instanceof Class<?> && ((Class<?>)subject).isArray()) {
                return canUnify( rawType, TypeUtils.genericArrayType(((Class<?>)subject).getComponentType()) );
            } else if (rawType instanceof Class<?>) {
                if (subject instanceof ParameterizedType)
                    return rawType.equals( ((ParameterizedType)subject).getRawType() );
                else
                    return rawType.equals(subject);
            } else if (rawType instanceof GenericArrayType) {
                if (subject instanceof GenericArrayType) {
                    rawType = ((GenericArrayType)rawType).getGenericComponentType();
                    subject = ((GenericArrayType)subject).getGenericComponentType();
                    // Strips one array level from both sides and loops, so nested generic arrays
                    // are compared one level at a time without recursion.
                    continue;
                } else {
                    return false;
                }
            } else if (rawType instanceof ParameterizedType) {
                if (subject instanceof Class<?>) {
                    return ((ParameterizedType)rawType).getRawType().equals( subject );
                } else if (subject instanceof ParameterizedType) {
                    ParameterizedType a = (ParameterizedType)rawType;
                    ParameterizedType b = (ParameterizedType)subject;
                    if (!a.getRawType().equals(b.getRawType()))
                        return false;

                    Type[] aArgs = a.getActualTypeArguments();
                    Type[] bArgs = b.getActualTypeArguments();
                    // Indexes bArgs by aArgs' length. This relies on the two types sharing a raw
                    // type, checked just above, and so having the same number of arguments.
                    for (int i = 0; i < aArgs.length; i++) {
                        if (!unifyTypes(aArgs[i], bArgs[i], bindings))
                            return false;
                    }

                    return true;
                } else {
                    return false;
                }
            } else {
                throw new RuntimeException("Unhandled Type subclass");
            }
        }
    }

    // Whether the type mentions a type variable anywhere
    private static boolean hasTypeVariable(Type needle) {
        if (needle instanceof TypeVariable<?>) {
            return true;
        }
        if (needle instanceof Class<?>) {
            return false;
        }
        if (needle instanceof ParameterizedType) {
            for (Type arg : ((ParameterizedType) needle).getActualTypeArguments()) {
                if (hasTypeVariable(arg))
                    return true;
            }
            return false;
        }
        if (needle instanceof WildcardType) {
            WildcardType w = (WildcardType) needle;
            // Uses the implicit bounds only because a bare wildcard would otherwise have no
            // entries to inspect. Only the first bound of each kind is checked.
            return hasTypeVariable(TypeUtils.getImplicitLowerBounds(w)[0]) || hasTypeVariable( TypeUtils.getImplicitUpperBounds(w)[0] );
        }
        return false;
    }

    // Returns true if we could bind it, false if there was a bounds mismatch
    private static boolean canUnify(Type rawType, Type subject) {
        // This asserts the subject has no type variables, so only variables on the rawType side
        // can be bound.
        assert( !hasTypeVariable(subject) );
        return unifyTypes(rawType, subject, new HashMap<TypeVariable<?>, java.lang.reflect.Type>());
    }

    // Check whether our rawType pattern (which can of the form ? extends X) fits the Class argument. If we have type variables in the rawType expr, that's bad :P
    public final boolean isSatisfiedBy(Class<?> instance) {
        if (this.rawType.isArray()) {
            if (instance.isArray() && this.componentType.isSatisfiedBy(instance.getComponentType()))
                return true;
            else
                return false;
        }

        // This check uses erasure only. Type arguments are checked below and only when this type
        // is parameterized.
        if (!this.rawType.isAssignableFrom(instance))
            return false;

        if (!this.isParameterized()) {
            // If we're an unparameterized class, then we don't care about subtypes of ourselves :P
            return true;
        } else {
            // Then find the supertype info in instance, so we can check if we satisfy it.
            Map<TypeVariable<?>, Type> arguments = TypeUtils.getTypeArguments(instance, this.rawType);
            if (arguments.isEmpty())
                // Then I don't have enough info to know D:
                return false;
            else
                return canUnify( TypeUtils.parameterize(this.rawType, arguments), this.getReflectType() );
        }
    }

    // Given a subclass (or self), builds its type with the type arguments that this type fixes
    public final ResolvedType resolveAs(Class<?> baseClass) {
        // An exact raw match, including matching array components, returns this unchanged with its
        // bindings.
        if( this.matchesRaw(baseClass) ) {
            return this;
        } else if ( baseClass == null || !this.isSatisfiedBy(baseClass) ) {
            StringBuilder sb = new StringBuilder( "Whoopsie: class doesn't match!" );
            if (baseClass != null) {
                sb.append( "  * target class: " ).append( baseClass.getName() ).append( "\n" );
            }
            sb.append( "  * FROM BINARY: " ).append( this.getBinaryNameWithArgs() ).append( "\n" );

            logger.debug(sb.toString());
            return null;
        } else if (baseClass.isArray()) {
            // forType already builds the array type around the component
            return forType(baseClass.getComponentType());
        }

        TypeVariable<?>[] superParams = baseClass.getTypeParameters();

        // If the class has no type parameters, there are no arguments to recover
        if (superParams.length == 0) {
            // Classes nested in something get a raw enclosing chain. Top-level classes go through
            // forClass.
            if (baseClass.isMemberClass() || baseClass.isLocalClass() || baseClass.isAnonymousClass()) {
                // These will never have given type bindings, so just build the raw type
                return ResolvedType.forRawClass( baseClass );
            } else {
                return ResolvedType.forClass( baseClass );
            }
        }

        // If we're not parameterized, then also just build the raw class
        if (!this.isParameterized()) {
            return ResolvedType.forRawClass( baseClass );
        }

        if (baseClass.isAnonymousClass() || baseClass.isLocalClass()) {
            return ResolvedType.forRawClass(baseClass);
        }

        {
            // Look through the direct supertypes for one that fixes our type arguments
            List<Type> supersToSearch = Stream.concat(
                Stream.of(baseClass.getGenericSuperclass()),
                Arrays.stream(baseClass.getGenericInterfaces())
            ).collect(Collectors.toList());

            // Only direct supertypes are scanned. Each supertype that could carry our arguments is
            // resolved recursively through resolveAs, which then walks further up.
            superLoop:
            for (Type superIf : supersToSearch) {
                if (superIf == null)
                    continue; // superclass may be null

                if (superIf instanceof ParameterizedType) {
                    ParameterizedType superGeneric = (ParameterizedType) superIf;
                    Class<?> superclass = (Class<?>)superGeneric.getRawType();
                    if( this.rawType.isAssignableFrom( superclass ) ) {

                        ResolvedType parsedSuperType = this.resolveAs( superclass );
                        assert(parsedSuperType != null);
                        // Sized by baseClass's parameter count and filled up to
                        // genericArgs.length, which the check below makes equal to baseClass's
                        // count.
                        ResolvedType[] superArgs = new ResolvedType[baseClass.getTypeParameters().length];

                        TypeVariable<?>[] genericArgs = parsedSuperType.rawType.getTypeParameters();
                        if( !parsedSuperType.isParameterized() ) {
                            continue; // This super did not fix the arguments; it's useless to us? D:
                        }
                        ResolvedType[] args = parsedSuperType.getTypeArguments();
                        Type[] reflectArgTypes = superGeneric.getActualTypeArguments();
                        // Supertypes whose parameter count differs from baseClass's are skipped,
                        // so class A<K,V> extends B<V> is never resolved from B's arguments and
                        // falls back to a raw type.
                        if( genericArgs.length != baseClass.getTypeParameters().length ) {
                            continue;
                        }

                        for (int i = 0; i < genericArgs.length; i++) {
                            // Each baseClass parameter must appear in this supertype's argument
                            // expression and be bound consistently. One unresolved parameter
                            // rejects the whole supertype and moves on to the next.
                            ResolvedType binding = resolveTypeVariable(i, baseClass.getTypeParameters(), args[i], reflectArgTypes[i]);
                            if (binding != null)
                                superArgs[i] = binding;
                            else
                                // Gotta look at the other supers to see if they have any fixed templates :<
                                continue superLoop;
                        }

                        // Then all our super arguments are set! Build this up :D
                        return ResolvedType.forClassWithArgs(baseClass, superArgs);
                    }
                } else if (superIf instanceof Class<?>) {
                    // A plain class carries no type arguments
                } else {
                    throw new java.lang.AssertionError("Highly inappropriate class " + baseClass.getName() + " inherits from something that's not a class or interface.");
                }
            }

            // Then nothing in us fixes the arguments in place :D
            return ResolvedType.forRawClass( baseClass );
        }
    }

    // Walks the resolved argument and its reflected counterpart side by side (breadth first) and returns the
    // type bound to genericArgs[i], or null if the structures differ or the variable is bound inconsistently
    private static ResolvedType resolveTypeVariable(int i, TypeVariable<?>[] genericArgs, ResolvedType surfaceArgs, java.lang.reflect.Type reflectArg) {
        // Despite its name this is a FIFO queue, so traversal is breadth first. The result does
        // not depend on order, because every occurrence of the variable must agree.
        Queue<Pair<ResolvedType, java.lang.reflect.Type>> stack = new ArrayDeque<>();

        stack.add(Pair.<ResolvedType, java.lang.reflect.Type>of( surfaceArgs, reflectArg ));

        // Once we start resolving the surfaces, we want to know whether we're fully consistent ^_^
        ResolvedType expected = null;
        while( !stack.isEmpty() ) {
            Pair<ResolvedType, java.lang.reflect.Type> arg = stack.poll();
            java.lang.reflect.Type reflect = arg.second;
            ResolvedType rType = arg.first;

            if (reflect instanceof Class<?>) {
                // e.g. if our reflect arg is List<Apples>, and we are the class Apples
                Class<?> cl = (Class<?>)reflect;
                // A concrete class in the reflected argument must match the resolved type exactly.
                // The variable cannot hide inside it, so any mismatch aborts.
                if( !cl.equals(rType.rawType) ) {
                    StringBuilder sb = new StringBuilder("There's a type template mismatch in a parameterized inheritance situation:\n");
                    sb.append( "  * last relative: ").append( rType.getBinaryName() ).append("\n");
                    sb.append( "  * managed reflect path: ").append( cl.getName() ).append( "\n" );

                    logger.debug(sb.toString());

                    // aight, if we don't match on a non-type variable, we're out! u_u
                    return null;
                } else {
                    // yay!
                    continue;
                }
            } else if (reflect instanceof ParameterizedType) {
                ParameterizedType superParam = (ParameterizedType)reflect;
                if( !superParam.getRawType().equals(rType.rawType) ) {
                    return null;
                } else if( !rType.isParameterized() ) {
                    return null;
                }

                // yaaay, to push onto the stack :D
                ResolvedType[] typeArgs = rType.getTypeArguments();
                Type[] genericTypeArgs = superParam.getActualTypeArguments();

                for( int j=0; j < genericTypeArgs.length; j++ ) {
                    // Assumes typeArgs has at least as many entries as genericTypeArgs. This holds
                    // because the raw types are equal and rType is parameterized.
                    stack.add(Pair.<ResolvedType, java.lang.reflect.Type>of(typeArgs[j], genericTypeArgs[j]));
                }

                continue;
            } else if (reflect instanceof TypeVariable<?>) {
                TypeVariable<?> templateVariable = (TypeVariable<?>)reflect;
                // A different type variable means this position binds some other parameter, so it
                // cannot resolve parameter i.
                if( !templateVariable.equals(genericArgs[i]) ) {
                    return null;
                } else if ( expected == null || expected.equals(rType) ) {
                    // Well, we haven't observed any mismatches, so we might as well keep this until the end
                    expected = rType;
                } else {
                    // We encountered a bounds mismatch
                    return null;
                }
            } else {
                // Wildcards and generic arrays in the supertype's arguments are not traced, so
                // such supertypes never resolve.
                return null;
            }
        }

        // Null when the variable never appears in the argument structure. Examples: K in A<K>
        // extends B<String>, or a concrete-only argument.
        return expected;
    }

    // Returns the enclosing type of this ResolvedType if there is one. (For parameterized types, you will get the parameterized enclosing type)
    public final ResolvedType getEnclosingType() {
        return this.enclosingType;
    }

    public final Type getReflectType() {
        if( !this.isParameterized() ) {
            return this.getRawClass();
        } else {
            // Builds a reflect type from the resolved arguments. Wildcard bound kinds on the
            // arguments are not kept, and enclosing-type arguments are left out.
            java.lang.reflect.Type[] resolvedArgs = Arrays.stream(this.bindings.getTypeArguments()).map(ResolvedType::getReflectType).toArray(Type[]::new);
            return TypeUtils.parameterize(this.getRawClass(), resolvedArgs);
        }
    }

    // Whether this type or one of its enclosing types declares type parameters
    public final boolean isGenericInScope() {
        ResolvedType asterix = this;
        // A type counts as generic in scope if it or any enclosing type declares type parameters.
        // Bindings do not matter, so raw types also count.
        while (asterix.rawType.getTypeParameters().length <= 0) {
            if( asterix.enclosingType == null )
                return false;
            asterix = asterix.enclosingType;
        }

        return true;
    }

    // Returns this type with the wildcard bounds stripped from its type arguments
    public final ResolvedType withoutArgBounds() {
        if (this.bindings == null) {
            // We don't care about the args, if we don't bind to them
            return this;
        }

        // When no argument has a bound kind, the same instance is returned instead of a copy.
        if (Arrays.stream(this.bindings.getTypeArguments()).allMatch(arg -> arg.boundKind == BoundKind.None)) {
            return this;
        }

        // We only want one level deep here
        assert(this.boundKind == BoundKind.None);

        // Only the top-level arguments are stripped, e.g. Map<? extends K, List<? super V>>
        // becomes Map<K, List<? super V>>.
        return new ResolvedType(this.rawType, this.bindings.mapArguments(bind -> bind.withoutBoundKind()), this.componentType, this.enclosingType, this.context, this.boundKind);
    }

    public final ResolvedType getOutermost() {
        ResolvedType context = this;
        while (context.enclosingType != null) {
            context = context.enclosingType;
        }
        return context;
    }

    /**
     * Filled by the static block below, which runs after the static fields above it. Any primitive
     * signature requested during earlier class initialisation would find this map still null.
     */
    private static Map<String, String> primitiveDescriptors;

    static {
        Map<String, String> descriptors = new HashMap<String, String>();
        descriptors.put("byte", "B");
        descriptors.put("char", "C");
        descriptors.put("double", "D");
        descriptors.put("float", "F");
        descriptors.put("int", "I");
        descriptors.put("long", "J");
        descriptors.put("short", "S");
        descriptors.put("void", "V");
        descriptors.put("boolean", "Z");
        // Keys are Class.getName() of the primitive classes, so getSignature can look up e.g.
        // "int" and get "I". There is no entry for non-primitive names.
        primitiveDescriptors = Collections.unmodifiableMap(descriptors);
    }
}
