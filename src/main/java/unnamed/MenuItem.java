package unnamed;

/**
 * A menu row: label, key, enabled flag, check mark (isSelected), an optional submenu, and the
 * MenuList that holds it.
 */
public class MenuItem extends Element {
	/**
	 * Set only through setMenu, which MenuList calls on insert and on removal.
	 */
	private String key;
	private MenuList menu;
	private MenuList submenu;
	private boolean enabled = true;

	public MenuItem(String label) {
		setLabel(label);
	}

	public MenuItem(String key, String label, MenuList submenu) {
		this.key = key;
		setLabel(label);
		setSubmenu(submenu);
	}

	public String getKey() {
		return key;
	}

	public MenuList getMenu() {
		return menu;
	}

	/**
	 * MenuList sets this when inserting the item and clears it on removal only when it still
	 * points at that list.
	 */
	final void setMenu(MenuList menu) {
		this.menu = menu;
	}

	public MenuList getSubmenu() {
		return submenu;
	}

	public void setSubmenu(MenuList submenu) {
		this.submenu = submenu;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * This is the same flag as isSelected, which MenuList draws as the check mark.
	 */
	public void setChecked(boolean checked) {
		setSelected(checked);
	}
}
