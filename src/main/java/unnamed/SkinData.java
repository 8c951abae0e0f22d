/*
 * Holds a skin's image array and integer values, and reports class "Z" to MultiME on class load
 * and from the clone hook.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class SkinData {
  public Image[] images;
  public int[] values;
  public int value;

  private SkinData()  {

  }

  public static void staticSuperCleaningRoutine() {

  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("Z");

  }

  static {
    MultiME.classLoaded("Z");

  }
}
