/*
 * Holds one CompanyRecord fixed at construction; getCached always returns that same reference.
 */
package unnamed;

// A company record held in place of reading it again (CashDeskService.saveDocument).
class StatusCache {

    private final CompanyRecord cached;

    StatusCache(CompanyRecord cached) {
        this.cached = cached;
    }

    CompanyRecord getCached() {
        return cached;
    }
}
