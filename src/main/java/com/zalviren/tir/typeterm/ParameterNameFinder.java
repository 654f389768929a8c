package com.zalviren.tir.typeterm;

import com.zalviren.cover.commons.reflect.TypeVariableLookup;
import com.zalviren.cover.utils.SuppressFBWarnings;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The {@code ParameterNameFinder} reads the byte-code of the receiver class to compile the
 * declared parameter names for a {@link ResolvedExecutable} in a {@link List}.
 *
 * <p>The names come from the method's parameter table, its local variable table or, for setters,
 * the single field the method writes.
 */
final class ParameterNameFinder extends ClassVisitor {

  private final ResolvedExecutable method;

  private final List<String> names;

  private final String methodName;

  private final String methodDescriptor;

  @SuppressFBWarnings(values = "NP_LOAD_OF_KNOWN_NULL_VALUE")
  @Nullable
  static List<String> readParameterNames(ResolvedExecutable method) {
    Class<?> definingClass = method.getReceiverType().getRawClass();
    String resource = TypeVariableLookup.resourceName(definingClass.getName());
    // Reads the receiver's class file as a resource; a missing resource or any read failure yields
    // null rather than an exception.
    try (InputStream in = definingClass.getClassLoader().getResourceAsStream(resource)) {
      if (in == null) {
        return null;
      }

      ArrayList<String> names = new ArrayList<>();
      final ClassVisitor visitor = new ParameterNameFinder(method, names);
      new ClassReader(in).accept(visitor, 0);
      // A partial list would mismatch positions, so fewer or extra names give null.
      if (names.size() != method.getParameterTypes().length) {
        // Not every parameter name could be read from the class file.
        return null;
      }
      return names;
    } catch (Exception e) {
      return null;
    }
  }

  private ParameterNameFinder(ResolvedExecutable method, ArrayList<String> names) {
    super(Opcodes.ASM9);
    this.method = method;
    this.names = names;
    // Constructors are named <init> in the class file; name and descriptor together select one
    // overload.
    this.methodName = method.isConstructor() ? "<init>" : method.getName();
    this.methodDescriptor = method.getDescriptor();
  }

  @Override
  public MethodVisitor visitMethod(
      int access, String name, String desc, String signature, String[] exceptions) {
    if (!name.equals(methodName) || !desc.equals(methodDescriptor)) {
      return null;
    }

    return new ParameterNameVisitor(method, names);
  }
}
