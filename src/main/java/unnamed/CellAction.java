package unnamed;

import multime.MultiME;

/**
 * Defers a cell action for the given row and column to ScrollList, for example so it can run later
 * on another thread.
 */
final class CellAction implements Runnable
{
    private ScrollList owner;
    private final int rowIndex;
    private final int colIndex;

    static {
        MultiME.classLoaded("at");
    }
    
    CellAction(final ScrollList owner, final int rowIndex, final int colIndex) {
        this.owner = owner;
        this.rowIndex = rowIndex;
        this.colIndex = colIndex;
    }
    
    /**
     * Hands the row and column fixed at construction to ScrollList, on whatever thread runs this.
     */
    public final void run() {
        ScrollList.handleCell(this.owner, this.rowIndex, this.colIndex);
    }

    /**
     * Repeats the registration the static initializer makes.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("at");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
