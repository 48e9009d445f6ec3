/**
 * The debug log.
 */
public class TraceLog {
    public static void trace(String line) {
        System.out.println(line);
    }
}
