package net.obdalin.malbum;

/**
 * Base class from where jobs inherit, used for cancellation of threads.
 */
public class MJob {

    private volatile boolean _isRunning;
    private volatile boolean _wasCancelled;
    private volatile String _msg;
    private volatile int _progress;

    public MJob() {
        _isRunning = false;
        _wasCancelled = false;
        _progress = 0;
        _msg = "0%";
    }


    /**
     * This can be called on this job from MAlbum instance to cancel the operation.
     */
    public void cancel() {
        // Only sets a flag; a running job sees it when it polls getCancelled.
        _wasCancelled = true;
    }


    /**
     * Returns whether or not this job has been canceled.
     */
    protected boolean getCancelled() {
        return _wasCancelled;
    }


    public String getMessage() {
        return _msg;
    }


    /**
     * Should be called within the run of any implementations.
     */
    public void setMessage(String s) {
        _msg = s;
    }


    public int getProgress() {
        return _progress;
    }


    /**
     * Should be called within the run of any implementations.
     */
    public void setProgress(int p) {
        _progress = p;
    }


    public boolean isRunning() {
        return _isRunning;
    }


    protected void startJob() {
        _isRunning = true;
    }


    protected void stopJob() {
        _isRunning = false;
        // Also clears the flag, so callers read getCancelled before calling stopJob.
        _wasCancelled = false;
    }


}
