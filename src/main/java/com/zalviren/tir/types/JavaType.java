/*
 * Represents a Java type as a value built from reflection Class objects: a plain class, a
 * parameterized class, an array, or a bounded wildcard. Type arguments are held in TypeBindings,
 * and enclosing classes are chained through enclosingType. The factories of, ofRaw, copyOf and
 * withBound each choose one of the private constructors, whose assertions limit the shapes each
 * one accepts. Superclass and interfaces are resolved lazily through the type's own bindings and
 * cached, and findSupertype walks them so that field and formal types can be resolved as seen from
 * this type. Assignability from a Class goes through commons-lang TypeUtils plus a local
 * unification that binds type variables.
 */
package com.zalviren.tir.types;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassHierarchy;
import com.zalviren.cover.commons.reflect.ReflectionLookup;
import com.zalviren.cover.commons.reflect.TypeHelper;
import com.zalviren.cover.commons.reflect.TypeVariableLookup;
import com.zalviren.util.ReflectionUtil;
import org.objectweb.asm.Type;
import com.zalviren.tir.resolve.TypeBindings;
import com.zalviren.tir.resolve.TypeResolver;
import com.zalviren.tir.resolve.VariableResolver;
import com.zalviren.tir.typeterm.TypeTerm;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.reflect.TypeUtils;

/**
 * Instances are built only through the static factories. The lazily filled superclass and
 * interfaces caches are the only fields that change after construction.
 */
@Deprecated
@SuppressWarnings({"UnstableApiUsage"})
public final class JavaType implements Cloneable {
	public static final JavaType VOID;
	public static final JavaType OBJECT;
	public static final JavaType STRING;
	public static final JavaType CLOSEABLE;

	static {
		// Each constant goes through of(Class), so it gets the non-generic constructor and, for
		// member classes, an enclosing type from enclosingTypeOf.
		VOID = of(void.class);
		of(boolean.class);
		of(char.class);
		of(byte.class);
		of(short.class);
		of(int.class);
		of(long.class);
		of(float.class);
		of(double.class);
		OBJECT = of(Object.class);
		STRING = of(String.class);
		of(Number.class);
		of(Integer.class);
		CLOSEABLE = of(AutoCloseable.class);
	}

	// None marks an ordinary type. UpperBound and LowerBound turn the instance into a "? extends"
	// or "? super" wildcard around the same raw class and bindings.
	public enum BoundKind {
	    None, UpperBound, LowerBound
    }

    // Assigned only by constructors. It is left out of equals and hashCode, so a wildcard compares
    // equal to its unbounded form.
    private BoundKind bound = BoundKind.None;

    public final BoundKind getBound(){
        return bound;
    }

	private final Class<?> rawClass;
	// Null for non-generic classes, arrays and raw generic types. Otherwise it holds this class's
	// arguments, chained to the enclosing type's bindings.
	@Nullable private final TypeBindings typeMap;
	// Set only for array types. getComponentType and splitArrayDepth rely on it being non-null
	// exactly when rawClass is an array.
	@Nullable private final JavaType componentType;
	@Nullable private final JavaType enclosingType;
	// Used by getTypeMap as a last fallback for bindings when no type in the enclosing chain
	// carries its own.
	@Nullable private final ResolvedExecutable source;

	// Lazily filled caches for getSuperclass and getInterfaces. Null means "not computed yet" or
	// "none".
	@Nullable
	private JavaType superclass;
	@Nullable
	private JavaType[] interfaces;

	// Copying constructor used by withBound, withoutBound, makeConcrete and withoutWildcards. It
	// takes the bindings as they are and leaves the supertype caches empty.
	private JavaType(Class<?> rawClass, @Nullable TypeBindings typeMap, @Nullable JavaType arrayType, @Nullable JavaType enclosingType, @Nullable ResolvedExecutable source, BoundKind bound){
		this.rawClass = rawClass;
        this.typeMap = typeMap;
		this.componentType = arrayType;
		this.enclosingType = enclosingType;
		this.source = source;
		this.bound = bound;
	}

