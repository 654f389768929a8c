package com.zalviren.tir.resolve;

import com.zalviren.tir.resolve.bind.TypeBindings;
import com.zalviren.tir.resolve.bind.TypeResolver;
import com.zalviren.tir.utils.ExecutableParamNames;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.reflect.TypeUtils;

/**
 * A resolved Java method or constructor.
 *
 * <p>
 * {@code ResolvedMember}s represent actual methods or constructors in the
 * context of a specific Java type, even if they are defined in a supertype.
 *
 * <p>
 * {@code ResolvedMember} has some extra functionality relative to
 * {@code java.lang.reflect.Executable}. In particular, it is able to resolve
 * type variables. This allows members of superclasses to be accessed as if
 * they were defined in the this class.
 */
public class ResolvedMember {

  private final Executable executable;
  private final ResolvedType ownerType;
  private final ResolvedType declaringType;
  private final TypeResolver resolver;
  private ResolvedType[] parameterTypes;
  private ResolvedType returnType;

  private ResolvedMember(
      ResolvedType ownerType, Executable executable, ResolvedType... typeArguments) {
    // Members of array types are not supported; the owner must be a class or interface type.
    assert !ownerType.isArray();
    // The owner must be the declaring class or a subtype of it, so getSupertype below finds the
    // declaring type.
    assert executable.getDeclaringClass().isAssignableFrom(ownerType.getRawClass());

    this.executable = executable;
    this.ownerType = ownerType;
    this.declaringType = ownerType.getSupertype(executable.getDeclaringClass());

    // Class-level bindings of the declaring type as seen from the owner; these are reused directly
    // when the executable has no type arguments of its own.
    TypeResolver bindings = declaringType.getBindings();
    if (typeArguments.length == 0) {
      this.resolver = bindings;
    } else if (bindings instanceof TypeBindings) {
      this.resolver = TypeBindings.create(executable, (TypeBindings) bindings, typeArguments);
    } else {
      // The declaring type's resolver is not a TypeBindings, so method arguments are bound with no
      // outer bindings and fall back to the default resolver.
      this.resolver = TypeBindings.create(executable, null, typeArguments);
    }

    // Parameter and return types are computed lazily on first access and cached.
    this.parameterTypes = null;
    this.returnType = null;

    // A constructor's result is its declaring type, so the return type is known up front and
    // getReturnType2 never resolves it.
    if (executable instanceof Constructor) {
      returnType = declaringType;
    }
  }

  /**
   * Creates a new member in the context of given owner type.
   *
   * <p>
   * As members can be inherited (because of superclassing), there is a
   * distinction to be made between the type that declares the real member and
   * the type that contains the member we're interested in.
   *
   * <p>
   * The given type arguments bind the type parameters of the executable itself.
   *
   * @param owner the context of the member
   * @param executable the java executable to resolve
   * @param typeArguments optional type arguments for the executable's own type parameters
   * @return a resolved member
   */
  public static ResolvedMember ofOwner(
      ResolvedType owner, Executable executable, ResolvedType... typeArguments) {
    return new ResolvedMember(owner, executable, typeArguments);
  }

  /**
   * Creates a new member in the context of a raw type.
   *
   * @param cls the declaring type
   * @param executable the java executable to resolve
   * @param typeArguments type arguments of the class followed by those of the executable
   * @return a resolved member
   */
  public static ResolvedMember ofClass(
      Class<?> cls, Executable executable, ResolvedType... typeArguments) {
    // Arguments are split by position; for a class Map<K,V> with method <T>, three arguments go as
    // two class arguments then one method argument.
    int ownerArgs = cls.getTypeParameters().length;
    assert ownerArgs + executable.getTypeParameters().length == typeArguments.length;

    ResolvedType owner;
    ResolvedType[] memberArgs;
    // A non-generic class takes all arguments as method arguments.
    if (ownerArgs == 0) {
      owner = ResolvedType.forClass(cls);
      memberArgs = typeArguments;
    } else {
      ResolvedType[] classArgs = Arrays.copyOfRange(typeArguments, 0, ownerArgs);
      memberArgs = Arrays.copyOfRange(typeArguments, ownerArgs, typeArguments.length);
      owner = ResolvedType.forClassWithArgs(cls, classArgs);
    }

    // An empty array is routed to the no-varargs overload so the constructor reuses the class
    // bindings unchanged.
    return memberArgs.length == 0
        ? ResolvedMember.ofOwner(owner, executable)
        : ResolvedMember.ofOwner(owner, executable, memberArgs);
  }

