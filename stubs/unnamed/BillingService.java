package unnamed;

import com.al.pig.PigMIDlet;

/**
 * STAND-IN for the phone's billing service, which cannot be had here. It answers unpaid:
 * status stays 0 (1 would mean paid) and close(), the Buy key, changes nothing. Only a test's
 * own code may set status.
 */
public final class BillingService
{
    public int status = 0; // 1 = 已付费

    public final void start(PigMIDlet midlet)
    {
    }

    public final void shutdown()
    {
    }

    public final void close()
    {
    }
}
