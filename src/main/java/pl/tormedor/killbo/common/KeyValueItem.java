/*
 * Pairs an int id with a display name; toString returns the name, so views that render items by
 * toString show the name.
 */
package pl.tormedor.killbo.common;

public class KeyValueItem {
    String name;
    int id;

    public KeyValueItem(final int key, final String value)
    {
        this.id = key;
        this.name = value;
    }

    public String getName()
    {
        return name;
    }

    public void setName(final String value) {
        this.name = value;
    }

    public int getID() {
        return this.id;
    }

    public void setID(final int key) {
        this.id = key;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
