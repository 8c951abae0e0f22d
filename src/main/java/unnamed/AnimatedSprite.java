/*
 * Plays a frame-strip animation whose frames sit side by side in one image. reload reads the start
 * frame, frame count, loop flag and frame rate from the FrameSource, loads the image and its
 * optional crop area, and splits the width into equal frames before registering with the enclosing
 * Animator. The container then calls nextFrame, which advances frameIndex once frameDelay
 * milliseconds have passed. paintContent draws the slice at frameIndex. setSource must come before
 * reload, and start and stop throw when findContainer returns null.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class AnimatedSprite extends ChildNode implements Animatable {
    
    private FrameSource source;
    private int frameIndex;
    // 图片总帧数
    private int frameCount;
    private long lastTime;
    private int frameDelay;
    // 单帧宽
    private int frameWidth;
    private int frameHeight;
    private Image image;    // 图片
    private Rect frameArea;    // 帧所在的图片区域
    // 是否循环播放动画
    private boolean looping = true;

    static {
        // Reports this class's load to MultiME under "bx"; staticClinitSuperClone repeats the same
        // call.
        MultiME.classLoaded("bx");
    }
    
    public AnimatedSprite() {
    }
    public AnimatedSprite(String tag) {
        setTag(tag);
    }

    public final FrameSource getPrimaryData() {
        return source;
    }
    
    // 从数据源读取帧参数和图片
    public final void reload() {
        if (source.values != null) {
            // 起始帧
            frameIndex = source.values[0];
            // 帧数
            frameCount = source.values[1];
            looping = source.flags[0];
            int fps = source.values[2];
            if (fps > 0) {
                // Integer division, e.g. 25 fps gives 40 ms per frame; a zero or negative rate
                // falls back to 30 ms.
                frameDelay = 1000 / fps;
            } else {
                frameDelay = 30;
            }
        } else {
            // Without values the image is one still frame.
            frameCount = 1;
        }
        
        if (source.images != null && source.images[0] != null) {
            image = source.images[0].loadImage();
            
            // frameCount must be positive here, because the width is divided by it and a zero
            // count would throw ArithmeticException.
            if (image != null) {
                // 帧所在的图片区域
                frameArea = source.images[0].getCrop();
                
                if (frameArea != null) {
                    frameWidth = frameArea.getWidth();
                    frameHeight = frameArea.getHeight();
                } else {
                    frameWidth = image.getWidth();
                    frameHeight = image.getHeight();
                }
                // 图片宽 / 图片总帧数
                frameWidth /= frameCount;
            }
        }
        
        // Ends by registering with the container, so reload also throws if the sprite is not yet
        // attached.
        start();
    }
    
    /**
     * Drops the image through the inherited setImage; the fields used by paintContent are left as
     * they are.
     */
    public final void release() {
        setImage((Image) null);
    }
    
    protected final void paintContent(Painter painter) {
        // 父绘制方法
        super.paintContent(painter);
        
        if (image != null) {
            // An index at or past frameCount draws nothing, which is what a finished non-looping
            // animation leaves behind.
            if (frameIndex < frameCount) {
                int x = 0;
                int y = 0;
                
                // The source x is crop x plus index times frame width, e.g. crop x 10, index 3 and
                // width 30 give 100.
                if (frameArea != null) {
                    x = frameArea.getX();
                    y = frameArea.getY();
                }
                
                // 按帧序号截取图片中的对应部分
                painter.drawRegion(image, x + frameIndex * frameWidth, y, frameWidth, frameHeight, 0, 0, 0, 0);
            }
        }
    }
    
    public final void setSource(FrameSource src) {
        source = src;
    }

    public final void start() {
        Animator container = findContainer();
        
        if (container == null) {
            throw new IllegalArgumentException("This method cannot be called before the Text is fully initialized");
        }
        
        lastTime = System.currentTimeMillis();
        container.addAnimation(this);
    }
    
    public final void stop() {
        Animator container = findContainer();
        
        if (container == null) {
            throw new IllegalArgumentException("This method cannot be called before the Text is fully initialized");
        }
        
        lastTime = System.currentTimeMillis();
        // 动画移除
        container.removeAnimation(this);
        // 重置帧序号
        frameIndex = 0;
    }

    /**
     * Returns true only when the visible frame changed, so a hidden sprite or one inside its delay
     * reports no change.
     */
    public final boolean nextFrame() {
        boolean res = false;
        
        if (isShown()) {
            if (lastTime + frameDelay < System.currentTimeMillis()) {
                // 上次更新动画时间
                lastTime = System.currentTimeMillis();

                // With 4 frames, index 3 becomes 4; looping wraps it to 0, otherwise the sprite
                // leaves the container and index 4 stays, so nothing is drawn.
                if (++frameIndex < frameCount) {
                    res = true;
                } else {
                    if (looping) {
                        // 循环动画
                        frameIndex %= frameCount;
                        res = true;
                    } else {
                        Animator container = findContainer();
                        if (container != null) {
                            container.removeAnimation(this);
                        }
                    }
                }
            }
        }
        
        return res;
    }

    public final void enableLoop(boolean loop) {
        looping = loop;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bx");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
