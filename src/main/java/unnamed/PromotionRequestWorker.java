/*
 * Runs one blocking request off the caller's thread and stores either the response or the caught
 * exception. Both fields are volatile, so the waiter's thread sees them once they are written.
 */
package unnamed;

// Asks the loyalty service for the promotions of the waiter's product; the answer or the failure is left for the waiter.
class PromotionRequestWorker implements Runnable {

    private final ResponseWaiter waiter;
    private final LoyaltyService service;
    volatile PromotionResponse response;
    volatile Exception error;

    PromotionRequestWorker(ResponseWaiter waiter, LoyaltyService service) {
        this.waiter = waiter;
        this.service = service;
    }

    @Override
    public void run() {
        try {
            // Only these two exception types are caught, and both end up in the single error
            // field.
            response = service.getPromotions(waiter.request);
        } catch (LoyaltyServiceException e) {
            error = e;
        } catch (LoyaltyRequestException e) {
            error = e;
        }
    }
}
