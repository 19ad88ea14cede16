package arc;

import java.util.Date;

/**
 * A date that knows its own precision and formats itself accordingly.
 */
public class DateValue extends Date {

    private final boolean hasTime;
    private final boolean hasSeconds;

    public DateValue(long millis, boolean hasTime, boolean hasSeconds) {
        super(millis);
        this.hasTime = hasTime;
        this.hasSeconds = hasSeconds;
    }

    /**
     * dd-MMM-yyyy, with HH:mm or HH:mm:ss when the value has a time.
     */
    @Override
    public String toString() {
        // The seconds flag is only consulted when the value has a time; a date-only value ignores
        // it.
        if (!hasTime) {
            return DateType.formatDate(this);
        }
        return hasSeconds ? DateType.formatDateTime(this) : DateType.formatDateTimeShort(this);
    }
}
