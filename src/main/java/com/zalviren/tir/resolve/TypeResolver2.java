package com.zalviren.tir.resolve;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ReflectionLookup;
import com.zalviren.util.ReflectionUtil;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.cover.isolation.loading.IsolatedLoader;
import com.zalviren.cover.sandbox.execution.LimitationExceptionUtil;
import com.zalviren.cover.sandbox.execution.UserCodeSecurityManager;
import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;
import org.objectweb.asm.signature.SignatureReader;
import org.objectweb.asm.signature.SignatureVisitor;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.JavaType.BoundKind;
import com.zalviren.tir.types.ResolvedExecutable;
import com.zalviren.tir.type.signature.WrapperSignatureReader;
import com.zalviren.tir.visit.SignatureTypeBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Builds {@link JavaType}s and resolved executables for classes loaded from a given class loader.
 */
public class TypeResolver2 {
  private static final Logger logger = Loggers.getLogger(TypeResolver2.class);
  private final ClassLoader classLoader;
  /**
   * Null means the Mockito lookup has not been tried yet; an empty Optional means it was tried and
   * is unavailable, so the lookup runs at most once per resolver.
   */
  @Nullable private Optional<MockitoProxy> mockitoProxy;

  public TypeResolver2() {
    // Without an explicit loader, classes are resolved through the loader that loaded this
    // resolver's own class.
    classLoader = getClass().getClassLoader();
  }

  public TypeResolver2(ClassLoader classLoader) {
    this.classLoader = Objects.requireNonNull(classLoader);
  }

  public final ClassLoader getClassLoader2() {
    return classLoader;
  }

  /**
   * Builds a JavaType representation of a generic type given a qualified class name and type
   * arguments. For example, to build {@code List<String>} we will pass {@code java.util.List} as
   * the class name and {@code String} as the type argument.
   *
   * @param className qualified class name of the generic type
   * @param typeArgs arguments to parameterize the generic type, can be null to indicate a raw generic type
   * @return the specified generic class type.
   */
  public final JavaType resolveGeneric(final String className, @Nullable List<JavaType> typeArgs) {
    // A null or empty argument list yields a raw type rather than a parameterized type with zero
    // arguments.
    if (typeArgs == null || typeArgs.isEmpty()) {
      return resolveClass(className);
    } else {
      Class<?> normalClass = loadClass(className);
      // For an array class name, the type arguments apply to the innermost component, so
      // "[Ljava.util.List;" with String gives List<String>[] rather than a parameterized array.
      if (normalClass.isArray()) {
        final String componentType = normalClass.getComponentType().getName();
        return arrayOf(resolveGeneric(componentType, typeArgs));
      }
      return JavaType.of(loadClass(className), toTypeArray(typeArgs));
    }
  }

  /**
   * Builds a JavaType representation of an inner generic type given a qualified class name, an
   * outer type and type arguments.
   *
   * @param className qualified class name of the generic type
   * @param outerType the enclosing type
   * @param typeArgs arguments to parameterize the generic type
   * @return type representing the qualified class and the specified type arguments
   */
  public final JavaType resolveGeneric(
      final String className, JavaType outerType, List<JavaType> typeArgs) {
    // No raw or array handling here; the class name must name the inner class itself, for example
    // an outer internal name joined to the simple name with '$'.
    return JavaType.of(loadClass(className), outerType, toTypeArray(typeArgs));
  }

  /**
   * Builds a JavaType representation from a class name.
   *
   * @param className name of the class
   * @return JavaType representing the specified class
   */
  public JavaType resolveClass(String className) {
    Class<?> normalClass = loadClass(className);
    // Arrays are rebuilt one dimension at a time, so "[[I" resolves to int, then int[], then
    // int[][].
    if (normalClass.isArray()) {
      final String componentType = normalClass.getComponentType().getName();
      return arrayOf(resolveClass(componentType));
    }
    return JavaType.ofRaw(loadClass(className));
  }

  /** Builds the array type whose component type is the given type. */
  public static JavaType arrayOf(final JavaType javaType) {
    return JavaType.copyOf(javaType);
  }

  /** Converts a list of types into an array of their raw classes */
  private static Class<?>[] toClasses(List<JavaType> typeList) {
    return typeList.stream().map(JavaType::getRawClass).toArray(Class[]::new);
  }

  private static ResolvedExecutable resolveConstructor(
      JavaType declaringType,
      Class<?>[] parameterTypes,
      @Nullable List<JavaType> typeArguments) {
    Constructor<?> constructor =
        ReflectionUtil.findDeclaredConstructor(declaringType.getRawClass(), parameterTypes);

    // Null and empty type arguments both give an empty array, so callers never see null.
    if (typeArguments == null || typeArguments.isEmpty()) {
      return ResolvedExecutable.of(declaringType, constructor, new JavaType[0]);
    }

    return ResolvedExecutable.of(declaringType, constructor, toTypeArray(typeArguments));
  }

