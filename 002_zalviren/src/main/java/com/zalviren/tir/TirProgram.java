package com.zalviren.tir;

import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.expression.Expression;
import com.zalviren.tir.expression.Invocation;
import com.zalviren.tir.resolve.ResolvedMember;
import com.zalviren.tir.resolve.bind.TypeResolver2;
import com.zalviren.tir.utils.TirRewriter;
import com.zalviren.util.TirUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A representation of a TIR program, defined as an ordered list of steps
 * that contains an act invocation.
 */
public class TirProgram {

    /**
     * The ordered list of all the expressions in the TIR program, which
     * represent the in-scope local variables of the program.
     * An instruction may only have as operands earlier steps from this list;
     * a step may be referenced as the operand of more than one instruction.
     */
    private final List<Expression> steps;

    /**
     * The invocation that represents the act step.
     */
    private Invocation act;

    /**
     * The set of field declarations for the generated class.
     */
    private final SortedSet<FieldDeclaration> fields;

    /**
     * A set of annotations to place at class level (e.g. {@code @PowerMockIgnore}).
     */
    private final List<Annotation> classAnnotations;

    /**
     * A type resolver used to load classes and check types.
     */
    private final TypeResolver2 resolver;

    /**
     * The method under test.
     */
    private ResolvedMember mutType;

    /**
     * Creates a simple TIR program without any field declarations and no class
     * annotations; the method under test is the method of the act.
     * The list of steps must contain the act.
     *
     * @param steps    the ordered list of expressions for the program.
     * @param act      the 'mut' step of the junit test.
     * @param resolver the type resolver used to check the program
     *                 and provide class/member membership and subtype
     *                 relationships.
     */
    public TirProgram(List<Expression> steps, Invocation act, TypeResolver2 resolver) {
        // Fresh mutable collections are used, so fields can still be added to the new program.
        this(steps, act, new TreeSet<>(), new ArrayList<>(), act.getMethod(), resolver);
    }

    /**
     * Creates a TIR program at class level.
     *
     * @param steps            the ordered list of expressions for the program (the local variables).
     * @param act              the 'mut' step of the junit test.
     * @param fields           the set of field declarations for the program.
     * @param classAnnotations the set of class-level annotations.
     * @param resolver         the type resolver used to check the program
     *                         and provide class/member membership and subtype
     *                         relationships.
     * @param mutType          the type of the method-under-test
     */
    public TirProgram(List<Expression> steps, Invocation act, SortedSet<FieldDeclaration> fields,
                      List<Annotation> classAnnotations, ResolvedMember mutType, TypeResolver2 resolver) {
        assert steps != null;
        // The act may be null here, which allows building a program without an act; validate()
        // later rejects that.
        assert act == null || steps.contains(act);
        assert fields != null;
        assert classAnnotations != null;
        assert resolver != null;
        this.steps = steps;
        this.act = act;
        this.fields = fields;
        this.classAnnotations = classAnnotations;
        this.resolver = resolver;
        this.mutType = mutType;
    }

    /**
     * Returns the set of steps in the TIR program.
     */
    public final List<Expression> getSteps() {
        // Returns the list itself, not a copy; changing it changes the program and can break what
        // validate() checked.
        return steps;
    }

    /**
     * Returns the act invocation.
     */
    public final Invocation getAct() {
        return act;
    }

    /**
     * Finds the index of the act invocation in the array of steps.
     * assert act != null
     */
    public final int indexOfAct() {
        assert act != null;
        // Relies on equals, so if another step equals the act, the first matching index is
        // returned.
        return steps.indexOf(act);
    }

    /**
     * Returns a list view containing all the steps before the act of the program.
     */
    public final List<Expression> getStepsBeforeAct() {
        // A sublist view backed by the steps list; structural changes to the steps make the view
        // unusable. If the act is missing, index -1 makes subList throw.
        return steps.subList(0, indexOfAct());
    }

    /**
     * Returns a list view containing all the steps after the act of the program.
     */
    public final List<Expression> getStepsAfterAct() {
        return steps.subList(indexOfAct() + 1, steps.size());
    }

    /**
     * Returns the field declarations of the test class.
     */
    public final SortedSet<FieldDeclaration> getFields() {
        return fields;
    }

    /**
     * Returns the set of annotation at class level.
     */
    public final List<Annotation> getClassAnnotations() {
        return classAnnotations;
    }

    /**
     * Returns the method under test.
     */
    public final ResolvedMember getMutType() {
        return mutType;
    }

    /**
     * Returns the reference to the internal TypeResolver used for the TIR program.
     */
    public final TypeResolver2 getResolver() {
        return resolver;
    }

    /**
     * Returns a TirFactory with the fields of this program declared.
     */
    public final TirFactory toBuilder() {
        // Only field declarations are copied into the factory; steps, act, annotations and mutType
        // are not.
        TirFactory result = new TirFactory(resolver);
        for (FieldDeclaration fd : fields) {
            result.declareField(fd.getFieldType(), fd.getFieldName(), fd.getFieldAnnotations());
        }
        return result;
    }

