/*
 * Runs a background loop that keeps a SIP registration alive through the shared SIPProvider. Each
 * pass, about three seconds apart, it re-registers, publishes presence, sends a ping, or does
 * nothing. Other threads steer it through flags and interrupts. pauseRegistration and
 * resumeRegistration park and wake the loop on this object's monitor. delayStartRegistration makes
 * the next pass sleep first, and stopRegistration ends the loop and waits for the thread to exit.
 * Nothing is sent unless the "MobileDialer" preferences hold a non-empty username and password.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SIPRegistration extends Thread
{

    /**
     * Static, so every instance shares it. run sets it to 60 when it starts, so a value passed to
     * setRegistrationExpirationTime before start is overwritten.
     */
    public static int registrationExpirationTime;
    private boolean running = false;
    /**
     * Written by pause, resume and unPause on other threads while the loop reads it, hence
     * volatile. It starts true; run clears it.
     */
    private volatile boolean paused = true;
    /**
     * Milliseconds to sleep before the next pass. It is cleared only after an uninterrupted sleep,
     * so an interrupt during that sleep restarts the same full delay.
     */
    private int delayTime = 0;
    private SIPProvider sipProvider;
    /**
     * Set at the end of every pass, whether or not anything was sent. The throttle below keeps
     * passes at least 3000 ms apart from this time.
     */
    private long lastRegistrationSentTime = 0;
    private SharedPreferences pref = null;
    /**
     * Counts passes since the last periodic refresh. At 10 passes of roughly 3 s each, a
     * registered client re-registers about every 30 s.
     */
    private int sleepCount = 0;

    public SIPRegistration(SIPProvider sipProvider)
    {
        super("SIPRegistration");
        this.sipProvider = sipProvider;

        this.pref = sipProvider.getService().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    @Override
    public void run()
    {
        running = true;
        paused = false;
        registrationExpirationTime = 60;
        while(running)
        {
            if(delayTime > 0)
            {
                try
                {
                    sleep(delayTime);
                    delayTime = 0;
                }
                catch(InterruptedException e)
                {
                    // Going back to the loop test means a stop that arrives during the delay ends
                    // the thread instead of carrying on.
                    continue;
                }
            }

            // Only resumeRegistration's notify or an interrupt ends this wait. unPause clears the
            // flag without waking it. An interrupt (stop or delay) starts the pass again, sending nothing.
            if(paused)
            {
                Log.d("SIPRegistration", "pausing registration");
                synchronized (SIPRegistration.this)
                {
                    try
                    {
                        while(paused) // tested under the lock, or a resume just before would be missed
                        {
                            wait();
                        }
                    }
                    catch(InterruptedException e)
                    {
                        e.printStackTrace();
                        continue;
                    }
                }
            }

            try
            {


                sleepCount++;
                // Waits out the rest of the 3000 ms gap if an interrupt cut the previous sleep
                // short. For example, an interrupt 1000 ms after the last pass ended gives a
                // further 2000 ms sleep. A second interrupt here skips both the send and the
                // timestamp update.
                while(System.currentTimeMillis() - lastRegistrationSentTime < 3000)
                {
                    long sleepTime = 3000 - (System.currentTimeMillis() - lastRegistrationSentTime);
                    if(SIPProvider.DEBUG)
                    {
                        Log.w("SIPRegistration", "rescheduling registration send sleeptime " + sleepTime);
                    }

                    sleep(sleepTime);
                }
                // Without stored credentials the pass sends nothing, but it still updates the
                // timestamp and sleeps.
                if(pref.getString("username", "").length() > 0 && pref.getString("password", "").length() > 0)
                {
                    if(SIPProvider.DEBUG)
                    {
                        Log.d("SIPRegistration", "registration sending sleeptime " + 3000 + " and IM Available: " + SIPProvider.getStunInfo().IM);
                    }

                    // Registers when any of these holds: the count has reached 10 while
                    // registered, a registration is unanswered, the client is not registered, or
                    // IM is available but presence has not been published. Because a count of 10
                    // or more always leads to a send when credentials exist, the counter is reset
                    // every time it reaches 10.
                    if((sleepCount >= 10 && SIPProvider.registrationFlag) || (sipProvider.registrationUnrepliedCount > 0 || !SIPProvider.registrationFlag) || (SIPProvider.getStunInfo().IM && !SIPProvider.publishFlag))
                    {
                        if(SIPProvider.DEBUG)
                        {
                            Log.d("SIPRegistration", "sleepCount==" + sleepCount + " &&  SIPProvider.registrationFlag: " + SIPProvider.registrationFlag + " && sipProvider.registrationUnrepliedCount: " + sipProvider.registrationUnrepliedCount);
                        }

                        sipProvider.registration(registrationExpirationTime);
                        // Every registration is followed by a presence publish when IM is
                        // available, using the stored status and note.
                        if(SIPProvider.getStunInfo().IM)
                        {
                            sipProvider.publish(pref.getString("presence_status", ""), pref.getString("presence_note", ""));
                        }
                        if(sleepCount >= 10)
                        {
                            sleepCount = 0;
                        }

                    }
                    else if(SIPProvider.registrationFlag && SIPProvider.getStunInfo().enableSocialBypass == 1)
                    {
                        sipProvider.sendPingMessage();

                        if(SIPProvider.DEBUG)
                        {
                            Log.d("SIPRegistration", "SIPProvider.registrationFlag && SIPProvider.getStunInfo().enableSocialBypass==1");
                        }
                    }
                }
                lastRegistrationSentTime = System.currentTimeMillis();
                // If an interrupt lands here, it is only logged; the next pass's throttle makes up
                // the remaining time.
                sleep(3000);

            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * The interrupt wakes the loop from sleep or wait, and the loop then sees running is false.
     * join waits on this thread object's monitor and releases the lock meanwhile, so the loop can
     * re-enter its synchronized block to leave wait.
     */
    public synchronized void stopRegistration()
    {
        if(running)
        {
            running = false;
            interrupt();
            try
            {
                join();
                Log.d("SIPRegistration", getName() + " exited successully.");
            }
            catch(InterruptedException e)
            {
                Log.e("devtag", e.getMessage());
            }


        }
    }

    /**
     * If the thread is running, the interrupt cuts short its current sleep or pause wait, so the
     * next pass begins with this delay. Before start, the delay simply applies to the first pass.
     */
    public synchronized void delayStartRegistration(int time)
    {
        delayTime = time;
        if(running)
        {
            interrupt();
        }
    }

    /**
     * Takes effect at the next pass's pause check; a pass already past that check still sends.
     */
    public void pauseRegistration()
    {
        Log.v("SipRegistration", "Pausing registration");
        paused = true;
    }

    /**
     * The flag is cleared before notify, so the woken loop's while test sees false and exits.
     */
    public void resumeRegistration()
    {
        Log.v("SipRegistration", "Resuming registration");
        paused = false;
        synchronized (this)
        {

            notify();
        }

    }

    public void unPause()
    {
        Log.v("SipRegistration", "unPausing registration");
        paused = false;
    }

    /**
     * True only while the thread is alive, run has begun and not been stopped, and the loop is not
     * paused.
     */
    public boolean isRunning()
    {
        return (isAlive() && running && !paused);
    }

    public boolean isPaused()
    {
        return paused;
    }

    public void setRegistrationExpirationTime(int time)
    {
        registrationExpirationTime = time;
    }
}
