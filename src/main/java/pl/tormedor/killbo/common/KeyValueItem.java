package pl.tormedor.killbo.common;

/**
 * Pairs an int id with a display name.
 */
public class KeyValueItem {
    String TimeZone;
    int Tz;

    public KeyValueItem(final int key, final String value)
    {
        this.Tz = key;
        this.TimeZone = value;
    }

    public String getName()
    {
        return TimeZone;
    }

    public void setName(final String value) {
        this.TimeZone = value;
    }

    public int getID() {
        return this.Tz;
    }

    public void setID(final int key) {
        this.Tz = key;
    }

    /**
     * Returns the name, so widgets that render items through toString show it.
     */
    @Override
    public String toString()
    {
        return TimeZone;
    }
}
