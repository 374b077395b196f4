/*
 * Holds a watermark template: a list of layers plus output settings (resize flag, maximum size,
 * optional JPEG quality), persisted as a PropDB settings file inside the template's folder. The
 * static loadAsync reads that file and then each layer node, and yields null when reading fails or
 * when the stored name differs from the requested one. save builds a fresh PropDB and queues
 * deferred write tasks, the settings file and then one per layer, all aimed at the folder
 * remembered from loading or derived from the name. watermarkImage optionally shrinks a source
 * image to fit MaximumSize and draws every layer onto a copy.
 */
package com.bellavio.watermarker;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.awt.MiscImg;
import com.bellavio.helpers.binding.MyObservable;
import com.bellavio.helpers.binding.Observable;
import com.bellavio.helpers.datasource.FileSource;
import com.bellavio.helpers.io.MiscIO;
import com.bellavio.helpers.math.Vector2D;
import com.bellavio.helpers.ui.awt.MiscAWT;
import com.bellavio.propdb.PropDB;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class Template {
    private final static String FileSettingsName = "config.dat";

    public final List<Layer> Objects = new ArrayList<>();
    private final MyObservable<String> name = new MyObservable<>("");
    public final Observable<String> Name = name.Getter;
    public boolean Resize;
    /**
     * Defaults used when the settings file has no MaxWidth/MaxHeight; they only affect output
     * while Resize is true.
     */
    public final Dimension MaximumSize = new Dimension(800, 600);
    /**
     * Null means no quality is set, saved as an empty string; otherwise setJPEGQuality keeps it
     * clamped to 0..1.
     */
    private Float _jpegQuality;
    /**
     * Set when loading, or derived on first save from TemplatesFolder and the sanitized name; a
     * later setName does not change it.
     */
    private File _folder;
    public final DataModel DataModel;
    
    public Template(DataModel dataModel, String newName) {
        DataModel = dataModel;
        name.set(newName);
    }

    //<editor-fold defaultstate="collapsed" desc="I/O (Save/Load)">
    private static File getSettingsFile(File folder) {
        return new File(folder, FileSettingsName);
    }

    public static Task<Template> loadAsync(DataModel dataModel, File folder, String onlyLoadIfEqualOrNull) {
        File fileSettings = getSettingsFile(folder);
        return PropDB.loadSourceAsync(new FileSource(fileSettings)).awaitAndContinueTask(result -> {
            // A read failure is reported to the data model and the task completes with a null
            // value instead of a template.
            if (result.Exception != null) {
                dataModel.addException(result.Exception);
                return new Task<>(null);
            }
            Template template = new Template(dataModel, "");
            // An empty name after loading means the name filter rejected the template, so the
            // caller receives null.
            return template.loadAsync(result.Value.getRoot(), folder, onlyLoadIfEqualOrNull).awaitAndContinue(() -> template.Name.get().isEmpty() ? null : template);
        });
    }

    private VTask loadAsync(PropDB.Node nodeRoot, File folder, String onlyLoadIfEqualOrNull) {
        _folder = folder;
        String myName = nodeRoot.getAsString();
        if (myName.isEmpty()) {
            myName = folder.getName();
        }
        // When the name differs, nothing is loaded and the name stays empty, so the outer
        // loadAsync yields null.
        if (onlyLoadIfEqualOrNull != null
                && !myName.equals(onlyLoadIfEqualOrNull)) {
            return VTask.COMPLETED_TASK;
        }
        Log.App.info("Loading template '" + myName + "'...");
        name.set(myName);
        
        Resize = nodeRoot.get("Resize", Resize);
        MaximumSize.width = nodeRoot.get("MaxWidth", MaximumSize.width);
        MaximumSize.height = nodeRoot.get("MaxHeight", MaximumSize.height);
        String jpegQuality = nodeRoot.get("JPEGQuality", "");
        // An empty stored value restores the unset (null) quality.
        setJPEGQuality(jpegQuality.isEmpty() ? null : Misc.tryGetAsFloat(jpegQuality));

        PropDB.Node nodeLayers = nodeRoot.tryGetChild("Layers");
        if (nodeLayers == null) {
            return VTask.COMPLETED_TASK;
        }
        // Each layer node is loaded as its own task; null results are skipped rather than added to
        // Objects.
        return Async.forEach(nodeLayers,
            node -> Layer.loadObjAsync(this, node, folder),
            result -> {
            if (result != null) {
                Objects.add(result);
            }
            });
    }

    public void setJPEGQuality(Float quality) {
        if (quality == null) {
            _jpegQuality = null;
        } else {
            _jpegQuality = Misc.clamp01(quality.floatValue());
        }
    }

    public Float getJPEGQuality() {
        return _jpegQuality;
    }

    private PropDB.Node save(PropDB.Node nodeRoot) {
        nodeRoot.setValue(Name.get());
        nodeRoot.set("Resize", Resize);
        nodeRoot.set("MaxWidth", MaximumSize.width);
        nodeRoot.set("MaxHeight", MaximumSize.height);
        nodeRoot.set("JPEGQuality", _jpegQuality == null ? "" : _jpegQuality.toString());
        // Returns the new Layers node so each layer's save can append its own child under it.
        return nodeRoot.add("Layers");
    }

    public void save(List<Supplier<Task<IOException>>> tasks) {
        if (_folder == null) {
            _folder = new File(DataModel.TemplatesFolder, MiscIO.sanitizeFileName(Name.get(), true));
        }
        PropDB propDB = new PropDB();

        PropDB.Node nodeLayers = save(propDB.getRoot());
        // Wrapped in a supplier so nothing touches the disk until the caller runs the collected
        // tasks.
        tasks.add(() -> propDB.saveAsync(getSettingsFile(_folder)));
        for (Layer layer : Objects) {
            tasks.add(layer.save(nodeLayers, _folder));
        }
    }
    //</editor-fold>
    
    public BufferedImage watermarkImage(BufferedImage imgSource) {
        int width = imgSource.getWidth();
        int height = imgSource.getHeight();
        if (Resize) {
            // Both limits are checked in turn: 2000x1000 with max 800x600 gives ratio 0.5, so
            // width 800 and height 400; 1000x3000 passes the width check, then height 600 gives
            // width 200.
            double ratio = height / (double)width;
            if (width > MaximumSize.width) {
                width = MaximumSize.width;
                height = (int)(width * ratio);
            }
            if (height > MaximumSize.height) {
                height = MaximumSize.height;
                width = (int)(height / ratio);
            }
        }
        // Opaque sources get a 3-byte BGR copy without alpha, others an ARGB copy so transparency
        // survives.
        BufferedImage imgDestination = MiscImg.resizeCopy(imgSource, width, height, imgSource.getTransparency() == Transparency.OPAQUE ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_INT_ARGB);
        Vector2D canvasSize = new Vector2D(width, height);

        Graphics2D g = imgDestination.createGraphics();
        drawWatermarks(g, canvasSize, true);
        g.dispose();

        return imgDestination;
    }
    
    public void drawWatermarks(Graphics2D g, Vector2D canvasSize, boolean goodQuality) {
        if (goodQuality) {
            MiscAWT.setBestQuality(g);
        } else {
            MiscAWT.setAA(g);
        }
        // Drawn in reverse, so the first layer in the list ends up on top
        for (int i = Objects.size() - 1; i >= 0; i--) {
            Objects.get(i).render(g, canvasSize, goodQuality);
        }
    }

    public void setName(String newName) {
        // Only a real change notifies the Templates list and marks the data model dirty.
        if (!newName.equals(Name.get())) {
            name.set(newName);
            DataModel.Templates.update(this);
            DataModel.setDirty();
        }
    }

    public File getFolder() {
        return _folder;
    }
}
