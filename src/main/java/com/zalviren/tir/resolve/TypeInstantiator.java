/*
 * Builds closed type terms for classes and executables from reflection data. resolveTypeArguments
 * first unifies a fresh variable with the class's generic term, using candidate classes from
 * CodeInformation, and falls back to a VariableResolver when unification has no solution.
 * resolveExecutable takes the type variables bound by the declaring type's supertype, infers the
 * executable's own type arguments from argument types through subtype constraints in
 * resolveArgumentTypes, and resolves whatever is left through a resolver. resolveOverloadedMethod
 * derives argument types from recorded runtime values, and instantiateSubclasses lists concrete
 * subtypes, using DefaultImplementations for JDK types and CodeInformation candidates in
 * basePackage otherwise. The constructor also passes its arguments to the static
 * SupertypeResolver.initialize.
 */
package com.zalviren.tir.resolve;

import com.zalviren.analysis.CodeInformation;
import com.zalviren.cover.commons.reflect.ClassHierarchy;
import com.zalviren.util.MethodSignature;
import com.zalviren.cover.commons.reflect.MemberReference;
import com.zalviren.cover.commons.reflect.ReflectionLookup;
import com.zalviren.cover.commons.reflect.TypeVariableLookup;
import com.zalviren.util.ReflectionUtil;
import com.zalviren.cover.commons.collect.SetCollectors;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.sandbox.execution.ForbiddenByPolicyException;
import com.zalviren.cover.sandbox.execution.LimitationExceptionUtil;
import com.zalviren.cover.sandbox.execution.UserCodeSecurityManager;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.TypeUtils2;
import com.zalviren.tir.constraint.ClassNameResolver;
import com.zalviren.tir.constraint.EqualityConstraint2;
import com.zalviren.tir.constraint.FreshTypeVariable;
import com.zalviren.tir.constraint.SubtypeConstraint2;
import com.zalviren.tir.constraint.Unifier2;
import com.zalviren.tir.typeterm.ArrayTypeTerm;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.RawTypeTerm;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import com.zalviren.tir.typeterm.TypeSubstitution;
import com.zalviren.tir.typeterm.TypeTerm;
import com.zalviren.tir.typeterm.TypeVariableTerm;

import java.lang.reflect.Executable;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Instantiates classes and executables with closed type arguments. Type unification is tried first; where it
 * yields no solution, a type map based approach is used instead.
 */
public class TypeInstantiator {
    private static final Logger LOGGER = Loggers.getLogger(TypeInstantiator.class);

    /**
     * Limits the packages in which instantiateSubclasses asks CodeInformation for subclass
     * candidates.
     */
    private final String basePackage;
    private final ClassLoader classLoader;
    /**
     * May be null, and resolveExecutableWithLoader passes null. instantiateSubclasses asserts that
     * it is set, and loadCandidateClasses calls it directly.
     */
    private final @Nullable CodeInformation codeInformation;

    public TypeInstantiator(String basePackage, ClassLoader classLoader, @Nullable CodeInformation userCodeInformation){
        this.basePackage = basePackage;
        this.classLoader = classLoader;
        this.codeInformation = userCodeInformation;
        SupertypeResolver.initialize(basePackage, classLoader, codeInformation);
    }

