/*
 * Starts a background PromotionRequestWorker for one product on construction and lets the caller
 * block until the worker's response arrives or a timeout passes. The worker's response and error
 * fields are read by polling. getResult wraps this waiter in a WaiterResult, which reads response,
 * error and rewards from it.
 */
package unnamed;

class ResponseWaiter implements PendingRequest {
     PromotionResponse response;
     RuleException error;
    private LoyaltyService service;
     ProductRef2 request;
    private long startTime;
    private PromotionRequestWorker worker;
     DiscountSettings rewards;
    final LoyaltyTransaction owner;

    public ResponseWaiter(LoyaltyTransaction newOwner,ProductRef2 key,LoyaltyService s){
        owner = newOwner;
        response = null;
        error = null;
        service = null;
        worker = null;
        rewards = null;
        request = key;
        service = s;
        worker = new PromotionRequestWorker(this,s);
        Thread t = new Thread(worker);
        // Priority 4 is just below Thread.NORM_PRIORITY, which is 5.
        t.setPriority(4);
        t.start();
        // Recorded after the thread starts; the timeout is measured from this moment.
        startTime = System.currentTimeMillis();
    }

    @Override
    public void finish(){
        System.out.println("Wszystko koncze");
    }

    @Override
    public RequestResult getResult(){
        return new WaiterResult(this);
    }

    // polls the worker until it answers or the timeout passes
    @Override
    public void waitForResponse(long timeout) throws RuleException{
        // Sleeps 10 ms per pass. The timeout in milliseconds counts from construction, not from
        // this call, and interruptions are ignored so the loop continues.
        System.out.println("Czekam...." + timeout);
        boolean breakOut = false;
        while(!breakOut){
            try{
                Thread.sleep(10);
            }catch(InterruptedException e){
            }
            if (System.currentTimeMillis() >= startTime + timeout){
                breakOut = true;
                System.out.println("Czekam....skonczyl sie czas");
            }else if (worker.response != null){
                breakOut = true;
                System.out.println("Czekam....cos odebralem");
            }
        }
        response = worker.response;
        // A worker error takes precedence: it is wrapped, stored in error and thrown, even if a
        // response also arrived.
        if (worker.error != null){
            error = new RuleException(worker.error.getMessage(),worker.error);
            throw error;
        }
        // With no error and no response by the deadline, a RuleException is thrown.
        if (response == null)
            throw new RuleException("Brak odpowiedzi w okreslonym czasie");
    }

    @Override
    public boolean isPending(){
        return false;
    }
}
