/*
 * Shows one vertical slider per equalizer band and keeps three things in step: each slider's
 * value, the working band levels in Config.presetBandLevels[0], and the shared EqualizerControl
 * held in the static equalizerControl field, which must be set before construction. The
 * constructor reads the band count and level range. setPresetSource must run before reload, which
 * builds each slider's frame from that source and pushes the "EQ" preset menu. Menu events (edit
 * toggle, flatten, preset pick, save, remove) and key presses then change levels.
 * Config.selectedPreset records the origin of the current levels: 0 for flat or manual, positive
 * for a built-in preset, negative for a custom slot.
 */
package unnamed;

import javax.microedition.amms.control.EffectControl;
import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.MultiME;

public final class EqualizerScreen extends ChildNode implements EventHandler, CommandListener, Animatable {
	/**
	 * Slider values are offsets from minBandLevel, so they run from 0 to the full level range;
	 * bandStep ends up as one 24th of that range and is the change per key press.
	 */
	private int minBandLevel = 0, maxBandLevel = 0, bandStep = 5, bandCount = 0;
	private int selectedBand = 0;
	private BandSlider[] bandSliders;
	private int topIconColor = 0, bottomIconColor = 0;
	private Image topIcon = null, bottomIcon = null;
	private Rect topIconData = null, bottomIconData = null;
	/**
	 * Typed as Object and cast at each use; if it is still null when the constructor runs, the
	 * call throws, the exception is logged, and bandCount stays 0 with bandSliders unset.
	 */
	public static Object equalizerControl;
	private FrameSource presetSource = null;

	static {
		MultiME.classLoaded("bm");
		equalizerControl = null;
	}

	public EqualizerScreen(String pid) {
		setTag(pid);
		try {
			final EqualizerControl equalizer = (EqualizerControl)equalizerControl;
			bandCount = equalizer.getNumberOfBands();
			minBandLevel = equalizer.getMinBandLevel();
			maxBandLevel = equalizer.getMaxBandLevel();
			bandStep = maxBandLevel - minBandLevel;
			bandSliders = new BandSlider[bandCount];
			for (int i = 0; i < bandSliders.length; i++) {
				bandSliders[i] = new BandSlider();
				bandSliders[i].setParent(this);
				bandSliders[i].setMax(bandStep);
				// Seeds each slider from the working levels, shifted by the minimum; a level of 0
				// with a minimum of -1200 puts the slider at 1200, mid-travel.
				bandSliders[i].setValue(Config.presetBandLevels[0][i] - minBandLevel);
			}
			bandStep /= 24;
		} catch (final Exception e) {
			Logger.log(e.getMessage(), false);
		}
	}
	
	public final FrameSource getPrimaryData() {
		return presetSource;
	}
	
	public final void reload() {
		// Load band and icon styles
		int sliderWidth = 0;
		if (presetSource != null) {
			if (presetSource.layoutFlags != null) {
				// extract icon layout settings
				sliderWidth = presetSource.layoutFlags[0];
			}
			if (presetSource.indices != null) {
				// extract colours
				if (presetSource.indices[0]!=null) bottomIconColor = presetSource.indices[0][0];
				if (presetSource.indices.length>4 && presetSource.indices[4] != null) {
					topIconColor = presetSource.indices[4][0];
				}
			}
			if (presetSource.imageSpecs != null) {
				if (presetSource.imageSpecs[0] != null) {
					// unpack icon of the selected band
					topIcon = presetSource.imageSpecs[0].loadImage();
					topIconData = presetSource.imageSpecs[0].getCrop();
					// An image spec with alpha marks the colour with bit 0x1000000, which reaches
					// the slider through setIconColor.
					if (presetSource.imageSpecs[0].getAlpha() > 0) topIconColor |= 0x1000000;
				}
				if (presetSource.imageSpecs.length > 1 && presetSource.imageSpecs[1] != null) {
					// unpack icon of the other bands
					bottomIcon = presetSource.imageSpecs[1].loadImage();
					bottomIconData = presetSource.imageSpecs[1].getCrop();
					if (presetSource.imageSpecs[1].getAlpha() > 0) bottomIconColor |= 0x1000000;
				}
			}
		}
		int columnWidth = sliderWidth * bandCount;
		// Sliders sit at both edges and the spare width is shared across the bandCount - 1 gaps,
		// rounded up. Example: width 176, sliderWidth 20, 5 bands: (176 - 100 + 3) / 4 = 19, so
		// the column is 39 and sliders start at 0, 39, 78, 117 and 156, the last ending at 176.
		columnWidth = sliderWidth + (getWidth() - columnWidth + bandCount - 2) / (bandCount - 1);
		// Create icons based on imported data
		for (int i = 0; i < bandSliders.length; i++) {
			final FrameSource frame = new FrameSource();
			frame.rects = new Rect[] { new Rect(i * columnWidth, 0, sliderWidth, getHeight()), null };
			if (bottomIcon != null) frame.images[0] = presetSource.imageSpecs[1];
			frame.colors = new int[][] { new int[4], presetSource.indices[0], presetSource.indices[1], new int[] { 0xFF000000, 0xFF000000, 0, 0 } };
			frame.imageSpecs = new ImageSpec[] { presetSource.imageSpecs[2], presetSource.imageSpecs[3] };
			frame.indices = new int[][] { presetSource.indices[2], presetSource.indices[3] };
			frame.layoutFlags = new int[] { Graphics.TOP | Graphics.HCENTER, 0 };
			bandSliders[i].setFrame(frame);
			Binder.bind(frame, bandSliders[i]);
			bandSliders[i].build();
		}
		// Update preset menu
		if (getParent() != null && App.names[3].equals(getParent().getTag())) {
			final MenuList menu = Presets.createMenu("EQ");
			menu.addListener(this);
			final CoverScreen screen = (CoverScreen)getParent();
			final Navigator parent = screen;
			screen.pushScreen(menu);
			if (parent.getCurrentScreen() == this) showSelectedBand();
		}
	}
	
