package pl.com.galnolix.pos72db;

/**
 * Row mapper giving the columns of the row as they are.
 */
class DbQueryOptions extends PassThroughMapper {

    DbQueryOptions() {
        super(null);
    }
}
