import lombok.Builder;
import lombok.Value;

/**
 * What the splash screen shows: a header, a description and the progress of the current step.
 * A maxProgress that is not positive means the size of the step is unknown.
 */
@Value
@Builder
public class Status {
    /**
     * Lombok makes these private final fields with the getters SplashScreen calls.
     */
    String header;
    String description;
    long currentProgress;
    long maxProgress;
}
