/*
 * Drives the library from main: one builder assembles a mocked Directory, its stubbed answer,
 * Greeter's construction, the greet call and an equality assertion into a Tir. That Tir is
 * validated, printed, turned into JSON, loaded back and run. The resolver made first serves both
 * the builder's meta info and the loader.
 */
package com.zalviren.example;

import com.zalviren.tir.JSONDump;
import com.zalviren.tir.MetaInfo;
import com.zalviren.tir.Tir;
import com.zalviren.tir.TirBuilder;
import com.zalviren.tir.TirLoader;
import com.zalviren.tir.execute.ExecutionResult;
import com.zalviren.tir.execute.Executor;
import com.zalviren.tir.matchers.Invocation;
import com.zalviren.tir.matchers.answers.ImmediateMatcher;
import com.zalviren.tir.matchers.answers.ReturnAnswer;
import com.zalviren.tir.mock.MockInstanceStatement;
import com.zalviren.tir.mocking.Mocker;
import com.zalviren.tir.resolve.TypeResolver2;
import com.zalviren.tir.typeterm.ClassTypeTerm;
import com.zalviren.tir.typeterm.ResolvedExecutable;
import com.zalviren.tir.typeterm.TypeTerm;

import java.util.List;

/**
 * A caller's use of the library: build a test of Greeter.greet with a mocked Directory, validate,
 * print, write it as JSON, load it back and execute it.
 */
public final class Example {
    public static void main(String[] args) throws Exception {
        TypeResolver2 resolver = new TypeResolver2(Example.class.getClassLoader());
        ClassTypeTerm greeter = TypeTerm.forClassTerm(Greeter.class, false);
        ResolvedExecutable nameOf =
                ResolvedExecutable.forDeclaring(Greeter.Directory.class.getMethod("nameOf", int.class));

        TirBuilder b = TirBuilder.create(MetaInfo.create(resolver));
        MockInstanceStatement directory = b.mockInstance(TypeTerm.forClass(Greeter.Directory.class));
        // Stubs nameOf on the mock to return "Ada" for the argument 7, so greet(7) builds "Hello,
        // " + "Ada" + "!", the "Hello, Ada!" asserted below.
        b.mockInstanceMethodAnswer(nameOf, directory, List.of(new ImmediateMatcher(b.createInt(7))),
                new ReturnAnswer(b.stringLiteral("Ada")));
        Invocation subject = b.constructByDescriptor(
                greeter, "(Lcom/zalviren/example/Greeter$Directory;)V", directory);
        // The descriptor (I)Ljava/lang/String; matches greet(int) returning String, and it passes
        // the same 7 as the stub.
        Invocation act = b.invokeInstanceByDescriptor(
                greeter, "greet", "(I)Ljava/lang/String;", subject, b.createInt(7));
        b.assertEqualsWithoutDelta(b.stringLiteral("Hello, Ada!"), act, "greeting");
        Tir tir = b.buildFromActSteps(List.of(act));
        tir.validate();
        System.out.println(tir);

        String json = JSONDump.toJson(tir).toJSONString();
        System.out.println(json);

        Tir loaded = TirLoader.loadString(json, resolver);
        // Prints true when the JSON of the loaded Tir matches, character for character, the JSON
        // it was loaded from.
        System.out.println("loaded back, same JSON: " + json.equals(JSONDump.toJson(loaded).toJSONString()));

        // Runs the loaded copy rather than the built one, so the run works on what came back from
        // JSON.
        ExecutionResult result = Executor.execute(loaded, -1, Mocker.forClass(Greeter.class),
                Executor.RecordMode.FOR_ACT, false, false, false);
        System.out.println("succeeded: " + result.isSucceeded() + ", act returned: " + result.returnValue);
    }
}
