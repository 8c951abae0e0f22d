/*
 * Wraps one call that sets the given Animator as the screen of the given Display, so the switch
 * can be run as a Runnable.
 */
package unnamed;

import multime.MultiME;

final class SetScreenTask implements Runnable {
  private Display display;
  private final Animator screen;

  SetScreenTask(Display display, Animator screen) {
    this.display = display;
    this.screen = screen;
  }

  public final void run() {
    display.setScreen(this.screen);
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