  /** Builds a resolved constructor given a list of type arguments. */
  public final ResolvedExecutable resolveConstructor(
      JavaType declaringType,
      String methodDescriptor,
      @Nullable List<JavaType> methodResolvedTypes) {
    return resolveConstructor(
        declaringType,
        ReflectionLookup.parseParameterTypes(methodDescriptor, classLoader),
        methodResolvedTypes);
  }

  /** Builds a resolved constructor given a list of type arguments. */
  public final ResolvedExecutable resolveConstructor(
      JavaType declaringType, List<JavaType> parameterTypes, List<JavaType> methodResolvedTypes) {
    return resolveConstructor(declaringType, toClasses(parameterTypes), methodResolvedTypes);
  }

  private static ResolvedExecutable resolveMethod(
      JavaType declaringClass,
      String name,
      Class<?>[] parameterTypes,
      @Nullable List<JavaType> methodResolvedTypes) {

    // Only the raw classes take part in the lookup; generic parameters are matched by erasure.
    Method method = ReflectionUtil.findMethod(declaringClass.getRawClass(), name, parameterTypes);

    if (methodResolvedTypes == null || methodResolvedTypes.isEmpty()) {
      return ResolvedExecutable.of(declaringClass, method, new JavaType[0]);
    }

    return ResolvedExecutable.of(declaringClass, method, toTypeArray(methodResolvedTypes));
  }

  /** Builds a resolved method given a list of type arguments. */
  public final ResolvedExecutable resolveMethod(
      JavaType declaringType,
      String methodName,
      String methodDescriptor,
      @Nullable List<JavaType> methodResolvedTypes) {

    return resolveMethod(
        declaringType,
        methodName,
        ReflectionLookup.parseParameterTypes(methodDescriptor, classLoader),
        methodResolvedTypes);
  }

  /** Builds a resolved method given a list of type arguments. */
  public final ResolvedExecutable resolveMethod(
      JavaType javaType,
      String name,
      List<JavaType> parameterTypes,
      List<JavaType> methodResolvedTypes) {
    return resolveMethod(javaType, name, toClasses(parameterTypes), methodResolvedTypes);
  }

  /** returns the class for the given {@link ClassName} */
  public final Class<?> classOf(final ClassName classRef) {
    return loadClass(classRef.getQualifiedClassName());
  }

  public final Class<?> loadClass(String qualifiedClassName) {
    try {
      return ReflectionUtil.loadClassByName(qualifiedClassName, classLoader);
    } catch (ClassNotFoundException e) {
      // A missing class is reported as a BaseException whose diagnosis also reflects sandbox
      // violations seen so far, not as the checked ClassNotFoundException.
      throw new BaseException(LimitationExceptionUtil.diagnoseClassLoadingException(e,
          UserCodeSecurityManager.INSTANCE.getViolations()));
    }
  }

  private static JavaType[] toTypeArray(@Nullable List<JavaType> types) {
    return types == null ? new JavaType[0] : types.toArray(new JavaType[] {});
  }

  /** Builds the JavaType from java signature descriptor */
  public final JavaType parseSignature(String signature) {
    final List<JavaType> javaType = new LinkedList<>();
    final SignatureReader signatureReader = new SignatureReader(signature);
    // The builder reports each completed top-level type through the consumer; the first one
    // reported is taken as the signature's type.
    final SignatureVisitor visitor = new SignatureTypeBuilder(this, javaType::add);

    signatureReader.accept(visitor);

    // Throws IndexOutOfBoundsException if the signature produced no type, for example one made
    // only of a type variable, which the builder skips.
    return javaType.get(0);
  }

  /**
   * Generate a type reference from a type signature by reading it as the type argument
   * of a 'Wrapper' class signature.
   *
   * @param signature the type signature
   * @return the resolved type that the signature denotes
   */
  public final JavaType parseWrapperSignature(String signature) {
    final WrapperSignatureReader reader = new WrapperSignatureReader(this);
    // Wrapping gives a bare type argument such as "*" or "+Ljava/lang/String;" a class context the
    // ASM reader accepts.
    final String wrapperSignature = "LWrapper<" + signature + ">;";
    final SignatureReader sr = new SignatureReader(wrapperSignature);
    sr.accept(reader);
    // The result stays null when the wrapped signature produced no type argument; the check
    // applies only with assertions enabled.
    assert reader.getResult() != null;
    return reader.getResult();
  }

  /** Builds a new JavaType from an already resolved JavaType which include a bound. */
  public static JavaType withBound(BoundKind boundKind, final JavaType javaType) {
    return JavaType.withBound(boundKind, javaType);
  }

  public final Optional<MockitoProxy> getMockitoProxy() {
    if (mockitoProxy == null) {
      try {
        // Any BaseException while locating Mockito is cached as empty, so a later call does not
        // retry even if the cause was transient.
        mockitoProxy = IsolatedLoader.forClassLoader(classLoader).getMockitoProxy();
      } catch (BaseException exception) {
        // If Mockito is not available then just return empty.
        mockitoProxy = Optional.empty();
      }
    }
    return mockitoProxy;
  }
}
