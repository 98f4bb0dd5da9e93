/*
 * Runs a queue of HTTP requests as one composite request and lets a subclass react after each
 * step. Each step's status is copied onto this request, so its final status is that of the last
 * executed step.
 */
package ru.pelraro.auth.request;

import java.util.LinkedList;

import ru.pelraro.util.log.Log;

public abstract class SequentialRequest extends Request {
    private static final Log LOG = Log.forClass(SequentialRequest.class);
    private LinkedList<AbstractHttpRequest> requestList = new LinkedList();
    private AbstractHttpRequest lastExecutedRequest;

    public SequentialRequest() {
    }

    public void addRequest(AbstractHttpRequest request) {
        this.requestList.add(request);
    }

    public void removeAllRequests() {
        this.requestList.clear();
    }

    // Runs the queued requests in order and stops at the first one that does not return OK
    public void executeRequest() {
        // poll removes each request as it runs, so one call consumes the queue and a second call
        // does nothing unless requests are added again. An empty queue leaves the status
        // unchanged.
        for (AbstractHttpRequest httpRequest = this.requestList.poll(); httpRequest != null; httpRequest = this.requestList.poll()) {
            httpRequest.executeRequest();
            // Set before onRequestCompleted so the callback can already read it through
            // getLastExecutedRequest.
            this.lastExecutedRequest = httpRequest;
            this.onRequestCompleted(httpRequest);
            this.setStatusFromPrevious(httpRequest);
            // Clearing the queue is what ends the loop: the loop update polls again and gets null.
            if (httpRequest.getStatus() != Request.ResponseStatus.OK) {
                this.removeAllRequests();
                httpRequest = null;
            }
        }

    }

    protected void setStatusFromPrevious(AbstractHttpRequest request) {
        this.setStatus(request.getStatus());
    }

    public AbstractHttpRequest getLastExecutedRequest() {
        return this.lastExecutedRequest;
    }

    public abstract void onRequestCompleted(AbstractHttpRequest request);
}