	// Constructor for non-generic, non-array classes. Under -ea the assertions require the given
	// enclosing type to match the reflected enclosing class, and a missing enclosing type to mean
	// there is no enclosing class.
	private JavaType(Class<?> rawClass, @Nullable JavaType enclosingType) {
		Objects.requireNonNull(rawClass);
		assert !rawClass.isArray() : "This constructor does not apply to arrays";
		assert rawClass.getTypeParameters().length == 0 : "This constructor does not apply to " +
								"generic types. Found: " + rawClass;

		Class<?> enclosingClass = ClassHierarchy.getEnclosingClass(rawClass);
		if(enclosingType == null){
			assert rawClass.getEnclosingConstructor() == null && rawClass.getEnclosingMethod() == null : "Trying " +
					"to handle local/anonymous class in executable scope with quasi-static scope constructor";
			assert enclosingClass == null : "Missing enclosing class information (should have been" +
					" provided by the factory)";
		} else {
			assert enclosingClass == enclosingType.rawClass : String.format("Expected %s == %s", enclosingClass, enclosingType.rawClass);

		}

		this.rawClass = rawClass;
		this.enclosingType = enclosingType;
		this.source = null;
		this.typeMap = null;
		this.componentType = null;
		this.superclass = null;
		this.interfaces = null;
	}

	// Constructor for generic classes. Null arguments produce a raw type with no bindings, while a
	// non-empty array is bound against the class's type parameters together with the enclosing
	// type's bindings.
	private JavaType(Class<?> rawClass, @Nullable JavaType enclosingType, @Nullable JavaType[] arguments){
		Objects.requireNonNull(rawClass);
		assert !rawClass.isArray() : "This constructor does not apply to arrays";
		assert rawClass.getTypeParameters().length > 0 : "This constructor only applies to generic " +
								"types";

		assert arguments == null || arguments.length > 0 : "Empty argument lists are not allowed";

		this.rawClass = rawClass;
		this.componentType = null;
		this.enclosingType = enclosingType;
		this.source = null;
		if(arguments == null){
		    typeMap = null;
        } else {
            typeMap = TypeBindings.of(
                            rawClass,
                            enclosingType == null ? null : enclosingType.typeMap,
                            arguments
            );
        }
		this.superclass = null;
		this.interfaces = null;
	}

	// Wraps the given type as the component of a new array type. The raw class is derived from the
	// component's raw class through ReflectionLookup.arrayClassOf.
	private JavaType(JavaType arrayType){
		this.rawClass = ReflectionLookup.arrayClassOf(arrayType.rawClass);
		this.componentType = arrayType;
		this.enclosingType = null;
		this.source = null;
		this.typeMap = null;
		this.superclass = null;
		this.interfaces = null;
	}

	@Nullable
	private static JavaType enclosingTypeOf(Class<?> rawClass){
		// Only member classes get an enclosing type here, and only if they are static or declare
		// no type parameters. A generic enclosing class is taken in its raw form, because no
		// arguments are known for it.
		if(rawClass.isMemberClass()){
			if(Modifier.isStatic(rawClass.getModifiers()) || rawClass.getTypeParameters().length ==
							0){
				JavaType enclosingType = null;
				Class<?> enclosingClass = ClassHierarchy.getEnclosingClass(rawClass);
				if(enclosingClass.getTypeParameters().length == 0){
					enclosingType = of(enclosingClass);
				} else {
					enclosingType = ofRaw(enclosingClass);
				}
				return enclosingType;
			}
		}
		return null;
	}

	// Goes to the non-generic constructor, so under -ea a generic or array class fails its
	// assertions.
	public static JavaType of(Class<?> rawClass){
		return new JavaType(rawClass, enclosingTypeOf(rawClass));
	}

	public static JavaType of(Class<?> rawClass, JavaType ... arguments){
		Objects.requireNonNull(arguments);
		// An empty varargs array is treated as "no arguments" and takes the non-generic path. A
		// generic class passed this way therefore fails that constructor's assertion.
		if(arguments.length == 0){
			return new JavaType(rawClass, enclosingTypeOf(rawClass));
		}
		return new JavaType(rawClass, enclosingTypeOf(rawClass), arguments);
	}

	public static JavaType of(Class<?> rawClass, JavaType enclosingType, JavaType ... arguments){
		Objects.requireNonNull(enclosingType);
		// With no arguments, a generic class falls back to ofRaw, which recomputes the enclosing
		// chain from reflection and does not use the enclosingType passed in.
		if(arguments.length == 0){
			if(rawClass.getTypeParameters().length > 0){
				return ofRaw(rawClass);
			}
			return new JavaType(rawClass, enclosingType);
		}
		return new JavaType(rawClass, enclosingType, arguments);
	}

