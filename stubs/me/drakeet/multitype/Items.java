// Stand-in for MultiType 3 (me.drakeet.multitype.Items), which Maven Central does not serve
// (the 4.x on Central moved to com.drakeet.multitype and has no Items).
package me.drakeet.multitype;

import java.util.ArrayList;
import java.util.Collection;

/** The list of items a MultiTypeAdapter shows, of any registered classes. */
public class Items extends ArrayList<Object> {
    public Items() {
        super();
    }

    public Items(Collection<?> items) {
        super(items);
    }
}
