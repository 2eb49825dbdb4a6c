/*
 * Resolves a key's toString through the given map, returning an empty string when the key is
 * absent.
 */
package unnamed;

import java.util.HashMap;

class NameLookup implements Lookup {

    final HashMap map;

    NameLookup(HashMap map) {
        this.map = map;
    }

    @Override 
    public String lookup(ProductRef2 key) {
        String val = (String)map.get(key.toString());
        return val != null ? val : "";
    }
}