	// Despite its name, this does not copy its argument: it builds the array type whose component
	// is the given type.
	public static JavaType copyOf(JavaType arrayType){
		return new JavaType(arrayType);
	}

	// Array type whose component type is the given class.
	private static JavaType ofDeclared(Class<?> rawClass){
		// Recurses once per array dimension. For example, String[][] becomes
		// copyOf(copyOf(of(String))), an array of depth 2 whose element type is String.
		if(rawClass.isArray()){
			return copyOf(ofDeclared(rawClass.getComponentType()));
		} else if (rawClass.getTypeParameters().length == 0){
			return copyOf(of(rawClass));
		}
		return copyOf(ofRaw(rawClass));
	}

	public static JavaType ofRaw(Class<?> rawClass){
		// For an array class, the raw form is built around its component class, so the array
		// dimension is preserved.
		if(rawClass.isArray()){
		    return ofDeclared(rawClass.getComponentType());
        }
		JavaType enclosingType = null;
		Class<?> enclosingClass = ClassHierarchy.getEnclosingClass(rawClass);
		if(enclosingClass != null){
			// Every enclosing class, generic or not, is taken raw, recursively up to the outermost
			// class.
			enclosingType = ofRaw(enclosingClass);
		} else {
			// Top-level-looking classes that are local or anonymous have no enclosing class to
			// describe their scope, so they are rejected.
			if(rawClass.isLocalClass() || rawClass.isAnonymousClass()){
				throw new UnsupportedOperationException("Can't handle raw local classes yet");
            }
		}
		if(rawClass.getTypeParameters().length == 0){
			return new JavaType(rawClass, enclosingType);
		} else {
			return new JavaType(rawClass, enclosingType, null);
		}
	}

	public static JavaType withBound(JavaType.BoundKind bound, JavaType javaType){
        // BoundKind.None returns the same instance unchanged. Any other bound copies all fields
        // with the new bound.
        if(bound == BoundKind.None)
            return javaType;
	    return new JavaType(
	            javaType.rawClass,
                javaType.typeMap,
                javaType.componentType,
                javaType.enclosingType,
                javaType.source,
                bound
        );
    }

	// True only when bindings exist. Raw generic types built by ofRaw report false.
	public final boolean isParameterized(){
		return typeMap != null;
	}

	public final boolean isBoolean(){
		return rawClass.equals(boolean.class);
	}

	public final boolean isByte(){
		return rawClass.equals(byte.class);
	}

	public final boolean isChar(){
		return rawClass.equals(char.class);
	}

	private boolean isString(){
		return rawClass.equals(String.class);
	}

	public final boolean isObject(){
		return rawClass.equals(Object.class);
	}

	public final boolean isPrimitive(){
		return rawClass.isPrimitive();
	}

	public final boolean isBoxedPrimitive(){
		return rawClass.equals(Boolean.class) || rawClass.equals(Character.class) ||
				       rawClass.equals(Byte.class) || rawClass.equals(Short.class) ||
						   rawClass.equals(Integer.class) ||
				       rawClass.equals(Long.class) || rawClass.equals(Float.class) ||
						   rawClass.equals(Double.class);
	}

	// Enums, non-void primitives and strings.
	public final boolean isLiteralType(){
		// Because && binds tighter than ||, this reads as: enum, or (primitive and not void), or
		// String.
		return isEnum() || rawClass.isPrimitive() && !isVoid() || isString();
	}

	public final boolean isEnum(){
		// Enum.class itself also passes this check, as does any enum constant class with a body.
		return Enum.class.isAssignableFrom(rawClass);
	}

	public final boolean isArray(){
		return rawClass.isArray();
	}



	public final boolean isAbstract(){
		return rawClass.isInterface() || Modifier.isAbstract(rawClass.getModifiers());
	}

	public final boolean isVoid(){
		return rawClass == Void.TYPE;
	}

    public final boolean isAssignableFrom(JavaType left){
        // Both types are converted to TypeTerm, with the argument passed first and this type
        // second to TypeUtils2.isAssignable.
        return TypeUtils2.isAssignable(TypeTerm.fromSpec(left), TypeTerm.fromSpec(this));
    }

	public final boolean isWildcard(){
		return bound != BoundKind.None;
	}

	public final Class<?> getRawClass(){
		return this.rawClass;
	}

