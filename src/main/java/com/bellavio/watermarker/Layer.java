package com.bellavio.watermarker;

import com.bellavio.helpers.FailableResult;
import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.Stopwatch;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.awt.MiscImg;
import com.bellavio.helpers.io.MiscIO;
import com.bellavio.helpers.math.Vector2D;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.propdb.PropDB;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

/**
 * One watermark layer: an image (or a red "?" placeholder when none is loaded), placed, scaled,
 * rotated and faded relative to the canvas it is drawn on.
 */
public class Layer implements IDisposable {
    //<editor-fold defaultstate="collapsed" desc="Position/size/rotation/etc properties">

    /** Position on the parent, relative to the canvas size (0 to 1 spans the width/height) */
    public final Vector2D Position = new Vector2D(0.5, 0.5);
    /** Size on the parent, relative to the canvas size (0 to 1 spans the width/height) */
    public final Vector2D Scale = new Vector2D(0.6, 0.6);
    /** 0 to 1, the point in the object around which it is positioned and rotated. 0 and 1 are left and right, 0.5 is the middle */
    public final Vector2D Pivot = new Vector2D(0.5, 0.5);
    public double Rotation;// 0 to 1, fraction of 360 degrees
    public float Opacity = 0.5f;
    /** When the image could not be read into memory, this will stay null */
    private BufferedImage imageSource;
    /** Value between 0 and 1. 0 = the image fits inside the scaled box, 1 = the image covers the scaled box, 0.5 = inbetween */
    public double Fill;
    /**
     * Pixel size of the scaled box, recomputed by transform on every render or renderControls
     * call; renderControls reads these values after that call.
     */
    private double maxWidth, maxHeight;
    /** The actual size in pixels of the image, after scaling */
    private double imgWidth, imgHeight;
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Other properties & Variables">
    public String Name;
    private File imageFile;
    /**
     * Stays "-" until an image is loaded or set.
     */
    private String format = "-";
    /** Will be set when a different image file should be saved than the current one */
    private String newImageFileName;
    /** Will be set when a different image file should be saved than the current one */
    private byte[] newImageData;
    /**
     * True while the last reload failed, so repeated failures of the same file are reported only
     * once.
     */
    private boolean faulted = false;
    private final Template template;
    //</editor-fold>

    public Layer(Template template, String name) {
        this.template = template;
        Name = Misc.notNull(name);
    }

    //<editor-fold defaultstate="collapsed" desc="Load/Save">
    static Task<Layer> loadObjAsync(Template template, PropDB.Node node, File folderTemplate) {
        Layer layer = new Layer(template, "");
        return layer.loadAsync(node, folderTemplate).awaitAndContinue(() -> layer);
    }

    public VTask loadAsync(PropDB.Node node, File folderTemplate) {
        Name = node.getAsString();
        String imageFileName = node.getName();
        if (Name.isEmpty()) {
            Name = imageFileName;
        }
        // A node name starting with "-" marks a layer without an image file; save writes such
        // layers as "-" plus a random UUID.
        imageFile = imageFileName.startsWith("-") ? null : new File(folderTemplate, node.getName());
        
        Opacity = node.get("Opacity", Opacity);
        
        // Rotation may also be stored in degrees
        PropDB.Node nodeRotationDeg = node.tryGetChild("RotationDeg");
        // RotationDeg is read first so that a "Rotation" entry, if present, overrides it, e.g.
        // RotationDeg 90 gives 0.25.
        if (nodeRotationDeg != null) {
            Rotation = nodeRotationDeg.getAsDouble() / 360.0;
        }
        Rotation = node.get("Rotation", Rotation);
        Fill = node.get("Fill", Fill);
        node.get("Scale", Scale);
        node.get("Pivot", Pivot);
        node.get("Position", Position);
        
        return reloadImageAsync();
    }

    /**
     * Shared, already finished task whose null result means "no I/O error".
     */
    private static final Task<IOException> IOTaskDone = new Task<>(null);
    private static final Supplier<Task<IOException>> IOTaskDoneSupplier = () -> IOTaskDone;

