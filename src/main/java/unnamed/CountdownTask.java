/*
 * A TimerTask that, each time it fires, hands its owner and the count captured at construction to
 * CountdownTimer.onTimer.
 */
package unnamed;

import java.util.TimerTask;

import multime.MultiME;

public final class CountdownTask extends TimerTask {

    public int count;
    private final CountdownTimer owner;

    static{
        MultiME.classLoaded("g");
    }

    public void run() {
        CountdownTimer.onTimer(this.owner, this.count);
    }

    public CountdownTask(CountdownTimer owner){
        this.owner = owner;
        // The count is taken once here, so every run passes the same snapshot.
        this.count = CountdownTimer.getCount(this.owner);
    }

    public static void staticClinitSuperClone(){
        MultiME.classLoaded("g");
    }

    public static void staticSuperCleaningRoutine(){}

}
