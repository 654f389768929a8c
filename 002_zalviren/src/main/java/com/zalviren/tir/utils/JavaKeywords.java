/*
 * Answers whether a word is in a fixed set of Java reserved words, filled once when the class is
 * initialised. Lookups are exact and case-sensitive.
 */
package com.zalviren.tir.utils;

import java.util.HashSet;

public final class JavaKeywords {
    /**
     * Filled only in the static initialiser and not changed afterwards, so calls to isKeyword only
     * read it.
     */
    private static final HashSet<String> KEYWORDS;
    static {
        KEYWORDS = new HashSet<>();
        KEYWORDS.add("abstract");
        KEYWORDS.add("assert");
        KEYWORDS.add("boolean");
        KEYWORDS.add("break");
        KEYWORDS.add("byte");
        KEYWORDS.add("case");
        KEYWORDS.add("catch");
        KEYWORDS.add("char");
        KEYWORDS.add("class");
        KEYWORDS.add("continue");
        KEYWORDS.add("default");
        KEYWORDS.add("do");
        KEYWORDS.add("double");
        KEYWORDS.add("else");
        KEYWORDS.add("enum");
        // Besides the reserved words, the set holds the module-declaration words exports, module
        // and requires, so isKeyword reports those as keywords as well.
        KEYWORDS.add("exports");
        KEYWORDS.add("extends");
        KEYWORDS.add("final");
        KEYWORDS.add("finally");
        KEYWORDS.add("float");
        KEYWORDS.add("for");
        KEYWORDS.add("if");
        KEYWORDS.add("implements");
        KEYWORDS.add("import");
        KEYWORDS.add("instanceof");
        KEYWORDS.add("int");
        KEYWORDS.add("interface");
        KEYWORDS.add("long");
        KEYWORDS.add("module");
        KEYWORDS.add("native");
        KEYWORDS.add("new");
        KEYWORDS.add("package");
        KEYWORDS.add("private");
        KEYWORDS.add("protected");
        KEYWORDS.add("public");
        KEYWORDS.add("requires");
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
    }

    /**
     * A HashSet lookup, constant time on average; a null word returns false rather than throwing.
     */
    public static boolean isKeyword(String word) {
        return KEYWORDS.contains(word);
    }
}
