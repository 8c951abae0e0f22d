/*
 * An element that finds its owning Animator by walking up its parents while they are ChildNodes.
 * It registers with that Animator on request and unregisters from it when removed.
 */
package unnamed;

import multime.MultiME;

/**
 * An Element that registers itself with the Animator found through its chain
 * of ChildNode parents, and unregisters itself from it when removed.
 */
public class ChildNode extends Element {

	static {
		MultiME.classLoaded("am");
	}
	
	public void registerWithContainer()
	{
		final Animator containerPanel = findContainer();
		
		if (containerPanel != null) {
			containerPanel.register(this);
		}
	}

    /**
     * Recursion stops at the first parent that is not a ChildNode. That parent is returned only if
     * it is an Animator; otherwise the result is null, including when there is no parent.
     */
    public final Animator findContainer()
    {
        Animator containerPanel = null;

        final Element parent = getParent();

        if (parent instanceof ChildNode) {
            containerPanel = ( (ChildNode) parent).findContainer();
        } else if (parent instanceof Animator) {
            containerPanel = (Animator)parent;
        }

        return containerPanel;
    }

    public final Element getRootNode()
    {
        return super.getRootNode();
    }

    protected void onRemoved()
    {
        final Animator containerPanel = findContainer();

        if (containerPanel != null) {
            containerPanel.unregister(this);
        }

        super.onRemoved();
    }
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("am");
	}
	public static void staticSuperCleaningRoutine() {
	}
}
