package com.zalviren.tir.resolve.bind;

import com.zalviren.cover.logging.LogUtils;
import com.zalviren.tir.resolve.ResolvedMember;
import com.zalviren.tir.resolve.ResolvedType;
import com.zalviren.tir.type.signature.SignatureBuilder;
import com.zalviren.tir.type.signature.WrapperSignatureReader;
import com.zalviren.util.MethodSignature;
import com.zalviren.util.ReflectionUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureReader;
import org.slf4j.Logger;

public class TypeFactory
{
  private static final Logger log = LogUtils.getLogger(TypeFactory.class);
  private final ClassLoader classLoader;
  
  public TypeFactory()
  {
    // The no-argument form resolves every class through the loader that loaded this factory.
    classLoader = getClass().getClassLoader();
  }

  public TypeFactory(ClassLoader cl)
  {
    // A null loader is rejected only when assertions are enabled; otherwise it is stored and class
    // loading fails later.
    assert cl != null;
    classLoader = cl;
  }

  public final ClassLoader getClassLoader()
  {
    return classLoader;
  }

  /**
   * Access class type reference.
   */
  public final ResolvedType parameterizedType(String baseName, List<ResolvedType> typeArguments)
  {
    // Create type reference from base type and arguments.
    if (typeArguments == null || typeArguments.isEmpty())
    {
      // Drop type arguments if empty...
      return classType(baseName);
    }
    else
    {
      // Convert parameterized arrays back to the correct representation...
      final Class<?> classForName = loadClass(baseName);
      // A parameterized array name such as "[Ljava.util.List;" is rebuilt as an array of the
      // parameterized component, so the type arguments attach to List rather than to the array
      // class.
      if (classForName.isArray())
      {
        // Array components can't be generic but the arguments still may be...
        return arrayOf(parameterizedType(
          classForName.getComponentType().getName(), typeArguments));
      }
      // The class is loaded a second time here, not taken from classForName.
      return ResolvedType.forClassWithArgs(loadClass(baseName), toArray(typeArguments));
    }
  }

  /**
   * Access non-static nested class type reference.
   */
  public final ResolvedType nestedType(
    String nestedTypeName, ResolvedType outerType, List<ResolvedType> typeArguments)
  {
    // An empty or null argument list reaches ResolvedType as null, because toArray maps both to
    // null.
    return ResolvedType.forClassWithEnclosing(
      loadClass(nestedTypeName), outerType, toArray(typeArguments));
  }

  /**
   * Access fully qualified class type reference.
   */
  public final ResolvedType classType(String name)
  {
    // Convert array classes back to the correct form...
    final Class<?> classForName = loadClass(name);
    // Array names recurse on the component, so "[[I" becomes arrayOf(arrayOf(int)) rather than a
    // raw array class.
    if (classForName.isArray())
    {
      return arrayOf(classType(classForName.getComponentType().getName()));
    }
    else
    {
      return ResolvedType.forRawClass(loadClass(name));
    }
  }

  /**
   * Construct array of element type.
   */
  public static ResolvedType arrayOf(ResolvedType component)
  {
    return ResolvedType.arrayOf(component);
  }

  /**
   * Fully resolve a signature.
   *
   * <p>If the signature references a generic context it is replaced by a  placeholder type
   * parameter.
   */
  public final ResolvedMember resolveSignature(MethodSignature ms)
  {
    // Resolve owner type.
    final ResolvedType owner = parameterizedType(ms.className, placeholderArgs(
      loadClass(ms.className)));
    final Class<?>[] argClasses = argumentClasses(ms.descriptor);
    final Executable method;
    // "<init>" is the descriptor name for constructors and is looked up among declared
    // constructors, not methods.
    if (ms.methodName.equals("<init>"))
    {
      method = ReflectionUtil.findDeclaredConstructor(owner.getRawClass(), argClasses);
    }
    else
    {
      method = ReflectionUtil.findMethod(owner.getRawClass(), ms.methodName, argClasses);
    }
    final ArrayList<ResolvedType> methodArgs = placeholderArgs(method);
    // A non-generic method gets no type arguments, rather than an empty array.
    if (methodArgs.isEmpty())
    {
      return ResolvedMember.ofOwner(owner, method);
    }
    else
    {
      return ResolvedMember.ofOwner(owner, method, toArray(methodArgs));
    }
  }

  /**
   * Generate placeholder type arguments for a generic declaration.
   */
  private ArrayList<ResolvedType> placeholderArgs(GenericDeclaration gd)
  {
    // There is one placeholder per declared type parameter; zero parameters give an empty list.
    final long count = gd.getTypeParameters().length;
    return (ArrayList) Stream.generate(() ->
    {
      // Use Object as placeholder type argument.
      return classType("java.lang.Object");
    }).limit(count).collect(Collectors.toList());
  }