    /** Returns a supplier of a task which, when executed, writes the new image file, if any */
    public Supplier<Task<IOException>> save(PropDB.Node nodeList, File folderTemplate) {
        // The node name is the pending new file name, else the current file name, else a "-"
        // marker so the next load keeps imageFile null.
        PropDB.Node node = nodeList.add(newImageFileName == null ? (imageFile == null ? "-" + UUID.randomUUID().toString() : imageFile.getName()) : newImageFileName);
        node.setValue(Name);
        node.set("Opacity", Opacity);
        node.set("Rotation", Rotation);
        node.set("Fill", Fill);
        node.set("Scale", Scale);
        node.set("Pivot", Pivot);
        node.set("Position", Position);

        if (newImageData == null) {
            return IOTaskDoneSupplier;
        }

        // The fields are captured now because the supplier may run later, after another setImage
        // has replaced them.
        byte[] data = newImageData;
        String newFileName = newImageFileName;
        File oldFile = imageFile;
        return () -> Async.runAsyncWrap(() -> {
            File newFile = new File(folderTemplate, newFileName);
            // The new file is written before the old one is deleted, so a failed write leaves the
            // old file in place.
            Files.write(newFile.toPath(), data);
            if (oldFile != null) {
                Files.delete(oldFile.toPath());
            }
            return newFile;
        }).awaitAndTranslate(result -> {
            if (result.Exception == null) { // Only then apply, and clear the image data unless a newer image replaced it
                if (newImageData == data) {
                    newImageFileName = null;
                    newImageData = null;
                }
                imageFile = result.Value;
            }
            return result.Exception;
        });
    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="I/O & Loading">
    public static final class LoadImageResult {
        public final File File;
        private final byte[] Data;
        private final BufferedImage Image;

        private LoadImageResult(File file, byte[] data, BufferedImage image) {
            File = file;
            Data = data;
            Image = image;
        }
    }

    /**
     * The file is read once and decoded from memory; ImageIO.read returns null for formats it has
     * no reader for, which becomes an IOException here.
     */
    public static Task<FailableResult<LoadImageResult, IOException>> loadImageAsync(final File fileSource) {
        return Async.runAsyncWrap(() -> {
            byte[] bytes = Files.readAllBytes(fileSource.toPath());
            try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes)) {
                BufferedImage image = ImageIO.read(bais);
                if (image == null) {
                    throw new IOException("Could not read file '" + fileSource.getPath() + "' as an image");
                }
                return new LoadImageResult(fileSource, bytes, image);
            }
        });
    }

    public void setImage(LoadImageResult data) {
        setImage(data.Image, data.Data, MiscIO.getExtensionSafe(data.File, "x"));
    }

    /** The original file type is unknown here, so the image is stored as png */
    public void setImage(BufferedImage image) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // ImageIO.write returns false when no writer exists for the format.
            if (!ImageIO.write(image, "png", baos)) {
                throw new IOException("Could not write a png?");
            }
            setImage(image, baos.toByteArray(), "png");
        } catch (IOException e) {
            throw new WrapException(e);
        }
    }

    /**
     * The new file gets a random UUID name, so it never collides with the old file that save
     * deletes afterwards.
     */
    private void setImage(BufferedImage image, byte[] data, String extension) {
        format = extension;
        newImageFileName = UUID.randomUUID().toString() + "." + Misc.toLower(extension);
        newImageData = data;
        // The previous image is flushed before it is replaced.
        flushImage();
        imageSource = image;
    }

    public VTask reloadImageAsync() {
        if (imageFile == null) {
            return VTask.COMPLETED_TASK;
        }
        final File file = imageFile;
        // imageSource and format are taken from the result even on failure, so a failed reload
        // shows the placeholder.
        return MiscImg.loadImageAsync(file).awaitAndContinue(result -> {
            imageSource = result.Value;
            format = MiscIO.getExtension(file);

            if (result.Exception == null) {
                faulted = false;
            } else if (!faulted) { // Report only the first failure in a row
                faulted = true;
                template.DataModel.addException(new WrapException("Could not load '" + file + "'", result.Exception));
            }
        });
    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Rendering of Selected Object Editage + Rendering the Result">
    private static final long sw_strokeani = Stopwatch.start();
    /** Duration of one full cycle of the animated selection stroke */
    private static final double ANIM_STROKE_LENGTH_MILLIS = 800;
    /**
     * Number of precomputed dash phases for one ANIM_STROKE_LENGTH_MILLIS cycle; each step shifts
     * the dash by 8 / 12 ≈ 0.67 units.
     */
    public static final int NUM_ANIM_STROKE_FRAMES_PER_SECOND = 12;
    private static final Stroke[] ANIM_STROKE = new Stroke[NUM_ANIM_STROKE_FRAMES_PER_SECOND];
    static {
        float[] dashes = new float[]{ 4 };
        // One dash pattern (dash + gap) is 8 units long, spread over all frames
        float progressDelta = 8.0f / NUM_ANIM_STROKE_FRAMES_PER_SECOND;
        for (int i = 0; i < NUM_ANIM_STROKE_FRAMES_PER_SECOND; i++) {
            ANIM_STROKE[i] = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1f, dashes, progressDelta * i);
        }
    }

    public void renderControls(Graphics2D g, Vector2D canvasSize) {
        long msPassed = Stopwatch.getMillis(sw_strokeani);
        // Index into ANIM_STROKE, e.g. 1000 ms → 1000 / 800 = 1.25 → 0.25 → 0.25 × 12 = 3.
        int phase = (int)(Misc.modNegToPos(msPassed / ANIM_STROKE_LENGTH_MILLIS, 1) * NUM_ANIM_STROKE_FRAMES_PER_SECOND);

        g.setColor(Color.BLACK);
        // transform also recomputes maxWidth, maxHeight, imgWidth and imgHeight, so it must run
        // before they are read below.
        AffineTransform savedTransform = transform(g, canvasSize);
        AffineTransform imageTransform = g.getTransform();
        // Moves to the image's pivot, then back by the box's pivot, so box and image share the
        // same pivot point.
        g.translate(imgWidth * Pivot.X, imgHeight * Pivot.Y);
        AffineTransform pivotTransform = g.getTransform();
        g.translate(-maxWidth * Pivot.X, -maxHeight * Pivot.Y);

        // The solid rectangle shows the scaled box; the dashed one shows the image's actual size
        // within it.
        g.drawRect(0, 0, (int) maxWidth, (int) maxHeight);
        g.setTransform(imageTransform);
        Stroke stroke = g.getStroke();
        g.setStroke(ANIM_STROKE[phase]);
        g.drawRect(0, 0, (int) Math.round(imgWidth), (int) Math.round(imgHeight));
        g.setStroke(stroke);

        g.setTransform(pivotTransform);
        // A 6 px black dot with a 2 px white centre marks the pivot.
        final int pivotFullDiameter = 6;
        g.fillOval(-pivotFullDiameter / 2, -pivotFullDiameter / 2, pivotFullDiameter, pivotFullDiameter);
        g.setColor(Color.WHITE);
        final int pivotHalfDiameter = 2;
        g.fillOval(-pivotHalfDiameter / 2, -pivotHalfDiameter / 2, pivotHalfDiameter, pivotHalfDiameter);

        g.setTransform(savedTransform);
    }

    public void render(Graphics2D g, Vector2D canvasSize, boolean goodQuality) {
        Composite composite = MiscAWT.setAlpha(g, Opacity);
        AffineTransform savedTransform = transform(g, canvasSize);

        if (imageSource == null) {
            drawPlaceholder(g, imgWidth, imgHeight);
        } else if (goodQuality) {
            // getScaledInstance creates a new image on every call; it is flushed right after
            // drawing.
            Image image = imageSource.getScaledInstance((int)imgWidth, (int)imgHeight, Image.SCALE_SMOOTH);
            g.drawImage(image, 0, 0, null);
            image.flush();
        } else { // Faster, used for previews
            // The unit square is scaled to the image size, so the whole source is drawn into it.
            g.scale(imgWidth, imgHeight);
            g.drawImage(imageSource, 0, 0, 1, 1, null);
        }
        g.setTransform(savedTransform);
        g.setComposite(composite);
    }

    /**
     * Recomputes the layer's sizes, moves and rotates g into layer space, and returns the previous
     * transform for the caller to restore.
     */
    private AffineTransform transform(Graphics2D g, Vector2D canvasSize) {
        double widthPerHeightRatio;
        if (imageSource == null) {
            // Without an image the box's own aspect ratio is used, so the placeholder fills the
            // box exactly; a zero height gives ratio 0 and zero size.
            widthPerHeightRatio = canvasSize.Y * Scale.Y == 0 ? 0 : canvasSize.X * Scale.X / (canvasSize.Y * Scale.Y);
        } else {
            double height = imageSource.getHeight();
            widthPerHeightRatio = height == 0 ? 0 : imageSource.getWidth() / height;
        }
        maxWidth = canvasSize.X * Scale.X;
        maxHeight = canvasSize.Y * Scale.Y;

        double widthForMaxHeight = maxHeight * widthPerHeightRatio; // How wide the image would be, given the maximum height we can use
        double heightForMaxWidth = widthPerHeightRatio == 0 ? 0 : maxWidth / widthPerHeightRatio;

        // Height when the image just fits inside the box (Fill 0) and when it just covers it (Fill 1)
        double minH, maxH;
        // Example: box 600×300 and a square image (ratio 1) give widthForMaxHeight 300 and
        // heightForMaxWidth 600, so minH 300 (fits) and maxH 600 (covers); Fill 0.5 gives 450×450.
        if (maxWidth < widthForMaxHeight) {
            minH = heightForMaxWidth;
            maxH = maxHeight;
        } else {
            minH = maxHeight;
            maxH = heightForMaxWidth;
        }

        // Fill is not clamped here; values outside 0 to 1 extrapolate beyond fit or cover.
        imgHeight = minH + Fill * (maxH - minH);
        imgWidth = imgHeight * widthPerHeightRatio;

        AffineTransform savedTransform = g.getTransform();
        // Move to Position, rotate there, then shift by the pivot, so the pivot lands on Position
        // and the rotation turns around it.
        g.translate(canvasSize.X * Position.X, canvasSize.Y * Position.Y);
        g.rotate(Rotation * (Math.PI * 2));
        g.translate(-imgWidth * Pivot.X, -imgHeight * Pivot.Y);
        return savedTransform;
    }

    /**
     * Red box with a "?" in it; the smaller of the two factors keeps the glyph inside both width
     * and height. Leaves the colour white and g translated, so the caller must restore the
     * transform.
     */
    private static void drawPlaceholder(Graphics2D g, double width, double height) {
        g.setColor(Color.RED);
        AffineTransform savedTransform = g.getTransform();
        g.scale(width, height);
        g.fillRect(0, 0, 1, 1);
        g.setTransform(savedTransform);
        g.setColor(Color.WHITE);

        double sX = width / 10d;
        double sY = height / 18d;
        double scale = Math.min(sX, sY);

        g.translate(width * 0.5, height * 0.5);
        g.scale(scale, scale);
        MiscAWT.drawShadowedCenteredString("?", 0, 0, 0, 0, g);
    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Getters/Setters">
    private void flushImage() {
        if (imageSource != null) {
            imageSource.flush();
            // Cleared so a second flush or dispose does nothing.
            imageSource = null;
        }
    }
    @Override
    public void dispose() {
        flushImage();
    }

    public String getExtension() {
        return format;
    }

    public File getImageFile() {
        return imageFile;
    }
    //</editor-fold>
}