  /**
   * Creates a new member in the context of a declaring type.
   *
   * @param executable the java executable to resolve
   * @param typeArguments type arguments of the declaring class followed by those of the executable
   * @return a resolved member
   */
  public static ResolvedMember ofExecutable(Executable executable, ResolvedType... typeArguments) {
    return ofClass(executable.getDeclaringClass(), executable, typeArguments);
  }

  /**
   * Gets the declaring type of the member.
   *
   * <p>
   * The declaring type is the type in which the member was originally declared,
   * which doesn't necessarily match the owner type.
   *
   * @return the declaring type
   */
  public final ResolvedType getDeclaringType() {
    return declaringType;
  }

  /**
   * Gets the owner type of this member.
   *
   * @return The type in which this member was accessed.
   */
  public final ResolvedType getOwnerType() {
    return ownerType;
  }

  /**
   * Returns all parameter types of this method.
   *
   * <p>
   * Like the declared type arguments, these will be viewed through the context
   * of the owner type.
   *
   * @return the declared method parameter types
   */
  public final ResolvedType[] getParameterTypes() {
    // Resolved once and cached; later calls return the same array.
    if (parameterTypes == null) {
      TypeResolver bindings = resolver == null ? TypeResolver.defaultResolver() : resolver;
      Type[] parameterTypes = executable.getGenericParameterTypes();

      // Find the nearest enclosing class that is neither local nor anonymous.
      Class<?> enclosingClass = executable.getDeclaringClass().getEnclosingClass();
      // Local and anonymous classes are replaced by their superclass until a member or top-level
      // class is reached, giving the type used for the enclosing instance.
      while (enclosingClass != null
          && (enclosingClass.isLocalClass() || enclosingClass.isAnonymousClass())) {
        enclosingClass = enclosingClass.getSuperclass();
      }

      // The generic parameter types may lack the implicit enclosing instance parameter.
      if (parameterTypes.length < executable.getParameterCount()) {
        assert executable instanceof Constructor;
        assert enclosingClass != null;
        Type[] orig = parameterTypes;
        parameterTypes = new Type[1 + orig.length];
        parameterTypes[0] = enclosingClass;
        System.arraycopy(orig, 0, parameterTypes, 1, orig.length);
      }

      /*
       * For constructors of inner member classes of a generic class, the raw
       * enclosing instance parameter is parameterized with the type variables
       * of the enclosing class.
       */
      if (executable instanceof Constructor) {
        Class<?> declaringClass = executable.getDeclaringClass();
        // Only non-static member classes take an enclosing instance; static nested classes are
        // left alone.
        if (declaringClass.isMemberClass() && !Modifier.isStatic(declaringClass.getModifiers())) {
          if (enclosingClass.getTypeParameters().length != 0) {
            if (!(parameterTypes[0] instanceof ParameterizedType)) {
              // The array returned by reflection may have a narrower component type such as
              // Class[], which would reject a ParameterizedType store, so it is copied into a
              // Type[] first.
              if (!parameterTypes.getClass()
                  .getComponentType()
                  .isAssignableFrom(ParameterizedType.class)) {
                parameterTypes = Arrays.copyOf(parameterTypes, parameterTypes.length, Type[].class);
              }
              // For Outer<T>.Inner, the raw Outer parameter becomes Outer<T> so T is resolved
              // through the bindings.
              parameterTypes[0] =
                  TypeUtils.parameterize((Class<?>) parameterTypes[0], enclosingClass.getTypeParameters());
            }
          }
        }
      }

      // A fresh path set per call, so cycle detection starts empty for each parameter list.
      this.parameterTypes = bindings.resolveAll(parameterTypes, new HashSet<>());
    }

    return parameterTypes;
  }

