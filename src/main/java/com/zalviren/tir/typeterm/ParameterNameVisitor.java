/*
 * Collects the parameter names of one executable while ASM walks that method's bytecode, writing
 * them into a list the caller owns, which must start empty. Names from the method's parameter
 * table go straight into that list. Local-variable names are gathered into slot-indexed positions,
 * and field writes to the owning class are recorded. ASM calls visitEnd last, so it alone picks
 * the result: local names are used only when the parameter table gave none, and then a setter's
 * single written field can override.
 */
package com.zalviren.tir.typeterm;

import com.zalviren.cover.commons.reflect.TypeVariableLookup;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import com.zalviren.tir.types.TypeUtils2;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

final class ParameterNameVisitor extends MethodVisitor {
  /**
   * Matches "set" followed by an uppercase letter: "setName" matches, "settle" does not.
   */
  private static final Pattern SETTER_PATTERN = Pattern.compile("set\\p{javaUpperCase}.*");
  private final ResolvedExecutable executable;
  private final String owner;
  private final List<String> parameterNames;
  /**
   * A set, so repeated writes to the same field count once toward the single-field setter check.
   */
  private final Set<String> fieldsWritten = new LinkedHashSet<>();
  // Parameter names read from the local variable table, indexed by parameter position.
  private final List<String> localNames = new ArrayList<>();
  // Maps local variable slots to parameter positions. Slots start at 0 for static
  // executables and at 1 otherwise; long and double parameters take two slots.
  private final Map<Integer, Integer> slotToIndex = new LinkedHashMap<>();

  ParameterNameVisitor(ResolvedExecutable executable, List<String> parameterNames) {
    super(Opcodes.ASM9);
    this.executable = executable;
    this.owner = TypeVariableLookup.internalName(executable.getReceiverType().getRawClass());
    this.parameterNames = parameterNames;
    assert parameterNames.isEmpty() : "Expected parameterNames to be empty instead of size "
                                      + parameterNames.size();

    boolean isStatic = (executable.getModifiers() & Modifier.STATIC) != 0;
    // Example: an instance method (long, int) maps slot 1 to index 0 and slot 3 to index 1.
    int slot = isStatic ? 0 : 1;
    int parameterIndex = 0;
    for (TypeTerm paramType : executable.getParameterTypes()) {
      localNames.add(null);
      slotToIndex.put(slot, parameterIndex);
      slot += TypeUtils2.longType.equals(paramType)
              || TypeUtils2.doubleType.equals(paramType)
              ? 2 : 1;
      ++parameterIndex;
    }
  }

  @Override
  public void visitParameter(String name, int access) {
    parameterNames.add(name);
  }

  @Override
  public void visitLocalVariable(
      String name, String desc, String signature, Label start, Label end, int index) {
    // The receiver slot and body locals have no mapped index and are ignored.
    Integer parameterIndex = slotToIndex.get(index);
    if (parameterIndex != null) {
      assert localNames.get(parameterIndex) == null
              : String.format(
              "Expected to visit parameter %d at most once",
              parameterIndex);
      localNames.set(parameterIndex, name);
    }
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
    if (opcode == Opcodes.PUTFIELD) {
      if (owner.equals(this.owner)) {
        fieldsWritten.add(name);
      }
    }
  }

  @Override
  public void visitEnd() {
    // A partially filled local table contributes nothing, leaving the list short, so the finder's
    // size check rejects it.
    if (parameterNames.isEmpty() && localNames.stream().noneMatch(Objects::isNull)) {
      parameterNames.addAll(localNames);
    }

    // Setter fallback applies only when there is exactly one parameter and exactly one field of
    // this owner is written.
    if (executable.getParameterTypes().length == 1
            && fieldsWritten.size() == 1
            && SETTER_PATTERN.matcher(executable.getName()).matches()) {
      if (parameterNames.isEmpty()) {
        parameterNames.addAll(fieldsWritten);
      } else if (parameterNames.get(0).equals("<set-?>")) {
        parameterNames.clear();
        parameterNames.addAll(fieldsWritten);
      }
    }
  }
}