	/**
	 * Drops the images only; slider frames stay, so reload must run again to get the icons back.
	 */
	public final void release() {
		setImage((Image)null);
		topIcon = null;
		bottomIcon = null;
	}

	final public void setPresetSource(final FrameSource presetSource) {
		this.presetSource = presetSource;
	}
	
	protected final void paintContent(final Painter g) {
		super.paintContent(g);
		// draw equaliser bands
		final int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		// draw each band slider in its own area
		for (int i = 0; i < bandSliders.length; i++) {
			// Each slider paints in its own coordinates: shift to its origin, clip to its size,
			// paint, then shift back.
			g.translate(bandSliders[i].getX(), bandSliders[i].getY());
			g.setClip(0, 0, bandSliders[i].getWidth(), bandSliders[i].getHeight());
			bandSliders[i].paintContent(g);
			g.translate(-bandSliders[i].getX(), -bandSliders[i].getY());
			// The outer clip is restored each time so the next slider is not clipped to the
			// previous one's area.
			g.restoreClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	/**
	 * The selected band takes the top icon and colour, and the others keep the bottom ones;
	 * hideSelectedBand reverses this before the selection moves.
	 */
	protected final void showSelectedBand() {
		bandSliders[selectedBand].setIcon(topIcon);
		bandSliders[selectedBand].setIconData(topIconData);
		bandSliders[selectedBand].setIconColor(topIconColor);
		registerWithContainer();
	}

	protected final void hideSelectedBand() {
		bandSliders[selectedBand].setIcon(bottomIcon);
		bandSliders[selectedBand].setIconData(bottomIconData);
		bandSliders[selectedBand].setIconColor(bottomIconColor);
	}
	
	/**
	 * With flat or manual levels (selectedPreset 0), no preset entry should stay checked.
	 */
	protected final void restoreFlatPreset() {
		if (Config.selectedPreset == 0) clearPresetSelection(Presets.commands[82].getMenu());
	}
	
	private static void clearPresetSelection(final MenuList menu) {
		for (int i = 0; i < menu.getItemCount(); i++) menu.getItem(i).setChecked(false);
	}
	
	/**
	 * Applies levels[i] to band i, then turns the effect on; a null array changes nothing. Static,
	 * so it can be used without a screen.
	 */
	public static void applyBandLevels(final int[] levels) {
		if (levels != null) {
			final EqualizerControl equalizer = (EqualizerControl)equalizerControl;
			for (int i = 0; i < levels.length; i++) {
				equalizer.setBandLevel(levels[i], i);
			}
			((EffectControl)equalizerControl).setEnabled(true);
		}
	}

	/**
	 * Only MenuItem sources are handled. commands[80] toggles band editing: switching on makes
	 * this the active child and highlights the selected band; switching off removes the highlight
	 * and swaps the label back.
	 */
	public final void handleEvent(final Event evt) {
		if (!(evt.getSource() instanceof MenuItem)) return;
		final MenuItem cmd = (MenuItem)evt.getSource();
		if (cmd == Presets.commands[80]) {
			final CoverScreen parent = (CoverScreen)findContainer();
			if (parent != null) {
				if (!isActive()) {
					parent.setActiveChild(this);
					showSelectedBand();
					Presets.commands[80].setLabel(Strings.values[152]);
				} else {
					hideSelectedBand();
					parent.setHighlight(-1);
					Presets.commands[80].setLabel(Strings.values[95]);
					if (Config.selectedPreset == 0) clearPresetSelection(Presets.commands[82].getMenu());
				}
			}
		} else if (cmd == Presets.commands[81]) {
			// Flatten equaliser
			final EqualizerControl equalizer = (EqualizerControl)equalizerControl;
			for (int i = 0; i < bandCount; i++) {
				// Each band is set to 0 and the level is read back from the control, so the stored
				// level and slider match what the control actually uses.
				equalizer.setBandLevel(0, i);
				Config.presetBandLevels[0][i] = equalizer.getBandLevel(i);
				bandSliders[i].setValue(Config.presetBandLevels[0][i] - minBandLevel);
			}
			Config.selectedPreset = 0;
			// Clear preset selection
			clearPresetSelection(Presets.commands[82].getMenu());
			((EffectControl)equalizerControl).setEnabled(true);
		} else {
			final MenuList menu = cmd.getMenu();
			if (menu == Presets.commands[82].getMenu()) {
				final EqualizerControl equalizer = (EqualizerControl)equalizerControl;
				int index = -1;
				if ((index = menu.indexOf(cmd)) >= 0) {
					clearPresetSelection(menu);
					cmd.setChecked(true);
					// Built-in presets come first in the menu. Their key names the preset for the
					// control, the resulting levels are read back, and selectedPreset becomes
					// index + 1.
					if (index < Presets.presetNames.length) {
						equalizer.setPreset(cmd.getKey());
						// Save band levels in current preset settings
						for (int i = 0; i < bandSliders.length; i++) {
							Config.presetBandLevels[0][i] = equalizer.getBandLevel(i);
							bandSliders[i].setValue(Config.presetBandLevels[0][i] - minBandLevel);
						}
						Config.selectedPreset = index + 1;
					} else {
						int preset;
						try {
							// Custom entries carry their slot number as key. Key "2" gives preset
							// 3: levels come from presetBandLevels[3] and selectedPreset becomes
							// -3. An unparsable key returns without a redraw.
							preset = Integer.parseInt(cmd.getKey()) + 1;
						} catch (final Exception e) {return;}
						Config.selectedPreset = -preset;
						// Apply custom preset bands
						final int[] presetLevels = Config.presetBandLevels[preset];
						for (int i = 0; i < bandCount; i++) {
							Config.presetBandLevels[0][i] = presetLevels[i];
							equalizer.setBandLevel(presetLevels[i], i);
							bandSliders[i].setValue(presetLevels[i] - minBandLevel);
						}
					}
					((EffectControl)equalizerControl).setEnabled(true);
				}
			} else if (menu == Presets.commands[83].getMenu()) {
				int index = -1;
				if ((index = menu.indexOf(cmd)) >= 0) {
					// Opens a name box, up to 10 characters, prefilled with a default. The slot
					// index travels in the priority of the OK command, which commandAction reads
					// back. The early return skips the redraw because another displayable is now
					// shown.
					final TextBox newName = new TextBox("", "新建" + (index + 1), 10, TextField.ANY);
					newName.addCommand(new Command(Strings.values[1], Command.OK, index));
					newName.addCommand(new Command(Strings.values[3], Command.CANCEL, index + 1));
					newName.setCommandListener(this);
					Display.getInstance().showDisplayable(newName);
					return;
				}
			} else {
				int index = -1;
				if (menu == Presets.commands[84].getMenu() && (index = menu.indexOf(cmd)) >= 0) {
					removeCustomPreset(index);
				}
			}
		}
		// Redraw and exit
		registerWithContainer();
	}

	/**
	 * Key codes: -201 raises the selected band, -202 lowers it, and -203 and -204 move the
	 * selection left and right with wrap-around. Any manual change resets selectedPreset to 0.
	 * Keys are only taken while band editing is on.
	 */
	public final void keyPressed(final int key) {
		if (!isActive()) return;
		switch (key) {
			case -202: {
				// slider down
				int newVal = bandSliders[selectedBand].getValue() - bandStep;
				if (newVal < 0) newVal = 0;
				bandSliders[selectedBand].setValue(newVal);
				Config.presetBandLevels[0][selectedBand] = newVal + minBandLevel;
				((EqualizerControl)equalizerControl).setBandLevel(Config.presetBandLevels[0][selectedBand], selectedBand);
				Config.selectedPreset = 0;
				break;
			} case -201: {
				int newVal = bandSliders[selectedBand].getValue() + bandStep;
				// Raising clamps at the slider maximum.
				if (newVal > bandSliders[selectedBand].getMax()) newVal = bandSliders[selectedBand].getMax();
				bandSliders[selectedBand].setValue(newVal);
				Config.presetBandLevels[0][selectedBand] = newVal + minBandLevel;
				((EqualizerControl)equalizerControl).setBandLevel(Config.presetBandLevels[0][selectedBand], selectedBand);
				Config.selectedPreset = 0;
				break;
			} case -203: {
				hideSelectedBand();
				if (--selectedBand < 0) selectedBand = bandCount - 1;
				showSelectedBand();
				break;
			} case -204: {
				hideSelectedBand();
				selectedBand = (selectedBand + 1) % bandCount;
				showSelectedBand();
				break;
			}
		}
		registerWithContainer();
	}
	
	/**
	 * A held key repeats the same step or move.
	 */
	public final void keyRepeated(final int key) {
		keyPressed(key);
	}
	
	/**
	 * Does nothing for an empty slot. Resets the slot's labels in the remove and save menus to the
	 * default label, then removes the entry whose key equals the slot number, searching only after
	 * the built-in entries. The stored band levels are left as they are.
	 */
	private static void removeCustomPreset(final int index) {
		// Remove existing customisations
		if (Config.customPresetNames[index] != null) {
			Config.customPresetNames[index] = null;
			// Reset entry in remove menu
			MenuList menu = Presets.commands[84].getMenu();
			final MenuItem command = menu.getItem(index);
			command.setLabel(Strings.values[105]);
			// Reset entry in save menu
			menu = Presets.commands[83].getMenu();
			menu.getItem(index).setLabel(Strings.values[105]);
			// Remove from custom preset menu
			menu = Presets.commands[82].getMenu();
			final String itemKey = String.valueOf(index);
			int i = Presets.presetNames.length;
			for (; i < menu.getItemCount(); i++) {
				if (itemKey.equals(menu.getItem(i).getKey())) {
					menu.removeItem(i);
					break;
				}
			}
		}
	}

	public final void commandAction(final Command c, final Displayable d) {
		if (MultiME.previewCommandAction(this, c, d)) return;
		if (d instanceof TextBox) {
			if (c.getCommandType() == Command.OK) {
				final int preset = c.getPriority();
				String name = (((TextBox)d).getString()).trim();
				// A blank name falls back to the default, with slot 0 named as number 1.
				if (name.length() == 0) name = "新建" + (preset + 1);
				// store current band levels as custom preset
				Config.customPresetNames[preset] = name;
				// Slot n is stored at index n + 1 because index 0 holds the working levels; the
				// current levels are copied, not shared.
				Config.presetBandLevels[preset + 1] = new int[bandCount];
				System.arraycopy(Config.presetBandLevels[0], 0, Config.presetBandLevels[preset + 1], 0, bandCount);
				// Rename entry in 'new preset' menu
				MenuList menu = Presets.commands[83].getMenu();
				menu.getItem(preset).setLabel(name);
				// Rename entry in 'remove preset' menu
				menu = Presets.commands[84].getMenu();
				menu.getItem(preset).setLabel(name);
				// Insert into preset menu
				menu = Presets.commands[82].getMenu();
				clearPresetSelection(menu);
				Config.selectedPreset = -(preset + 1);
				final String itemKey = String.valueOf(preset);
				// Custom entries follow the built-in ones and are kept ordered by comparing key
				// strings. An equal key is relabelled and checked, and i = -1 stops the insert.
				// Otherwise the new entry goes before the first larger key: with keys "0" and "3",
				// key "1" goes before "3". Because the keys are compared as strings, "10" sorts
				// before "2".
				int i = Presets.presetNames.length;
				for (; i < menu.getItemCount(); i++) {
					final String nextKey = menu.getItem(i).getKey();
					if (itemKey.equals(nextKey)) {
						// Update existing preset
						menu.getItem(i).setLabel(name);
						menu.getItem(i).setChecked(true);
						i = -1;
						break;
					} else if (itemKey.compareTo(nextKey) < 0) {
						break;
					}
				}
				if (i >= 0) {
					// Add new preset at i'th position
					final MenuItem customPreset = new MenuItem(itemKey, name, null);
					customPreset.setVisible(true);
					customPreset.setChecked(true);
					menu.insertItem(customPreset, i);
				}
			}
			Display.getInstance().makeCurrent();
		}
	}
	
	/**
	 * Repeats the static initializer's steps.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bm");
		equalizerControl = null;
	}

	public static void staticSuperCleaningRoutine() {
		equalizerControl = null;
	}
}