  /**
   * Returns the return type of this method.
   *
   * <p>
   * The return type is viewed through context of the this type. Thus the type
   * parameters as seen from this type will be expanded.
   */
  public final ResolvedType getReturnType2() {
    if (returnType == null) {
      // Constructors already have returnType set in the constructor, so reaching here means this
      // is a method.
      assert (executable instanceof Method);
      TypeResolver typeResolver = resolver == null ? TypeResolver.defaultResolver() : resolver;
      // The annotated return type is used only to obtain its underlying generic type.
      returnType = typeResolver.resolve(executable.getAnnotatedReturnType().getType());
    }

    return returnType;
  }

  /** Gets the raw java.lang.reflect.Method or java.lang.reflect.Constructor */
  public final Executable getExecutable() {
    return executable;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(128);
    TypeVariable<?>[] tParams = executable.getTypeParameters();
    if (tParams.length != 0) {
      // A member with type parameters always needs a resolver to print their bindings.
      assert resolver != null;
      sb.append('<');
      for (int i = 0; i < tParams.length; i++) {
        if (i != 0) sb.append(',');
        sb.append(tParams[i]).append('=').append(resolver.resolve(tParams[i]).toString());
      }
      sb.append("> ");
    }

    if (!(executable instanceof Constructor)) {
      sb.append(getReturnType2().toString()).append(' ');
    }
    // Constructors print the owner type in place of a name and omit a return type.
    sb.append(executable instanceof Constructor ? ownerType : executable.getName());
    sb.append('(');
    ResolvedType[] params = getParameterTypes();
    for (int i = 0; i < params.length; i++) {
      if (i != 0) sb.append(", ");
      sb.append(params[i].toString());
    }
    sb.append(')');
    return sb.toString();
  }

  /**
   * Determines whether this member has type parameters.
   */
  public final boolean hasTypeParameters() {
    if (executable.getTypeParameters().length > 0) {
      return true;
    }
    return false;
  }

  /**
   * Returns the declared type arguments of this member.
   *
   * <p>
   * These type arguments are viewed through the context of the this type.
   */
  public final List<ResolvedType> getTypeParameters() {
    TypeVariable<?>[] tParams = executable.getTypeParameters();
    if (tParams.length == 0) {
      return Collections.emptyList();
    }
    assert resolver != null;
    return Arrays.stream(tParams).map(resolver::resolve).collect(Collectors.toList());
  }

  public final String getDescriptor() {
    return executable instanceof Constructor
        ? org.objectweb.asm.Type.getConstructorDescriptor((Constructor<?>) executable)
        : org.objectweb.asm.Type.getMethodDescriptor((Method) executable);
  }

  public final String getName() {
    return executable.getName();
  }

  /**
   * Builds a JVM-style reference such as Owner.name:(descriptors)V using erased reflection types,
   * with <init> for constructors.
   */
  public final String toJvmRef() {
    return String.format(
        "%s.%s:(%s)%s",
        declaringType.getBinaryName(),
        executable instanceof Method ? executable.getName() : "<init>",
        executable.getParameterTypes() != null
            ? Arrays.stream(executable.getParameterTypes())
                .map(ResolvedMember::descriptorOf)
                .collect(Collectors.joining())
            : "",
        executable instanceof Method ? descriptorOf(((Method) executable).getReturnType()) : "V");
  }

  private static String descriptorOf(Class<?> c) {
    // For array classes one '[' is prepended per dimension to the component type's descriptor.
    if (c.isArray()) return "[" + descriptorOf(c.getComponentType());
    ResolvedType type = ResolvedType.forRawClass(c);
    return type.getDescriptor();
  }

  public final boolean isStatic() {
    return Modifier.isStatic(executable.getModifiers());
  }

  public final boolean isConstructor() {
    return executable instanceof Constructor;
  }

  public final boolean isInstanceMethod() {
    return executable instanceof Method && !isStatic();
  }

