package com.zalviren.example;

/** The example's class under test: it greets a name that a directory looks up. */
public class Greeter {
    private final Directory directory;

    public Greeter(Directory directory) {
        this.directory = directory;
    }

    public String greet(int id) {
        // A null name from the directory yields "Hello, null!" through string concatenation.
        return "Hello, " + directory.nameOf(id) + "!";
    }

    /** The collaborator that the example's test mocks. */
    public interface Directory {
        String nameOf(int id);
    }
}
