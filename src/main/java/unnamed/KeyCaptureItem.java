/*
 * A form item that captures a key as its value. keyPressed stores the pressed key code at once,
 * and keyRepeated stores it with bit 16 set to mark a long press. keyReleased calls
 * notifyStateChanged when the value differs from the one held before the press. Navigation keys
 * are left to the form and never captured, while traverse keeps focus on the item as long as
 * another key is down. paint shows the value as text through keyName.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/** 覆写CustomItem接口按键捕捉
 * 长按的键在键值高位带有标记, 显示时附加标记*/
public final class KeyCaptureItem extends CustomItem {

    static {MultiME.classLoaded("cw");}

    private Font font;
    /**
     * When true, keyRepeated ignores keys, so only single presses are stored.
     */
    private boolean repeatBlocked;
    private boolean enabled;
    private int selectedKey;
    private Command defaultCommand;
    // 按下时记录原键值 松开时比较是否改变
    private int lastKey, heldKey;

    public KeyCaptureItem(String label) {
        super(label);
        selectedKey = 0;
        enabled = true;
        lastKey = 0;
        heldKey = 0;
        defaultCommand = new Command(Strings.values[172], Command.OK, 0);
        repeatBlocked = false;
        initLayout();
    }

    /**
     * Same as the other constructor but also sets repeatBlocked, so holding a key stores only the
     * first press.
     */
    public KeyCaptureItem(String str, boolean repeatMode) {
        super(str);
        selectedKey = 0;
        enabled = true;
        lastKey = 0;
        heldKey = 0;
        defaultCommand = new Command(Strings.values[172], Command.OK, 0);
        repeatBlocked = false;
        repeatBlocked = true;
        initLayout();
    }

    /** 组件布局*/
    private void initLayout(){
        // The item takes a whole line of the form and stretches across it.
        setLayout(LAYOUT_LEFT | LAYOUT_VCENTER | LAYOUT_NEWLINE_BEFORE | LAYOUT_NEWLINE_AFTER | LAYOUT_EXPAND);
        if(font ==null) font = Font.getDefaultFont();
        setDefaultCommand(defaultCommand);
        // Commands on this item go to an ItemCommandHandler built with this item.
        setItemCommandListener(new ItemCommandHandler(this));
    }

    protected int getMinContentHeight() {
        return font.getHeight()+2;
    }

    /**
     * Returning true while a non-navigation key is held tells the form that traversal is handled
     * here, so focus does not move during a capture.
     */
    protected boolean traverse(int dir, int w, int h, int[] visRect_inout) {
        if(heldKey!=0 && !isNavigationKey(heldKey)){
            return true;
        }
        return super.traverse(dir, w, h, visRect_inout);
    }

    protected int getMinContentWidth() {
        // Fixed width of 150 pixels; the height is one font line plus 2 pixels.
        return 150;
    }

    protected int getPrefContentHeight(int width) {
        return font.getHeight()+2;
    }

    protected int getPrefContentWidth(int height) {
        return 150;
    }

    protected void paint(Graphics g, int w, int h) {
        // 背景色
        g.setColor(0xd0d0d0);
        g.fillRect(0, 0, w, h);
        if (enabled){
            g.setColor(0x000000);
        } else {
            // Disabled text uses a gray close to the 0xd0d0d0 background.
            g.setColor(0xd4d0c8);
        }
        g.setFont(font);
        g.drawString(keyName(selectedKey, true), w>>1, 0, Graphics.HCENTER|Graphics.TOP);
    }

    // interactive methods ... 将按键值作为键码
    public int getValue(){
        return selectedKey;
    }

    public void setValue(int key){
        selectedKey = key;
    }

    /**
     * Sets the value to 0, which keyName shows as no key, and reports whether it changed so the
     * caller can decide on a repaint.
     */
    static boolean resetValueAccess(KeyCaptureItem obj, int key){
        return obj.updateValue(0);
    }

    // 返回值决定是否repaint
    private boolean updateValue(int newKey) {
        int oldKey = selectedKey;
        if (newKey != oldKey) {
            selectedKey = newKey;
            return true;
        }
        return false;
    }

