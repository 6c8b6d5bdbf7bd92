package core.data.model.base;

/** An item identified by an int key (SerialRange: a range of chapters under its key). */
public class KeyedItem {
    private final int key;

    public KeyedItem(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
