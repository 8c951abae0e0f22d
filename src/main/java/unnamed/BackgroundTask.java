package unnamed;

import multime.MultiME;

/**
 * Wraps one Animator as a Runnable, so the display can run it on whichever thread is given this
 * task.
 */
final class BackgroundTask implements Runnable {
  private Display screen;
  private final Animator job;

  BackgroundTask(Display screen, Animator job) {
    this.screen = screen;
    this.job = job;
  }

  public final void run() {
    screen.setScreen(this.job);
  }

  static {
    MultiME.classLoaded("p");
  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("p");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
