package com.bellavio.watermarker;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.awt.MiscImg;
import com.bellavio.helpers.binding.BoolObservable;
import com.bellavio.helpers.binding.MyBoolObservable;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

/** Image that is intended to be resized, and flushes old resized versions of itself. Also handles "loading" state while resizing in the background.
    Intended to be displayed by using its draw method */
public class ResizablePreviewImage implements IDisposable {
    private final MyBoolObservable loading = new MyBoolObservable(false);
    public final BoolObservable Loading = loading.Getter;

    private final Dimension currentDimension = new Dimension(0, 0);
    private boolean resize;

    private BufferedImage currentImage;
    private BufferedImage currentImageResized;
    private VTask taskResize;

    /**
     * The size is reset to 0×0 so setSize_ does not skip the same size and builds a resized copy
     * of the new image. The old original is not flushed here.
     */
    public void setImage(BufferedImage image) {
        flushResized();
        currentImage = image;
        currentImageResized = null;
        int width = currentDimension.width;
        int height = currentDimension.height;
        currentDimension.setSize(0, 0);
        setSize(width, height);
    }

    /**
     * Also flushes the previous original, so callers must no longer use it.
     */
    public void setImageFlushOld(BufferedImage image) {
        if (currentImage != null) {
            currentImage.flush();
        }
        setImage(image);
    }

    private void flushResized() {
        if (currentImageResized != null) {
            currentImageResized.flush();
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Getters/Setters">
    public BufferedImage getImage() {
        return currentImage;
    }
    public void setSize(int width, int height) {
        // Sizes are clamped to at least 1 pixel.
        setSize_(Math.max(1, width), Math.max(1, height));
    }

    /** Assumes valid values */
    private void setSize_(int width, int height) {
        // Nothing happens for an unchanged size, or while there is no image.
        if (width == currentDimension.width && height == currentDimension.height
                || currentImage == null) { // No point trying to resize an image if the resized image can't ever be displayed
            return;
        }
        // Until the task finishes, draw stretches the older image to the new size.
        resize = true;
        currentDimension.setSize(width, height);

        // Any resize still running for an earlier size is cancelled.
        cancelResize();

        // Captured so the task resizes the image that was current when it started.
        BufferedImage imageToResize = currentImage;
        taskResize = Task.runAsync(() -> MiscImg.resizePrepared(imageToResize, width, height))
            .awaitAndContinue(result -> {
            taskResize = null;
            flushResized();
            currentImageResized = result;
            resize = false;
            loading.set(false);
        });
        loading.set(true);
    }

    private void cancelResize() {
        if (taskResize != null) {
            taskResize.cancel();
            taskResize = null;
        }
    }
    //</editor-fold>

    public void draw(Graphics g, int width, int height) {
        setSize_(Math.max(1, width), Math.max(1, height));

        if (currentImage != null) {
            Image image = currentImageResized != null ? currentImageResized : currentImage;// Fall back to the original until a resized copy exists
            if (resize) {
                // Stretched while the resized copy for this size is pending.
                g.drawImage(image, 0, 0, width, height, null);
            } else {
                g.drawImage(image, 0, 0, null);
            }
        }
    }
    
    @Override
    public void dispose() {
        // Only the pending resize is cancelled; the images are not flushed.
        cancelResize();
    }
}
