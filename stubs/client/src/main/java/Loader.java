import java.util.Arrays;

/**
 * Stand-in for the game client's Loader and for the launcher's Java agent: the agent marks the
 * JVM, and Loader prints its arguments and whether that mark is there.
 */
public class Loader {
    public static void premain(String agentArgs) {
        System.setProperty("vitality.agent", "attached");
    }

    public static void main(String[] args) {
        System.out.println("Loader args=" + Arrays.toString(args)
                + " agent=" + System.getProperty("vitality.agent", "missing"));
    }
}
