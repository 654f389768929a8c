/*
 * Turns a compiled class file into one extraction result per method, keyed by the method's class
 * name, name and descriptor. The class is parsed with ASM, its fields are registered on a shared
 * test class, and each method is replayed through a fresh builder and a stack simulator. A method
 * that fails with ExtractionException is recorded as a failed result with its instruction dump
 * rather than stopping the others.
 */
package com.zalviren.tir.extraction;

import com.zalviren.util.CommonUtil;
import com.zalviren.util.MethodSignature;
import com.zalviren.cover.logging.Loggers;
import org.eclipse.jdt.core.Flags;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.util.Textifier;
import org.objectweb.asm.util.TraceMethodVisitor;
import com.zalviren.tir.TirBuilder2;
import com.zalviren.tir.TirTestClass;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.resolve.TypeResolver2;
import com.zalviren.tir.typeterm.TypeTerm;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.WillNotClose;

import org.slf4j.Logger;

public class BlockExtractor {
  private static final Logger logger = Loggers.getLogger(BlockExtractor.class);

  private final TypeResolver2 context;

  public BlockExtractor(TypeResolver2 context) {
    this.context = context;
  }

  /**
   * The caller keeps ownership of the stream, which ClassReader reads in full here. Exceptions
   * other than ExtractionException thrown while resolving or simulating are not caught and leave
   * this method.
   */
  public final Map<MethodSignature, BlockExtraction> extract(
      @WillNotClose FileInputStream classFile) throws IOException {
    // Starts by reading the input class file into a class node ...
    final ClassReader reader = new ClassReader(classFile);
    final ClassNode clazz = new ClassNode();
    reader.accept(clazz, ClassReader.EXPAND_FRAMES);
    // Setup the test class
    final TirTestClass testClass = new TirTestClass();
    // Setup fields from ASM
    final List<FieldNode> fields = clazz.fields;
    for (final FieldNode field : fields) {
      // Prefers the generic signature so type arguments survive; a field without a generic type
      // has a null signature and falls back to its plain descriptor.
      final JavaType type = context.parseSignature(Optional.ofNullable(field.signature).orElse(field.desc));
      testClass.getOrCreateField(TypeTerm.fromSpec(type), field.name, Collections.emptyList());
    }
    // Extract methods one-by-one
    final List<MethodNode> methods = clazz.methods;
    // Insertion order keeps the results in class-file method order.
    final Map<MethodSignature, BlockExtraction> extractedMethods = new LinkedHashMap<>();
    for (final MethodNode method : methods) {
      final var ref = new MethodSignature(CommonUtil.toDottedName(clazz.name), method.name, method.desc);
      final var block = extractMethod(testClass, ref, method);
      extractedMethods.put(ref, block);
    }
    return extractedMethods;
  }

  private BlockExtraction extractMethod(
      TirTestClass testClass, MethodSignature ref, MethodNode method) {
    final var text = new Textifier();
    try {
      // Wraps in a StackSimulator
      var factory = TirBuilder2.create(context);
      factory.declareFieldsOf(testClass);
      // Instance methods hold the receiver in local slot 0, which the simulator maps to a this
      // expression instead of a parameter.
      var simulator = new StackSimulator(factory, ref, !Flags.isStatic(method.access));
      // Use TraceMethodVisitor to dump the method for debugging
      var trace = new TraceMethodVisitor(simulator, text);
      // Finally, visit the method to generate the nodes
      for (final AbstractInsnNode instruction : method.instructions) {
        // The trace forwards each instruction to the simulator and also records its text, so on
        // failure the dump covers the instructions visited so far.
        instruction.accept(trace);
      }
      // Produce the block extraction holding the result
      return new BlockExtraction(ref, factory, simulator.getSteps(), simulator.getReturnValue().orElse(null));
    } catch (final ExtractionException ex) {
      // There was an issue extracting the method
      text.getText().stream().map(Object::toString).forEach(ex::addInstruction);
      logger
          .debug("Failed to extract steps from {}\n{}", ref.getDisplayName(), ex.getInstructions(), ex);
      return new BlockExtraction(ref, ex);
    }
  }
}