	public final TypeHelper getTypeHelper(){
		return TypeHelper.of(rawClass);
	}

	public final String getInternalName(){
		return TypeVariableLookup.toInternalName(rawClass.getName());
	}

	private void appendName(StringBuilder builder){
		// Nested types print the enclosing chain first, then '.', then the simple name, so the
		// outermost class provides the internal-name prefix.
		if(enclosingType == null){
			builder.append(getInternalName());
		} else {
			enclosingType.appendName(builder);
			builder.append('.').append(getRawClass().getSimpleName());
		}
		// Argument signatures are concatenated without separators, as in JVM generic signatures.
		// For example, a bound Map of String and Integer yields the two "L...;" entries back to
		// back inside the angle brackets.
		if(this.typeMap != null && getTypeArguments() != null && getTypeArguments().length > 0){
			builder.append('<');
			for (int i = 0; i < getTypeArguments().length; i++) {
				builder.append(getTypeArguments()[i].getSignature());
			}
			builder.append('>');
		}
	}

	public final String getSignature(){
		// Arrays and primitives return before the wildcard prefix is written, so a bound on them
		// is not reflected in the signature.
		if(isArray()){
			return "[" + getComponentType().getSignature();
		}
		if(isPrimitive()){
			return Type.getDescriptor(getRawClass());
		}
        StringBuilder builder = new StringBuilder();
        if(bound == BoundKind.UpperBound)
            builder.append('+');
        else if (bound == BoundKind.LowerBound)
            builder.append('-');
		builder.append('L');
		appendName(builder);
		builder.append(';');
        return builder.toString();
	}

	public final JavaType getComponentType(){
		// Throws NullPointerException for non-array types. Use getComponentOrElement when the type
		// may not be an array.
		Objects.requireNonNull(this.componentType);
		return this.componentType;
	}

	public final TypeVariable<?>[] getTypeParameters(){
		return rawClass.getTypeParameters();
	}

	public final JavaType[] getTypeArguments(){
		// Raw and non-generic types have no type map, so calling this on them throws
		// NullPointerException.
		Objects.requireNonNull(this.typeMap, "need a type map");
		return typeMap.getArguments();
	}

	@Nullable
	public final TypeBindings getTypeMap(){
		// Walks outward through enclosing types until one carries bindings. This lets a
		// non-generic inner class see its generic owner's arguments.
		JavaType pointer = this;
		while(pointer.typeMap == null && pointer.enclosingType != null){
			pointer = pointer.enclosingType;
		}
		if(pointer.typeMap != null){
			return pointer.typeMap;
		}
		// The executable bindings are consulted only on the last type reached, once the whole
		// enclosing chain has no bindings of its own.
		if(pointer.source != null){
			return pointer.source.getBindings();
		}
		return pointer.typeMap;
	}

	@Nullable
	public final JavaType getSuperclass(){
		// Primitives have no supertype. For interfaces and Object the reflected superclass is
		// null, so the cache stays empty and the lookup repeats on each call.
		if(superclass == null && !rawClass.isPrimitive()){
			java.lang.reflect.Type super_ = rawClass.getGenericSuperclass();
			if(super_ != null){
				// With no bindings, type variables in the supertype are resolved by a fresh
				// VariableResolver instead of being substituted.
				TypeResolver resolver = typeMap == null ? new VariableResolver() : typeMap;
				superclass = resolver.resolve(super_);
			}
		}
		return superclass;
	}

	@Nullable
	public final JavaType[] getInterfaces(){
		if(interfaces == null && !rawClass.isPrimitive()){
			TypeResolver resolver = typeMap == null ? new VariableResolver() : typeMap;
			java.lang.reflect.Type[] types = rawClass.getGenericInterfaces();
			// The result is cached even if empty. A fresh LinkedHashSet is passed to resolveAll on
			// each computation.
			interfaces = resolver.resolveAll(types, new LinkedHashSet<>());
		}
		return interfaces;
	}

	@Nullable
	public final JavaType getSupertype(Class<?> clazz){
		return findSupertype(this, clazz);
	}

	private static void checkClassLoaders(Class<?> c1, Class<?> c2){
			ClassLoader loader1 = c1.getClassLoader();
			ClassLoader loader2 = c2.getClassLoader();
			// Classes with the same name but different loaders would never compare equal, so the
			// search fails loudly instead of silently returning null.
			if(c1.getName().equals(c2.getName()) && loader1 != loader2){
					throw new RuntimeException("Classes " + c1 + " and " + c2 + " match but have "
																		 + "classloaders " + loader1 + " and " + loader2);
			}
	}

