/*
 * Holds the settings for one image load: a resource path, an optional crop, a target size and an
 * alpha. loadImage fetches the image through ImageLoader. Only when a resize to a different
 * nonzero size is requested, or alpha is 1..255, does it crop, resize and apply alpha, in that
 * order. Otherwise the loaded image is returned untouched, with no crop.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import multime.MultiME;

/** 图片加载参数封装类
 * 默认属性 不缩放 不裁切 不透明*/
public final class ImageSpec {

    static {MultiME.classLoaded("cx");}

    private boolean cacheable;
    private int targetWidth, targetHeight;
    private String path;

    private boolean resize;
    private Rect crop;
    /**
     * 0 leaves the image opaque; larger values make it more transparent.
     */
    private int alpha;
    private int flags; // 保留

    public ImageSpec(){
        cacheable = true;
        alpha = 0;
        flags = 0;
    }

    public final Image loadImage() {
        // With no path set, nothing is loaded and null is returned.
        if(path==null) return null;
        // 原图
        Image image = ImageLoader.load(path, cacheable);
        if ((resize && targetWidth != 0 && targetHeight != 0)
                && (targetWidth!=image.getWidth()||targetHeight!=image.getHeight())
                || (alpha>0 && alpha<256)) {
            // 缩放前裁切
            if (crop!=null) {
                image = Image.createImage(image,
                        crop.getX(), crop.getY(),
                        crop.getWidth(), crop.getHeight(), 0);
            }
            // Reads the pixels as ARGB and passes them, with the source and target sizes, to
            // Brush.resizeRgb.
            if(resize){
                // 缩放原始32位图
                int w = image.getWidth();
                int h = image.getHeight();
                int[] buf = new int[w * h];
                image.getRGB(buf, 0, w, 0, 0, w, h);
                image = Brush.resizeRgb(buf, w, h, targetWidth, targetHeight);
            }
            // 透明度
            if(alpha>0){
                int w = image.getWidth();
                int h = image.getHeight();
                int[] buf = new int[w * h];
                image.getRGB(buf, 0, w, 0, 0, w, h);
                for(int i=0; i<buf.length; i++){
                    buf[i] = (buf[i]&0xffffff) | ((255-alpha)<<24);
                }
                image = Image.createRGBImage(buf, w, h, true);
            }
            // The crop is cleared after use, so a second loadImage on this spec does not crop
            // again.
            crop = null;
        }
        return image;
    }

    /**
     * Turns caching off for later ImageLoader.load calls.
     */
    public void disableCache(boolean disable) {
        cacheable = false;
    }

    public String getPath() {
        return path;
    }

    public void setTargetWidth(int w){
        targetWidth = w;
    }

    public void setTargetHeight(int h){
        targetHeight = h;
    }

    public void setPath(final String s) {
        this.path = s;
    }

    public boolean isResize() {
        return resize;
    }

    public void setResize(boolean b) {
        this.resize = b;
    }

    public Rect getCrop() {
        return this.crop;
    }

    public void setCrop(Rect r) {
        this.crop = r;
    }

    public int getAlpha() {
        return this.alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public static void staticClinitSuperClone(){MultiME.classLoaded("cx");}
    public static void staticSuperCleaningRoutine() { }

}