    // 按下/长按方向键皆不触发捕捉
    protected void keyPressed(int key) {
        heldKey = key;
        // Recorded before any change, so keyReleased and commitValue can compare with or return to
        // the earlier value.
        lastKey = selectedKey;
        if (enabled){
            if(!isNavigationKey(key)){
                // 单击更新自己
                if (updateValue(key)) {
                    repaint();
                }
            }
        }
    }

    protected void keyRepeated(int key) {
        if (enabled && !repeatBlocked) {
            // 连击重新repaint
            if(!isNavigationKey(key)){
                // Keeps the low 16 bits and sets bit 16 as the long-press mark. Example: soft key
                // -6 becomes (-6 & 0xffff) | 0x10000 = 0x1FFFA.
                if (updateValue(key & 0xffff | 0x10000)) {
                    repaint();
                }
            }
        }
    }

    // 方向键/确定键(不是对应数字键时)
    private boolean isNavigationKey(int key){
        int ga = getGameAction(key);
        // A game action on a digit key such as '2' is still captured, so digits that a device maps
        // to directions can be bound.
        if(ga==Canvas.UP && key!='2') return true;
        if(ga==Canvas.RIGHT && key!='6') return true;
        if(ga==Canvas.DOWN && key!='8') return true;
        if(ga==Canvas.LEFT && key!='4') return true;
        if(ga==Canvas.FIRE && key!='5') return true;
        return false;
    }

    protected void keyReleased(int key) {
        heldKey = 0;
        if(enabled){
            if(!isNavigationKey(key)){
                // 松键时若键值改变则通知
                if(selectedKey!=lastKey) notifyStateChanged();
            }
        }
    }

    public void commitValue() {
        // Puts back the value from before the latest press and repaints.
        selectedKey = lastKey;
        repaint();
    }

    protected void showNotify() {
        super.showNotify();
        repaint();
    }

    static boolean isEnabledAccess(KeyCaptureItem obj) {
        return obj.enabled;
    }

    static Command getCommandAccess(KeyCaptureItem obj) {
        return obj.defaultCommand;
    }

    static void repaintAccess(KeyCaptureItem obj) {
        obj.repaint();
    }

    public static void staticClinitSuperClone(){MultiME.classLoaded("cw");}
    public static void staticSuperCleaningRoutine() { }

    /** 键码获得按键描述*/
    public static String keyName(int keyEvent, boolean showKeyCode) {
        String text = null, press = "";
        if(keyEvent!=0){
            // Only a value with bit 16 set and no higher bits shifts to 1; a plain negative code
            // such as -6 shifts to -1 and gets no mark.
            if((keyEvent>>16)==1){
                if(showKeyCode) press = "["+ Strings.values[148] +"]";
                else press = ".";
            }
            // 低16位按有符号数取回负的键码
            int code = (short)(keyEvent&0xffff);
            // The short cast restores the sign: 0x1FFFA keeps 0xFFFA, which is read as -6 and
            // reaches the -6 case.
            switch(code){
                case -201: text = "上"; break;
                case -202: text = "下"; break;
                case -203: text = "左"; break;
                case -204: text = "右"; break;
                case -205: text = "确定键"; break;
                case -7: text = "右软键"; break;
                case -6: text = "左软键"; break;
                case -10: text = "拨号键"; break;
                case -11: text = "挂机键"; break;
                default:
                    if((code>='0' && code<='9') || code=='#' || code=='*'){
                        text = String.valueOf((char)code);
                    }else{ // 非字符键显示十六进制键码
                        // Example: code -1 reaches here and prints as "0xffff".
                        text = "0x"+Integer.toHexString(code&0xffff);
                    }
                    break;
            }
        }
        // With showKeyCode the mark follows the name; without it, the name and mark go inside
        // brackets, e.g. "[5.]" for a long-pressed '5'. With no key, showKeyCode gives
        // Strings.values[149] and otherwise an empty string.
        if(text!=null){
            if(showKeyCode) text += press;
            else text = "["+ text + press + "]";
        }else if(showKeyCode) text = Strings.values[149];
        else text = "";
        return text;
    }


}
