package unnamed;

import java.util.ArrayList;

// The recipe links (component rows) read for a set of products.
public class RecipeLinkList extends ArrayList<DataRecord> {
}