  private boolean matchesSignature(Executable m) {
    if (!m.getName().equals(this.executable.getName())) return false;
    // Private methods are never overridden, so either side being private rules out a match.
    if (Modifier.isPrivate(this.executable.getModifiers()) || Modifier.isPrivate(m.getModifiers())) return false;
    if (this.executable.getParameterCount() != m.getParameterCount()) return false;
    if (this.executable.getTypeParameters().length != m.getTypeParameters().length) return false;
    return true;
  }

  private Stream<Executable> methodsInHierarchy(Class<?> subType) {
    if (subType == null) return Stream.empty();
    // Walks the superclass chain only; interface methods are not included.
    return Stream.concat(Stream.of(subType.getDeclaredMethods()), methodsInHierarchy(subType.getSuperclass()));
  }

  /**
   * Assumes a Method; only called on the method branch of findOverrides.
   */
  private static boolean isNotBridge(Executable file) {
    return !((Method) file).isBridge();
  }

  private ResolvedMember resolveIn(Executable m) {
    // Views the candidate from the owner type so its class variables bind as they do for this
    // member.
    ResolvedType owner = ownerType.getSupertype(m.getDeclaringClass());
    // Reuses this member's resolved method type arguments for the candidate, which matches because
    // counts were checked in matchesSignature.
    ResolvedType[] typeArgs = getTypeParameters().toArray(new ResolvedType[0]);
    return typeArgs == null || typeArgs.length == 0 ? ofOwner(owner, m) : ofOwner(owner, m, typeArgs);
  }

  private boolean boundsSatisfied(Executable m) {
    List<ResolvedType> typeParams = getTypeParameters();
    TypeVariable<?>[] bonded = this.executable.getTypeParameters();
    // Holds because both come from this executable's type parameters.
    assert bonded.length == typeParams.size();
    for (int i = 0; i < bonded.length; i++) {
      // Each resolved method type argument must be assignable to every bound of its parameter.
      for (Type bound : bonded[i].getBounds()) {
        Type argType = typeParams.get(i).getType();
        if (!TypeUtils.isAssignable(argType, bound)) {
          return false;
        }
      }
    }
    return true;
  }

  public final Stream<ResolvedMember> findOverrides(ResolvedType subType) {
    // A null subtype means searching from the declaring type.
    if (subType == null) subType = declaringType;
    Stream<Executable> result;
    if (executable instanceof Method) {
      declaringType.isAssignableFrom(subType);
      result = methodsInHierarchy(subType.getRawClass()).filter(ResolvedMember::isNotBridge);
    } else if (executable instanceof Constructor) {
      // constructors are never inherited
      assert subType.equals(declaringType);
      result = Stream.of(subType.getRawClass().getDeclaredConstructors());
    } else {
      result = Stream.empty();
    }
    // Candidates must match by name, arity and type-parameter count before resolution.
    return result
        .filter(this::matchesSignature)
        .filter(this::boundsSatisfied)
        .map(this::resolveIn)
        .filter(m -> {
          // keep members whose resolved parameter types match this member's
          for (int i = 0; i < m.getParameterTypes().length; i++) {
            if (!getParameterTypes()[i].equals(m.getParameterTypes()[i])) return false;
          }
          return true;
        });
  }

  public final TypeResolver getResolver() {
    // Falls back to the declaring type's bindings when no resolver was set.
    return resolver == null ? declaringType.getBindings() : resolver;
  }

  public final List<String> getParameterNames() {
    return ExecutableParamNames.readParamNames(executable);
  }

  public final boolean isVarArgs() {
    return executable.isVarArgs();
  }

  @Override
  public boolean equals(Object other) {
    if (this == other)
      return true;

    if (!(other instanceof ResolvedMember))
      return false;

    ResolvedMember that = (ResolvedMember) other;

    // Two members are equal only if they wrap the same executable under equal bindings; owner type
    // takes no part.
    return Objects.equals(this.executable, that.executable)
        && Objects.equals(this.resolver, that.resolver);
  }

  @Override
  public int hashCode() {
    return Objects.hash(executable, resolver);
  }
}