	@Nullable
	@SuppressWarnings("Duplicates")
	private static JavaType findSupertype(JavaType instance, Class<?> wanted){
		checkClassLoaders(instance.rawClass, wanted);
		// Depth-first search that tries the whole superclass chain before any directly declared
		// interface. The first match found wins.
		if(instance.rawClass.equals(wanted)){
			return instance;
		} else {
			JavaType sup;
			if((sup = instance.getSuperclass()) != null){
				JavaType wanted_ = findSupertype(sup, wanted);
				if(wanted_ != null){
					return wanted_;
				}
			}
			for(JavaType javaType : instance.getInterfaces()){
				JavaType wanted_ = findSupertype(javaType, wanted);
				if(wanted_ != null){
					return wanted_;
				}
			}
			// Interfaces have no superclass, so a search for Object from an interface would
			// otherwise find nothing. For example, starting from List, no supertype has Object as
			// its raw class, so this constant is returned.
			if(wanted.equals(Object.class)){
				return OBJECT;
			}
		}
		return null;
	}

	@SuppressWarnings("Duplicates")
	@Nullable
	public final Field getField(String name){
		try {
			// A missing field is reported as null instead of an exception. Which classes are
			// searched is decided by ReflectionUtil.findDeclaredField.
			return ReflectionUtil.findDeclaredField(getRawClass(), name);
		} catch(NoSuchFieldException e){
			return null;
		}
	}

	@Nullable
	public final JavaType getFieldType(String name){
		Field field = getField(name);
		if(field == null)
			return null;
		return getFieldType(field);
	}

	public final JavaType getFieldType(Field field){
		// The field's generic type is resolved in the context of its declaring class as seen from
		// this type, so inherited fields pick up the subclass's arguments.
		return resolve(field.getDeclaringClass(), field.getGenericType());
	}

	public final JavaType resolve(java.lang.reflect.Type formalType){
		return resolve(getRawClass(), formalType);
	}

	private JavaType resolve(Class<?> declaringClass, java.lang.reflect.Type formalType){
		// The supertype walk is tried first. getSupertypeAs is a second attempt, and if neither
		// finds the declaring class, requireNonNull throws NullPointerException.
		JavaType declaringType = findSupertype(this, declaringClass);
		if(declaringType == null){
			declaringType = getSupertypeAs(declaringClass);
		}
		Objects.requireNonNull(declaringType);
		if(declaringType.typeMap != null){
			return declaringType.typeMap.resolve(formalType);
		}
		// Without bindings on the declaring type, type variables in the formal type are left for
		// VariableResolver.
		return new VariableResolver().resolve(formalType);
	}

	private void appendTypeArgs(StringBuilder builder, boolean useCanonical){
		Objects.requireNonNull(typeMap, "need a type map");
		JavaType[] types = typeMap.getArguments();
		builder.append('<');
		for(int i=0; i<types.length; i++){
			if(i != 0){
				builder.append(',');
			}
			// Canonical mode recurses into getCanonicalNameWithArgs, which throws for classes
			// without a canonical name. Plain mode uses toString, which includes wildcard
			// prefixes.
			builder.append(useCanonical ? types[i].getCanonicalNameWithArgs() : types[i].toString());
		}
		builder.append('>');
	}

	@Override
	public final String toString(){
		if(rawClass.isArray()){
			// For arrays only the component's text is used, so an array's own bound is not
			// printed.
			return componentType.toString() + "[]";
		} else {
			StringBuilder sb = new StringBuilder();
			if(bound == BoundKind.UpperBound)
				sb.append("? extends ");
			else if (bound == BoundKind.LowerBound)
                sb.append("? super ");
			// getName gives the binary name, so nested classes appear with '$' here, unlike the
			// canonical-name methods.
			sb.append(rawClass.getName());
			if(typeMap != null){
				appendTypeArgs(sb, false);
			}
			return sb.toString();
		}
	}