    /**
     * Finds closed type arguments for the given class. For inner classes, the enclosing class is instantiated as well.
     */
    public ClassTypeTerm resolveTypeArguments(Class<?> type) {
        // These checks run only when assertions are enabled. Without them, primitives and arrays
        // reach getTypeParameters and the unifier.
        assert !type.isPrimitive() : "Can't select type arguments for primitives";
        assert !type.isArray() : "Can't select type arguments for arrays";

        final ClassTypeTerm enclosing;
        final Class enclosingClass;

        // An enclosing instance type is resolved only for inner classes, meaning non-static ones,
        // with anonymous classes always included. The recursion walks outward until it reaches a
        // top-level or static nested class. For example, Outer<T>.Inner resolves Outer first and
        // carries that term as its enclosing type.
        if ((enclosingClass = ClassHierarchy.getEnclosingClass(type)) == null || (Modifier.isStatic(type.getModifiers()) && !type.isAnonymousClass())) {
            enclosing = null;
        } else {
            enclosing = resolveTypeArguments(enclosingClass);
        }

        TypeVariable[] typeParameters;
        // A class without type parameters of its own becomes a plain class term wrapped around the
        // resolved enclosing type. The withName text, with its %s, is the message used if that
        // term turns out not to be closed.
        if((typeParameters = type.getTypeParameters()).length == 0){
            return ClassTypeTerm.of(type, enclosing).withName("Trying to instantiate " + type + " which has no type parameters, enclosed in " + enclosing + " but the resulting type is not closed: %s");
        }
        // For each key the unifier asks about, candidate classes come from CodeInformation, scoped
        // by this class's type variable lookup. Their names are then mapped back into type terms
        // through the same class loader.
        Unifier2 unifier = new Unifier2(key -> loadCandidateClasses(key, TypeVariableLookup.forClass(type))
                .map(Class::getName)
                .flatMap(ClassNameResolver.forLoader(classLoader)));
        FreshTypeVariable<Class<?>> solutionVariable = new FreshTypeVariable<>();
        // The solution variable is constrained equal to the class's generic term, so its mapping
        // in a solution is the instantiated class.
        unifier.add(new EqualityConstraint2(new TypeVariableTerm(solutionVariable), TypeTerm.forClassTerm(type, false)));

        Optional<TypeSubstitution> solution;
        try {
            // In lenient solving, an empty Optional means no solution. A RuntimeException is
            // rethrown with describeClass output so that the failing hierarchy is visible.
            solution = unifier.solveLenient();
        } catch (RuntimeException e) {
            throw new RuntimeException("Failed to instantiate type parameters of " + describeClass(type) + " with enclosing class " + enclosing + " for solution variable " + solutionVariable , e);
        }

        if(solution.isPresent()){
            // The solution variable's mapping is cast to a class term, and normaliseArguments is
            // applied before the term is returned.
            ClassTypeTerm closedInstantiation = (ClassTypeTerm) solution.get().getMappings().get(solutionVariable);
            return TypeUtils2.normaliseArguments(closedInstantiation)
                    .withName("Trying to instantiate " + type + "; type unification yields " + solution.get() + " for solution variable " + solutionVariable + ", and the resulting type is not closed: %s");
        }

        // No argument types are passed to inferTypeArguments here, so each type parameter is
        // resolved only by the VariableResolver context.
        return ClassTypeTerm.of(type, enclosing, inferTypeArguments(new VariableResolver(), type))
                .withName("Trying to instantiate " + type + "; type unification fails, so we're falling back on type maps; the resulting type is not closed: %s");


    }