  /**
   * Parse method descriptor and resolve the classes of its arguments.
   */
  private Class<?>[] argumentClasses(String desc)
  {
    // Only argument types are taken from the descriptor; the return type plays no part in the
    // lookup.
    final Type[] ats = Type.getMethodType(desc).getArgumentTypes();
    final Class<?>[] result = new Class<?>[ats.length];
    try
    {
      for (int k = 0; k != ats.length; ++k)
      {
        result[k] = ReflectionUtil.toClass(ats[k], classLoader);
      }
    }
    catch (ClassNotFoundException e)
    {
      // How to gracefully exit?
      throw new RuntimeException(
        "Unable to find class '" + e.getMessage() + ";", e);
    }
    return result;
  }

  /**
   * Access constructor reference.
   */
  public final ResolvedMember constructorOf(ResolvedType owner, String desc,
    List<ResolvedType> typeArguments)
  {
    // Resolve constructor type.
    final Class<?>[] argClasses = argumentClasses(desc);
    final Constructor<?> constructor = ReflectionUtil.findDeclaredConstructor(
      owner.getRawClass(), argClasses);
    // Resolve constructor type parameters...
    if (typeArguments == null || typeArguments.isEmpty())
    {
      return ResolvedMember.ofOwner(owner, constructor);
    }
    else
    {
      return ResolvedMember.ofOwner(owner, constructor, toArray(typeArguments));
    }
  }

  private static ResolvedMember resolveMethod(ResolvedType owner, String name, Class<?>[] argClasses,
    List<ResolvedType> typeArguments)
  {
    // Resolve method type.
    final Method method = ReflectionUtil.findMethod(owner.getRawClass(), name, argClasses);
    // Resolve method type parameters...
    if (typeArguments == null || typeArguments.isEmpty())
    {
      return ResolvedMember.ofOwner(owner, method);
    }
    else
    {
      return ResolvedMember.ofOwner(owner, method, toArray(typeArguments));
    }
  }

  /**
   * Access virtual method reference.
   */
  public final ResolvedMember methodFromDescriptor(ResolvedType owner, String name, String desc,
    List<ResolvedType> typeArguments)
  {
    final Class<?>[] argClasses = argumentClasses(desc);
    return resolveMethod(owner, name, argClasses, typeArguments);
  }

  /**
   * Access virtual method reference.
   */
  public final ResolvedMember methodFromTypes(ResolvedType owner, String name,
    List<ResolvedType> parameterTypes, List<ResolvedType> typeArguments)
  {
    // Generic parameter types are erased to raw classes before lookup, so overloads are matched by
    // erasure.
    final Class<?>[] argClasses = parameterTypes.stream().map(ResolvedType::getRawClass).
      toArray(Class<?>[]::new);
    return resolveMethod(owner, name, argClasses, typeArguments);
  }

  /**
   * Parse generic signature.
   */
  public final ResolvedType parseSignature(String signature)
  {
    // The builder reports each top-level type it completes; only the first one is returned, and an
    // empty result throws IndexOutOfBoundsException.
    List<ResolvedType> results = new LinkedList<>();
    SignatureReader sr = new SignatureReader(signature);
    sr.accept(new SignatureBuilder(this, results::add));
    return results.get(0);
  }

  /**
   * Generate a type reference from a type signature by reading it as the type argument
   * of a 'Wrapper' class signature.
   *
   * @param signature the type signature
   * @return the resolved type that the signature denotes
   */
  public final ResolvedType parseWrapperSignature(String signature)
  {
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

  /**
   * Produces the Object type with BoundKind#UpperBound.
   *
   * @return the constructed ResolvedType
   */
  public final ResolvedType objectWildcard()
  {
    // This is the unbounded wildcard "?", modelled as "? extends Object".
    return ResolvedType.withBoundKind(ResolvedType.BoundKind.UpperBound,
      ResolvedType.forClass(loadClass("java.lang.Object")));
  }

  /**
   * Produces a new type given a bound kind and a type.
   */
  public static ResolvedType withVariance(ResolvedType.BoundKind kind, ResolvedType type)
  {
    return ResolvedType.withBoundKind(kind, type);
  }

  /**
   * Load a class using the resolvers class loader.
   */
  private Class<?> loadClass(String name)
  {
    try
    {
      return ReflectionUtil.loadClassByName(name, classLoader);
    }
    catch (ClassNotFoundException e)
    {
      // How to gracefully exit?
      throw new RuntimeException("Unable to find class '" + name + "'", e);
    }
  }

  private static ResolvedType[] toArray(List<ResolvedType> elements)
  {
    if (elements == null || elements.isEmpty())
    {
      // Null rather than an empty array tells ResolvedType that no arguments are present.
      return null;
    }
    else
    {
      return elements.toArray(new ResolvedType[elements.size()]);
    }
  }

}