	public final String getCanonicalNameWithArgs(){
		if(rawClass.isArray()){
			return componentType.getCanonicalNameWithArgs() + "[]";
		} else {
			String clsName = rawClass.getCanonicalName();
			// Local and anonymous classes have no canonical name and are rejected with
			// IllegalArgumentException.
			if(clsName == null){
				throw new IllegalArgumentException("Class " + rawClass.getName() + " does not have " +
										"canonical name!");
			}
			if(typeMap == null){
				return clsName;
			}
			StringBuilder sb = new StringBuilder(clsName);
			appendTypeArgs(sb, true);
			return sb.toString();
		}
	}

	public final String getSimpleNameWithArgs(){
		String simpleName = rawClass.getSimpleName();
		if(typeMap == null){
			return simpleName;
		}
		StringBuilder builder = new StringBuilder(simpleName);
		appendTypeArgs(builder, true);
		return builder.toString();
	}

	public final String getSimpleName2(){
		return rawClass.getSimpleName();
	}

	public final String getName(){
		return rawClass.getName();
	}

	public final String getCanonicalName(){
		if(rawClass.isArray()){
			return componentType.getCanonicalName() + "[]";
		}
		return rawClass.getCanonicalName();
	}

	public final String getBinaryName(){
		if(rawClass.isArray()){
			// For arrays this is "[" followed by the component's ASM descriptor, which uses
			// slashes. For example, String[] gives "[Ljava/lang/String;", and an int[][] component
			// gives "[[I".
			return "[" + Type.getDescriptor(componentType.rawClass);
		} else {
			return rawClass.getName();
		}
	}

	public final void appendBinaryName(StringBuilder builder){
        builder.append(getBinaryName());
        // Arguments are appended recursively, with '<' before the first one and ',' before each
        // later one. Types without bindings append only their binary name.
        if(typeMap != null && typeMap.getArguments() != null && typeMap.getArguments().length != 0){
            char separator = '<';
            for(JavaType arg: typeMap.getArguments()){
                builder.append(separator);
                arg.appendBinaryName(builder);
                separator = ',';
            }
            builder.append('>');
        }
    }

	public final String getDescriptor(){
		return Type.getDescriptor(rawClass);
	}

	public final Pair<JavaType, Integer> splitArrayDepth(){
		JavaType pointer = this;
		int depth = 0;
		// For example, int[][] yields the pair (int, 2). A non-array type yields itself with depth
		// 0.
		while(pointer.isArray()){
			depth++;
			pointer = pointer.getComponentType();
		}
		return Pair.of(pointer, depth);
	}

	public final JavaType getElementType(){
		return splitArrayDepth().first;
	}

	public final JavaType getComponentOrElement(){
		// For a non-array type, getElementType returns this same instance, because the depth-0
		// split stops immediately.
		if(componentType == null){
			return getElementType();
		} else {
			return getComponentType();
		}
	}


	public final JavaType withoutBound(){
		// Returns the same instance when the type is already unbounded. Otherwise it copies every
		// field and clears only the bound.
		if(bound == BoundKind.None){
			return this;
		}
		return new JavaType(
						rawClass,
						typeMap,
						componentType,
						enclosingType,
						source,
						BoundKind.None
		);
	}

	@Override
	public final int hashCode(){
		// Uses the same three fields as equals. Bound, enclosing type and source are ignored by
		// both.
		return Objects.hash(rawClass, componentType, typeMap);
	}

	@Override
	public final boolean equals(Object obj){
		if(this == obj){
			return true;
		}
		if(!(obj instanceof JavaType)){
			return false;
		}
		JavaType other = (JavaType) obj;
		if(!Objects.equals(rawClass, other.rawClass)){
			return false;
		}
		if(!Objects.equals(componentType, other.componentType)){
			return false;
		}
		if(!Objects.equals(typeMap, other.typeMap)){
			return false;
		}
		return true;
	}


	private static boolean bindVariable(TypeVariable<?> typeVariable, java.lang.reflect.Type implType, Map<TypeVariable<?>, java.lang.reflect.Type> bindings) {
        // The first binding of a variable wins. Any later occurrence succeeds only if it is bound
        // to an equal type.
        if(bindings.containsKey(typeVariable)){
            return bindings.get(typeVariable).equals(implType);
        }
        bindings.put(typeVariable, implType);
        return true;
    }