    /**
     * Candidate names that fail to load are printed and skipped, so the stream can be shorter than
     * the candidate set.
     */
    private Stream<Class<?>> loadCandidateClasses(String javaParserType, String qualifiedType) {
        Set<String> candidates = codeInformation.findCandidates(javaParserType, qualifiedType);

        List<Class<?>> classes = new ArrayList<>();
        for (String candidate : candidates) {
            try {
                classes.add(classLoader.loadClass(candidate));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return classes.stream();
    }

    /**
     * Returns the {@link Executable} instantiated with type arguments that compile against the given parameter types.
     */
    public final ResolvedExecutable resolveExecutable(TypeTerm declaringType, Executable executable, TypeTerm... arguments) {
        // Only assertions check the type, so with them disabled a non-class term fails at the cast
        // with a ClassCastException.
        assert declaringType instanceof ClassTypeTerm : "Declaring type should be a ClassTypeTerm";
        return resolveExecutable((ClassTypeTerm) declaringType, executable, arguments);
    }

    /**
     * Returns the {@link Executable} instantiated with type arguments that compile against the given parameter types.
     */
    private ResolvedExecutable resolveExecutable(final ClassTypeTerm declaringType, final Executable executable, final TypeTerm... parameterTypes) {
        Objects.requireNonNull(declaringType, "need a class type to resolve executable");
        Objects.requireNonNull(executable, "need an executable to resolve");
        // An empty parameterTypes array is allowed and means that no argument information is
        // available; resolveOverloadedMethod uses it that way as a fallback.
        assert parameterTypes.length == 0 || executable.getParameterCount() == parameterTypes.length : "Parameter count must equal number of argument types. Expecting " + executable.getParameterCount() + " but found " + parameterTypes.length + ": " + executable;

        TypeVariable<?>[] executableTypeParameters;
        // For a non-generic executable, the only class variables substituted are those that appear
        // directly as a parameter type and are bound by the declaring type. For example,
        // Map<String,Integer>.put(K,V) collects {K, V}, while a List<K> parameter contributes
        // nothing. The result carries no type arguments.
        if ((executableTypeParameters = executable.getTypeParameters()).length == 0) {
            return ResolvedExecutable.ofArray(
                executable,
                TypeUtils2.substituteVariables(
                    declaringType,
                    new LinkedHashSet<>(
                        Arrays.stream(executable.getParameters())
                            .map(p -> p.getAnnotatedType().getType())
                            .filter(TypeVariable.class::isInstance)
                            .map(type -> (TypeVariable<?>) type)
                            .filter(declaringType.getSubstitution().getMappings().keySet()::contains)
                            .distinct()
                            .collect(Collectors.toList())
                    )
                ),
                new TypeTerm[0]
            ).normalize();
        }

        // This views declaringType as the executable's declaring class, for example
        // ArrayList<String> as List<String> for a method declared on List. Its substitution
        // supplies the bindings, and an empty substitution is used when there is no such class
        // term.
        Optional<TypeTerm> executableSupertype = TypeUtils2.getSupertype(declaringType, executable.getDeclaringClass());
        final TypeSubstitution bindings =
            executableSupertype
                .filter(ClassTypeTerm.class::isInstance)
                .map(ClassTypeTerm.class::cast)
                .map(ClassTypeTerm::getSubstitution)
                .orElse(new TypeSubstitution());

        // Variables bound by the declaring type's supertype are taken from there; the rest are resolved as usual.
        final TypeTerm[] resolvedParameterTypes =
            inferTypeArguments(new TypeResolver() {

                // An anonymous resolver: variables bound by the supertype take precedence over the
                // VariableResolver fallback.
                @SuppressWarnings("ConstantConditions")
                private TypeResolver delegate;

                private TypeSubstitution substitution;

                {
                    // The fields are set in an instance initializer because an anonymous class
                    // cannot declare a constructor. The delegate is given this resolver as its
                    // argument.
                    delegate = new VariableResolver(this);
                    substitution = bindings;
                }


                @Override
                public final JavaType resolveVariable(TypeVariable<?> variable, Set<Type> checked) {
                    // A bound variable is answered from the bindings, for example E to String when
                    // resolving a method of List<String>. Any other variable, together with the
                    // set of types already checked, goes to the delegate.
                    if (substitution.getMappings().containsKey(variable)) {
                        return substitution.getMappings().get(variable).toSpec();
                    }
                    return delegate.resolveVariable(variable, checked);
                }
            }, executable, parameterTypes);

        // The receiver is the declaringType as given, not the supertype found above, and the
        // result is normalized before it is returned.
        final ResolvedExecutable resolvedExecutable = new ResolvedExecutable(executable, declaringType, Arrays.asList(resolvedParameterTypes));
        return resolvedExecutable.normalize();
    }

    public static ResolvedExecutable resolveExecutableWithLoader(
            final ClassLoader classLoader,
            final TypeTerm declaringType,
            final MethodSignature executableReference,
            final TypeTerm... parameterTypes
            ) {
        final Executable executable = executableReference.resolve(classLoader);
        // A one-off instantiator with a fixed package name and no code information. The signature
        // is first resolved to an Executable through the given loader.
        return new TypeInstantiator("com.zalviren.not.a.real.package", classLoader, null).resolveExecutable(declaringType, executable, parameterTypes);
    }

    /**
     * For a map-like return type whose first type argument is `Object`, that argument is replaced by `String`.
     */
    public static ResolvedExecutable normalizeMapArguments(ResolvedExecutable resolvedExecutable) {
        // This applies only when the return type's class is assignable to Map. For example, type
        // arguments [Object, Integer] become [String, Integer]. Only the first position is
        // changed, and only when it equals objectType exactly.
        if (resolvedExecutable.getReturnType().matches(Map.class::isAssignableFrom)) {
            List<TypeTerm> newList = new ArrayList<>(resolvedExecutable.getTypeArguments());
            if (newList.size() > 0 && Objects.equals(newList.get(0), TypeUtils2.objectType)) {
                newList.set(0, TypeUtils2.stringType);
                return new ResolvedExecutable(resolvedExecutable.getExecutable(), resolvedExecutable.getReceiverType(), newList).normalize();
            }
        }
        return resolvedExecutable;
    }

    public final ResolvedExecutable resolveConstructorOrMethod(
            TypeTerm declaringType,
            MemberReference memberReference,
            TypeTerm... parameterTypes
    ) {
        assert (declaringType instanceof ClassTypeTerm) : "Expected declaring type of executable to be a class, got " + declaringType;

        // The referenced parameter type names are loaded through this instantiator's loader so
        // that the executable can be looked up reflectively.
        Class<?>[] executableParameters = ReflectionLookup.resolveParameterTypes(
                memberReference.parameterTypes,
                classLoader
        );

        // The name "<init>" selects a declared constructor of the raw class; any other name is
        // looked up as a method with those parameter types.
        Executable executable = memberReference.name.equals("<init>") ?
                ReflectionUtil.findDeclaredConstructor(
                        ((ClassTypeTerm) declaringType).getRawClass(),
                        executableParameters
                ) : ReflectionUtil.findMethod(
                        ((ClassTypeTerm) declaringType).getRawClass(),
                        memberReference.name,
                        executableParameters
                );

        return resolveExecutable(declaringType, executable, parameterTypes);
    }

    /**
     * @param argumentTypes if not empty this implies resolution of an {@link Executable}; its type arguments are
     *                      then first inferred from these argument types.
     * @return the types to resolve {@link GenericDeclaration#getTypeParameters()} with: the inferred types where
     *         available, otherwise the types resolved by the given context.
     */
    private TypeTerm[] inferTypeArguments(final TypeResolver context, final GenericDeclaration typeDeclaration, final TypeTerm... argumentTypes) {

        TypeVariable<?>[] typeParameters;
        // One result slot per type parameter of the declaration. The assertion below means a
        // non-generic declaration must never reach this point.
        final TypeTerm[] resolvedTypeParameters = new TypeTerm[(typeParameters = typeDeclaration.getTypeParameters()).length];

        assert typeParameters.length > 0 : "Generic declarations need at least one type parameter";
        Objects.requireNonNull(context, "Need a context to resolve type parameters");

        Optional<TypeTerm[]> explicitTypeArguments = Optional.empty();
        // Argument types are given only when resolving an executable. If inference fails,
        // explicitTypeArguments stays empty and every slot falls back to the context.
        if (argumentTypes.length > 0) {
            assert typeDeclaration instanceof Executable : "Expected to instantiate an Executable, since argument types were given";
            explicitTypeArguments = resolveArgumentTypes(
                (Executable) typeDeclaration,
                argumentTypes
            );
        }

        for (int i = 0; i < resolvedTypeParameters.length; i++) {
            // An inferred type is used for a slot only when it is non-null. A null slot from
            // resolveArgumentTypes still falls back to the context, so inferred and resolved types
            // can be mixed within one result.
            if (explicitTypeArguments.isPresent() && explicitTypeArguments.get()[i] != null) {
                resolvedTypeParameters[i] =
                        explicitTypeArguments
                                .get()[i]
                                .checkClosedWith("Trying to instantiate generic declaration " + typeDeclaration + " with arguments " + Arrays.toString(argumentTypes) + " in context " + context + " for argument " + i + " yields non-closed provided type %s");
            } else {
                // The context resolves the type variable to a JavaType, which is then converted
                // back into a term and checked for being closed.
                final JavaType resolvedType = context.resolve(typeParameters[i]);
                resolvedTypeParameters[i] =
                        TypeTerm.fromSpec(resolvedType)
                        .checkClosedWith("Trying to instantiate generic declaration " + typeDeclaration + " with arguments " + Arrays.toString(argumentTypes) + " in context " + context + " for argument " + i + " yields non-closed inferred type %s");
            }
        }

        return resolvedTypeParameters;
    }

    private Optional<TypeTerm[]> resolveArgumentTypes(
        Executable executable,
        TypeTerm... argumentTypes
    ) {
        // Each non-null argument type must be a subtype of the declared generic parameter type,
        // and null arguments add no constraint. For example, a List<Integer> argument for a
        // List<T> parameter constrains T.
        Type[] parameterTypes = executable.getGenericParameterTypes();
        assert argumentTypes.length == parameterTypes.length : "number of argument and parameters should match";
        ArrayList constraints = new ArrayList<>();

        for (int i = 0; i < argumentTypes.length; i++) {
            if (argumentTypes[i] != null)
                constraints.add(
                    new SubtypeConstraint2(argumentTypes[i], TypeTerm.fromTypeUnchecked(parameterTypes[i]))
                );
        }

        // The bounds of the executable's own type variables are added as constraints, so a
        // parameter such as T extends Number also limits the solution.
        TypeUtils2.addTypeVariableBounds(constraints, Arrays.asList(executable.getTypeParameters()));

        Unifier2 unifier = new Unifier2(codeInformation, classLoader);
        unifier.addAll(constraints);
        // No solution makes the whole inference empty, and the caller then resolves every type
        // parameter from its context.
        Optional<TypeSubstitution> mleSolution = unifier.solveLenient();
        if (!mleSolution.isPresent()) {
            return Optional.empty();
        }

        TypeVariable<?>[] typeParameters = executable.getTypeParameters();
        TypeTerm[] result = new TypeTerm[typeParameters.length];
        for (int i = 0; i < typeParameters.length; i++) {
            // Applying the solution to a type variable yields its inferred argument, which must be
            // closed. A null result leaves that slot for the context to fill.
            TypeTerm typeArgument = mleSolution.get().apply(TypeTerm.fromTypeUnchecked(typeParameters[i]))
                    .checkClosedWith(
                            "Trying to resolve " + executable
                            + " with arguments " + Arrays.toString(argumentTypes)
                            + " fails for argument " + i + ": solution is " + mleSolution.get() + ", so the requested type is %s"
                    );
            // Type arguments cannot be primitive, so an inferred int, for example, becomes
            // Integer.
            result[i] = typeArgument == null ? null : TypeUtils2.boxPrimitive(typeArgument);
        }

        return Optional.of(result);
    }

    /**
     * Each inner list holds the argument values of one recorded call. Argument-based inference is
     * used only for generic methods that have at least one recorded call.
     */
    public final ResolvedExecutable resolveOverloadedMethod(TypeTerm receiver, Method method, List<List<Object>> positionalParameters) {
        ResolvedExecutable result;
        if (method.getTypeParameters().length != 0 && !positionalParameters.isEmpty()) {
            List<TypeTerm[]> argumentTypeLists =
                positionalParameters
                    .stream()
                    .map(positionalArgs -> {
                        // The argument types of one call; calls with an argument whose type can't be
                        // determined are skipped.

                        Type[] parameterTypes = method.getGenericParameterTypes();

                        assert parameterTypes.length == positionalArgs.size() : "Argument count must equal count of declared parameters";

                        List<TypeTerm> argumentTypesShared = new ArrayList<>();

                        for (int j = 0; j < positionalArgs.size(); j++) {
                            Object argument = positionalArgs.get(j);
                            Type parameterType = parameterTypes[j];
                            Optional<TypeTerm> typeOfArg;

                            // A null value is typed from its declared parameter, but only when
                            // that parameter is a plain Class. Otherwise the type is unknown and
                            // the call will be skipped.
                            if (argument == null) {
                                if (parameterType instanceof Class<?>) {
                                    typeOfArg = toTypeTerm((Class<?>) parameterType);
                                } else {
                                    typeOfArg = Optional.empty();
                                }
                            } else if (argument instanceof Class) {
                                Class<?> arg = (Class<?>) argument;
                                if (arg.isPrimitive()) {
                                    typeOfArg = Optional.empty(); // fail
                                } else if (arg.isArray()) {
                                    typeOfArg = Optional.of(new ClassTypeTerm(Class.class, new ArrayTypeTerm(TypeTerm.forClass(arg.getComponentType()))));
                                } else {
                                    typeOfArg = Optional.of(new ClassTypeTerm(Class.class, resolveTypeArguments((Class<?>) argument)));
                                }
                            } else {
                                // Other values are typed by their runtime class. toTypeTerm gives
                                // no type for generic classes, whose type arguments are not
                                // visible at runtime.
                                Class<?> aClass = argument.getClass();
                                typeOfArg = toTypeTerm(aClass);
                            }

                            typeOfArg.ifPresent(argumentTypesShared::add);
                        }

                        // Each argument adds at most one type, so equal sizes mean every argument
                        // of the call was typed.
                        if (positionalArgs.size() == argumentTypesShared.size()) {
                            return Optional.of(argumentTypesShared);
                        }

                        return Optional.<List<TypeTerm>>empty();
                    })
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(SetCollectors.toSet())
                    .stream()
                    .map(args -> args.toArray(new TypeTerm[]{}))
                    .collect(Collectors.toList());

            // Calls with equal argument types were already merged by the set. Each distinct list
            // is resolved, and equal results merge again.
            final Set<ResolvedExecutable> bead =
                argumentTypeLists.stream()
                    .map(parameters -> resolveExecutable(receiver, method, parameters))
                    .collect(SetCollectors.toSet());

            // A single agreeing result is used. If there are none or several, the method is
            // resolved with no argument types, leaving its type arguments to the default resolver.
            if (bead.size() == 0) {
                result = resolveExecutable(receiver, method);
            } else if (bead.size() == 1) {
                result = bead.iterator().next();
            } else {
                result = resolveExecutable(receiver, method);
            }

        } else {
            result = resolveExecutable(receiver, method);
        }
        return result;
    }

    /**
     * Array classes become array terms of their component, and non-generic classes are closed
     * through resolveTypeArguments. Generic classes give empty.
     */
    private Optional<TypeTerm> toTypeTerm(Class<?> clazz) {
        if (clazz.isArray()) {
            return Optional.of(new ArrayTypeTerm(TypeTerm.forClass(clazz.getComponentType())));
        } else if (clazz.getTypeParameters().length == 0) {
            return Optional.of(resolveTypeArguments(clazz));
        }
        return Optional.empty();
    }

    /**
     * Generates a stream of concrete {@link TypeTerm type terms} that are subtypes of the given generic type.
     */
    public final Stream<TypeTerm> instantiateSubclasses(final ClassTypeTerm type) {
        assert !type.isArrayTerm() : "Can't instantiate array subclass";
        assert  !type.getRawClass().isPrimitive() : "Can't instantiate primitive subclass";
        assert type.hasRawBound() : "Need a generic class to instantiate";
        assert codeInformation != null : "If calling instantiateGenericSubclass, userCodeInformation must not be null";

        // For Comparable, the first type argument is the compared type. A concrete target such as
        // Comparable<Integer> yields Integer, a generic abstract target is instantiated
        // recursively, and a non-generic abstract target fails.
        final TypeTerm[] arguments = type.arguments();
        final Class<?> rawClass = type.getRawClass();
        if (rawClass.equals(Comparable.class)) {
            if (type.hasRawBound()) {
                TypeTerm compareTarget = arguments[0];

                if (TypeUtils2.isAbstractOrInterface(compareTarget) && compareTarget.hasRawBound()) {
                    return instantiateSubclasses((ClassTypeTerm) compareTarget);
                } else if (TypeUtils2.isAbstractOrInterface(compareTarget)) {
                    throw new BaseException(new UnexpectedMessage(
                        "Can't instantiate interface " + compareTarget + " nested inside Comparable"
                    ));
                } else {
                    return Stream.of(compareTarget);
                }
            } else {
                // String serves as the Comparable
                return Stream.of(TypeUtils2.stringType);
            }
        } else {
            // A JDK default receives the requested arguments unchanged and in order, so
            // List<String> becomes ArrayList<String>. Failing to load that default throws a
            // diagnosed BaseException.
            Optional<String> defaultImplementation = DefaultImplementations.findDefault(rawClass.getName());
            if (defaultImplementation.isPresent()) {
                Class<?> candidate = loadClassOrFail(defaultImplementation.get(), false);
                return Stream.of(new ClassTypeTerm(candidate, arguments));
            }

            // CodeInformation candidates in basePackage are loaded lazily as the stream is
            // consumed. Candidates that cannot be loaded, null results from asSupertype, and
            // instantiations with a RawTypeTerm among their arguments are all dropped.
            final Set<BinaryName> candidates = codeInformation.findCandidatesInPackage(rawClass.getName(), basePackage);
            return candidates
                    .stream()
                    .map(clazz -> {
                        try {
                            if(!ReflectionLookup.isLoadable(clazz.className)){
                                return null;
                            }
                            // Loading with initialize=false keeps candidate static initializers
                            // from running during the search.
                            Class<?> c = Class.forName(clazz.className, false, classLoader);
                            TypeTerm typeTerm = TypeUtils2.asSupertype(c, type);
                            if (typeTerm == null || !typeTerm.hasRawBound() || !(Arrays.asList(typeTerm.arguments()).contains(RawTypeTerm.INSTANCE))) {
                                return typeTerm;
                            } else {
                                return null;
                            }
                        } catch (ClassNotFoundException | NoClassDefFoundError | ExceptionInInitializerError | TypeNotPresentException | ForbiddenByPolicyException e) {
                            return null;
                        } catch (IllegalArgumentException e) {

                            return null;
                        }
                    })
                    .filter(Objects::nonNull);
        }
    }

    /**
     * Loads the class without initializing it. Load and link failures are turned into a
     * BaseException, diagnosed together with the security manager's recorded violations.
     */
    private Class<?> loadClassOrFail(final String className, boolean shouldInitialize) {
        Class<?> clazz;
        try {
            clazz = Class.forName(className, false, classLoader);
        } catch (TypeNotPresentException | LinkageError | ClassNotFoundException e) {
            throw new BaseException(LimitationExceptionUtil.diagnoseClassLoadingException(e,
                                                                                          UserCodeSecurityManager.INSTANCE.getViolations()));
        }
        return clazz;
    }

    /**
     * Builds a readable hierarchy for error messages, for example "a.B<T> extends a.C implements
     * a.D, a.E". The superclass chain stops before Object, and the interfaces are the ones
     * returned by ReflectionLookup.getInterfaces.
     */
    private static String describeClass(final Class<?> clazz) {
        final StringBuilder name = new StringBuilder();
        name.append(clazz.getName());

        TypeVariable<? extends Class<?>>[] typeParameters;
        if ((typeParameters = clazz.getTypeParameters()).length > 0) {
            name.append("<");
            for (int i = 0; i < typeParameters.length; i++) {
                name.append(typeParameters[i].getName());
                if (i < typeParameters.length - 1) {
                    name.append(", ");
                }
            }
            name.append(">");
        }

        Class cc = clazz.getSuperclass();
        while (cc != null && !cc.equals(Object.class)) {
            name.append(" extends ").append(cc.getName());
            cc = cc.getSuperclass();
        }
        final List<Class<?>> interfaces = ReflectionLookup.getInterfaces(clazz);
        if (!interfaces.isEmpty()) {
            name.append(" implements ");
            for (int i = 0; i < interfaces.size(); i++) {
                name.append(interfaces.get(i).getName());
                if (i < interfaces.size() - 1) {
                    name.append(", ");
                }
            }
        }


        return name.toString();
    }
}
