package b4j.example;

// Stand-in for the CSSUtils library module, a library that no registry serves:
// the program names it only as a field type, so the class is empty.
public class cssutils {
}