    // Structurally matches impl against blindSide, binding type variables on the way.
    private static boolean unify(java.lang.reflect.Type impl, java.lang.reflect.Type blindSide, Map<TypeVariable<?>, java.lang.reflect.Type> bindings) {

        // Loops only to step through generic array components. Every other branch returns, either
        // directly or through recursion.
        while (true) {
            if (blindSide instanceof TypeVariable) {
                return bindVariable((TypeVariable<?>) blindSide, impl, bindings);
            }
            if (impl instanceof TypeVariable) {
                return bindVariable((TypeVariable<?>) impl, blindSide, bindings);
            }
            // A wildcard on either side matches without binding anything.
            if (impl instanceof WildcardType || blindSide instanceof WildcardType) {
                return true;
            }
            // Array classes are rewritten as GenericArrayType so that they meet the generic-array
            // branch below. These recursive calls start a fresh binding map.
            if (impl instanceof Class && ((Class<?>) impl).isArray()) {
                return unify(TypeUtils.genericArrayType(((Class<?>) impl).getComponentType()), blindSide);
            }
            if (blindSide instanceof Class && ((Class<?>) blindSide).isArray()) {
                return unify(impl, TypeUtils.genericArrayType(((Class<?>) blindSide).getComponentType()));
            }
            // A plain class matches a parameterized type only by its raw type, so type arguments
            // on the other side are ignored.
            if ((impl instanceof Class)) {
                if(blindSide instanceof ParameterizedType){
                    return impl.equals(((ParameterizedType) blindSide).getRawType());
                } else {
                    return impl.equals(blindSide);
                }
            }
            if (impl instanceof GenericArrayType) {
                if (!(blindSide instanceof GenericArrayType)) {
                    return false;
                }
                impl = ((GenericArrayType) impl).getGenericComponentType();
                blindSide = ((GenericArrayType) blindSide).getGenericComponentType();
                continue;
            }
            if (impl instanceof ParameterizedType) {
                if (blindSide instanceof Class){
                    return ((ParameterizedType) impl).getRawType().equals(blindSide);
                } else if (impl instanceof ParameterizedType && blindSide instanceof ParameterizedType) {
                    ParameterizedType pt1 = (ParameterizedType) impl,
                            pt2 = (ParameterizedType) blindSide;
                    // The loop assumes both argument lists have the same length, which holds when
                    // the raw types are equal.
                    if (!pt1.getRawType().equals(pt2.getRawType())) {
                        return false;
                    }
                    java.lang.reflect.Type[] types1 = pt1.getActualTypeArguments();
                    java.lang.reflect.Type[] types2 = pt2.getActualTypeArguments();
                    for(int
                        i1 = 0;
                        i1< types1.length;
                        i1++
                    ) {
                        // Arguments share one binding map, so a variable that appears twice must
                        // be bound to equal types.
                        if(!unify(types1[i1], types2[i1], bindings))
                            return false;
                    }
                    return true;
                }
                return false;
            }
            // Reached for Type implementations other than Class, ParameterizedType,
            // GenericArrayType, TypeVariable and WildcardType.
            throw new RuntimeException("Unhandled Type subclass");
        }
    }

    private static boolean hasTypeVariables(java.lang.reflect.Type type) {
        if(type instanceof TypeVariable) return true;
        if(type instanceof Class) return false;
        if(type instanceof ParameterizedType) {
            java.lang.reflect.Type[] typeArguments = ((ParameterizedType)type).getActualTypeArguments();
            for (java.lang.reflect.Type typeArgument : typeArguments) {
                if(hasTypeVariables(typeArgument)) {
                    return true;
                }
            }
            return false;
        }
        if(type instanceof WildcardType) {
            // Only the first implicit lower bound and the first implicit upper bound are
            // inspected. Any other kind of type, including generic array types, counts as free of
            // variables.
            return hasTypeVariables(TypeUtils.getImplicitLowerBounds((WildcardType)type)[0]) || hasTypeVariables(TypeUtils.getImplicitUpperBounds((WildcardType)type)[0]);
        }
        return false;
    }
	private static boolean unify(java.lang.reflect.Type impl, java.lang.reflect.Type blindSide) {
		// Under -ea, the matched side must be fully concrete, because bindings are recorded only
		// for variables.
		assert !hasTypeVariables(blindSide) : "Can't unify with type variables on matched type";
		return unify(impl, blindSide, new LinkedHashMap<TypeVariable<?>, java.lang.reflect.Type>());
	}

