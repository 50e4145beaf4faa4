package b4j.udxlog_win;

// Stand-in for the B4XCollections library module, a library that no registry serves:
// the program names it only as a field type, so the class is empty.
public class b4xcollections {
}
