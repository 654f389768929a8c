package com.zalviren.tir;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.logging.Loggers;
import com.zalviren.tir.expr.ExpressionKind;
import com.zalviren.tir.matchers.Invocation;
import com.zalviren.tir.matchers.Step;
import com.zalviren.tir.resolve.TypeResolver2;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import com.zalviren.tir.typeterm.TypeTerm;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;

/**
 * This class can load and parse a TIR program from a file or string and return
 * a validated Tir.
 */
public class TirLoader {

    private static final Logger log = Loggers.getLogger(TirLoader.class);

    /**
     * Load a TIR file with the given filename.
     * @param filename the name of the JSON containing the TIR.
     * @return a validated Tir representation of the input file.
     */
    @SneakyThrows
    public static Tir loadFile(String filename, TypeResolver2 resolver) {
        try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
            return parseReader(reader, resolver);
        }
    }

    /**
     * Load a TIR representation from the given string.
     * @param str a string containing a TIR program in JSON format.
     * @return a validated Tir representation of the input string.
     */
    public static Tir loadString(String str, TypeResolver2 resolver) {
        try {
            return parseReader(new StringReader(str), resolver);
        } catch (Error e) {
            throw new TirRuntimeException(e);
        }
    }

    /**
     * SneakyThrows lets the checked ParseException and IOException escape without being declared.
     */
    @SneakyThrows
    private static Tir parseReader(Reader reader, TypeResolver2 resolver) {
        JSONParser parser = new JSONParser();
        JSONObject obj = (JSONObject) parser.parse(reader);
        return buildTirProgram(obj, resolver);
    }

    private static Tir buildTirProgram(
        JSONObject obj, TypeResolver2 resolver) {
        HashMap<String, Step> stepMap = new HashMap<>();
        ArrayList<Step> steps  = new ArrayList<>();
        // Steps are loaded in file order and each one may only refer to ids registered before it,
        // so a step naming a later step fails to resolve its operand.
        for (Object step : (JSONArray)obj.get("steps")) {
            JSONObject stepObj = (JSONObject) step;
            String stepId = (String) stepObj.get("id");
            // Duplicate ids are caught here only when assertions are enabled; otherwise the later
            // step replaces the earlier one in the map, and validate() reports the duplicate
            // afterwards.
            assert !stepMap.containsKey(stepId);
            ExpressionKind kind = ExpressionKind.valueOf((String)stepObj.get("kind"));
            // The kind string must match an ExpressionKind constant exactly, or valueOf throws
            // IllegalArgumentException.
            Step expr = kind.loadStep(stepObj, stepMap, resolver);
            // The id is registered before the null check, but a null expression aborts the whole
            // load, so no later step can see that entry.
            stepMap.put(stepId, expr);
            if (expr != null) {
                steps.add(expr);
            } else
            {
                throw new TirException("Could not parse step " + step);
            }
        }

        // The act ids are looked up among the steps already loaded, so each must name a step from
        // the "steps" array; an unknown id logs an error and yields null.
        List<Invocation> act = loadSteps((JSONArray) obj.get("act"), stepMap).stream()
                .map(Invocation.class::cast).collect(Collectors.toList());

        assert act != null;

        // Missing "fields" or "classAnnotations" sections mean none; an empty sorted set is used
        // so the program type stays SortedSet.
        SortedSet<FieldDeclaration> fields = (obj.get("fields") == null) ?
                Collections.emptySortedSet() :
                parseFields((JSONArray) obj.get("fields"), resolver);

        List<Annotation2> clsAnnotations = (obj.get("classAnnotations") ==null) ?
                Collections.emptyList() :
                parseClassAnnotations((JSONArray)obj.get("classAnnotations"));

        // Without a "mutType" entry the method under test defaults to the method called by the
        // first act step.
        final ResolvedExecutable mutType = obj.get("mutType") == null ?
                act.get(0).getExecutable() :
                parseMethodCall((JSONObject) obj.get("mutType"), resolver);

        TirTestClass declarations = new TirTestClass();
        declarations.addFields(new ArrayList<>(fields));
        declarations.addAnnotations(clsAnnotations);
        final String baseClassName = (String) obj.get("baseClassName");
        if (baseClassName != null) {
            final int dot = baseClassName.lastIndexOf('.');
            declarations.setBaseClass(new ClassName(dot < 0 ? "" : baseClassName.substring(0, dot),
                    baseClassName.substring(dot + 1)));
        }
        Tir program = new Tir(declarations, steps, act, mutType, MetaInfo.create(resolver).update(meta -> meta
                .setExplicitAct(Boolean.TRUE.equals(obj.get("invarianceAsserted")))
                .setPartial(Boolean.TRUE.equals(obj.get("skeleton")))
                .setBeanName((String) obj.get("unitDescription"))));
        // The program is validated before it is returned, so callers only ever receive a checked
        // program; any TirException reaches the caller unchanged.
        program.validate();
        return program;
    }

    private static SortedSet<FieldDeclaration> parseFields(JSONArray arr, TypeResolver2 resolver) {
        // Fields are kept in a TreeSet, so their order comes from FieldDeclaration's ordering and
        // not the file, and fields that compare equal collapse into one.
        SortedSet<FieldDeclaration> result = new TreeSet<>();
        for (Object fdObj : arr) {
            JSONObject fOBj = (JSONObject) fdObj;
            JSONObject fTypename = (JSONObject)fOBj.get("fieldType");
            // Each "typeArguments" entry is one type level: the first holds the field type's own
            // arguments, the later ones its enclosing types', innermost first.
            JavaType fType = resolveClassType(
                    (String)fTypename.get("class"),
                    parseArgumentLists((JSONArray)fTypename.get("typeArguments"), resolver),
                    resolver);
            result.add(
                    new FieldDeclaration(
                            TypeTerm.fromSpec(fType),
                            (String)fOBj.get("fieldName"),
                            parseClassAnnotations((JSONArray) fOBj.get("fieldAnnotations"))));
        }
        return result;
    }

    private static List<Annotation2> parseClassAnnotations(JSONArray arr) {
        List<Annotation2> result = new ArrayList<>();
        for (Object annObj : arr) {
            final JSONObject jsonAnn = (JSONObject) annObj;
            result.add(parseAnnotation(jsonAnn));
        }
        return result;
    }

    private static Annotation2 parseAnnotation(JSONObject jsonAnn) {
        try {
            final AnnotationKind anno = AnnotationKind.valueOf((String) jsonAnn.get("tag"));
            Map<String, AnnotationValue> params = new HashMap<>();
            if (jsonAnn.containsKey("params")) {
                JSONObject annParams = (JSONObject) jsonAnn.get("params");
                for (Object key : annParams.keySet()) {
                    String k = (String) key;
                    params.put(k, convertParamValue(annParams.get(k)));
                }
            }
            return new Annotation2(anno, params);
        }
        catch (IllegalArgumentException iae) {
            // An unknown tag makes valueOf throw; it is rethrown with the offending tag in the
            // message.
            throw new TirException("Can't find annotation with tag " + jsonAnn.get("tag"), iae);
        }
    }

    private static AnnotationValue convertParamValue(Object val) {
        if (val instanceof JSONArray) {
            // Arrays are converted element by element, so nested arrays and class references
            // inside them become array values and class values.
            return new AnnotationValue.ArrayValue((List<AnnotationValue>) ((JSONArray) val).stream().map(TirLoader::convertParamValue).collect(Collectors.toList()));
        }
        if (val instanceof JSONObject) {
            JSONObject obj = (JSONObject) val;
            assert obj.containsKey("packageName");
            assert obj.containsKey("className");

            return new AnnotationValue.ClassValue(new ClassName(
                    (String) obj.get("packageName"),
                    (String) obj.get("className")));
        }
        // Any other JSON value is taken as a string; an enum constant is written by its name alone,
        // so it loads as a string value.
        return new AnnotationValue.StringValue((String) val);
    }

    /**
     * Load a JSON arrays of expression references and return a list of the corresponding
     * expressions.
     * @param params the JSON array containing references to the expressions.
     * @param stepMap the map containing the pairs (reference-id, expression).
     * @return a list containing the corresponding expressions.
     */
    public static List<Step> loadSteps(JSONArray params, HashMap<String, Step> stepMap) {
        final List<Step> result = new ArrayList<>();
        for (Object arg : params) {
            result.add(findStep(arg, stepMap));
        }
        return result;
    }

    public static JavaType resolveClassType(String className,
                                            List<List<JavaType>> typeArguments,
                                            TypeResolver2 resolver) {
        return resolveOwnerType(resolver.resolveClass(className), typeArguments, resolver);
    }

    public static ResolvedExecutable resolveMethodType(String className, String methodName,
                                                       List<List<JavaType>> typeArguments,
                                                       TypeResolver2 resolver) {
        // Level 0 of the type arguments belongs to the constructor itself and the rest to its
        // class; for example, with [[A],[B]] the constructor gets [A] and the class gets [B].
        return ResolvedExecutable.fromInvocation(resolver.resolveConstructor(
                resolveClassType(
                        className,
                        typeArguments.isEmpty() ?
                                Collections.emptyList() : typeArguments.subList(1, typeArguments.size()), resolver),
                methodName,
                typeArguments.isEmpty() ?
                        Collections.emptyList() :
                        typeArguments.get(0)));
    }

    public static ResolvedExecutable resolveMethodCall(String className, String methodName,
                                                       String signature, List<JavaType> typeArguments,
                                                       TypeResolver2 int_resolver,
                                                       TypeTerm mThis) {
        return ResolvedExecutable.fromInvocation(int_resolver.resolveMethod(
                mThis == null ?
                        resolveClassType(className, Collections.emptyList(), int_resolver) :
                        mThis.toSpec(),
                methodName,
                signature,
                typeArguments));
    }

    /**
     * Takes one argument list per nesting level, innermost first, and uses it up while walking
     * outward; enclosing types with no list left get empty arguments.
     */
    private static JavaType resolveOwnerType(JavaType owner, List<List<JavaType>> typeArguments, TypeResolver2 resolver) {
        if (owner.getEnclosingType() == null) {
            return resolver.resolveGeneric(owner.getBinaryName(), typeArguments.isEmpty() ? Collections.emptyList() : typeArguments.get(0));
        } else {
            return resolver.resolveGeneric(owner.getBinaryName(),
                    resolveOwnerType(owner.getEnclosingType(),
                            typeArguments.isEmpty() ?
                                    Collections.emptyList() : typeArguments.subList(1, typeArguments.size()),
                            resolver),
                    typeArguments.isEmpty() ? Collections.emptyList() : typeArguments.get(0));
        }
    }

    /**
     * Each string is resolved with parseWrapperSignature; an empty array returns a shared
     * immutable empty list.
     */
    private static List<JavaType> parseTypeNames(JSONArray jsonTypeArgs, TypeResolver2 resolver) {
        if (jsonTypeArgs.isEmpty()) {
            return Collections.emptyList();
        } else {
            ArrayList<JavaType> typeArguments = new ArrayList<>();
            for (Object jsonTypeArg : jsonTypeArgs) {
                typeArguments.add(resolver.parseWrapperSignature((String) jsonTypeArg));
            }
            return typeArguments;
        }
    }

    private static ResolvedExecutable parseMethodCall(JSONObject mutType, TypeResolver2 resolver) {
        final String className = (String) mutType.get("class");
        final String methodName = (String) mutType.get("name");
        final String signature = (String) mutType.get("descriptor");
        final List<List<JavaType>> typeArguments = parseArgumentLists((JSONArray) mutType.get("typeArguments"), resolver);
        // For constructors the descriptor is what gets passed as the method name to
        // resolveMethodType, which hands it on to resolveConstructor.
        if (methodName.equals("<init>")) {
            return resolveMethodType(className, signature, typeArguments, resolver);
        } else {
            // This parses the same "typeArguments" array a second time; level 0 goes to the method
            // and the rest to its owner class.
            final List<List<JavaType>> methodTypeArguments = parseArgumentLists((JSONArray) mutType.get("typeArguments"), resolver);
            return ResolvedExecutable.fromInvocation(resolver.resolveMethod(
                    resolveClassType((String) mutType.get("class"), methodTypeArguments.isEmpty() ?
                            Collections.emptyList() : methodTypeArguments.subList(1, methodTypeArguments.size()), resolver),
                                    (String)mutType.get("name"),
                    (String) mutType.get("descriptor"),
                    methodTypeArguments.isEmpty() ? Collections.emptyList() : methodTypeArguments.get(0)));
        }
    }

    public static List<List<JavaType>> parseArgumentLists(JSONArray jsonTypeArgs, TypeResolver2 resolver) {
        ArrayList<List<JavaType>> typeArguments = new ArrayList<>();
        for (Object jsonTypeArg : jsonTypeArgs) {
            typeArguments.add(parseTypeNames((JSONArray)((JSONObject) jsonTypeArg).get("arguments"), resolver));
        }
        return typeArguments;
    }

    public static List<JavaType> parseTypeList(JSONArray jsonTypeArgs, TypeResolver2 resolver) {
        return parseTypeNames(jsonTypeArgs, resolver);
    }

    /**
     * Given a reference step id and a map containing the pairs
     * (reference-id, expression), find the expression corresponding to it.
     * @param id the JSON object containing the reference id, or null.
     * @param stepMap the map containing the pairs (reference-id, expression).
     * @return the corresponding expression, or null.
     */
    public static Step findStep(Object id, HashMap<String, Step> stepMap) {
        // A null id simply finds nothing. When no step matches, an error is logged and the method
        // fails only if assertions are enabled; otherwise null is returned.
        Step expr = stepMap.get(id);
        if (expr == null) {
            log.error("Failed to find step for id '" + id + "'.");
            assert false;
        }
        return expr;
    }
}