    /**
     * Rebuilds the TirProgram with the provided list of steps.
     *
     * @param newSteps the new ordered list of instructions of the program.
     * @return a copy of this instance with the given list of steps.
     */
    public final TirProgram withSteps(List<Expression> newSteps) {
        // Neither copy is validated, and the new steps may no longer contain the act; the
        // constructor asserts this only when assertions are enabled.
        return new TirProgram(newSteps, act, fields, classAnnotations, mutType, resolver);
    }

    /**
     * Rebuilds the TirProgram with the given act instruction.
     *
     * @param newAct the new act instruction.
     * @return a copy of this instance with the given act instruction.
     */
    public final TirProgram withAct(Invocation newAct) {
        return new TirProgram(steps, newAct, fields, classAnnotations, newAct.getMethod(), resolver);
    }

    /**
     * Checks that this TIR program is well formed.
     *
     * @throws InvalidTirException if the TIR program is not valid.
     */
    public final void validate() {
        // Check existence of steps.
        if (steps == null) {
            throw new InvalidTirException(this, "'steps' section may not be null.");
        }
        // Check existence of act.
        if (act == null) {
            throw new InvalidTirException(this, "'act' step may not be null.");
        }
        // Uses equals, the same matching as indexOfAct, so an act that equals an existing step
        // counts as present.
        int indexOfAct = steps.indexOf(act);
        if (indexOfAct < 0) {
            throw new InvalidTirException(this, "Act is not present in the 'steps' section.");
        }
        // Mocking steps, which may not appear after the act.
        HashSet<ExpressionKind> stepsAfterAct = new HashSet<>(Arrays.asList(
                ExpressionKind.mockClass,
                ExpressionKind.mockDeferToSystemLoader,
                ExpressionKind.mockInstance,
                ExpressionKind.spyInstance,
                ExpressionKind.mockInstanceMethod,
                ExpressionKind.mockStaticMethod));

        // Check that there are no mocking steps following the act.
        for (int i = indexOfAct + 1; i < steps.size(); i++) {
            Expression step = steps.get(i);
            if (stepsAfterAct.contains(step.getOpcode())) {
                throw new InvalidTirException(
                        this,
                        "Step '" + step.getOpcode() + "' may not appear after 'act' step.");
            }
        }

        HashSet<String> ids = new HashSet<>();
        HashSet<Expression> seenSteps = new HashSet<>();

        // Check that all references in steps exist and that they are unique.
        for (Expression step : steps) {
            // Identities must be unique across the whole program, not just among neighbouring
            // steps.
            if (!ids.add(step.getIdentity())) {
                throw new InvalidTirException(this, "Duplicate step reference " + step.getIdentity());
            }
            seenSteps.add(step);
            // A step's own error is rethrown with this program attached, keeping the message but
            // not the original as the cause.
            try {
                step.validate();
            } catch (InvalidTirException iae) {
                throw new InvalidTirException(this, iae.getMessage());
            }
            for (Expression operand : step.getOperands()) {
                // Null operands are skipped as optional. Both checks are needed: the first matches
                // by identity, the second also requires the same object to appear earlier in the
                // list.
                if (operand != null && !ids.contains(operand.getIdentity())) {
                    throw new InvalidTirException(
                            this,
                            "Unknown operand step " + operand.getIdentity() + " in " + step.getIdentity());
                }
                // Check that all the operands come before the step.
                if (operand != null && !seenSteps.contains(operand)) {
                    throw new InvalidTirException(
                            this,
                            "Unknown operand step with reference " + operand.getIdentity() +
                                    " in step with reference " + step.getIdentity());
                }
            }
        }
    }

    /**
     * Rewrites this TIR program with a {@link TirRewriter.CopyVisitor}.
     *
     * @return the rewritten TIR program.
     */
    public final TirProgram optimize() {
        return TirRewriter.rewrite(this, new TirRewriter.CopyVisitor());
    }

    /**
     * Returns the string conversion of each inner member of this TIR program.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        final String lineSep = System.lineSeparator();
        final String indent = "  ";
        builder.append("== begin tir ==").append(lineSep);
        // Every entry is followed by a line separator and an indent, so the output keeps a
        // trailing indent before the next heading.
        if (!classAnnotations.isEmpty()) {
            builder.append("Class annotations:").append(lineSep).append(indent);
            for (Annotation ca : classAnnotations) {
                builder.append(ca).append(lineSep).append(indent);
            }
        }
        if (!fields.isEmpty()) {
            builder.append("Fields:").append(lineSep).append(indent);
            for (FieldDeclaration fd : fields) {
                builder.append(fd).append(lineSep).append(indent);
            }
        }
        if (act != null) {
            builder.append("Act:").append(lineSep).append(indent);
            builder.append(act).append(lineSep).append(indent);
        }
        builder.append("Steps:").append(lineSep);
        builder.append(TirUtil.joinExpressions(steps));
        builder.append(lineSep).append("== end tir ==");
        return builder.toString();
    }
}