    public final boolean isAssignableFrom(Class<?> t) {
    	// Arrays are checked component-wise through the JavaType overload. A non-array class is
    	// never assignable to an array type.
    	if(rawClass.isArray() ) {
    		if ( t.isArray() ) {
    			boolean ok = componentType.isAssignableFrom(t.getComponentType() );
    			return ok;
    		}
    		return false;
		}
    	if(!rawClass.isAssignableFrom(t)) {
    		return false;
		}
    	if(!isParameterized()) {
    		return true;
		}

		// Maps this class's type parameters to their values as seen from t. Those values are often
		// t's own type variables.
		Map<java.lang.reflect.TypeVariable<?>, java.lang.reflect.Type> tvars = TypeUtils.getTypeArguments(t, rawClass);

        if (tvars.isEmpty()) {
            return false;
        }
        // For example, with this type as List of String and t as ArrayList, the map is List.E to
        // ArrayList.E. Unifying List of ArrayList.E against List of String binds ArrayList.E to
        // String and succeeds.
        return unify(TypeUtils.parameterize(rawClass, tvars), toReflectType());
    }

	@Nullable
	public final JavaType getSupertypeAs(Class<?> clazz){
		JavaType thisJavaType = this;
		// TypeUtils2 searches for clazz among the supertypes of this type's TypeTerm form. No
		// match gives null.
		TypeTerm match = TypeUtils2.asSupertype(clazz, TypeTerm.fromSpec(thisJavaType));
		if(match != null){
			return match.toSpec();
		}
		return null;
	}

	@Nullable
	public final JavaType getEnclosingType(){
		return this.enclosingType;
	}

	public final java.lang.reflect.Type toReflectType(){
        // A bounded instance becomes a WildcardType whose single bound is the unbounded form of
        // the same type.
        switch (bound){
            case None:
                break;
            case UpperBound:
                return
                        TypeUtils
                                .wildcardType()
                                .withUpperBounds(withoutBound().toReflectType())
                                .build();
            case LowerBound:
                return
                        TypeUtils
                                .wildcardType()
                                .withLowerBounds(withoutBound().toReflectType())
                                .build();

        }
		// Type arguments are converted recursively, while raw and non-generic types map to their
		// Class. Arrays also return their raw array Class.
		if(isParameterized()){
			java.lang.reflect.Type[] types =
					Arrays.stream(typeMap.getArguments())
							.map(JavaType::toReflectType)
							.toArray(java.lang.reflect.Type[]::new);
			return TypeUtils.parameterize(rawClass, types);
		} else {
			return rawClass;
		}
    }

	public final boolean hasGenericOwner(){
		JavaType pointer = this;
		// Walks outward until a class that declares type parameters is found. This type itself
		// counts when it is generic.
		while(pointer.rawClass.getTypeParameters().length <= 0){
			if(pointer.enclosingType == null)
				return false;
			pointer = pointer.enclosingType;
		}
		return true;
	}

	public final JavaType makeConcrete(){
        // Returns the same instance when there are no bindings or when no argument is a wildcard.
        if(typeMap == null){
            return this;
        } else if(Arrays.stream(typeMap.getArguments()).allMatch(
                (JavaType java) -> {
                    return java.bound == BoundKind.None;
                }
        )){
            return this;
        }
        assert(bound == BoundKind.None): "Can't concretise non-plain wildcard";
        // Only one level is stripped. For example, List of "? extends Number" becomes List of
        // Number, while a wildcard nested inside an argument stays.
        return new JavaType(
                rawClass,
                typeMap.mapArguments(JavaType::withoutBound),
                componentType,
                enclosingType,
                source,
                bound
        );
    }

    public final boolean hasWildcards(){
        if(isWildcard())
            return true;
        if(typeMap == null)
            return false;
	    // Recurses into arguments, so a wildcard at any depth counts.
	    return Arrays.stream(typeMap.getArguments()).anyMatch(JavaType::hasWildcards);
    }

    public final JavaType withoutWildcards(){
        if(!hasWildcards()){
            return this;
        }
        // Unlike makeConcrete, this strips wildcards at every depth and also clears this type's
        // own bound. For example, "? super" List of "? extends Integer" becomes List of Integer.
        TypeBindings bindings =
                typeMap == null ?
                        null     :
                        typeMap.mapArguments(JavaType::withoutWildcards);

        return new JavaType(rawClass, bindings, componentType, enclosingType, source,
                BoundKind.None);
    }


}
