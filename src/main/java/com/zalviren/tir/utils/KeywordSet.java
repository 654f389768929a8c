/*
 * Holds a fixed table of Java reserved words, contextual words such as "record" and "var", the
 * underscore, and the literals true, false and null, and answers whether a string is exactly one
 * of them. The table is filled once when the class loads, and isKeyword only reads it afterwards.
 */
package com.zalviren.tir.utils;

import java.util.LinkedHashSet;
import java.util.Set;

public final class KeywordSet {
    /**
     * Filled only by the static initializer below; the insertion order kept by LinkedHashSet does
     * not affect any lookup.
     */
    private static final Set<String> KEYWORDS = new LinkedHashSet<>();

    static {
        KEYWORDS.add("abstract");
        KEYWORDS.add("assert");
        KEYWORDS.add("boolean");
        KEYWORDS.add("break");
        KEYWORDS.add("byte");
        KEYWORDS.add("case");
        KEYWORDS.add("catch");
        KEYWORDS.add("char");
        KEYWORDS.add("class");
        KEYWORDS.add("const");
        KEYWORDS.add("continue");
        KEYWORDS.add("default");
        KEYWORDS.add("do");
        KEYWORDS.add("double");
        KEYWORDS.add("else");
        KEYWORDS.add("enum");
        KEYWORDS.add("extends");
        KEYWORDS.add("final");
        KEYWORDS.add("finally");
        KEYWORDS.add("float");
        KEYWORDS.add("for");
        KEYWORDS.add("goto");
        KEYWORDS.add("if");
        KEYWORDS.add("implements");
        KEYWORDS.add("import");
        KEYWORDS.add("instanceof");
        KEYWORDS.add("int");
        KEYWORDS.add("interface");
        KEYWORDS.add("long");
        KEYWORDS.add("native");
        KEYWORDS.add("new");
        KEYWORDS.add("package");
        KEYWORDS.add("private");
        KEYWORDS.add("protected");
        KEYWORDS.add("public");
        KEYWORDS.add("return");
        KEYWORDS.add("short");
        KEYWORDS.add("static");
        KEYWORDS.add("strictfp");
        KEYWORDS.add("super");
        KEYWORDS.add("switch");
        KEYWORDS.add("synchronized");
        KEYWORDS.add("this");
        KEYWORDS.add("throw");
        KEYWORDS.add("throws");
        KEYWORDS.add("transient");
        KEYWORDS.add("try");
        KEYWORDS.add("void");
        KEYWORDS.add("volatile");
        KEYWORDS.add("while");
        KEYWORDS.add("_");

        // These contextual words count as keywords here even where Java would accept them as
        // identifiers, so "var" or "module" returns true.
        KEYWORDS.add("exports");
        KEYWORDS.add("module");
        KEYWORDS.add("non-sealed");
        KEYWORDS.add("open");
        KEYWORDS.add("opens");
        KEYWORDS.add("permits");
        KEYWORDS.add("provides");
        KEYWORDS.add("record");
        KEYWORDS.add("requires");
        KEYWORDS.add("sealed");
        KEYWORDS.add("to");
        KEYWORDS.add("transitive");
        KEYWORDS.add("uses");
        KEYWORDS.add("var");
        KEYWORDS.add("when");
        KEYWORDS.add("with");
        KEYWORDS.add("yield");

        // Literals
        KEYWORDS.add("true");
        KEYWORDS.add("false");
        KEYWORDS.add("null");
    }

    /**
     * The match is exact and case-sensitive: "Class" returns false while "class" returns true, and
     * null returns false because the set holds no null.
     */
    public static boolean isKeyword(String value) {
        return KEYWORDS.contains(value);
    }
}
