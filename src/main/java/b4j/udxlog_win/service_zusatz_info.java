package b4j.udxlog_win;

/**
 * Module of the program that the first-commit modules name only as a field type.
 */
public class service_zusatz_info {
}
